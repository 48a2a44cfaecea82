/*
 * Lets the in-app web editor and page scripts get images from the system picker, the camera or
 * ImagePickerActivity, copy them into the app's own files, and then either insert local-file links
 * into the editor or upload them and report back to the page. Each flow registers a one-time
 * activity-result handler before it starts the matching intent. Content URIs are copied through
 * the content resolver into temp files under the app's external pictures directory; any copy that
 * fails becomes "" and is filtered out. Camera captures share one mutable field,
 * lastUsedImageFile, which is set when the capture intent is built and cleared after a successful
 * result, so a second capture started before the first returns replaces it. Glide loading of
 * remote URLs into views and video thumbnail extraction sit alongside these flows.
 */
package com.caldavia.android.util

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView

import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.components.activities.ImagePickerActivity
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.qwvf.JSBridge
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.managers.EditorManagerUtil
import com.caldavia.android.managers.QPopoverMenuManager
import com.caldavia.android.model.QHost
import com.caldavia.android.model.RequestCodes
import com.caldavia.android.networking.QAsyncHTTPCallback
import com.caldavia.android.networking.QMultipartFormRequest
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.networking.QRequest

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ImageUtil {
    /**
     * Besides tagging log lines, TAG names the subdirectory createTempImage uses and is passed to
     * QHandler and QRunnable in postDelayed.
     */
    internal val TAG = QUtil.makeTagName(ImageUtil::class.java)

    @JvmField
    val IMAGE_UPLOAD_FINISHED: String = "imageUploadFinished"

    private const val UNKNOWN_IMAGE_EXTENSION: String = ".img"
    /**
     * Sent to the page with an empty object once uploadImageAndNotifyJS has handed the request to
     * uploadImage.
     */
    private val IMAGE_UPLOAD_STARTED: String = "imageUploadStarted"

    /**
     * Null when there is no app context or getExternalFilesDir returns null; writeTempImageFile
     * passes it to File.createTempFile, which then uses the default temp directory.
     */
    @JvmStatic
    val imageDirectory: File?
        get() = Quora.getContext()?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    /**
     * A frame of the video (file or content URI) as a bitmap, at full size, or cropped and scaled to
     * 96x96 for MediaStore.Images.Thumbnails.MICRO_KIND. Null when the video can't be read.
     */
    @JvmStatic
    fun createVideoThumbnail(uri: Uri, kind: Int): Bitmap? {
        // Released in the finally block on every path: a frame, an early null return, or a caught
        // exception.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(Quora.getContext(), uri)
            // A null frame returns null from inside the try, so release still runs.
            val frame = retriever.frameAtTime ?: return null
            if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
                // OPTIONS_RECYCLE_INPUT recycles the full-size frame, so only the returned
                // thumbnail may be used.
                ThumbnailUtils.extractThumbnail(frame, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
            } else {
                frame
            }
        } catch (e: RuntimeException) {
            QLog.e(TAG, "Error reading a frame of $uri", e)
            null
        } finally {
            retriever.release()
        }
    }

    /**
     * Callers add EXTRA_ALLOW_MULTIPLE through startImageSelectIntent.
     */
    fun imageSelectIntent(): Intent =
        Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }

    /**
     * Besides building the intent, this stores the temp file in lastUsedImageFile, which
     * captureImage's result handler reads as its fallback and rotates in place.
     */
    fun imageCaptureIntent(context: Context): Intent {
        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        intent.putExtra("android.intent.extra.videoQuality", 0)
        intent.putExtra("android.intent.extra.durationLimit", 0)
        intent.putExtra("android.intent.extra.sizeLimit", 524288)

        // createTempImage always returns the same file name, so each capture overwrites the
        // previous one.
        val temp: File? = createTempImage(context)
        // Stored even when null; captureImage then depends only on the returned data string.
        lastUsedImageFile = temp
        if (temp != null) {
            // getUriForFile throws IllegalArgumentException when this authority or the file's
            // directory isn't set up for the FileProvider.
            val tempURI: Uri? = FileProvider.getUriForFile(
                context,
                "com.caldavia.android.fileprovider", temp
            )
            // "output" is the MediaStore.EXTRA_OUTPUT key, so the camera writes the full image
            // into the temp file.
            intent.putExtra("output", tempURI)
            // Lets the camera app write to the content URI.
            intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        }
        return intent
    }

    /**
     * Receives either a file path or, from captureImage, a URI string returned by the camera.
     */
    fun interface ImageReadyCallback {
        fun onImageReady(path: String)
    }

    /**
     * Sends the images to the editor as an "imageSelected" event with local-file links, then sends
     * a plain "imageSelected" message, so the page gets the paths before the signal.
     */
    internal fun insertImage(
        imageUris: Array<String>, jsInterface: JSBridge?,
        qwvc: QWebViewController
    ) {
        // A photo picked in the editor's strip or in ImagePickerActivity is a content URI, which
        // the page can't load: it goes in as a copy in a file the app serves, as processUris makes.
        val paths = imageUris.map { if (it.startsWith("content:")) getFilePathForImageUri(Uri.parse(it)) else it }
            .filter { it.isNotEmpty() }
        // Empty entries were dropped above, so the editor never receives a link built from "".
        insertLocalImageLinkIntoDOM(paths.toTypedArray(), jsInterface)
        qwvc.sendMessageToJavaScript("imageSelected")
    }

    private fun maybeRequestExternalStoragePermission(
        a: QBaseActivity, uris: List<Uri?>,
        callback: (List<String>) -> Unit
    ) {
        val stringUris: List<String?> = uris.map { uri -> uri?.toString() }
        // Every URI is copied into a temp file when the paths are first used, after any permission
        // prompt. A URI that can't be copied yields "" and a failure toast, so the list keeps one
        // entry per input URI, in order.
        val filePaths: List<String> by lazy { uris.map { uri -> getFilePathForImageUri(uri) } }
        // 33 is TIRAMISU; from there on the old storage permission is never requested and the copy
        // runs at once.
        if (Build.VERSION.SDK_INT >= 33) {
            callback(filePaths)
            return
        }
        val needsReadStoragePermission = stringUris.any { uri ->
            uri?.startsWith("file://") == true
        }
        if (!needsReadStoragePermission) {
            callback(filePaths)
            return
        }
        PermissionUtil.requestSinglePermission(a, Manifest.permission.READ_EXTERNAL_STORAGE, RequestCodes.STORAGE_PERM_REQUEST,
            object : PermissionUtil.PermissionGrantedCallback {
                override fun onGrantedPermission(granted: Boolean) {
                    // A denial leaves the caller with no callback and no toast.
                    if (granted) {
                        callback(filePaths)
                    }
                }
            })
    }

    // Select an image from the phone's content
    fun selectPhoneImage(a: QBaseActivity?, callback: ImageReadyCallback) {
        a ?: return

        // Acts only on RESULT_OK for the select request code with a non-null URI; the callback
        // fires only when the single copy produced a path.
        val resultHandler = QBaseActivity.ActivityResultHandler { fromRequestCode, resultCode, data ->
            if (Activity.RESULT_OK == resultCode && fromRequestCode == getSelectImageRequestCode() && data?.data != null) {
                val uri = data.data
                maybeRequestExternalStoragePermission(a, listOf(uri)) { filePaths ->
                    filePaths.getOrNull(0)?.takeIf { it.isNotEmpty() }?.let {
                        callback.onImageReady(it)
                    }
                }
            }
        }
        // Registered before the picker launches, so the result can't arrive before a handler
        // exists.
        a.addOneTimeResultHandler(getSelectImageRequestCode(), resultHandler)
        startImageSelectIntent(a)
    }

    /**
     * allowMultiple defaults to false; only the editor flow passes true.
     */
    private fun startImageSelectIntent(a: QBaseActivity, allowMultiple: Boolean = false) {
        val intent = imageSelectIntent()
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        val selectPhotoString = a.resources.getString(R.string.select_picture)
        // On the device family DeviceInfoUtil checks for, the raw intent is started without a
        // chooser; otherwise it is wrapped in a chooser titled with select_picture.
        val chooserIntent = when {
            DeviceInfoUtil.isXiaomi() -> intent
            else -> Intent.createChooser(intent, selectPhotoString)
        }
        a.startActivityForResult(chooserIntent, getSelectImageRequestCode())
    }

    // pick photos in the app's own gallery (ImagePickerActivity), then insert them into the DOM editor
    internal fun openImagePickerActivityAndInsertIntoDom(qwvc: QWebViewController?, jsInterface: JSBridge?) {
        qwvc ?: return
        val qBaseActivity = qwvc.qBaseActivity ?: return
        // ImagePickerActivity returns a "urls" string array; insertImage copies the content:
        // entries into temp files and passes the rest through unchanged.
        qBaseActivity.addOneTimeResultHandler(RequestCodes.IMAGE_PICKER, QBaseActivity.ActivityResultHandler { _, resultCode, data ->
            val urls = data?.getStringArrayExtra("urls")
            if (Activity.RESULT_OK == resultCode && urls != null) {
                insertImage(urls, jsInterface, qwvc)
            }
        })
        qBaseActivity.startActivityForResult(Intent(qBaseActivity, ImagePickerActivity::class.java), RequestCodes.IMAGE_PICKER)
    }

    // select an photo from a phone content, then insert that photo into the DOM editor
    internal fun selectPhoneImageAndAndInsertIntoDom(
        qwvc: QWebViewController?,
        jsInterface: JSBridge?
    ) {
        qwvc ?: return
        val qBaseActivity = qwvc.qBaseActivity ?: return

        // A multi-select result carries its items in clipData, so that is checked first; a single
        // pick arrives as data.data. For example, three photos give a ClipData with itemCount 3
        // and go through processClipData.
        val resultHandler = QBaseActivity.ActivityResultHandler { fromRequestCode, resultCode, data ->
            if (fromRequestCode == getSelectImageRequestCode()) {
                val success = (Activity.RESULT_OK == resultCode)
                val clipData = data?.clipData
                val uri = data?.data
                when {
                    success && clipData != null && clipData.getItemCount() > 0 -> {
                        processClipData(qBaseActivity, jsInterface, qwvc, clipData)
                    }
                    success && uri != null -> {
                        processUris(qBaseActivity, jsInterface, qwvc, listOf(uri))
                    }
                    // Only an explicit cancel tells the page; a failed result that isn't a cancel
                    // sends nothing.
                    resultCode == Activity.RESULT_CANCELED -> {
                        // Let the editor know that the photo selector was dismissed.
                        postDelayed(qwvc, 500, "photoSelectorDismissed")
                    }
                }
            }
        }
        qBaseActivity.addOneTimeResultHandler(getSelectImageRequestCode(), resultHandler)
        // true lets the system picker return several images through clipData.
        startImageSelectIntent(qBaseActivity, true)
    }

    private fun processUris(
        activity: QBaseActivity,
        bridge: JSBridge?,
        controller: QWebViewController,
        list: List<Uri?>,
    ) {
        // The paths are filtered again in insertImage; every URI, including nulls, still reaches
        // the copy step, which yields "" for those that fail.
        maybeRequestExternalStoragePermission(activity, list.toList()) { filePaths ->
            insertImage(filePaths.filter { it.isNotEmpty() }.toTypedArray(), bridge, controller)
        }
    }

    private fun processClipData(
        activity: QBaseActivity,
        bridge: JSBridge?,
        controller: QWebViewController,
        data: ClipData,
    ) {
        // An item with no URI becomes null; getFilePathForImageUri(null) returns "" and shows a
        // failure toast, and that entry is then dropped.
        val uris: Array<Uri?> = Array(data.itemCount) { i ->
            val clipItem: ClipData.Item? = data.getItemAt(i)
            clipItem?.uri
        }
        val list: List<Uri?> = uris.toList()
        processUris(activity, bridge, controller, list)
    }

    // Take an image via the phone camera
    fun captureImage(a: QBaseActivity?, callback: ImageReadyCallback) {
        a?.let {
            // The request code isn't checked here because the handler is registered only for
            // CAPTURE_IMAGE_REQUEST_CODE; results other than RESULT_OK do nothing.
            val resultHandler = QBaseActivity.ActivityResultHandler { fromRequestCode, resultCode, data ->
                if (Activity.RESULT_OK == resultCode) {
                    // Fall back to the stored capture file when no data string is returned
                    var imageURIString: String? = data?.dataString
                    val imageFile = lastUsedImageFile
                    if (imageURIString == null && imageFile != null) {
                        imageURIString = imageFile.absolutePath
                    }
                    // The temp file is rotated to match its EXIF orientation even when the data
                    // string is used instead of its path.
                    imageFile?.let { normalizeFileOrientation(it) }

                    QLog.v(TAG, "[onActivityResultCb] image URI: " + imageURIString)
                    if (imageURIString != null) {
                        callback.onImageReady(imageURIString)
                    } else {
                        QLog.v(TAG, "[onActivityResultEm][$fromRequestCode][$resultCode] Could not retrieve result for: $data")
                        // Reached when the camera returned no data and no temp file was prepared.
                        QUtil.safeToast(R.string.no_image_directory)
                    }
                    // Cleared only after RESULT_OK; after a cancel the field keeps the old file
                    // until the next imageCaptureIntent replaces it.
                    clearLastUsedImageFile()
                }
            }
            it.addOneTimeResultHandler(RequestCodes.CAPTURE_IMAGE_REQUEST_CODE, resultHandler)
            startImageCaptureActivity(it)
        }
    }

    /**
     * Takes a photo, then uploads it with uploadData as the action payload and reports the result
     * to the page.
     */
    fun captureAndUploadImageToApi(webViewController: QWebViewController, uploadData: JSONObject) {
        val callback: ImageReadyCallback =
            object : ImageReadyCallback {
                override fun onImageReady(path: String) {
                    uploadImageAndNotifyJS(webViewController, path, uploadData)
                }
            }
        captureImage(webViewController.qBaseActivity, callback)
    }

    /**
     * Same as captureAndUploadImageToApi, but the image comes from the system picker.
     */
    fun selectAndUploadImageToApi(webViewController: QWebViewController, uploadData: JSONObject) {
        val callback: ImageReadyCallback =
            object : ImageReadyCallback {
                override fun onImageReady(path: String) {
                    uploadImageAndNotifyJS(webViewController, path, uploadData)
                }
            }
        selectPhoneImage(webViewController.qBaseActivity, callback)
    }

    interface AsyncImageLoadCallback {
        //Success
        fun onResourceReady(drawable: Drawable)

        //Failure
        fun onLoadFailed(e: Exception?)
    }

    /**
     * Java-visible entry for a plain, uncropped load.
     */
    @JvmStatic
    fun loadUrlIntoImageView(
        context: Context,
        url: String?,
        img: ImageView?,
        callback: AsyncImageLoadCallback?,
    ) {
        loadUrlIntoImageView(context, url, img, callback, false)
    }

    /**
     * Same as the plain load, with Glide's circle-crop transform applied.
     */
    fun loadUrlIntoImageViewAsCircle(
        context: Context,
        url: String?,
        img: ImageView?,
        callback: AsyncImageLoadCallback?,
    ) {
        loadUrlIntoImageView(context, url, img, callback, true)
    }

    /**
     * A null url or view returns quietly without calling the callback.
     */
    private fun loadUrlIntoImageView(
        context: Context,
        url: String?,
        img: ImageView?,
        callback: AsyncImageLoadCallback?,
        circular: Boolean,
    ) {
        url ?: return

        img ?: return

        // The .svg check below is made on this resolved URL.
        val imageUrl = QHost.baseURLWithPath(url, false)

        // A suffix test: "/a.svg" takes the SVG path, but "/a.svg?v=2" does not end with ".svg"
        // and is loaded as a bitmap.
        if (imageUrl.endsWith(".svg")) {
            loadSvgUrlIntoImageView(context, imageUrl, img, callback, circular)
        } else {
            // Exceptions thrown while building the request are only logged, and the callback is
            // not told.
            try {
                loadImageUrlIntoImageView(context, imageUrl, img, callback, circular)
            } catch (e: Exception) {
                QLog.e(TAG, "Error loading image url into image view with Glide. ${e.message}")
            }
        }
    }

    /**
     * Written by imageCaptureIntent, read by captureImage's handler and getLastUsedFile, and reset
     * by clearLastUsedImageFile.
     */
    private var lastUsedImageFile: File? = null

    /** The file the last capture was written to (the first generation's ImageUploadManager). */
    fun getLastUsedFile(): File? = lastUsedImageFile

    /**
     * The one request code both picker flows register and launch with.
     */
    private fun getSelectImageRequestCode(): Int =
        RequestCodes.SELECT_IMAGE_REQUEST_CODE

    /**
     * An unreadable EXIF block gives 0, which normalizeFileOrientation treats as "leave the file
     * alone".
     */
    private fun getExifRotation(file: File): Int {
        return try {
            val exif = ExifInterface(file.absolutePath)
            exifOrientationToDegrees(exif)
        } catch (e: IOException) {
            QLog.e(TAG, e)
            0
        }
    }

    /**
     * Only the three pure rotations map to degrees, for example ORIENTATION_ROTATE_270 gives 270;
     * flipped, transposed and missing tags give 0.
     */
    private fun exifOrientationToDegrees(exif: ExifInterface): Int =
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> ROTATION_90_DEGREES
            ExifInterface.ORIENTATION_ROTATE_180 -> ROTATION_180_DEGREES
            ExifInterface.ORIENTATION_ROTATE_270 -> ROTATION_270_DEGREES
            else -> 0
        }

    private fun normalizeFileOrientation(file: File) {
        if (!file.exists()) {
            return
        }

        val rotation = getExifRotation(file)
        // This avoids decoding the whole image when it is already upright or its orientation is
        // unknown.
        if (rotation <= 0) {
            return
        }

        try {
            // A file that doesn't decode as a bitmap is left untouched.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return
            val matrix = Matrix().apply { setRotate(rotation.toFloat()) }
            // The last argument turns on filtering while the bitmap is rotated.
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

            // The rotated pixels overwrite the same file as JPEG at quality 85, so later readers
            // get an upright image.
            FileOutputStream(file).use { output ->
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            }
        } catch (e: IOException) {
            QLog.e(TAG, "[normalizeFileOrientation] Could not rotate captured image.", e)
        }
    }

    private fun clearLastUsedImageFile() {
        lastUsedImageFile = null
    }

    /**
     * Returns <external pictures>/<TAG>/editor.captured. Only the directory is created, not the
     * file, and null comes back when the directory can't be made.
     */
    fun createTempImage(context: Context): File? {
        val parentDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), TAG)
        val directorySuccessfullyCreated = parentDir.exists() || parentDir.mkdirs()
        if (!directorySuccessfullyCreated) {
            QLog.e(TAG, "failed to create directory")
            return null
        }
        return File(parentDir.path + File.separator + "editor.captured")
    }

    fun uploadImage(
        data: JSONObject,
        imageFilePath: String,
        callback: QNetworkCalls.QApiCallback,
        enableToast: Boolean,
    ) {
        // The toast shows before the request is sent, even if the URL turns out to be empty.
        if (enableToast) {
            QUtil.safeToast(R.string.image_uploading)
        }
        val url = QHost.baseURLWithPath("/api/do_action_POST")
        // The payload is wrapped in a one-element array under "data", and the file to send is
        // named by its local path under "file".
        val params = QJSONObject().apply {
            put("data", JSONArray().put(data))
            put("file", imageFilePath)
        }

        // With an empty URL nothing is sent and neither callback method runs.
        if (url.isNotEmpty()) {
            val req = QMultipartFormRequest(url, "POST")
            req.setPostParams(params)
            req.setCallback(object : QAsyncHTTPCallback() {
                override fun onSuccess(response: String?) {
                    try {
                        // The response must be a JSON array; its first object is passed on, and
                        // text that doesn't parse reports a failure.
                        val responseObject = JSONArray(response).optJSONObject(0)
                        callback.onFinish(responseObject)
                    } catch (e: JSONException) {
                        QLog.e(TAG, e.message, e)
                        callback.onFailure()
                    }
                }

                override fun onFailure() {
                    callback.onFailure()
                }
            })
            req.execute()
        }
    }

    private fun startImageCaptureActivity(activity: Activity) {
        activity.startActivityForResult(
            imageCaptureIntent(activity),
            RequestCodes.CAPTURE_IMAGE_REQUEST_CODE
        )
    }

    /**
     * Inserts a reference to an already uploaded image URL into the editor.
     */
    fun insertImageLinkIntoDOM(url: String, jsInterface: JSBridge?) {
        // Sends a single-element "imageUpload" event carrying the remote URL.
        EditorManagerUtil.sendEvent("imageUpload", arrayOf(url), jsInterface)
    }

    private fun insertLocalImageLinkIntoDOM(urls: Array<String>, jsInterface: JSBridge?) {
        // Map each entry to the local file route followed by the encoded path
        val parts: MutableList<String> = ArrayList()
        for (value in urls) {
            // Uri.encode also encodes '/', so "/storage/a b.jpg" becomes "%2Fstorage%2Fa%20b.jpg"
            // appended straight to the route.
            parts.add("/quora/local_file" + Uri.encode(value))
        }
        EditorManagerUtil.sendEvent("imageSelected", parts.toTypedArray(), jsInterface)
    }

    /**
     * Upload local image to the server and notify JavaScript about the image upload results.
     */
    internal fun uploadImageAndNotifyJS(
        webViewController: QWebViewController?, path: String,
        webViewData: JSONObject
    ) {
        // Only the upload callbacks use a weak reference, so a pending upload does not keep the
        // controller alive; if it is gone, the result message is dropped.
        webViewController ?: return

        val weakWebViewController: WeakReference<QWebViewController?> =
            WeakReference<QWebViewController?>(webViewController)

        uploadImage(webViewData, path, object : QNetworkCalls.QApiCallback {
            override fun onFinish(data: JSONObject) {
                QUtil.safeToast(R.string.image_upload_success)

                val message = QJSONObject()
                try {
                    message.put("success", true)
                    // data.get throws JSONException when "url" is absent; the message is then sent
                    // with success true and no url.
                    message.put("url", data.get("url"))
                } catch (e: JSONException) {
                    QLog.e(TAG, "error json encoding image upload response", e)
                }

                val webViewController: QWebViewController? = weakWebViewController.get()
                webViewController?.sendMessageToJavaScript(IMAGE_UPLOAD_FINISHED, message)
            }

            override fun onFailure() {
                QUtil.safeToast(R.string.image_upload_failure)

                val message = QJSONObject().apply {
                    put("success", false)
                }

                val webViewController: QWebViewController? = weakWebViewController.get()
                webViewController?.sendMessageToJavaScript(IMAGE_UPLOAD_FINISHED, message)
            }
        }, true)

        // Sent after uploadImage has queued the request.
        webViewController.sendMessageToJavaScript(IMAGE_UPLOAD_STARTED, JSONObject())
    }

    /**
     * Picks the temp file suffix: the extension for the resolver's MIME type, else the URI's own
     * extension, else ".img". For example, image/png gives ".png".
     */
    private fun fileExtension(uri: Uri): String {
        val application = Quora.getContext()
        val resolver = application?.contentResolver
        val mimeType: String? = resolver?.getType(uri)
        var extension: String? = if (mimeType != null) MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) else null

        if (extension == null) {
            // getFileExtensionFromUrl returns "" when there is no extension, which takes is
            // treated as missing.
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.takeIf { it.isNotEmpty() }
        }

        return extension?.let { ".$it" } ?: UNKNOWN_IMAGE_EXTENSION
    }

    /**
     * Returns null for a null URI, a stream that can't be opened, or an I/O error while copying.
     */
    fun createTempFileFromUri(selectedImageUri: Uri?): File? {
        if (selectedImageUri == null) {
            return null
        }

        return try {
            // use closes the input stream after the copy; a null stream skips the copy and yields
            // null.
            openUri(selectedImageUri)?.use { source ->
                writeTempImageFile(fileExtension(selectedImageUri)) { target ->
                    source.copyTo(target)
                }
            }
        } catch (e: IOException) {
            QLog.e(TAG, "[createTempFileFromUri] Could not create target for media transfer.", e)
            null
        }
    }

    /**
     * Null when there is no app context; a missing file makes openInputStream throw
     * FileNotFoundException, an IOException that createTempFileFromUri catches.
     */
    private fun openUri(uri: Uri): InputStream? {
        return Quora.getContext()?.contentResolver?.openInputStream(uri)
    }

    private fun writeTempImageFile(extension: String, writeBlock: (FileOutputStream) -> Unit): File {
        // createTempFile puts a random part between "editor-" and the extension, so picker copies
        // never collide, unlike the fixed capture file.
        val file = File.createTempFile("editor-", extension, imageDirectory)
        try {
            FileOutputStream(file).use(writeBlock)
        } catch (e: IOException) {
            // A partly written file is removed before the error goes back to
            // createTempFileFromUri.
            file.delete()
            throw e
        }
        return file
    }

    /**
     * Returns "" as the failure marker, with one toast for each URI that fails.
     */
    private fun getFilePathForImageUri(uri: Uri?): String {
        val finalFile = createTempFileFromUri(uri)
        QLog.v(TAG, "[uploadImageWithURI] image URI: $uri")

        if (finalFile == null) {
            QUtil.safeToast(R.string.image_upload_failure)
            QLog.e(TAG, "Image upload failed.", Throwable("Image upload failed for URI $uri"))
            return ""
        }

        val imagePath = finalFile.absolutePath
        return imagePath
    }

    /**
     * Load an svg url into a target of the given size.
     */
    fun loadSvgUrlIntoTarget(context: Context?, url: String?, width: Int, height: Int, callback: AsyncImageLoadCallback?) {
        // A null context returns without a callback.
        if (context == null) {
            return
        }

        // Loads through Glide's default decoders into a detached target of the given size; nothing
        // is bound to a view.
        Glide.with(context)
            .load(url)
            .into(object : CustomTarget<Drawable>(width, height) {

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    callback?.let {
                        it.onResourceReady(resource)
                    }
                }

                // The Glide exception is not available here, so the callback receives null.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    callback?.let {
                        it.onLoadFailed(null)
                    }
                }

                // Nothing to release, because the drawable was handed to the callback.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

            })
    }

    /**
     * Loads the URL as a PictureDrawable. The view gets a software layer when the SVG is ready and
     * is reset to no layer on failure.
     */
    private fun loadSvgUrlIntoImageView(context: Context, url: String, img: ImageView, callback: AsyncImageLoadCallback?, circular: Boolean) {
        val request = GlideApp.with(context)
            .`as`(PictureDrawable::class.java)
            .let {
                if (circular) {
                    it.apply(RequestOptions.circleCropTransform())
                } else {
                    it
                }
            }

        val uri = Uri.parse(url)

        request.listener(object : RequestListener<PictureDrawable?> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<PictureDrawable?>, isFirstResource: Boolean): Boolean {
                QLog.e(TAG, "SVG image load failed: ", e)
                e?.logRootCauses(TAG)
                callback?.onLoadFailed(e)
                (target as ImageViewTarget<*>).view.setLayerType(View.LAYER_TYPE_NONE, null)
                // false lets Glide go on with its own failure handling.
                return false
            }

            override fun onResourceReady(
                resource: PictureDrawable,
                model: Any,
                target: Target<PictureDrawable?>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                (target as ImageViewTarget<*>).view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

                // true tells Glide the listener handled the result, so Glide does not set it on
                // the view and the callback must display it; with no callback Glide shows it.
                return if (callback != null && resource != null) {
                    callback.onResourceReady(resource)
                    true
                } else {
                    false
                }
            }
        })
        .load(uri).into(img)
    }

    private fun loadImageUrlIntoImageView(context: Context, url: String, img: ImageView, callback: AsyncImageLoadCallback?, circular: Boolean) {
        val request = Glide.with(context)
            .asBitmap()
            .let {
                if (circular) {
                    it.apply(RequestOptions.circleCropTransform())
                } else {
                    it
                }
            }

        // Sends the app's User-Agent from QRequest with every image request.
        val glideUrl = GlideUrl(url, LazyHeaders.Builder()
                .addHeader("User-Agent", QRequest.userAgent())
                .build())

        request.listener(object : RequestListener<Bitmap?> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Bitmap?>, isFirstResource: Boolean): Boolean {
                QLog.e(TAG, "Glide image load failed: ", e)
                callback?.onLoadFailed(e)
                return false
            }

            override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // A bitmap at least as wide or as tall as the screen switches the view to a
                // software layer; for example, 1200x800 on a 1080-wide screen qualifies.
                if (resource.width >= ScreenUtil.getScreenWidth() ||
                    resource.height >= ScreenUtil.getScreenHeight()) {
                    (target as ImageViewTarget<*>).view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }

                return if (callback != null) {
                    // Wrapped with the context's resources so the drawable uses the display
                    // density.
                    callback.onResourceReady(BitmapDrawable(context.resources, resource))
                    true
                } else {
                    false
                }
            }
        })
            .load(glideUrl)
            .into(img)
    }

    // Select an photo from a photo selector popover or capture a new photo via phone camera,
    // then insert that photo into the DOM editor
    fun showImageOptionsAndAndInsertIntoDom(qwvc: QWebViewController?, jsInterface: JSBridge?) {
        qwvc ?: return
        val activity = qwvc.qBaseActivity ?: return

        val optionHolder = ImageOptionsUtil.getImageOptions(activity, false)
        val options = optionHolder.options
        // With no usable options, only a toast is shown: no popover and no message to the page.
        if (options.size == 0) {
            ImageOptionsUtil.showCantHandlerImageToast(activity)
            return
        }

        val popoverButtonClickListener = object : QPopoverMenuManager.ButtonClickedListener {
            override fun onButtonClicked(index: Int) {
                // The option string is compared with the holder's pick and capture labels; any
                // other option does nothing.
                val option = options[index]

                if (optionHolder.stringImagePickNoun == option) {
                    selectPhoneImageAndAndInsertIntoDom(qwvc, jsInterface)
                } else if (optionHolder.stringImageCapture == option) {
                    captureImage(activity, object : ImageReadyCallback {
                        override fun onImageReady(path: String) {
                            // A capture result goes through insertImage, which passes a plain path
                            // through unchanged.
                            insertImage(arrayOf(path), jsInterface, qwvc)
                        }
                    })
                }
            }
        }
        // Let the editor know that the photo selector is being shown.
        postDelayed(qwvc, 0, "photoSelectorShown")
        ImageOptionsUtil.showPopover(
            activity, qwvc, options,
            -1, popoverButtonClickListener
        )
    }

    /**
     * Degree values exifOrientationToDegrees returns for the rotation tags.
     */
    private const val ROTATION_90_DEGREES: Int = 90

    private const val ROTATION_180_DEGREES: Int = 180

    private const val ROTATION_270_DEGREES: Int = 270

    /**
     * A new QHandler is made on each call, and the runnable keeps a strong reference to qwvc until
     * it runs.
     */
    private fun postDelayed(qwvc: QWebViewController, delayMillis: Long, messageName: String) {
        QHandler(TAG).postDelayed(object : QRunnable(TAG) {
            public override fun tryRun() {
                qwvc.sendMessageToJavaScript(messageName)
            }
        }, delayMillis)
    }
}
