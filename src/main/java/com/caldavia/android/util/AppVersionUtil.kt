package com.caldavia.android.util

import com.caldavia.android.model.QKeyValueStore

object AppVersionUtil {
    private val TAG = QUtil.makeTagName(AppVersionUtil::class.java)
    private const val VERSION_CODE_KEY = "versionCode"
    const val currentVersion = 2637

    private var previousVersion = 0
    private var initialized = false

    fun initialize() {
        if (initialized || UnitTestUtil.isUnitTest()) {
            // no need to ever initialize again this launch
            return
        }
        initialized = true

        // from QKeyValueStore
        previousVersion = QKeyValueStore.getInteger(VERSION_CODE_KEY) ?: 0
        QLog.i(TAG, "currentVersion: $currentVersion; previousVersion: $previousVersion")

        // update QKeyValueStore so we record the current version for next time
        QKeyValueStore.setInteger(VERSION_CODE_KEY, currentVersion)
    }

    /**
     * True when no version was stored before this launch, and also when initialize() was skipped,
     * since previousVersion then stays 0.
     */
    val isFirstLaunch: Boolean
        get() = previousVersion == 0
}
