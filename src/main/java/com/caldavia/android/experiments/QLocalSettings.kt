package com.caldavia.android.experiments

/**
 * Add local settings here to keep track of local experiments.
 */
enum class QLocalSettings(var settingName: String, var percent: Double) {
    USE_FIX_FOR_LOGIN("use_fix_for_login", 1.0);

    val isEnabled: Boolean
        get() {
            return false
        }

    fun joinExperiment() {
        // The remote setting switches off local experiments only, and is checked before the global
        // DISABLED switch.
        if (QSettings.DISABLE_FIX_FOR_LOGIN.isEnabled) {
            // Disable local experiments only
            return
        }

        if (DISABLED) {
            // Disable experiments entirely
            return
        }
    }

    /**
     * Stores pending loggings and sends them.
     */
    companion object {

        val pendingLoggings = ArrayList<Runnable>()
        const val DISABLED = true

        /**
         * Runs every queued logging once, then empties the list, so a second call with nothing
         * queued does nothing.
         */
        fun sendPendingLoggings() {
            if (!pendingLoggings.isEmpty()) {
                pendingLoggings.forEach { it.run() }
                pendingLoggings.clear()
            }
        }
    }
}
