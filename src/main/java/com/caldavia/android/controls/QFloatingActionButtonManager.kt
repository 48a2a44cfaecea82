package com.caldavia.android.controls

import android.content.Context
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.Theme
import org.json.JSONException
import org.json.JSONObject

object QFloatingActionButtonManager {

    private val TAG: String = QUtil.makeTagName(QFloatingActionButtonManager::class.java)

    /**
     * The default Ask button is registered the first time anything touches this object.
     */
    init {
        registerDefaultAskButton()
    }

    private fun registerDefaultAskButton() {
        // An existing stored entry wins, so the default is only registered when no entry exists
        // for the key.
        val defaultFab = QKeyValueStore.getJSONObject(ASK_FLOATING_BUTTON)
        if (defaultFab != null) {
            return;
        }
        try {
            val fabObj = JSONObject();
            fabObj.put(
                KEY_ICON_URL,
                QHost.baseURL() + "/static/ans_frontend_assets/icons/plus.svg"
            )
            fabObj.put(
                KEY_ICON_RTL_URL,
                QHost.baseURL() + "/static/ans_frontend_assets/icons/plus.svg"
            )
            val colorsObj = JSONObject();
            val lightColorsObj = JSONObject();
            lightColorsObj.put(KEY_FOREGROUND, "#ffffff");
            lightColorsObj.put(KEY_BACKGROUND, "#b92b27");
            val darkColorsObj = JSONObject();
            darkColorsObj.put(KEY_FOREGROUND, "#ffffff");
            darkColorsObj.put(KEY_BACKGROUND, "#F52936");
            colorsObj.put(Theme.name(Theme.LIGHT), lightColorsObj);
            colorsObj.put(Theme.name(Theme.DARK), darkColorsObj);
            fabObj.put(KEY_COLORS, colorsObj);
            QKeyValueStore.registerJSONObjectDefault(ASK_FLOATING_BUTTON, fabObj)
        } catch (e: JSONException) {
            QLog.e(TAG, "Could not register floating action button defaults")
        }
    }

    /**
     * Floating action button is passed in as a key value pair with the args passed in
     * through a JSONObject. If button with the same key exists, update its value.
     * Layout:
     * KEY:
     *   Ask button: ASK_FLOATING_BUTTON
     *   Others: KEY_PREFIX + url (see getKey)
     * KEY_ICON_URL
     *   Base icon URL of the image that'll be in the floating button
     * KEY_ICON_RTL_URL
     *   Base icon URL for right to left languages
     * KEY_COLORS
     *   LIGHT: foreground and background color for light theme
     *   DARK: foreground and background for dark theme
     *
     * @param key Key of the {key, value} store
     * @param obj Value of the {key, value} store
     */
    @JvmStatic
    fun updateData(key: String, obj: JSONObject): Boolean {
        val prevFabObj = QKeyValueStore.getJSONObject(key)
        // Compares the serialized text, so an unchanged value causes no store write. The return
        // value tells the caller whether anything was stored.
        val difference =
            prevFabObj == null || obj.toString() != prevFabObj.toString()
        if (difference) {
            QKeyValueStore.setJSONObject(key, obj)
        }
        return difference
    }

    @JvmStatic
    fun getData(key: String): JSONObject? {
        return QKeyValueStore.getJSONObject(key)
    }

    @JvmStatic
    fun containsKey(key: String?): Boolean {
        return key != null && QKeyValueStore.getJSONObject(key) != null
    }

    @JvmStatic
    fun getIconUrl(data: JSONObject, context: Context): String {
        // An RTL layout without an RTL icon falls back to the regular icon URL.
        return if (QUtil.isRTL(context.resources) && data.has(KEY_ICON_RTL_URL)) {
            data.optString(KEY_ICON_RTL_URL)
        } else {
            data.optString(KEY_ICON_URL)
        }
    }

    @JvmStatic
    fun getForegroundColor(data: JSONObject, theme: String): String {
        // The data must have a colors entry for the given theme, or the !! throws. A missing
        // foreground inside that entry gives an empty string.
        return data.optJSONObject(KEY_COLORS)?.optJSONObject(theme)?.optString(KEY_FOREGROUND)!!
    }

    @JvmStatic
    fun getBackgroundColor(data: JSONObject, theme: String): String {
        // Same precondition as getForegroundColor. A missing background gives an empty string.
        return data.optJSONObject(KEY_COLORS)?.optJSONObject(theme)?.optString(KEY_BACKGROUND)!!
    }

    @JvmStatic
    fun getText(data: JSONObject): String {
        // Returns an empty string when there is no text.
        return data.optString(KEY_TEXT)
    }

    @JvmStatic
    fun getKey(url: String): String {
        // For example, the url "/search" gives the key "fab_/search".
        return KEY_PREFIX + url
    }

    const val ASK_FLOATING_BUTTON = "askFloatingButton"
    const val KEY_PREFIX = "fab_"
    private const val KEY_ICON_URL = "iconUrl"
    private const val KEY_ICON_RTL_URL = "iconRtlUrl"
    private const val KEY_COLORS = "colors"
    private const val KEY_FOREGROUND = "foreground"
    private const val KEY_BACKGROUND = "background"
    private const val KEY_TEXT = "text"
}
