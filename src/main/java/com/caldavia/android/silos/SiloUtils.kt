package com.caldavia.android.silos

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import com.caldavia.android.Quora
import com.caldavia.android.controls.QTab
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.model.deeplink.DeepLinkHandler
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONObject
import java.util.Locale

object SiloUtils {
    internal val TAG: String = QUtil.makeTagName(SiloUtils::class.java)
    private const val QUERY_STRING_CHANGE_SILO = "changeLanguage"

    /**
     * value() is the string sent as "source" in the silo switch log.
     */
    enum class SiloSwitchSource(private val mMsgName: String) {
        SWITCHER("switcher"), NOTIF("notif"), DEEPLINK("deeplink"), OTHER("other");

        fun value(): String {
            return mMsgName
        }
    }

    // TODO: figure out where to maintain the complete list of languages that we support.
    private val languages: MutableSet<String> =
        HashSet(listOf("de", "es", "fr", "it", "ja"))

    private fun isLanguageSupported(lang: String): Boolean {
        return languages.contains(lang)
    }

    /**
     * Defers to Android API to perform language-based locale switch.
     */
    fun setAppLocale(context: Context?, language: String) {
        if (context == null) {
            return
        }
        // The passed context only gates the null check; the configuration is applied to the
        // resources of Quora.getContext().
        val locale = Locale(language)
        val config = Configuration()
        val r = Quora.getContext()?.resources
        config.setLocale(locale)
        r?.updateConfiguration(config, r.displayMetrics)
    }

    /**
     * If the language setting stored in QKeyValueStore and language of the current resource
     * configuration (which is set on the Activity) is not same, perform a language switch.
     */
    fun syncLanguage(context: Context?, source: SiloSwitchSource = SiloSwitchSource.OTHER) {
        if (context == null) {
            return
        }

        // Retrieve app wide Language setting string
        var language = QKeyValueStore.getString("language")
        // Retrieve Language field from the current configuration of the resource manager.
        @Suppress("DEPRECATION")
        val currentLanguage = context.resources.configuration.locale.language
        // If they are same, don't perform a switch.
        if (currentLanguage == language) {
            return
        }

        // If current language setting is not set (will normally happen when Quora App run for
        // the first time. We retrieve local's default language and use it.
        if (language == null) {
            // On first run the device default becomes the stored setting, saved lowercased.
            language = Locale.getDefault().language
            language?.let {
                QKeyValueStore.setString("language", it.lowercase(Locale.getDefault()))
            }
        }

        language?.let { setAppLocale(context, it) }

        // Re-register default tab titles
        QTab.registerDefaultTabTitles()

        logSiloSwitch(currentLanguage!!, language, source)

        // Only deep-link switches notify DeepLinkHandler.
        if (source == SiloSwitchSource.DEEPLINK) {
            DeepLinkHandler.onSwitchSilo()
        }
    }

    /**
     * Tell backend which silo we're on.
     */
    private fun logSiloSwitch(oldLang: String, newLang: String?, source: SiloSwitchSource) {
        val json = QJSONObject()
        json.put("action", "log_user_silo_switch_mobile")
        json.put("from_silo", oldLang)
        json.put("to_silo", newLang)
        json.put("source", source.value())
        // Fire-and-forget: a failure is only logged and the response is ignored.
        QNetworkCalls.callApi(json, object : QNetworkCalls.QApiCallback {
            override fun onFailure() {
                QLog.e(TAG, "Error sending silo switch data")
            }

            override fun onFinish(data: JSONObject) {}
        })
    }

    /**
     * Switch the Quora site to a different Silo for a given locale.
     * Calls QHost setSubdomain method to update the QHost class instance to use Silo based APIs.
     * Calls syncLanguage method to update the UI of the app to reflect language difference.
     */
    @JvmStatic
    fun setSubdomain(subdomain: String?, language: String, source: SiloSwitchSource) {
        QHost.setSubdomain(subdomain)
        // Stored before syncLanguage runs, so syncLanguage compares the configuration against this
        // new value and switches the locale.
        QKeyValueStore.setString("language", language.lowercase(Locale.getDefault()))
        // Cookies are set after QHost has the new subdomain.
        QCookies.setApplicationCookies()
        syncLanguage(Quora.getContext(), source)
    }

    // intercept requests to change language and change silo accordingly
    fun handleSiloSwitchRequest(url: String?) {
        // Returns quietly when the URL has no changeLanguage query parameter.
        val lang = Uri.parse(url).getQueryParameter(QUERY_STRING_CHANGE_SILO) ?: return
        // Only codes in languages are accepted; anything else is logged and ignored.
        if (!isLanguageSupported(lang)) {
            QLog.e(TAG, String.format("Unsupported language requested: %s", lang))
            return
        }
        // The code serves as both subdomain and language, so "?changeLanguage=fr" selects
        // subdomain "fr" and stores language "fr".
        setSubdomain(lang, lang, SiloSwitchSource.OTHER)
    }
}
