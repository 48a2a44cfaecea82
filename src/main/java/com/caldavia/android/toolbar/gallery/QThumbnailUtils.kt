package com.caldavia.android.toolbar.gallery

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.caldavia.android.Quora
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Makes the small bitmaps the gallery and the photo strip show.
 */
object QThumbnailUtils {
    private val TAG = QUtil.makeTagName(QThumbnailUtils::class.java)

    /**
     * Thumbnails are decoded at no less than this many pixels on their shorter side.
     */
    private const val THUMBNAIL_SIZE = 256

    /**
     * uri is a content or file URI, a file path, or the name of a drawable, such as the gallery's
     * "choose_app_image_blue" tile. Returns null when the image cannot be read or decoded.
     */
    fun createThumbnail(uri: String?): Bitmap? {
        if (uri == null) {
            return null
        }
        val context = Quora.getContext() ?: return null
        val resources = context.resources
        if (!uri.contains("/")) {
            val resId = resources.getIdentifier(uri, "drawable", context.packageName)
            return if (resId != 0) BitmapFactory.decodeResource(resources, resId) else null
        }

        // The bounds are read first, so that only a sampled-down copy of a large photo is decoded.
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        open(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); Unit } ?: return null
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }
        var sampleSize = 1
        while (minOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= THUMBNAIL_SIZE) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        return open(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun open(uri: String): InputStream? {
        return try {
            if (uri.startsWith("/")) {
                File(uri).inputStream()
            } else {
                Quora.getContext()?.contentResolver?.openInputStream(Uri.parse(uri))
            }
        } catch (e: IOException) {
            QLog.e(TAG, "Could not open image $uri", e)
            null
        } catch (e: SecurityException) {
            QLog.e(TAG, "No permission to read image $uri", e)
            null
        }
    }
}
