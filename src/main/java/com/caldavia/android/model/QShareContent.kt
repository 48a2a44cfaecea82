/*
 * Captures content shared into the app through an incoming Intent: plain text, a link cut out of
 * that text, or one or more images. For each image URI, the instance registers itself in a
 * process-wide map keyed by the URI string and opens a stream at once, so the image can be read
 * straight away. A single background thread then copies the data into the shared_images cache
 * directory. When a copy finishes, its file path replaces the open stream under the instance's
 * lock. getInputStream serves the file when one is recorded and otherwise the live stream.
 */
package com.caldavia.android.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * This class will be cached in the shareContentMap during an intent is handled when the user selects one or multiple image(s) 
 * for sharing. The local URI of the chosen image will be saved to a cache file. 
 */
class QShareContent(intent: Intent, context: Context) {
    enum class ContentType {
        TEXT,
        LINK,
        IMAGE
    }

    /**
     * Set once in init: IMAGE when the MIME type starts with image/, LINK when the cleaned text is
     * an http(s) URL, otherwise TEXT.
     */
    val type: ContentType
    var text: String? = null
    /**
     * Holds synthetic paths, while imageStreams and imageFiles are keyed by the raw URI string.
     */
    val images = ArrayList<String>()
    val imageStreams = HashMap<String, InputStream?>()
    val imageFiles = HashMap<String, String>()

    init {
        val typeContent = intent.type
        if (typeContent != null && typeContent.startsWith("image/")) {
            type = ContentType.IMAGE
            handleSendImageIntent(intent, context)
        } else {
            text = sanitizeShareText(intent.getStringExtra(Intent.EXTRA_TEXT))
            type = if (URLUtil.isNetworkUrl(text)) ContentType.LINK else ContentType.TEXT
        }
    }

    private fun handleSendImageIntent(intent: Intent, context: Context) {
        if (Intent.ACTION_SEND_MULTIPLE == intent.action) {
            // A missing extra leaves type as IMAGE with an empty images list.
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                for (uri in it) {
                    addImageUri(uri, context)
                }
            }
        } else {
            intent.getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)?.let {
                addImageUri(it, context)
            }
        }
    }

    private fun addImageUri(uri: Uri, context: Context) {
        val originalPath = uri.toString()
        // Uri.encode also escapes slashes, so the whole URI becomes one path segment.
        val fakePath = "/quora/local_file" + Uri.encode(uri.toString())
        images.add(fakePath)
        // Registration comes first, so if opening fails the entry has neither stream nor file, and
        // getInputStream returns null for it.
        shareContentMap[originalPath] = this
        try {
            imageStreams[originalPath] = context.contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            QLog.e(TAG, "addImageUri encountered FileNotFoundException: $uri", e)
            return
        }
        ioExecutor.execute(object : QRunnable(TAG) {
            override fun tryRun() {
                // The copy opens its own second stream, so the stream opened above stays readable
                // until the copy is done; a null result leaves that stream in place.
                saveToCacheFile(uri, context)?.let {
                    // This is the same lock getInputStream takes when it chooses between the file
                    // and the stream.
                    synchronized(this@QShareContent) {
                        imageFiles[originalPath] = it
                        imageStreams[originalPath]?.close()
                        imageStreams[originalPath] = null
                    }
                }
            }
        })
    }

    @Throws(IOException::class)
    private fun saveToCacheFile(uri: Uri, context: Context): String? {
        val cacheDir = openCacheDir(context)
        val inputStream: InputStream?
        try {
            inputStream = context.contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            QLog.e(TAG, "saveToCacheFile encountered FileNotFoundException: $uri", e)
            return null
        }
        inputStream ?: return null
        // Only the last name component is kept; with no path segment the file name starts with
        // "null".
        val segmentName = uri.lastPathSegment?.let { File(it).name }
        // The millisecond suffix keeps repeated shares apart, e.g. "photo.jpg_12345".
        val file = File(cacheDir, String.format("%s_%d", segmentName, System.currentTimeMillis()))
        FileOutputStream(file).use { outputStream ->
            val buf = ByteArray(4096)
            var len = inputStream.read(buf)
            while (len != -1) {
                outputStream.write(buf, 0, len)
                len = inputStream.read(buf)
            }
            outputStream.flush()
        }
        inputStream.close()
        return file.absolutePath
    }

    private fun sanitizeShareText(text: String?): String? {
        text ?: return null
        // Tries each "http" from left to right and returns the rest of the text from the first
        // spot that forms an http(s) URL.
        var index = text.indexOf("http")
        while (index != -1) {
            val potentialUrl = text.substring(index)
            if (URLUtil.isNetworkUrl(potentialUrl)) {
                return potentialUrl
            }
            index = text.indexOf("http", index + 4)
        }
        // When no URL is found, the text is kept unchanged.
        return text
    }

    companion object {
        private val TAG = QUtil.makeTagName(QShareContent::class.java)

        fun acceptType(intent: Intent): Boolean {
            // Accepts plain text or any image type.
            return intent.type == "text/plain"
                    || intent.type?.startsWith("image/") ?: false
        }

        private const val CACHE_SUB_DIR = "shared_images"
        val shareContentMap = HashMap<String, QShareContent>()
        /**
         * A single thread runs copies and deletions in the order they were submitted.
         */
        val ioExecutor: Executor = Executors.newSingleThreadExecutor()

        /**
         * The key is the original URI string, not the synthetic path from images.
         */
        fun getInputStream(url: String): InputStream? {
            val content = shareContentMap[url]
            if (content != null) {
                try {
                    val imageFile = content.imageFiles[url]
                    synchronized(content) {
                        return if (imageFile != null) {
                            FileInputStream(imageFile)
                        } else {
                            content.imageStreams[url]
                        }
                    }
                } catch (e: IOException) {
                    // Opening a recorded file that has since been deleted throws
                    // FileNotFoundException, so the method logs it and returns null.
                    QLog.e(TAG, "$e")
                }
            }
            return null
        }

        /**
         * Deletes the cached shared image files
         */
        fun deleteCacheFiles(context: Context) {
            ioExecutor.execute(object : QRunnable(TAG) {
                override fun tryRun() {
                    openCacheDir(context)?.let {
                        // This also removes files still recorded in imageFiles, so later reads of
                        // those images return null.
                        it.listFiles()?.forEach { f -> f.delete() }
                    }
                }
            })
        }

        fun openCacheDir(context: Context): File? {
            context.cacheDir?.also {
                val cacheDir = File(it, CACHE_SUB_DIR)
                // mkdirs returns false when the directory already exists, so the existence check
                // covers that case.
                if (cacheDir.mkdirs() || (cacheDir.exists() && cacheDir.isDirectory)) {
                    return cacheDir
                }
            }
            return null
        }
    }
}
