/*
 * Gathers stateless helpers used across the app. They encode strings for cookies and JavaScript,
 * read streams and files, hash data, and fetch, crop and badge images. They also adjust views and
 * layout params, read network, keyboard, locale and display state, and post toasts or launcher
 * badge broadcasts. Helpers that read the app-wide context return early with a default such as
 * "0.0:0.0", null or nothing when it is absent. The only stored values are the log tag and a
 * compiled regex, so the helpers share no mutable state.
 */
package com.caldavia.android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.components.activities.FullScreenActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.model.QHost
import com.caldavia.android.view.BadgeDrawable

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

object QUtil {

    /**
     * Uses URLEncoder's form-encoding rules, so a space becomes "+" and "a=b;c" becomes
     * "a%3Db%3Bc". UTF-8 is a charset every Java runtime must support, so the checked exception is
     * rethrown unchecked instead of being handled.
     */
    fun cookieEncode(value: String?): String {
        return try {
            URLEncoder.encode(value, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            throw IllegalStateException(e)
        }
    }

    /**
     * Builds "versionName:versionCode.0" for the installed package, so name 4.2 and code 1205 give
     * "4.2:1205.0". A missing context, package manager or package info falls back to "0.0:0.0".
     */
    fun appVersion(): String {
        val context = Quora.getContext()
                ?: return "0.0:0.0"
        return try {
            context.packageManager?.getPackageInfo(context.packageName, 0)?.let {
                "${it.versionName}:${it.versionCode}.0"
            } ?: "0.0:0.0"
        } catch (e: PackageManager.NameNotFoundException) {
            QLog.e("Network", "Could not get package info.", e)
            "0.0:0.0"
        }
    }

    /**
     * True only for a non-null string with at least one character, so a string of spaces counts as
     * valid.
     */
    fun isValidString(str: String?): Boolean {
        return str?.isNotEmpty() ?: false
    }

    /**
     * A login flag picks the screen: either the main activity with no extras, or the full-screen
     * activity told to load the host's /signup path with its title hidden.
     */
    fun getLoginActivityIntent(context: Context?): Intent {
        return if (LoginManager.useFixForLogin()) {
            Intent(context, QuoraActivity::class.java)
        } else {
            Intent(context, FullScreenActivity::class.java).apply {
                putExtra("url", QHost.baseURLWithPath("/signup"))
                putExtra("hideTitle", true)
            }
        }
    }

    /**
     * Downloads and decodes synchronously, so this blocks and must run off the main thread, where
     * Android refuses network access. It returns null for an empty or malformed URL, an I/O error,
     * data BitmapFactory cannot decode, or an out-of-memory error.
     */
    fun getBitmapFromURL(url: String?): Bitmap? {
        if (url.isNullOrEmpty()) {
            return null
        }
        try {
            val urlP = URL(url)
            // The cast expects an http or https URL, since only those schemes yield an
            // HttpURLConnection.
            val connection = urlP.openConnection() as HttpURLConnection
            // use closes the stream and finally releases the connection, even when decoding
            // throws.
            try {
                return connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
        } catch (e: java.net.MalformedURLException) {
            QLog.e(TAG, "Error reading image url", e)
        } catch (e: IOException) {
            QLog.e(TAG, "Error reading image data", e)
        } catch (e: OutOfMemoryError) {
            QLog.e(TAG, "Error Out of Memory", e)
        }
        return null
    }

    /**
     * Paints an opaque disc on a transparent ARGB_8888 canvas, then draws the source with SRC_IN
     * so only pixels inside the disc keep the image. The disc is centred and its radius is half
     * the width, so a 200x200 bitmap gives a circle of radius 100 touching all four edges.
     */
    fun circleCropBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width,
                bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        // Opaque black; only its alpha matters, because SRC_IN keeps the source colours wherever
        // the destination is opaque.
        val color = -0x1000000
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)

        paint.isAntiAlias = true
        // Starts fully transparent so the corners outside the disc stay see-through.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f,
                bitmap.width / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Reads line by line with the platform default charset and ends every line, the last included,
     * with "\n". So "a\r\nb" becomes "a\nb\n". Closing the reader in finally also closes the
     * stream, even when reading fails.
     */
    @Throws(Exception::class)
    @JvmStatic
    fun convertStreamToString(input: InputStream?): String {
        val reader = BufferedReader(InputStreamReader(input))
        val sb = StringBuilder()

        try {
            var line: String? = reader.readLine()

            while (null != line) {
                sb.append(line).append("\n")
                line = reader.readLine()
            }
        } finally {
            reader.close()
        }
        return sb.toString()
    }

    /**
     * Sets left and right as absolute margins and again as start and end. Start and end take
     * precedence once the layout direction is resolved, so in a right-to-left layout the left
     * value ends up on the right edge.
     */
    @JvmStatic
    fun setMargins(layoutParams: LinearLayout.LayoutParams, left: Int, top: Int,
            right: Int, bottom: Int): LinearLayout.LayoutParams {
        layoutParams.setMargins(left, top, right, bottom)
        layoutParams.marginStart = left
        layoutParams.marginEnd = right
        return layoutParams
    }

    /**
     * Same as the LinearLayout overload, for RelativeLayout params.
     */
    @JvmStatic
    fun setMargins(layoutParams: RelativeLayout.LayoutParams, left: Int, top: Int,
            right: Int, bottom: Int): RelativeLayout.LayoutParams {
        layoutParams.setMargins(left, top, right, bottom)
        layoutParams.marginStart = left
        layoutParams.marginEnd = right
        return layoutParams
    }

    /**
     * Removes saved fragment state in place, from the top level and from the nested saved-state
     * registry bundle. It returns the same instance rather than a copy; a null bundle passes
     * through as null.
     */
    fun createBundleNoFragmentRestore(origBundle: Bundle?): Bundle? {
        origBundle?.remove("android:support:fragments")
        // AndroidX keeps the fragments' state in the saved-state registry's bundle.
        origBundle?.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")
            ?.remove("android:support:fragments")
        return origBundle
    }

    /**
     * Resolves the string with the app-wide context and hands it to the text overload; with no
     * context nothing is shown.
     */
    @JvmStatic
    fun safeToast(stringResourceId: Int) {
        val context = Quora.getContext()
        context ?: return
        safeToast(context.getString(stringResourceId))
    }

    /**
     * Shows a short toast with the app-wide context, or does nothing without one. Toasts need a
     * thread with a Looper, normally the main thread.
     */
    @JvmStatic
    fun safeToast(text: CharSequence?) {
        val context = Quora.getContext()
        context ?: return
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses the class's simple name, so QUtil::class.java gives "QUtil".
     */
    @JvmStatic
    fun makeTagName(cls: Class<*>): String {
        return cls.simpleName
    }

    /**
     * Adds each view's top while climbing the parent chain until the parent is the root view. A
     * view at top 30 inside a parent at top 100, whose parent is the root, gives 30 + 100 = 130.
     * Scroll offsets are not subtracted, and a null view gives 0.
     */
    fun getViewRelativeTop(view: View?): Int {
        if (view == null) {
            return 0
        }
        return if (view.parent == view.rootView) {
            view.top
        } else {
            view.top + getViewRelativeTop(view.parent as View)
        }
    }

    /**
     * Wraps the text in double quotes for use as a JavaScript string literal, backslash-escaping
     * double quotes, single quotes and backslashes. So it's becomes "it\'s", and each newline
     * becomes the escape pair \r\n. Null gives an empty result, without quotes.
     */
    fun formatJsString(s: String?): String {
        s ?: return ""
        // The capacity leaves about 20% room for escapes; it only sizes the buffer, which grows if
        // needed.
        val sb = StringBuilder((s.length * 1.2).toInt())
        sb.append('"')
        for (index in s.indices) {
            if (s[index] == '"' || s[index] == '\'' || s[index] == '\\') {
                sb.append('\\')
            }
            if (s[index] == '\n') {
                sb.append("\\r\\n") // Assume \r\n is used together
            } else {
                sb.append(s[index])
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * generateViewId gives ids that don't collide with the R.id values generated at build time.
     */
    @JvmStatic
    fun getNewViewId(): Int {
        return View.generateViewId()
    }

    /**
     * True when some activity resolves the intent, so starting it should not throw
     * ActivityNotFoundException; a null intent gives false.
     */
    fun canServiceIntent(intent: Intent?, activity: Activity): Boolean {
        return intent != null && activity.packageManager
                .resolveActivity(intent, 0) != null
    }

    fun setVisibility(v: View?, visibility: Int) {
        if (v != null) {
            v.visibility = visibility
        }
    }

    /**
     * A stub can be inflated only once; a second call on the same stub throws, because it has
     * already left its parent.
     */
    fun inflateViewStub(stub: ViewStub?) {
        stub?.inflate()
    }

    /**
     * Does nothing from Oreo on. Earlier, it broadcasts BADGE_COUNT_UPDATE with the count, this
     * package and its launcher activity's class name. A negative count or no launcher activity
     * means no broadcast, but a count of 0 is still sent.
     */
    @JvmStatic
    fun setSamsungHomescreenBadge(context: Context, count: Int) {
        if (SDKVersionUtil.hasOreo()) {
            return
        }

        val launcherClassName = getLauncherClassName(context)

        if (launcherClassName == null || count < 0) {
            // This is the red badge that shows up on the homescreen for Samsung devices only
            return
        }
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", context.packageName)
        intent.putExtra("badge_count_class_name", launcherClassName)

        context.sendBroadcast(intent)
    }

    /**
     * Lists every MAIN/LAUNCHER activity on the device and returns the name of the first one, in
     * the package manager's order, whose package matches ours ignoring case. Returns null when
     * none matches.
     */
    private fun getLauncherClassName(context: Context): String? {
        val pm = context.packageManager

        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        val resolveInfos = pm.queryIntentActivities(intent, 0)
        for (resolveInfo in resolveInfos) {
            val pkgName = resolveInfo.activityInfo.applicationInfo.packageName
            if (pkgName.equals(context.packageName, ignoreCase = true)) {
                return resolveInfo.activityInfo.name
            }
        }
        return null
    }

    // Get the user-visible name of the app
    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the label was declared as literal text, not as a resource, so
        // nonLocalizedLabel is used; otherwise the localized string is loaded.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    /**
     * This is the level declared for the app, not the device's platform version.
     */
    fun getTargetSDK(context: Context): Int {
        return context.applicationInfo.targetSdkVersion
    }

    @JvmStatic
    fun isDebugBuild(): Boolean {
        return false
    }

    /**
     * True when the URL contains "/anonymous/" or "/anonymous?". So ".../anonymous/12" and
     * ".../anonymous?x=1" match, a URL ending in "/anonymous" does not, and null gives false.
     */
    fun isURLAnonymous(url: String?): Boolean {
        return url?.contains("/anonymous/") ?: false || url?.contains("/anonymous?") ?: false
    }

    /**
     * Plain substring checks: param matches where "&" follows it or where it ends the URL. So
     * "a=1" is found in "?a=1&b=2" and "?b=2&a=1", and null gives false.
     */
    fun urlHasParam(url: String?, param: String): Boolean {
        return url?.contains("$param&") ?: false || url?.endsWith(param) ?: false
    }

    /**
     * Returns the active network from the connectivity service, or null with no context or no
     * active network; reading it needs the ACCESS_NETWORK_STATE permission.
     */
    @JvmStatic
    fun getCurrentNetworkConnection(): NetworkInfo? {
        val context = Quora.getContext() ?: return null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo
    }

    /**
     * Only a missing active network or missing context counts as offline, so a network that exists
     * but is still connecting counts as online here.
     */
    fun isOffline(): Boolean {
        return getCurrentNetworkConnection() == null
    }

    /**
     * Reads UTF-8 lines and adds "\n" after each one only when appendNewLine is set, so "a\nb"
     * gives "a\nb\n" or "ab". The stream is not closed here, so the caller keeps ownership;
     * available() only sizes the buffer.
     */
    @Throws(IOException::class)
    fun streamToString(stream: InputStream, appendNewLine: Boolean): String {
        val reader = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8))
        val buffer = StringBuilder(stream.available())
        var line: String? = reader.readLine()
        // The loop ends only through the return, once readLine yields null at the end of the
        // stream.
        do {
            if (line != null) {
                buffer.append(line)
                if (appendNewLine) {
                    buffer.append("\n")
                }
                line = reader.readLine()
            } else {
                return buffer.toString()
            }
        } while (true)
    }

    /**
     * Collects the locale of every keyboard-mode subtype of every enabled input method, such as
     * ["en_US", "fr_FR"], keeping duplicates when two methods share a language. A null context
     * gives an empty list, and an exception returns whatever was collected before it.
     */
    fun getKeyboardLanguages(context: Context?): List<String> {
        val keyboardLanguages = mutableListOf<String>()

        context ?: run {
            QLog.e(TAG, "Context is null while trying to get keyboard languages")
            return keyboardLanguages
        }

        val imManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val inputMethods = imManager.enabledInputMethodList

        try {
            for (method in inputMethods)
                // true also includes subtypes the system selects implicitly for a method.
                for (subtype in imManager.getEnabledInputMethodSubtypeList(method, true))
                    if (subtype.mode == "keyboard")
                        keyboardLanguages.add(subtype.locale)
        } catch (exception: Exception) {
            QLog.e(TAG, exception)
        }

        return keyboardLanguages
    }

    /**
     * Resolves with no theme, so theme attributes inside the drawable are not resolved; null
     * resources give null.
     */
    fun getDrawable(resources: Resources?, drawableId: Int): Drawable? {
        resources ?: return null
        return ResourcesCompat.getDrawable(resources, drawableId, null)
    }

    /**
     * Gives 0, which is fully transparent, when resources are null; otherwise the colour is
     * resolved with no theme.
     */
    @JvmStatic
    fun getColor(resources: Resources?, colorId: Int): Int {
        resources ?: return 0
        return ResourcesCompat.getColor(resources, colorId, null)
    }

    /**
     * Compares the physical display size with the size apps may use; a gap in either dimension is
     * taken as an on-screen navigation bar. For example, a real height of 2400 against a usable
     * 2280 gives true.
     */
    private fun hasOnScreenNavigationKeys(activity: Activity): Boolean {
        val display: Display = activity.windowManager.defaultDisplay
        val realMetrics = DisplayMetrics()
        display.getRealMetrics(realMetrics)
        val displayHeight = realMetrics.heightPixels
        val displayWidth = realMetrics.widthPixels
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        val usableHeight = metrics.heightPixels
        val usableWidth = metrics.widthPixels
        return displayWidth - usableWidth > 0 || displayHeight - usableHeight > 0
    }

    /**
     * Estimates the soft keyboard's height as the root view's height minus the status bar, the
     * navigation bar and the visible window frame. Root 2400, status 60, nav 120 and a visible
     * frame of 1400 give 2400 - 1580 = 820. The result is clamped at 0 when no keyboard is open,
     * and the activity must contain the view looked up by id.
     */
    @JvmStatic
    fun getKeyboardHeight(activity: Activity): Int {
        // Get resource id
        val resources = activity.resources
        // getIdentifier returns 0 when the platform has no such dimen, which is why resId > 0 is
        // checked below.
        val resId = resources.getIdentifier("navigation_bar_height", "dimen", "android")

        // If resource id exists, get nav bar height
        val navBarHeight = if (hasOnScreenNavigationKeys(activity) && resId > 0) resources.getDimensionPixelSize(resId) else 0

        // Get status bar height
        val statusBarHeight = StatusBarUtil.getStatusBarHeightFromRes(activity)

        // Current Activity window size
        val displayFrame = Rect()
        // The visible frame excludes the area the keyboard covers, so its height shrinks while the
        // keyboard is shown.
        activity.window.decorView.getWindowVisibleDisplayFrame(displayFrame)

        val mainLayout: View = activity.findViewById<View>(R.id.quora_content).rootView
        return Math.max(0, mainLayout.height - (statusBarHeight + navBarHeight + displayFrame.height()))
    }

    /**
     * Reads the system's Resources rather than the app's, so it gives the device's first preferred
     * locale even when the app has changed its own configuration.
     */
    @JvmStatic
    fun getSystemLocale(): Locale {
        return Resources.getSystem().configuration.locales.get(0)
    }

    /**
     * Null resources count as left-to-right.
     */
    @JvmStatic
    fun isRTL(resources: Resources?): Boolean =
            resources?.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /**
     * A key mapped to null counts as absent; only a key with a non-null value gives true.
     */
    fun containsKey(map: Map<*, *>, key: Any?): Boolean {
        return map.containsKey(key) && map[key] != null
    }

    @JvmStatic
    fun isOnMainThread(): Boolean = ThreadUtil.isOnMainThread()

    /**
     * Lowercase hex MD5 of everything the stream yields (32 characters); the stream is closed.
     * Null when it can't be read.
     */
    @JvmStatic
    fun fileToMD5(input: InputStream?): String? {
        input ?: return null
        return try {
            val digest = MessageDigest.getInstance("MD5")
            input.use { stream ->
                val buffer = ByteArray(8192)
                var read = stream.read(buffer)
                while (read != -1) {
                    digest.update(buffer, 0, read)
                    read = stream.read(buffer)
                }
            }
            // %02x applied to each signed byte yields its unsigned two-digit form, so byte -1
            // gives "ff" and 10 gives "0a".
            digest.digest().joinToString("") { String.format(Locale.US, "%02x", it) }
        } catch (e: IOException) {
            QLog.e(TAG, "Error reading stream for MD5", e)
            null
        }
    }

    /**
     * Lowercase hex SHA-256 of the string's UTF-8 bytes (64 characters).
     */
    @JvmStatic
    fun getSha256Hash(input: String): String =
            MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
                    .joinToString("") { String.format(Locale.US, "%02x", it) }

    /**
     * The largest square centred in the bitmap: 1920x1080 gives left 420, top 0, side 1080.
     */
    @JvmStatic
    fun getSquareRect(bitmap: Bitmap): Rect {
        val side = Math.min(bitmap.width, bitmap.height)
        // Integer division drops a half pixel when the difference is odd, so a 1001x1000 bitmap
        // gives left 0.
        val left = (bitmap.width - side) / 2
        val top = (bitmap.height - side) / 2
        return Rect(left, top, left + side, top + side)
    }

    /**
     * Loads the whole file into memory at once.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun readFile(file: File): ByteArray = file.readBytes()

    /** A video time in ms as minutes and seconds: 65400 gives "1:05". */
    @JvmStatic
    fun timeToString(ms: Long): String = String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60)

    /** The value held within min..max. */
    @JvmStatic
    fun bound(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(value, max))

    /**
     * Same clamp for longs; min must not exceed max, or the result is always min.
     */
    @JvmStatic
    fun bound(value: Long, min: Long, max: Long): Long = Math.max(min, Math.min(value, max))

    // The first generation's helpers

    /** True when the HTML shows no text: null, or only tags and white space. */
    @JvmStatic
    fun isHTMLEmpty(html: String?): Boolean =
        html == null || Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim().isEmpty()

    /** Keeps the activity in the orientation it is in, until unlockOrientation. */
    @JvmStatic
    fun lockOrientation(activity: Activity) {
        // Anything other than landscape locks to portrait. Reverse landscape is not told apart, so
        // a device held that way is turned to normal landscape.
        activity.requestedOrientation =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
    }

    /**
     * Hands orientation back to the sensor and user settings, undoing lockOrientation.
     */
    @JvmStatic
    fun unlockOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /** Keeps the activity's window (the sign-in and sign-up pages) out of screenshots and screen recordings. */
    @JvmStatic
    fun disableRecordingAndScreenshotsForActivity(activity: Activity) {
        // FLAG_SECURE also blanks the window's preview in the recent-apps list.
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    /** Draws count as a badge over the icon's image; a count of 0 or less shows none. */
    @JvmStatic
    fun setBadgeCount(context: Context, icon: ImageView, count: Int) {
        // An icon badged by an earlier call holds a LayerDrawable whose top layer is a
        // BadgeDrawable. Its layer 0 is reused as the plain image, so repeated calls replace the
        // badge rather than stacking new ones.
        val current = icon.drawable
        val image = if (current is LayerDrawable && current.getDrawable(current.numberOfLayers - 1) is BadgeDrawable) {
            current.getDrawable(0)
        } else {
            current
        }
        val badge = BadgeDrawable().apply { setCount(count) }
        // With no image, the badge alone becomes the drawable.
        icon.setImageDrawable(if (image == null) badge else LayerDrawable(arrayOf(image, badge)))
    }

    /** Puts newView in oldView's place in its parent, with oldView's layout params. */
    @JvmStatic
    fun replaceView(oldView: View?, newView: View?) {
        // Does nothing when either view is missing or both are the same view.
        if (oldView == null || newView == null || oldView === newView) return
        // newView is detached from any current parent first, because addView throws for a view
        // that already has one. Reading the index only after that keeps a newView placed earlier
        // in the same parent from shifting the slot.
        val parent = oldView.parent as? ViewGroup ?: return
        (newView.parent as? ViewGroup)?.removeView(newView)
        // Read before removing oldView, so newView takes exactly its slot, such as index 2 of 4
        // children.
        val index = parent.indexOfChild(oldView)
        val lp = oldView.layoutParams
        parent.removeView(oldView)
        // Without layout params, addView falls back to the parent's default ones.
        if (lp != null) parent.addView(newView, index, lp) else parent.addView(newView, index)
    }

    /**
     * Declared after the methods, but it is initialised with the object before any method can run.
     */
    private val TAG = QUtil.makeTagName(QUtil::class.java)
    /**
     * Matches a whole string of one or more ASCII lowercase letters; empty strings, digits,
     * capitals and accented letters fail.
     */
    val lowerCaseAlphabetCharacterRegex = "^[a-z]+$".toRegex()
}
