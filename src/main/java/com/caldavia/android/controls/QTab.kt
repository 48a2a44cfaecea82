/*
 * Enumerates the bottom-bar tabs, each pairing a title key with an icon theme attribute, a path
 * and whether an ask button shows. Titles are not held in the enum: they are read as JSON from the
 * key-value store under the title key plus the current language. Default entries built from string
 * resources are registered when the companion object first initializes.
 */
package com.caldavia.android.controls

import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

enum class QTab(var titleKey: String, var drawableAttr: Int, var path: String, var showAskButton: Boolean) {
    FEED("feed", R.attr.tab_home, "/", true),
    ANSWER("openqs", R.attr.tab_write, "/answer", true),
    NOTIFS("notifs", R.attr.tab_notifs, "/notifications", false),
    SPACES("spaces", R.attr.tab_spaces, "/spaces", false),
    FOLLOWING("following", R.attr.tab_following, "/following", true);

    /**
     * Read from the store on every access, so it changes once new titles are stored for the
     * current language; a missing entry yields an empty string.
     */
    val title: String
        get() = getTabTitle(titleKey)

    fun isMainTab(): Boolean {
        return this == FEED
    }

    companion object {
        private val TAG = QUtil.makeTagName(QTab::class.java)

        fun registerDefaultTabTitles() {
            registerJSONDefault(FEED.titleKey, R.string.tab_home_title)
            registerJSONDefault(NOTIFS.titleKey, R.string.tab_notifs_title)
            registerJSONDefault(ANSWER.titleKey, R.string.tab_openqs_title)
            registerJSONDefault(SPACES.titleKey, R.string.tab_spaces_title)
            registerJSONDefault(FOLLOWING.titleKey, R.string.tab_following_title)
        }

        /**
         * Leaves any stored entry for this language alone and only registers a default of the form
         * {"title": "<resource text>"}; a resource text that breaks the JSON syntax makes
         * JSONObject throw, which is caught and only logged.
         */
        private fun registerJSONDefault(titleKey: String, stringId: Int) {
            val key = getTabKey(titleKey)
            val existingJSON = QKeyValueStore.getJSONObject(key)
            if (existingJSON != null) {
                return
            }
            try {
                QKeyValueStore.registerJSONObjectDefault(key, JSONObject("{\"title\": \"" +
                        Quora.context?.getString(stringId) +  "\"}"))
            } catch (e: JSONException) {
                QLog.e(TAG, "Could not register tab defaults", e)
            }
        }

        /**
         * For example key "feed" with language "en" gives "feed_en"; "defaultLanguage" is the
         * fallback when "language" is unset, and if both are null the string template writes
         * "null" as the suffix.
         */
        private fun getTabKey(key: String): String {
            val language = QKeyValueStore.getString("language")
                ?: QKeyValueStore.getString("defaultLanguage")
            return "${key}_$language"
        }

        private fun getTabTitle(key: String): String {
            val tabJSON = QKeyValueStore.getJSONObject(getTabKey(key))
            return tabJSON?.optString("title") ?: ""
        }

        /**
         * Runs once when the companion initializes, so defaults are registered before any title
         * lookup through the enum.
         */
        init {
            QTab.registerDefaultTabTitles()
        }
    }
}
