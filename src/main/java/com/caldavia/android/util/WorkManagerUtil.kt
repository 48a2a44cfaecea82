/*
 * Schedules a one-off cancellation of all WorkManager work under certain launch conditions, and
 * supplies the WorkManager configuration, whose initialization errors are only logged.
 */
package com.caldavia.android.util

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import com.caldavia.android.model.QKeyValueStore

object WorkManagerUtil {
    const val DEFAULT_DELAY_MS = 30000L
    private val TAG = QUtil.makeTagName(WorkManagerUtil::class.java)

    /**
     * Works out to 25000 ms, five seconds shorter than DEFAULT_DELAY_MS.
     */
    private const val CANCEL_DELAY_MS = DEFAULT_DELAY_MS - 5000

    @Synchronized
    fun cancelAllIfNecessary(context: Context?) {
        if (context == null || UnitTestUtil.isUnitTest()) return

        // Cancellation is scheduled only when a "network_min_timeout" integer is stored and
        // AppVersionUtil.isFirstLaunch is true; otherwise the call does nothing.
        if (QKeyValueStore.getInteger("network_min_timeout") != null && AppVersionUtil.isFirstLaunch) {
            // The cancellation runs after CANCEL_DELAY_MS rather than here, and the context stays
            // captured by the runnable until then.
            QHandler(TAG).postDelayed(object : QRunnable(TAG) {
                override fun tryRun() {
                    cancelAllWork(context)
                }
            }, CANCEL_DELAY_MS)
        }
    }

    private fun cancelAllWork(context: Context) {
        QLog.i(TAG, "calling cancelAllWork")
        WorkManager.getInstance(context).cancelAllWork()
        QLog.i(TAG, "done calling cancelAllWork")
    }

    fun getWorkManagerConfiguration(): Configuration {
        QLog.i(TAG, "Calling getWorkManagerConfiguration")
        return Configuration.Builder().setInitializationExceptionHandler { ex ->
            QLog.e(TAG, "WorkManager initialization exception", ex)
        }.build()
    }
}
