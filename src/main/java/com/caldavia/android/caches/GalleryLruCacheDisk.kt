/*
 * Keeps decoded bitmaps as PNG files in one cache directory and evicts the least recently used
 * ones when a size limit would be exceeded. makeInstance builds the single instance and empties or
 * creates the directory, so the files on disk start out matching the empty in-memory index. get
 * and add are synchronized on the instance and both go through getEntry, which maps each URL to an
 * Entry whose file name comes from the URL's hash. add writes a file and counts its size, get
 * decodes it and moves its URL to the recent end of lruUrls, and eviction drops URLs from the
 * other end.
 */
package com.caldavia.android.caches

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList
import java.util.Locale

internal class GalleryLruCacheDisk private constructor(c: Context?, cacheSubdirName: String, maxCacheSize: Long) {
    /**
     * Full path of the cache directory, fixed in init; every Entry builds its file path from it.
     */
    private val cacheDirName: String
    /**
     * Holds every entry ever looked up, whether stored or not. lruUrls lists only stored URLs, least
     * recently used first.
     */
    private val entriesByUrl = HashMap<String, Entry>() // absUrl, entry
    private val lruUrls = LinkedList<String>() // keyUrl
    /**
     * Sum of the on-disk lengths of stored files: add adds a file's length after writing it, and
     * eviction subtracts the length read just before deleting.
     */
    private var currentCacheSize: Long = 0
    private var maxCacheSize: Long = 0

    init {
        this.maxCacheSize = maxCacheSize
        trace(String.format(Locale.US, "Setting maximum disk cache size: %d", this.maxCacheSize))
        cacheDirName = getDiskCacheDirName(c, cacheSubdirName)
    }

    @Synchronized
    @Throws(QCacheDiskImageException::class)
    operator fun get(url: String?): Bitmap? {
        url ?: return null
        // For an unknown URL, getEntry() registers an unstored entry, so even a miss grows
        // entriesByUrl.
        val entry = getEntry(url)
        if (!entry.isStored) {
            // The image does not exist in the disk cache.
            return null
        }
        val filename = entry.absFilename
        val f = File(filename)
        // A stored entry whose file has gone, is not a regular file, or cannot be decoded throws
        // QCacheDiskImageException instead of returning null.
        fileCheck(f, url)
        val bitmap = BitmapFactory.decodeFile(filename)

        if (bitmap == null) {
            throw QCacheDiskImageException("Could not obtain bitmap from factory.")
        }
        // A hit moves the URL to the tail of lruUrls, the most recent end, so eviction in add,
        // which takes from the head, reaches it last.
        lruUrls.remove(entry.absUrl)
        lruUrls.add(entry.absUrl)
        return bitmap
    }

    /**
     * Saves the result to disk and caches the location for retrieval.
     * @param url must be immutable (cannot include query) and unique
     * @param bitmap the icon to store
     */
    @Synchronized
    @Throws(QCacheDiskImageException::class)
    fun add(url: String?, bitmap: Bitmap?) {
        // A null URL throws while a null bitmap returns without effect; the zero-size check comes
        // after getEntry, so the URL's entry is registered even when add throws.
        url ?: throw QCacheDiskImageException("null url")
        bitmap ?: return
        trace("Adding: $url")
        val entry = getEntry(url)
        val filename = entry.absFilename
        if (maxCacheSize == 0L) {
            throw QCacheDiskImageException("cache sizeBitmap not initialized.")
        }
        // Re-adding a stored URL neither rewrites its file nor changes its place in lruUrls.
        if (entry.isStored) {
            trace("Already added this image... returning\n")
            return
        }
        // preemptively remove enough images to store this one
        entry.sizeBitmap = bitmap.byteCount.toLong()
        prSizes("Initial", entry)
        // Eviction starts only when the bitmap's in-memory byte count would push the total past
        // the limit, then continues until ten times that count fits or nothing is left. With a
        // limit of 100,000,000, a total of 98,000,000 and a 4,000,000-byte bitmap, 102,000,000
        // exceeds the limit, so files are deleted until the total is at most 60,000,000.
        if (currentCacheSize + entry.sizeBitmap > maxCacheSize) {
            while (currentCacheSize + IMAGE_SIZE_MULTIPLIER * entry.sizeBitmap > maxCacheSize && !lruUrls.isEmpty()) {
                val keyUrl = lruUrls.removeFirst() ?: throw QCacheDiskImageException("null key when removing entries.")
                val evicted = entriesByUrl[keyUrl] ?: return
                val f = File(evicted.absFilename)
                val sizeRemoved = f.length()
                prSizes("Pre-removal", evicted)
                fileCheck(f, evicted.absUrl)
                deleteFile(f)
                // Only the flag is cleared; the evicted entry stays in entriesByUrl, so a later
                // add of the same URL reuses it and its file name.
                evicted.isStored = false
                currentCacheSize -= sizeRemoved
                prSizes("Post-removal", evicted)
            }
        }

        // Open the output stream and save the file
        var fos: FileOutputStream? = null
        try {
            try {
                fos = FileOutputStream(filename)
                // PNG is lossless, so the quality argument 0 is ignored by the compressor.
                val storeSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos)
                if (storeSuccess) {
                    entry.sizeFile = File(entry.absFilename).length()
                    currentCacheSize += entry.sizeFile
                    lruUrls.add(entry.absUrl)
                    entry.isStored = true
                    prSizes("Final", entry)
                } else {
                    // On failure the entry stays unstored and is not added to lruUrls.
                    QLog.e(TAG, String.format("CacheDiskImage - file could not be written out: %s", filename))
                }
            } catch (e: IOException) {
                QLog.e(TAG, String.format("CacheDiskImage - IO Exception 1: %s", filename))
            }
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                QLog.e(TAG, String.format("CacheDiskImage - IO Exception 2: %s", filename))
            }
        }
    }

    /**
     * Uses the app's external cache directory when externalStorageAvailable is true, meaning
     * storage is non-removable or mounted, and the internal cache directory otherwise; with
     * neither, error() throws IllegalStateException.
     */
    private fun getDiskCacheDirName(c: Context?, cacheSubdirName: String): String {
        var cachePath: File? = null
        val appCacheDir = c?.externalCacheDir
        var path: String? = null
        if (externalStorageAvailable() && appCacheDir != null) {
            path = appCacheDir.path
        } else if (c != null) {
            cachePath = c.cacheDir

            if (cachePath != null) {
                path = cachePath.path
            }
        }

        if (path == null) {
            error("No cache directory available.")
        }
        val cacheDirName = path + File.separator + cacheSubdirName
        trace("Cache directory name: $cacheDirName")
        return cacheDirName
    }

    /**
     * Helper function for file error and trace checks done in multiple places.
     */
    @Throws(QCacheDiskImageException::class)
    private fun fileCheck(f: File, url: String) {
        if (!f.exists()) {
            throw QCacheDiskImageException(String.format("Missing [file=%s]: %s", f.name, url))
        }
        if (!f.isFile) {
            throw QCacheDiskImageException(String.format("File is not a normal file [file=%s]: %s", f.name, url))
        }
    }

    private fun externalStorageAvailable(): Boolean {
        return !Environment.isExternalStorageRemovable() || Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * Contains file bits and other metadata for each cache location and image.
     */
    private inner class Entry(val absUrl: String) {

        var isStored: Boolean = false
        val relUrl: String = truncImageString(absUrl)
        private val id: Long = absUrl.hashCode().toLong()
        /**
         * The id is the URL's hashCode widened to Long, so a negative hash is sign-extended: a
         * hash of 255 gives image-ff, while -1 gives image-ffffffffffffffff.
         */
        val relFilename: String = String.format(Locale.US, "%s-%x", FILENAME_BASE, id)
        val absFilename: String = cacheDirName + File.separator + relFilename
        var sizeBitmap: Long = 0 // in-memory size
        var sizeFile: Long = 0 // on-disk size

        // Once instantiated, the entry is stored in the HashMap. This is necessary to keep
        // the entry object in memory so the instance methods can be used to keep disk
        // statistics updated.
        init {
            entriesByUrl[absUrl] = this
        }
    }

    /**
     * Creating an Entry registers it in entriesByUrl through its init block, so later lookups for
     * the same URL return this same object; callers already hold the instance lock, which is
     * reentrant.
     */
    @Synchronized
    private fun getEntry(url: String): Entry {
        var entry = entriesByUrl[url]
        if (entry == null) {
            entry = Entry(url)
        }
        return entry
    }

    /*
     *  Dev method
     */
    private fun prSizes(which: String?, entry: Entry) {
        // Logs only while diskCacheTrace is true, and it is a false constant here.
        if (diskCacheTrace) {
            Log.d(TAG_TRACE, String.format("%-12s [url=%s]: strd=%b, sizeIcon=%d, sizeFile=%d",
                    which, entry.relUrl, entry.isStored, entry.sizeBitmap, entry.sizeFile))
        }

    }

    companion object {
        val TAG: String = QUtil.makeTagName(GalleryLruCacheDisk::class.java)

        @Volatile
        private var instance: GalleryLruCacheDisk? = null
        private const val IMAGE_SIZE_MULTIPLIER = 10
        private const val FILENAME_BASE = "image"

        // Debugging
        private const val diskCacheOn = true
        private const val diskCacheTrace = false
        private const val diskCacheClear = false
        private const val TAG_TRACE = "CACHE_DSK"

        /**
         * The greedy match cuts everything up to the last slash, then any query is dropped:
         * a/b/pic.png?v=2 becomes .../pic.png.
         */
        fun truncImageString(name: String): String {
            var s = name
            s = s.replaceFirst(".*/".toRegex(), ".../")
            s = s.replaceFirst("\\?.*".toRegex(), "")
            return s
        }

        @Throws(QCacheDiskImageException::class)
        private fun deleteFile(f: File) {
            if (!f.delete()) {
                throw QCacheDiskImageException(String.format("Could not delete file: %s", f.name))
            }
        }

        @Throws(QCacheDiskImageException::class)
        fun makeInstance(c: Context?, cacheSubdirName: String, maxCacheSize: Long): GalleryLruCacheDisk? {
            // The volatile read skips locking once an instance exists, and the second check inside
            // the class lock lets only one instance be built; later calls get that instance and
            // their arguments are ignored.
            instance?.let {
                return instance
            }
            synchronized(GalleryLruCacheDisk::class.java) {

                if (instance == null) {
                    val inst = GalleryLruCacheDisk(c, cacheSubdirName, maxCacheSize)
                    val cd = inst.cacheDirName
                    val f = File(cd)

                    // An existing directory is kept but its image- files are deleted, since a new
                    // instance knows none of them and its size total starts at zero; a path that
                    // is not a directory throws. A missing directory is created, and if that fails
                    // the method throws without setting instance.
                    if (f.exists()) {
                        trace(String.format("Retaining cache directory: %s", cd))

                        if (!f.isDirectory) {
                            throw QCacheDiskImageException(String.format("Disk cache exists but is not a directory: %s", cd))
                        }
                        f.listFiles()?.forEach {
                            if (it.isFile && it.name.startsWith("$FILENAME_BASE-")) it.delete()
                        }
                    } else {
                        trace(String.format("Creating cache directory: %s", cd))

                        if (!f.mkdirs()) {
                            throw QCacheDiskImageException("Could not create disk cache directory.")
                        }
                    }
                    instance = inst
                }
                return instance
            }
        }

        private fun trace(s: String) {
            if (diskCacheTrace)
                Log.d(TAG_TRACE, s)
        }
    }
}
