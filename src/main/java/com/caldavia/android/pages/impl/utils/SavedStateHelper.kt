package com.caldavia.android.pages.impl.utils

import android.os.Bundle
import com.caldavia.android.experiments.QSettings

object SavedStateHelper {
    private const val TIME_LIMIT_MS = 15 * 60 * 1000L // 15 minutes

    private const val TIMESTAMP_KEY = "timestamp"
    private const val HAS_CALLBACK_KEY = "has_callback"
    private const val IS_EDITOR_KEY = "is_editor"

    const val SELECTED_TAB_KEY = "selected_tab"

    /**
     * Sets savedState for the creation time, to be used as a timer when restoring state
     * */
    fun setTimestamp(bundle: Bundle) {
        bundle.putLong(TIMESTAMP_KEY, System.currentTimeMillis())
    }

    /**
     * Sets to savedState when the state has a callback.
     */
    fun setHasCallback(bundle: Bundle, hasCallback: Boolean) {
        bundle.putBoolean(HAS_CALLBACK_KEY, hasCallback)
    }

    private fun hasCallback(bundle: Bundle): Boolean =
        bundle.getBoolean(HAS_CALLBACK_KEY)

    /**
     * Marks savedState as belonging to the editor, which is always restored.
     */
    fun setIsEditor(bundle: Bundle, isEditor: Boolean) {
        bundle.putBoolean(IS_EDITOR_KEY, isEditor)
    }

    private fun isEditor(bundle: Bundle): Boolean =
        bundle.getBoolean(IS_EDITOR_KEY)

    fun shouldRestore(bundle: Bundle): Boolean {
        // This setting overrides every other rule, including editor state.
        if (QSettings.DONT_RESTORE_STATE.isEnabled) {
            return false
        }
        val timestamp = bundle.getLong(TIMESTAMP_KEY)
        // A missing timestamp reads as 0, so state saved without setTimestamp is always restored.
        if (timestamp == 0L) {
            return true
        }
        // Editor state skips both the callback check and the time limit.
        if (isEditor(bundle)) {
           return true
        }
        if (QSettings.FIX_FOR_RESTORE_STATE.isEnabled && hasCallback(bundle)) {
            return false
        }
        // Restores only state saved less than 900,000 ms ago; a clock set backwards gives a
        // negative age, which passes.
        return System.currentTimeMillis() - timestamp < TIME_LIMIT_MS
    }

    fun shouldRestoreTab(bundle: Bundle): Boolean {
        return bundle.containsKey(SELECTED_TAB_KEY)
    }
}
