package com.caldavia.android.caches

import android.graphics.Bitmap
import androidx.collection.LruCache

/**
 * A simple cache that contains up to 50MB of bitmaps.
 *
 * The cache is intended to hold bitmaps in memory. Bitmaps in this cache are evicted by an LRU
 * strategy.
 */
class GalleryLruCacheMem private constructor(bytes: Int) : LruCache<String, Bitmap>(bytes) {

    /**
     * Default values for various Mem cache parameters
     */
    enum class CacheDefaults(val size: Int) {
        /**
         * 52428800 is 50 * 1024 * 1024 bytes. MAX_PERCENTAGE is a percent of the heap, not a byte
         * count, although both use the size field.
         */
        MAX_BYTES(52428800),
        MAX_PERCENTAGE(20),
    }

    /**
     * Retrieves the bitmap with file name <code>name</code> from the Mem Cache.
     *
     * @param name File name
     * @return Bitmap if the bitmap was found, null otherwise
     */
    fun getBitmap(name: String?): Bitmap? {
        // A null name returns null without a lookup, because LruCache does not accept null keys.
        if (name != null) {
            trace("Getting: $name")
            val ret = super.get(name)
            trace(if (ret == null) "  Not Found" else "  Found")
            return ret
        }

        return null
    }

    /**
     * Stores the bitmap with file name <code>name</code> in the Mem Cache.
     *
     * @param name File name to use when storing the bitmap
     * @param bitmap Bitmap to store into the Mem Cache
     */
    fun putBitmap(name: String?, bitmap: Bitmap?) {
        // A put with a null name or bitmap is silently dropped, and the cache stays unchanged.
        if (name != null && bitmap != null) {
            super.put(name, bitmap)
        }
    }

    /**
     * This callback is invoked when an item is purged from the cache.
     *
     * @param evicted true if the entry is being removed to make space, false if the removal was caused by a put or remove call.
     * @param key The key of the entry being purged
     * @param oldValue The previous value of the entry being purged.
     * @param newValue The new value for key, if it exists (this is needed for entryRemoved's API) otherwise it's null.
     */
    override fun entryRemoved(
        evicted: Boolean,
        key: String,
        oldValue: Bitmap,
        newValue: Bitmap?,
    ) {
        // Runs both for LRU evictions and for replacement by a put with the same key. It only
        // traces, and the bitmap is not recycled here.
        trace("  Removed: $key")
    }

    /**
     * This callback computes the size of each bitmap in the cache.
     *
     * @param key The name of the bitmap
     * @param bm The bitmap itself
     */
    override fun sizeOf(
        key: String,
        bm: Bitmap,
    ): Int {
        // Entries are weighed by their byte count, so the limit passed to the constructor is a
        // number of bytes, not a number of entries.
        return bm.byteCount
    }

    companion object {
        /**
         * Tracing hook for the Mem cache; it currently does nothing.
         *
         * @param msg Message to trace
         */
        private fun trace(msg: String) {
        }

        /**
         * A Factory that creates a LruCacheMem instance with a memory threshold that is the given
         * tunable percentage with a default of CacheDefaults.MAX_PERCENTAGE
         *
         * @param percent of Runtime.getRuntime().maxMemory() we want our cache limit to be
         * @return LruCacheMem instance that can hold the percentage.
         */
        fun createWithPercent(percent: Int = CacheDefaults.MAX_PERCENTAGE.size): GalleryLruCacheMem {
            // The percent applies to the heap limit, so 20 on a 256 MiB heap gives about 51 MiB. A
            // percent of 0 gives a size of 0, which LruCache rejects because its max size must be
            // positive.
            return createWithBytes((percent / 100.0f * Runtime.getRuntime().maxMemory()).toInt())
        }

        /**
         * A Factory that creates a LruCacheMem instance with a memory threshold that is the given
         * tunable amount of bytes with a default of CacheDefaults.MAX_BYTES.
         *
         * @param maxCacheSize of bytes we want our cache limit to be
         * @return LruCacheMem instance that can hold that many bytes
         */
        fun createWithBytes(maxCacheSize: Int = CacheDefaults.MAX_BYTES.size): GalleryLruCacheMem {
            // maxCacheSize must be positive, or the LruCache constructor throws.
            return GalleryLruCacheMem(maxCacheSize)
        }

        /**
         * Log tag for tracing the Mem cache.
         */
        private const val TAG_TRACE = "CACHE_MEM"

        /**
         * Whether the Mem cache is on.
         */
        private val memCacheOn = true

        /**
         * Whether tracing of the Mem cache is on.
         */
        private val memCacheTrace = false
    }

    /**
     * Instantiates a LruCacheMem instance
     *
     * @param bytes Maximum number of bytes to hold in memory
     */
    init {
        // trace does nothing, but this message is still formatted every time a cache is built.
        trace(String.format("Creating cache: max size=%d bytes", bytes))
    }
}
