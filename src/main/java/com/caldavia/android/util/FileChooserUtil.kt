/*
 * Handles a web page's file-upload request by checking storage permission first, then building or
 * reusing a GET_CONTENT intent and narrowing it to the page's accepted types. It launches a
 * chooser for that intent and passes the picked Uris back through FileChooserCallback. The
 * callback receives an empty array when permission is denied or the picker does not return
 * RESULT_OK.
 */
package com.caldavia.android.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import androidx.annotation.VisibleForTesting
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.model.RequestCodes

object FileChooserUtil {
    interface FileChooserCallback {
        fun onReceiveValue(paths: Array<Uri>)
    }

    /**
     * intent may be null, and then an openable any-type GET_CONTENT intent is built; a given
     * intent is changed in place by setType.
     */
    fun showFileChooser(activity: QBaseActivity, intent: Intent?, fileChooserParams: WebChromeClient.FileChooserParams, filePathCallback: FileChooserCallback) {
        PermissionUtil.maybeRequestExternalStoragePermission(activity, object : PermissionUtil.PermissionGrantedCallback {
            override fun onGrantedPermission(granted: Boolean) {
                if (granted) {
                    var i = intent
                    if (i == null) {
                        // if no intent was given, build the default here - all file types
                        i = Intent(Intent.ACTION_GET_CONTENT)
                        i.addCategory(Intent.CATEGORY_OPENABLE)
                        i.type = "*/*"
                    }
                    // type overriding only based on the accept field
                    setType(i, fileChooserParams)
                    val chooserIntent = Intent.createChooser(i, activity.resources.getString(R.string.app_open_chooser_title))
                    // request code 20 identifies the file chooser result
                    activity.startActivityForResult(chooserIntent, RequestCodes.FILE_CHOOSER)
                    activity.addOneTimeResultHandler(RequestCodes.FILE_CHOOSER) { _, resultCode, data ->
                        filePathCallback.onReceiveValue(if (resultCode != Activity.RESULT_OK) arrayOf() else getUris(data))
                    }
                } else {
                    filePathCallback.onReceiveValue(arrayOf())
                }
            }
        })
    }

    @VisibleForTesting
    internal fun setType(i: Intent, fileChooserParams: WebChromeClient.FileChooserParams) {
        // Null accept types leave the intent's type untouched.
        val acceptTypes = fileChooserParams.acceptTypes ?: return
        val mimeTypes = extractValidMimeTypes(acceptTypes)
        if (mimeTypes.isNotEmpty()) {
            i.type = "*/*"
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }
    }

    private fun extractValidMimeTypes(mimeTypes: Array<String>): List<String> {
        val validMimeTypes = mutableListOf<String>()

        // Handle special case where mimeTypes is a single element containing comma-separated values
        val types = if (mimeTypes.size == 1 && mimeTypes[0].contains(",")) {
            // Example: ["image/png,.pdf"] splits into "image/png" and ".pdf"; an array of several
            // entries is never split, even if one of them contains commas.
            mimeTypes[0].split(",").toTypedArray()
        } else {
            mimeTypes
        }

        val mimeTypeMap = MimeTypeMap.getSingleton()

        for (type in types) {
            val trimmedType = type.trim()
            if (trimmedType.startsWith(".")) {
                // Extract extension (without the leading dot)
                val extension = trimmedType.substring(1, trimmedType.length)
                // Get MIME type from extension
                val mimeType = mimeTypeMap.getMimeTypeFromExtension(extension)
                if (mimeType != null && !validMimeTypes.contains(mimeType)) {
                    validMimeTypes.add(mimeType)
                }
            } else {
                // Validate MIME type
                // Check if it's a valid MIME type by attempting to get an extension for it
                val isValid = mimeTypeMap.getExtensionFromMimeType(trimmedType) != null

                if (isValid && !validMimeTypes.contains(trimmedType)) {
                    validMimeTypes.add(trimmedType)
                }
            }
        }

        // Types keep the order of their first appearance, and a duplicate is listed once, whether
        // it was repeated or two extensions map to the same type.
        return validMimeTypes
    }

    @VisibleForTesting
    internal fun getUris(intent: Intent?): Array<Uri> {
        val output = mutableListOf<Uri>()
        // A null intent gives an empty array.
        if (intent == null) {
            return output.toTypedArray()
        }

        val clipData = intent.clipData
        // Multi-select results arrive in clipData, which takes precedence over data; items without
        // a Uri are skipped.
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
                clipData.getItemAt(i)?.uri?.let {
                    output.add(it)
                }
            }
        } else {
            intent.data?.let {
                output.add(it)
            }
        }

        return output.toTypedArray()
    }
}
