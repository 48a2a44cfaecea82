/*
 * Manages the app's cookies through the WebView CookieManager for the site's domain. init creates
 * the manager once, installs a java.net CookieHandler proxy with an accept-all policy, and writes
 * application cookies describing the app version, device, install source and time zone. Names
 * passed to setCookie, getCookie and clearCookie get the instance prefix and a hyphen, and values
 * are encoded, quoted and written with path "/". Before init sets cookieManager, writes are
 * skipped silently and reads return null. deleteCookiesToEnforceLimits expires prefixed cookies
 * once their total length or count passes limits held in QKeyValueStore.
 */
package com.caldavia.android.model

import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.caldavia.android.Quora
import com.caldavia.android.util.DeviceInfoUtil
import com.caldavia.android.util.LazyStringBuilder
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.net.CookieHandler
import java.net.CookiePolicy
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

object QCookies {
    internal val TAG = QUtil.makeTagName(QCookies::class.java)

    /**
     * 63,072,000 seconds, which is two 365-day years.
     */
    private const val DEFAULT_MAX_AGE = 60 * 60 * 24 * 365 * 2
    private var cookieManager: CookieManager? = null

    private val cookieDomain: String
        get() = getCookieDomain(false)

    private const val MAX_LOG_COOKIE_SIZE = "cookie_log_max_size"

    private const val MAX_LOG_COOKIE_COUNT = "cookie_log_max_count"

    private const val MAX_LOG_HARD_LIMIT_MULT = "cookie_log_hard_limit_multiplier"

    private const val REDIRECT_URL_KEY = "redirectUrl"

    /**
     * Registers the defaults the first time the object is used; hardLimitsExceeded reads them back
     * and falls back to the same numbers.
     */
    init {
        QKeyValueStore.registerIntegerDefault(MAX_LOG_COOKIE_SIZE, 2000)
        QKeyValueStore.registerIntegerDefault(MAX_LOG_COOKIE_COUNT, 20)
        QKeyValueStore.registerStringDefault(MAX_LOG_HARD_LIMIT_MULT, "1.2")
        QKeyValueStore.registerStringDefault(REDIRECT_URL_KEY, "")
    }

    private fun setCookie(name: String, value: String, domain: String, path: String, maxAge: Int) {
        val cookieValue = LazyStringBuilder()
        val encodedValue = QUtil.cookieEncode(value)
        if (cookieManager != null) {
            // Gives name="encoded";path=/;max-age=63072000; and getCookie strips the quotes again
            // when reading.
            cookieValue.append(name, "=\"", encodedValue, "\";path=", path, ";max-age=", maxAge.toString(), ";")
            QLog.d(TAG, "set normal cookie: $cookieValue")
            cookieManager?.setCookie(domain, cookieValue.toString())
        }
    }


    private fun getPrefixedCookieName(cookieName: String): String {
        return QHost.instancePrefix() + "-" + cookieName
    }

    fun setCookie(cookieName: String, cookieValue: String) {
        setCookie(cookieName, cookieValue, false)
    }

    private fun setCookie(cookieName: String, cookieValue: String, fullyDefinedName: Boolean) {
        val name = if (fullyDefinedName) cookieName else getPrefixedCookieName(cookieName)
        val domain = cookieDomain
        setCookie(name, cookieValue, domain, "/", DEFAULT_MAX_AGE)
    }

    fun clearCookie(cookieName: String) {
        val name = getPrefixedCookieName(cookieName)
        val domain = cookieDomain
        // A max-age of 0 makes the store expire the cookie at once.
        setCookie(name, "deleted", domain, "/", 0)
    }

    /**
     * Takes a name that already carries the prefix, as deleteCookiesToEnforceLimits extracts it.
     */
    private fun clearCookiePrefixed(cookieName: String) {
        val domain = cookieDomain
        setCookie(cookieName, "deleted", domain, "/", 0)
    }

    private fun getAllCookies(): String {
        return getAllCookies(false)
    }

    private fun getAllCookies(isSecure: Boolean): String {
        return cookieManager?.getCookie(getCookieDomain(isSecure)) ?: ""
    }

    @JvmStatic
    fun getCookie(cookieToFind: String): String? {
        return getCookie(cookieToFind, false)
    }

    @JvmStatic
    fun getCookie(cookieToFind: String, isSecure: Boolean): String? {
        val cookies = getAllCookies(isSecure)
        val prefixedCookieName = getPrefixedCookieName(cookieToFind) + "="

        val allLoginRelatedCookies = cookies.split("; ")
        allLoginRelatedCookies.forEach {
            if (it.startsWith(prefixedCookieName)) {
                var endLoc = it.indexOf('=')
                // With no quote, indexOf gives -1, so startLoc1 is 0 and the search below fails,
                // falling through to the unquoted case.
                val startLoc1 = it.indexOf('"') + 1
                val endLoc1 = it.indexOf('"', startLoc1)
                if (endLoc1 != -1) {
                    endLoc = endLoc1
                    return it.substring(startLoc1, endLoc)
                }
                if (endLoc != -1) {
                    return it.substring(endLoc + 1)
                }
            }
        }
        return null
    }

    private fun hardLimitsExceeded(): Boolean {
        var bigEnough = false
        val cookies = getAllCookies()
        if (cookies.isNotEmpty()) {
            val totalLength = cookies.length
            val count = cookies.split("; ").size
            val size = QKeyValueStore.getInteger(MAX_LOG_COOKIE_SIZE) ?: 2000
            val maxCount = QKeyValueStore.getInteger(MAX_LOG_COOKIE_COUNT) ?: 20
            val mult = QKeyValueStore.getString(MAX_LOG_HARD_LIMIT_MULT)?.toFloat() ?: 1.2f
            // With the defaults this is true above 2400 characters (2000 × 1.2) or above 24
            // cookies (20 × 1.2).
            bigEnough = totalLength > size * mult || count > maxCount * mult
        }
        return bigEnough
    }

    private fun initStandardCookies() {
        // Only the first call creates the manager; later calls change nothing.
        if (cookieManager == null) {
            CookieSyncManager.createInstance(Quora.getContext())
            cookieManager = CookieManager.getInstance()
            cookieManager?.setAcceptCookie(true)
            CookieHandler.setDefault(WebkitCookieManagerProxy(CookiePolicy.ACCEPT_ALL))
        }
    }

    fun init() {
        // Must run first, because setCookie skips writing while cookieManager is null.
        initStandardCookies()
        setApplicationCookies()
        QLog.d(TAG, "QCookies init() finished.")
    }

    fun deleteCookiesToEnforceLimits() {
        if (hardLimitsExceeded()) {
            QLog.w(TAG, "deleting cookie messages to enforce hard limits")
            val cookies = getAllCookies()
            // Every prefixed cookie with a quoted value is cleared here, not only log cookies. For
            // pre-a="x" the quote is at index 6, so the name is substring(0, 5), which is pre-a.
            cookies.split("; ".toRegex())
                    .forEach { it ->
                        val startLoc1 = it.indexOf('"')
                        if (startLoc1 > 0) {
                            val cookieNameOnly = it.substring(0, startLoc1 - 1)
                            if (it.startsWith(getPrefixedCookieName(""))) {
                                clearCookiePrefixed(cookieNameOnly)
                            }
                        }
                    }
        }
    }

    /**
     * Falls back to "unknown" when there is no context or the package manager reports no
     * installer.
     */
    private fun getInstallerPackage(): String =
            Quora.getContext()?.packageName?.let {
                val installerPackage = Quora.getContext()?.packageManager?.getInstallerPackageName(it)
                installerPackage ?: "unknown".also { QLog.i(TAG ,"getInstallerPackage is null")}
            } ?: "unknown"

    fun setApplicationCookies() {
        setCookie("android_app", "1")
        setCookie("android_app_version", QUtil.appVersion())
        setCookie("android_device_info", DeviceInfoUtil.getDeviceInfoJson().toString())
        setCookie("android_app_source", getInstallerPackage())
        // The value is the negated UTC offset in minutes; at UTC+2 the offset is 7,200,000 ms,
        // giving -120.
        setCookie("", (-TimeZone.getDefault().getOffset(Date().time) / 60000).toString())
    }

    @JvmStatic
    fun ensureCookiesWrittenToDisk() {
        // Persists the manager's cookies to storage; does nothing before init.
        cookieManager?.flush()
    }

    /**
     * Writes always use the leading-dot domain form; reads can also ask for the https URL form.
     */
    private fun getCookieDomain(useSecure: Boolean) = if (useSecure) "https://caldavia.com" else ".caldavia.com"

    fun initialized(): Boolean {
        return cookieManager != null
    }

    /**
     * Queues a log message of the first generation's screens for the server: a cookie of its own,
     * named for the log and the time, sent with the next requests (deleteCookiesToEnforceLimits
     * drops such cookies once there are too many).
     */
    @JvmStatic
    fun enqueueLog(logName: String, data: JSONObject) {
        setCookie(logName + "_" + System.currentTimeMillis(), data.toString())
    }

    // The first generation's Crosswalk pages (view/QXWebView) share this store: the Crosswalk
    // stand-in keeps no cookie store of its own, so there is nothing to copy or switch to.
    @JvmStatic
    fun initializedXWalk(): Boolean = initialized()

    /**
     * Reruns init: the manager is kept, but the application cookies are written again.
     */
    @JvmStatic
    fun initXWalkCookies() = init()

    @JvmStatic
    fun copyCookiesToXWalk() {
    }

    @JvmStatic
    fun setXWalkOverride(useXWalk: Boolean) {
    }
}
