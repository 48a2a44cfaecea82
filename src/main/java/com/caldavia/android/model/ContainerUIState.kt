/*
 * Holds one container's UI settings: whether it has an editor, the status bar icon colour mode,
 * and a JSON object of page action options from which the title is read. The constructor is
 * private, so getDefaultNativeState is the way to get an instance; it starts with an empty options
 * object and UNSPECIFIED mode. setPageActionOptions replaces the options wholesale but carries the
 * previous title and "visible" flag into the new object when it lacks them, so callers can send
 * partial updates.
 */
package com.caldavia.android.model

import com.google.android.gms.common.util.Strings
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

class ContainerUIState private constructor() {

    enum class StatusIconColorMode {
        LIGHT_ICONS, DARK_ICONS, UNSPECIFIED
    }

    private var mHasEditor: Boolean = false
    private var mPageActionOptions: JSONObject? = null

    var statusBarColorMode: StatusIconColorMode? = null

    val containerTitle: String?
        get() {
            val localPageActionOptions = mPageActionOptions
            // Null only when no options object is set; with options that have no title key,
            // optString gives an empty string rather than null.
            return if (localPageActionOptions != null && localPageActionOptions != null) localPageActionOptions.optString(TITLE) else null
        }

    val pageActionOptions: JSONObject?
        get() = mPageActionOptions

    fun hasEditor(): Boolean {
        return mHasEditor
    }

    fun setHasEditor(hasEditor: Boolean) {
        mHasEditor = hasEditor
    }

    fun setPageActionOptions(newOptions: JSONObject?) {
        if (newOptions == null) return

        // The title must be read before the options are replaced, or containerTitle would read
        // from the new object.
        val existingTitle = containerTitle
        val oldOptions = mPageActionOptions
        // The caller's object becomes the stored one and is changed in place by the merges below.
        mPageActionOptions = newOptions

        // Example: old {"title":"Inbox"} and new {"visible":false} leave
        // {"visible":false,"title":"Inbox"}; a blank old title is not carried over.
        if (!Strings.isEmptyOrWhitespace(existingTitle)) {
            updateTitleIfNotSpecified(existingTitle)
        }

        // "visible" is copied only when the new options leave it out, so an explicit new value
        // always wins.
        if (oldOptions != null && oldOptions.has(VISIBLE) && !newOptions.has(VISIBLE)) {
            try {
                mPageActionOptions?.put(VISIBLE, oldOptions.getBoolean(VISIBLE))
            } catch (e: JSONException) {
                QLog.e(TAG, "JSON exception while putting visible")
            }
        }
    }

    /**
     * Creates an empty options object if none exists, then fills the title only when the key is
     * absent, so an existing title is never replaced.
     */
    fun updateTitleIfNotSpecified(oldTitle: String?) {
        if (mPageActionOptions == null) {
            mPageActionOptions = getDefaultPageActionOptions()
        }
        if (mPageActionOptions?.has(TITLE) == true) {
            return // don't override an existing title
        }
        try {
            mPageActionOptions?.put(TITLE, oldTitle)
        } catch (e: JSONException) {
            QLog.e(TAG, "Error setting title in page action", e)
        }
    }

    companion object {
        protected val TAG = QUtil.makeTagName(ContainerUIState::class.java)

        const val TITLE = "title"

        const val VISIBLE = "visible"

        private fun getDefaultPageActionOptions(): JSONObject {
            return JSONObject()
        }

        fun getDefaultNativeState(): ContainerUIState {
            val state = ContainerUIState()
            state.mPageActionOptions = getDefaultPageActionOptions()
            state.statusBarColorMode = StatusIconColorMode.UNSPECIFIED
            return state
        }
    }
}
