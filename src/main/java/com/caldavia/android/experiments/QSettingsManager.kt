package com.caldavia.android.experiments

import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Manager for storing and getting experiment settings and their variants
 */
object QSettingsManager {

    val TAG = QSettingsManager::class.java.name

    private val cachedSettingValues = HashMap<String, String>()
    private val firstTimeSettingValues = HashSet<String>()
    private val settingValueChangeCallbacks = HashMap<String, ValueChangeCallback>()

    /**
     * Registers every setting's control value as the mapping's default, so a setting never
     * assigned by a message reads as its control.
     */
    init {
        val controlDict = JSONObject()
        try {
            for (setting in QSettings.values()) {
                controlDict.put(setting.settingName, setting.control.toString())
            }
        } catch (e: JSONException) {
            QLog.e(TAG, "Could not set default setting", e)
        }

        QKeyValueStore.registerJSONObjectDefault("experimentToVariantMapping", controlDict)
    }

    fun addSettingChangeCallback(setting: QSettings, callback: ValueChangeCallback) {
        // One callback per setting name; registering again replaces the earlier callback.
        settingValueChangeCallbacks.put(setting.settingName, callback)
    }

    fun registerCallbacks() {
        // Listen for setExperimentVariant messages so we know when a user is in an experiment
        QMessageBroadcaster.register(MessageDict.SET_EXPERIMENT_VARIANT) { data, qwvc ->

            val timestamp = data.getDouble("timestamp")
            val currentTimestamp = QKeyValueStore.getDouble("experimentVariantTimestamp")

            // Messages older than the stored timestamp are dropped; an equal timestamp is still
            // applied.
            if (currentTimestamp != null && timestamp < currentTimestamp) {
                // We don't want to set experiment variant again, if it was assigned before parsing this message
                return@register
            }
            QKeyValueStore.setDouble("experimentVariantTimestamp", timestamp)
            // Pending loggings are flushed only after a message passes the timestamp check.
            QLocalSettings.sendPendingLoggings()

            val experiment = data.optString("experiment")

            // Accept the variant when the user is probably logged in with the login fix, when the quora activity
            // is initialized without the login fix, or when the setting may be set while logged out
            (LoginManager.useFixForLogin() && LoginManager.isProbablyLoggedIn()
                    || !LoginManager.useFixForLogin() && qwvc.quoraActivity != null
                    || QSettings.allowSetWhenLoggedOut(experiment)) || return@register

            val variant = data.optString("variant")
            val currentVariant = getValueForSetting(experiment)

            if (variant != currentVariant) {
                // Only pages on the base host may change a variant. Returning here also skips the
                // first-time marking below.
                if (!QHost.urlsHaveSameHost(QHost.baseURL(), qwvc.url)) {
                    return@register
                }
                setValueForSetting(experiment, variant)
                // Passes true for the first accepted message for this experiment in the process,
                // and false afterwards.
                settingValueChangeCallbacks[experiment]?.settingChanged(!firstTimeSettingValues.contains(experiment))
            }
            // Recorded even when the variant is unchanged, so a later change is never treated as
            // first load.
            if (!firstTimeSettingValues.contains(experiment)) {
                firstTimeSettingValues.add(experiment)
            }
        }
    }

    private fun setValueForSetting(setting: String, variant: String) {
        // Rewrites the whole mapping; if none is stored, it starts from an empty object.
        val existingDict = QKeyValueStore.getJSONObject("experimentToVariantMapping") ?: JSONObject()

        existingDict.put(setting, variant)

        QKeyValueStore.setJSONObject("experimentToVariantMapping", existingDict)
    }

    fun getValueForSetting(setting: String): String {
        // Yields an empty string when no mapping is stored or the setting is absent from it.
        val settings = QKeyValueStore.getJSONObject("experimentToVariantMapping") ?: return ""

        return settings.optString(setting)
    }

    val allSettings: JSONObject?
        get() = QKeyValueStore.getJSONObject("experimentToVariantMapping")

    /**
     * The first read is cached for the process lifetime, so later variant changes are not seen
     * here.
     */
    fun getSettingValueAtAppLaunch(setting: String) : String{
        // return the value for the setting when the app first loaded
        if (!cachedSettingValues.containsKey(setting)) {
            cachedSettingValues[setting] = getValueForSetting(setting)

        }
        return cachedSettingValues[setting] ?: ""
    }
}
