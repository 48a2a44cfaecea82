/*
 * Picks the package that hosts Custom Tabs by resolving the default handler for a plain https view
 * intent, falling back to a fixed package name.
 */
package com.caldavia.android.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

class CustomTabsUtil {
    companion object {
        // return the package name that should be used for Custom Tabs
        fun getPackageNameForCustomTabs(context: Context): String {
            val chromeVersion = "com.android.chrome"
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://web-default.example/"))
            val info = context.packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY)
            if (info == null) {
                return chromeVersion
            }
            val packageName = info.activityInfo?.packageName
            // The package "android" means the system resolver answered instead of a single default
            // app, so the fallback is used then too.
            if (packageName == null || packageName == "android") {
                return chromeVersion
            }
            return packageName
        }
    }
}
