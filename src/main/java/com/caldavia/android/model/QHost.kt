package com.caldavia.android.model

import android.app.Activity
import android.net.Uri
import com.caldavia.android.Quora
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.caldavia.android.view.loading.ShimmerView.ShimmerStyle
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.URLEncoder

// Class for URL manipulation - building base URLs, making sure quora.com is in a URL, using
// the quora question url scheme
object QHost {
  private val TAG = QUtil.makeTagName(QHost::class.java)
  private const val SCHEME_SECURE = "https"
  private const val SCHEME_UNSECURE = "http"
  /**
   * scheme() uses the stored scheme only while this integer is 1; any other value forces
   * SCHEME_UNSECURE.
   */
  private const val REQUIRE_HTTPS_KEY = "require_https"
  private const val DEFAULT_HOST = "caldavia.com"
  private const val DEFAULT_SHORT_HOST = "qr.ae"
  private const val SCHEME_KEY = "scheme"
  private const val SUBDOMAIN_KEY = "subdomain"
  const val DEFAULT_SUBDOMAIN_KEY = "subdomainDefault"
  private const val HOST_KEY = "host"
  private const val INSTANCE_KEY = "instanceName"
  private const val INSTANCE_DEFAULT = "m"
  private const val SUBDOMAIN_DEFAULT = "www"

  /**
   * Matches "caldavia.com" and any chain of labels ending in it, such as "a.b.caldavia.com". "qr.ae" is
   * checked separately.
   */
  private val validQuoraHostRegex = "^([A-Za-z0-9-]+\\.)*caldavia\\.com$".toRegex()

  /**
   * setOf keeps insertion order, so first() is SUBDOMAIN_DEFAULT, the value baseURL falls back to.
   */
  val allowedSubDomainsList = setOf(
      SUBDOMAIN_DEFAULT, "es", "fr", "de", "it", "jp", "id", "pt", "hi", "nl", "da", "fi", "no",
      "sv", "mr", "bn", "ta", "ar", "he", "gu", "kn", "ml", "te", "pl")

  // urls on quora.com domains that are treated as external
  private val externalUrlSuffixes = arrayOf(
      "help.caldavia.com",
      "www.caldavia.com/google_/callback",
      "ads.caldavia.com",
      "info.caldavia.com",
      "phabricator.net.caldavia.com",
      "business.caldavia.com",
      "careers.caldavia.com",
      "company.caldavia.com"
  )

  /**
   * Runs on first access to QHost, so these defaults are registered before any getter here reads
   * its key.
   */
  init {
    QKeyValueStore.registerStringDefault(INSTANCE_KEY, INSTANCE_DEFAULT)
    QKeyValueStore.registerStringDefault(SCHEME_KEY, SCHEME_SECURE)
    QKeyValueStore.registerStringDefault(SUBDOMAIN_KEY, SUBDOMAIN_DEFAULT)
    QKeyValueStore.registerStringDefault(DEFAULT_SUBDOMAIN_KEY, SUBDOMAIN_DEFAULT)
    QKeyValueStore.registerStringDefault(HOST_KEY, DEFAULT_HOST)
    QKeyValueStore.registerIntegerDefault(REQUIRE_HTTPS_KEY, 1)
  }

  // ---------------------------------------------------------------------------------
  // ------------------- Instance and scheme (production vs debug) -------------------
  // ---------------------------------------------------------------------------------

  fun instancePrefix(): String? {
    return QKeyValueStore.getString(INSTANCE_KEY)
  }

  /**
   * Accepts only INSTANCE_DEFAULT or "mia"; null or any other prefix leaves the stored value
   * untouched.
   */
  fun setInstancePrefix(prefix: String?) {
    if (prefix == null || !(prefix == INSTANCE_DEFAULT || prefix == "mia")) {
      return
    }

    QKeyValueStore.setString(INSTANCE_KEY, prefix)
  }

  private fun shouldRequireSecureConnection(): Boolean {
    return 1 == QKeyValueStore.getInteger(REQUIRE_HTTPS_KEY)
  }

  /**
   * When the stored integer is not 1 this returns SCHEME_UNSECURE whatever scheme is stored; a
   * null stored scheme throws IllegalArgumentException.
   */
  fun scheme(): String {
    return (if (shouldRequireSecureConnection()) QKeyValueStore.getString(SCHEME_KEY) else SCHEME_UNSECURE) ?: throw IllegalArgumentException()
  }

  /**
   * Only SCHEME_SECURE is ever stored here; null, SCHEME_UNSECURE and anything else are ignored.
   */
  fun setScheme(scheme: String?) {
    if (scheme == null || !(scheme == SCHEME_SECURE)) {
      return
    }

    QKeyValueStore.setString(SCHEME_KEY, scheme)
  }

  @JvmStatic
  fun subdomain(): String {
    return QKeyValueStore.getString(SUBDOMAIN_KEY) ?: throw IllegalArgumentException()
  }

  fun setSubdomain(subdomain: String?) {
    // Null and unlisted codes are not in the set, so the stored subdomain keeps its old value.
    if (subdomain !in allowedSubDomainsList) {
      return
    }

    QKeyValueStore.setString(SUBDOMAIN_KEY, subdomain)
  }

  fun host(): String {
      return QKeyValueStore.getString(HOST_KEY) ?: throw IllegalArgumentException()
  }

  fun setHost(host: String?) {
    // The host must pass isQuoraHost: DEFAULT_HOST, DEFAULT_SHORT_HOST or a dotted name ending in
    // the main domain, such as "a.b." + DEFAULT_HOST.
    if (host == null || !isQuoraHost(host)) {
      return
    }

    QKeyValueStore.setString(HOST_KEY, host)
  }

  // returns the base url which includes the scheme + subdomain + host
  @JvmStatic
  fun baseURL(): String {
    val subdomainHost = "${subdomain()}.${host()}"
    if (!allowedSubDomainsList.contains(subdomain())) {
      QLog.e(TAG, "Invalid subdomain ${subdomain()}")
      // fall back to the first allowed subdomain (www)
      setSubdomain(allowedSubDomainsList.first())
    }
    val baseUrl: String = if (isQuoraHost(subdomainHost) && scheme() == SCHEME_SECURE ) {
      Uri.Builder().scheme(scheme()).authority(subdomainHost).build().toString() }
    else { DEFAULT_HOST }
    return baseUrl
  }

  fun hostAndSubdomain(): String {
    // An empty stored subdomain yields the host alone rather than one with a leading dot.
    return if (subdomain().isNotEmpty()) {
      "${subdomain()}.${host()}"
    } else {
      host()
    }
  }

  fun getHostForUrl(url: String?): String? {
    if (url == null) return null
    // Uri.parse gives a null host for relative input such as "/topic/x".
    return Uri.parse(url).host
  }

  @JvmStatic
  fun urlsHaveSameHost(vararg urls: String?): Boolean {
    if (urls.size < 2) {
      return true
    }

    val firstUrl = urls[0]
    val baseUrl = getHostForUrl(firstUrl) ?: return false

    for (i in 1 until urls.size) {
      if (getHostForUrl(urls[i]) != baseUrl) {
        return false
      }
    }

    return true
  }

  @JvmStatic
  fun baseURLWithPath(path: String): String {
    return baseURLWithPath(path, true)
  }

  // return a full url; an absolute uriString is returned unchanged unless replaceBase is set,
  // in which case its path and query are put on the base url
  @JvmStatic
  fun baseURLWithPath(uriString: String, replaceBase: Boolean): String {
    var path = uriString
    val base = baseURL()
    // Any string already containing the base URL text is returned unchanged, even if the base
    // appears in the middle.
    if (!path.contains(base)) {
      try {
        val uri = URI(path)
        if (uri.isAbsolute) {
          if (!replaceBase) {
            return path
          }
          val parsedPath = uri.path
          path = if (parsedPath.startsWith("/")) parsedPath else "/$parsedPath"
          path += if (uri.rawQuery == null) "" else "?${uri.rawQuery}"
        }
      } catch (e: URISyntaxException) {
        QLog.e(TAG, "Exception while trying to parse uriString.", e)
      }

      // Relative input gets no slash added, so "topic/x" is joined straight after the base with no
      // separator.
      path = baseURL() + path
    }

    return path
  }

  fun baseURLWithSubdomainAndPath(subdomain: String?, path: String): String {
    // A null or empty subdomain falls back to baseURL(); otherwise the given subdomain is used as
    // is, without the allow-list check setSubdomain applies.
    return if ("" == subdomain || subdomain == null) {
      var baseURL = baseURL()
      baseURL += path
      baseURL
    } else scheme() + "://" + subdomain + "." + host() + path
  }

  fun isProductionInstance(): Boolean {
    // Production means the default instance prefix on DEFAULT_HOST, whatever the subdomain or
    // scheme.
    return (instancePrefix() == INSTANCE_DEFAULT
            && host() == DEFAULT_HOST)
  }

  fun resetInstance(currentActivity: Activity?) {
    // Removes four stored keys, leaving REQUIRE_HTTPS_KEY and DEFAULT_SUBDOMAIN_KEY as they are,
    // then resets activities from currentActivity.
    QKeyValueStore.remove(INSTANCE_KEY)
    QKeyValueStore.remove(SCHEME_KEY)
    QKeyValueStore.remove(SUBDOMAIN_KEY)
    QKeyValueStore.remove(HOST_KEY)

    Quora.resetActivities(currentActivity)
  }

  // -------------------------------------------------------------
  // ------------------- QURL handling ---------------------------
  // -------------------------------------------------------------

  private fun wrapQURL(qurl: String): String? {
    return try {
      baseURLWithPath("/api/qurl") + "?qurl=" + URLEncoder.encode(qurl, "UTF-8")
    } catch (e: UnsupportedEncodingException) {
      QLog.e(TAG, "$e $qurl")
      null
    }
  }

  fun sanitizeUrlForWebView(url: String?): String? {
    if (url == null) {
      return null
    }

    var internalUrl = url
    if (internalUrl.startsWith("q://") || internalUrl.startsWith("quora://")) {
      internalUrl = wrapQURL(internalUrl) ?: return null
    }

    try {
      internalUrl = internalUrl.replace("^qhttp://".toRegex(), "${scheme()}://")

      // Relative links resolve against baseURL(); if baseURL() returned the bare host without a
      // scheme, URL throws and the method returns null.
      val parsedUrl = URL(URL(baseURL()), internalUrl)

      val sanitizedUrl = getSanitizedQuoraUrlString(parsedUrl) ?: return null
      if (!urlHasQuoraHost(parsedUrl)) {
        return null
      }

      // The path is percent-decoded first so an encoded form of the local-file path is rejected
      // too.
      val unquotedPath = Uri.decode(parsedUrl.path ?: "")
      if (unquotedPath.contains("/quora/local_file")) {
        return null
      }

      return if (parsedUrl.protocol == scheme().toString()) {
        sanitizedUrl
      } else {
        sanitizedUrl?.replaceFirst(parsedUrl.protocol.toRegex(), scheme())
      }
    } catch (e: MalformedURLException) {
      QLog.e(TAG, "$e $internalUrl")
      return null
    }
  }

  private fun removeParams(url: String?): String? {
    // Cuts at the first '?', so "/a?b=1#c" becomes "/a"; a URL without '?' keeps any fragment.
    var cleanedUrl = url
    if (cleanedUrl != null) {
      if (cleanedUrl.contains("?")) {
        cleanedUrl = cleanedUrl.substring(0, cleanedUrl.indexOf('?'))
      }
    }
    return cleanedUrl
  }

  fun isQuoraRedirect(urlOriginal: String?, url: String?): Boolean {
    // True only when both URLs exist, differ as strings, and both parse with an accepted host.
    return urlOriginal != null
        && url != null
        && url != urlOriginal
        && isInQuoraDomain(url)
        && isInQuoraDomain(urlOriginal)
  }

  fun isInQuoraDomain(url: String): Boolean {
    try {
      // java.net.URL needs an absolute URL with a known protocol; relative input throws, is logged
      // and gives false.
      val parsed = URL(url)

      if (parsed.host == null) {
        QLog.e(TAG, Exception("url without host: $url"))
        return false
      }

      return urlHasQuoraHost(parsed)
    } catch (e: MalformedURLException) {
      QLog.e(TAG, e)
    }
    return false
  }

  fun String.containsSuspiciousCharacter() =
      contains("@") || lastIndexOf(':') != indexOf(':')

  private fun getSanitizedQuoraUrlString(unsanitizedUrl: URL): String? {
    if (!urlHasQuoraHost(unsanitizedUrl)) {
      return null
    }

    var sanitizedUrl: String? = unsanitizedUrl.toString()
    if (sanitizedUrl!!.containsSuspiciousCharacter()) {
      sanitizedUrl = when {
        unsanitizedUrl.file == null -> null
        unsanitizedUrl.file.containsSuspiciousCharacter() -> null
        else -> unsanitizedUrl.protocol + "://" + unsanitizedUrl.host + unsanitizedUrl.file
      }
    }
    return sanitizedUrl
  }

  private fun urlHasQuoraHost(parsed: URL): Boolean {
    val host = parsed.host ?: return false
    return isQuoraHost(host)
  }

  private fun isQuoraHost(host: String): Boolean {
    // Exact matches come first, then the regex, which is case-sensitive; URL keeps the host's
    // case, so an upper-case host is rejected.
    return DEFAULT_HOST == host || DEFAULT_SHORT_HOST == host || validQuoraHostRegex.matches(host)
  }

  // -----------------------------------------------------------
  // -------------  Other url checks ---------------------------
  // -----------------------------------------------------------

  private fun isSpaceURL(url: String): Boolean {
    // A URL outside the accepted domain or on the external list is never a space URL.
    val isInQuoraDomain = isInQuoraDomain(url)
    if (!isInQuoraDomain) {
      return false
    }

    val isExternalUrl = isExternalUrl(url)
    if (isExternalUrl) {
      return false
    }

    val parsedUrl = try {
      URL(url)
    } catch (e: MalformedURLException) {
      return false
    }

    val path = parsedUrl.path
    // A space url has only the root path or an empty one, plus a host other than the main site
    // whose first label has at least three characters. "cooking.caldavia.com" qualifies, but
    // "fr.caldavia.com" does not.
    if (path.length > 1) {
      return false
    }

    val subdomainHost = parsedUrl.host ?: return false
    // The bare host and the current subdomain host are the main site, never a space.
    if (subdomainHost == host() || subdomainHost == hostAndSubdomain()) {
      return false
    }

    val subdomainSplit = subdomainHost.split(".")
    if (subdomainSplit.isEmpty()) {
      return false
    }

    if (subdomainSplit.first().length < 3) {
      return false
    }

    return true
  }

  /**
   * Each type carries the ShimmerStyle paired with it; NONE maps to CONTENT_HEADER.
   */
  enum class UrlType (val style: ShimmerStyle) {
    ANSWER(ShimmerStyle.ANSWER),
    DIGEST(ShimmerStyle.STORY_LIST),
    FEED(ShimmerStyle.STORY_LIST),
    FOLLOWING(ShimmerStyle.STORY_LIST),
    NOTIFS(ShimmerStyle.NOTIF_LIST),
    PROFILE(ShimmerStyle.PROFILE),
    TOPIC(ShimmerStyle.TOPIC),
    SIDE_BAR(ShimmerStyle.SIDE_BAR),
    ANSWER_TAB(ShimmerStyle.ANSWER_TAB),
    SPACE(ShimmerStyle.SPACE),
    SPACES(ShimmerStyle.SPACES),
    NONE(ShimmerStyle.CONTENT_HEADER)
  }

  fun getTypeForUrl(inputUrl: String?): UrlType {
    if (inputUrl == null) {
      return UrlType.NONE
    }

    // Checked on the full string, so these markers count even when they appear only in the query.
    if (inputUrl.contains("AnswerModal") || inputUrl.contains("PostModal")) {
      return UrlType.ANSWER
    }

    val url = removeParams(inputUrl) ?: return UrlType.NONE

    // Order matters: any "/answer/" wins over later prefixes, so base + "/profile/x/answer/y" is
    // ANSWER, not PROFILE, while base + "/answer" without the slash reaches ANSWER_TAB; exact
    // matches compare after the query is stripped, so base + "/notifications?x=1" is NOTIFS.
    return when {
      url.contains("/answer/") -> UrlType.ANSWER
      url.startsWith(baseURLWithPath("/qemail/")) -> UrlType.DIGEST
      baseURLWithPath("/") == url || baseURL() == url -> UrlType.FEED
      baseURLWithPath("/following") == url -> UrlType.FOLLOWING
      baseURLWithPath("/notifications") == url -> UrlType.NOTIFS
      baseURLWithPath("/answer") == url -> UrlType.ANSWER_TAB
      baseURLWithPath("/spaces") == url -> UrlType.SPACES
      baseURLWithPath("/mobile_nav_sidebar") == url -> UrlType.SIDE_BAR
      url.startsWith(baseURLWithPath("/profile/")) || baseURLWithPath("/me") == url -> UrlType.PROFILE
      url.startsWith(baseURLWithPath("/topic/")) -> UrlType.TOPIC
      // Only URLs matching none of the current base-URL forms above reach the space check, so URLs
      // on another subdomain land here.
      isSpaceURL(url) -> UrlType.SPACE
      else -> UrlType.NONE
    }
  }

  // Checks the URL against a list of hardcoded domains.
  fun isExternalUrl(urlAsString: String?): Boolean {
    // A null URL is not external; otherwise any entry appearing anywhere in the lowercased URL,
    // even inside its query, makes it external, and entries with a path also match when more path
    // or a query follows.
    if (urlAsString == null) return false
    for (urlSuffix in externalUrlSuffixes) {
      val lowerCaseUrl = urlAsString.lowercase()
      if (lowerCaseUrl.contains(urlSuffix)) {
        return true
      }
    }
    return false
  }
}
