/*
 * Detects a Robolectric run, whose emulated build reports "robolectric" as its fingerprint.
 */
package com.caldavia.android.util

import android.os.Build

object UnitTestUtil {
    fun isUnitTest(): Boolean {
        return "robolectric" == Build.FINGERPRINT
    }
}
