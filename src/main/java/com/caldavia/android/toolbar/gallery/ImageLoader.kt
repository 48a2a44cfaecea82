/*
 * Loads one bitmap into a fixed ImageView. It checks the in-memory cache synchronously, and on a
 * miss shows a placeholder and runs a background task that tries the disk cache and then generates
 * a thumbnail. Both caches live in the companion and are shared by every instance and by the
 * adapter's preload thread. Until init runs they stay null, and every lookup misses. The call to
 * load records currentUri and sets needNewImage. BitmapPackage yields its bitmap only while its
 * uri still equals currentUri, so a task that finishes after the view was rebound to another uri
 * is dropped.
 */
package com.caldavia.android.toolbar.gallery

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.ImageView
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.caches.GalleryLruCacheDisk
import com.caldavia.android.caches.GalleryLruCacheMem
import com.caldavia.android.caches.QCacheDiskImageException
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

/**
 * Helper class for asynchronous loading of images
 *
 * @param iv ImageView to load the image into
 */

class ImageLoader(private val iv: ImageView) {

    /** An inner class to avoid reloading a stale image */
    private inner class BitmapPackage(val mBitmapUri: String?, val mBitmap: Bitmap?) {

        /**
         * Returns null, with a debug log, when the loader has moved on to a different uri since
         * this package was made.
         */
        val bitmap: Bitmap?
            get() = if (mBitmapUri == currentUri) {
                mBitmap
            } else {
                QLog.d(
                    TAG,
                    String.format(
                        "Image request has changed (getBitmap): orig=%s new=%s.",
                        mBitmapUri,
                        currentUri
                    )
                )
                null
            }
    }

    @Volatile
    private var currentUri: String? = null
    /**
     * Set by load and cleared only after a non-null bitmap is shown; a failed thumbnail leaves it
     * true and the placeholder in place.
     */
    private var needNewImage: Boolean = false

    /**
     * The uri is fixed when the task is created; the execute arguments are not used.
     */
    private inner class LiAsyncTask(private val origImageUri: String?) : AsyncTask<String, Void, BitmapPackage>() {
        private val lock1 = Object()
        private val lock2 = Object()

        override fun doInBackground(vararg args: String): BitmapPackage? {
            checkUrl(this.origImageUri, this.origImageUri)

            // Try to get the bitmap from the disk
            try {
                val disk = cacheDiskImage
                if (disk != null) {
                    synchronized(lock1) {
                        // A disk hit is also copied into the memory cache, so the next load of
                        // this uri is served synchronously.
                        val bitmap = disk.get(this.origImageUri)

                        if (bitmap != null) {
                            cacheMemory?.putBitmap(this.origImageUri, bitmap)
                            return BitmapPackage(this.origImageUri, bitmap)
                        }
                    }
                }
            } catch (ex: QCacheDiskImageException) {
                // After a disk error, the task falls through to generating the thumbnail.
                QLog.e(TAG, "Could not get a bitmap from the disk cache.", ex)
            }

            // No bitmap was returned from the disk cache or there was an exception, generate the thumbnail the HARD way
            synchronized(lock2) {
                // A null uri skips generation, and the task returns null.
                this.origImageUri?.let { origImageUri ->
                    val thumbnail = QThumbnailUtils.createThumbnail(origImageUri)
                    if (thumbnail != null) {
                        addImageToCaches(origImageUri, thumbnail)
                    } else {
                        QLog.e(TAG, "Failed to generate a thumbnail image.")
                    }

                    // Returned even when the thumbnail is null; displayImage then draws nothing.
                    return BitmapPackage(origImageUri, thumbnail)
                }
            }
            return null
        }

        override fun onPostExecute(bitmapPackage: BitmapPackage) {
            displayImage(bitmapPackage)
        }
    }

    fun load(uri: String?) {
        /** Are we still interested in the image? */
        needNewImage = true
        currentUri = uri

        // Any null cache or miss takes the asynchronous path; each miss starts a new task.
        val cachedBitmap = cacheMemory?.getBitmap(uri)
        if (cachedBitmap != null) {
            displayImage(BitmapPackage(uri, cachedBitmap))
        } else {
            iv.setImageResource(R.drawable.gallery_noimage)
            LiAsyncTask(uri).execute()
        }
    }

    /**
     * Only logs, with both uris shortened by truncImageString.
     */
    private fun checkUrl(origImageUrl: String?, imageUrl: String?) {
        if (origImageUrl != imageUrl) {
            QLog.d(
                TAG,
                String.format(
                    "Image request has changed (checkUrl): orig=%s new=%s.",
                    truncImageString(origImageUrl), truncImageString(imageUrl)
                )
            )
        }
    }

    private fun displayImage(bitmapPackage: BitmapPackage) {
        // Drops a result when a bitmap was already shown after the latest load; the package getter
        // also drops results for an older uri.
        if (needNewImage) {
            // Only display the image if it hasn't become stale yet.
            val bm = bitmapPackage.bitmap
            if (bm != null) {
                iv.setImageBitmap(bm)
                needNewImage = false
            }
        }
    }

    companion object {
        private val TAG = QUtil.makeTagName(ImageLoader::class.java)

        private const val DISK_CACHE_SIZE_BYTES = 100 * 1024 * 1024 // 100 MB
        private const val CACHE_DIR = "images"

        /**
         * Shared across all loaders and null until init.
         */
        private var cacheMemory: GalleryLruCacheMem? = null
        private var cacheDiskImage: GalleryLruCacheDisk? = null


        /**
         * The memory cache is replaced on every call. If the disk cache cannot be created, the
         * error is logged and the field keeps its previous value, which is null on the first call.
         */
        fun init() {
            cacheMemory = GalleryLruCacheMem.createWithPercent()
            try {
                cacheDiskImage =
                        GalleryLruCacheDisk.makeInstance(Quora.context, CACHE_DIR, DISK_CACHE_SIZE_BYTES.toLong())
            } catch (ex: QCacheDiskImageException) {
                QLog.e(TAG, "Could not make an instance of GalleryLruCacheDisk.", ex)
            }

        }

        /**
         * The memory cache is checked first; the disk check calls get, so an entry that fails to
         * read or throws counts as absent.
         */
        fun isInCache(url: String?): Boolean {
            var inCache = cacheMemory?.getBitmap(url) != null

            if (!inCache) {
                cacheDiskImage?.let {
                    try {
                        // get() to check that it exists and is valid
                        inCache = (it.get(url) != null)
                    } catch (ex: QCacheDiskImageException) {
                        QLog.e(TAG, String.format("Could not get a bitmap for url %s from the disk cache.", url), ex)
                    }
                }

            }

            return inCache
        }

        /**
         * Writes the memory cache first; a disk failure is logged and leaves the memory entry in
         * place.
         */
        fun addImageToCaches(filename: String?, bitmap: Bitmap?) {
            cacheMemory?.putBitmap(filename, bitmap)
            try {
                cacheDiskImage?.add(filename, bitmap)
            } catch (ex: QCacheDiskImageException) {
                QLog.e(TAG, "Could not add a bitmap to the disk cache.", ex)
            }
        }

        fun truncImageString(name: String?): String? {
            var name = name
            if (name == null) {
                return null
            }
            name = name.replaceFirst(".*/".toRegex(), ".../")
            name = name.replaceFirst("\\?.*".toRegex(), "")
            return name
        }
    }
}
