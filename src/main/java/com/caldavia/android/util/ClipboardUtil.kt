/*
 * Reads the primary clip of the system clipboard for a given activity in two shapes:
 * getClipboardData packs the first item's HTML text and the clip's first MIME type into a JSON
 * string, while getClipboardText returns that item's plain text.
 */
package com.caldavia.android.util

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtil {
    fun getClipboardData(activity: Activity?): String {
        if (activity == null) {
            return ""
        }
        // A missing service, or one that is not a ClipboardManager, yields "" here rather than
        // throwing.
        val clipboard =
            activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
        if (clipboard.hasPrimaryClip()) {
            val clipData = clipboard.primaryClip
            if (clipData != null) {
                // Only the first item is read, and "content" is null in the JSON when that item
                // carries no HTML.
                val data = clipData.getItemAt(0).htmlText
                val ret = QJSONObject()
                ret.put("content", data)
                ret.put("type", clipboard.primaryClip?.description?.getMimeType(0))
                return ret.toString()
            }
        }
        return ""
    }

    // return the raw text from the user's clipboard
    fun getClipboardText(activity: Activity?): String? {
        if (activity == null) {
            return null
        }
        val clipboard =
            activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        if (clipboard.hasPrimaryClip()) {
            val clipData = clipboard.primaryClip
            if (clipData != null) {
                // The text is a CharSequence, so any styling is dropped by toString.
                val data = clipData.getItemAt(0).text
                return data?.toString()
            }
        }
        return null
    }
}
