/*
 * Logs the device's charging state once and then hourly through WorkManager, but only when a
 * network connection is available. scheduleChargingStatusLog waits 30 seconds, logs once directly,
 * and then enqueues unique periodic work named by TAG. Each doWork run makes the same
 * logChargingStatusChanged call.
 */
package com.caldavia.android.logging

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import java.util.concurrent.TimeUnit

class QChargingStatusWorker(context: Context, workerParams: WorkerParameters): Worker(context, workerParams){

  companion object {
    const val API_NAME = "log_device_charging_status_changed"

    fun scheduleChargingStatusLog(context: Context) {
      QHandler(TAG).postDelayed(object : QRunnable(TAG) {
        override fun tryRun() {
          scheduleChargingStatusLogInner(context)
        }
      }, 30 * 1000L)
    }
    
    private fun scheduleChargingStatusLogInner(context: Context) {
      QLog.i(TAG, "scheduleChargingStatusLog")
      logChargingStatusChanged(context)
      val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
      val myWorkRequest =
          PeriodicWorkRequest.Builder(QChargingStatusWorker::class.java, 1, TimeUnit.HOURS).setConstraints(constraints).build()
      // KEEP leaves an existing request in place, so scheduling again does not restart the hourly
      // period.
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, myWorkRequest)
      QLog.i(TAG, "done scheduleChargingStatusLog")
    }
  }
  
  override fun doWork(): Result {
    QLog.i(TAG, "doWork")
    logChargingStatusChanged(applicationContext)
    // Success is returned whatever happens to the logging. The API result only reaches its
    // callback.
    return Result.success()
  }
}
