@file:JvmName("QChargingStatusWorkerKt")

package com.caldavia.android.logging

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import org.json.JSONObject

/**
 * This top-level TAG is shared by the worker's companion and these functions, and it also names
 * the unique periodic work.
 */
const val TAG = "QChargingStatusWorker"

internal fun logChargingStatusChanged(context: Context) {
  val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

  // The receiver is registered only once; later calls just read the sticky intent.
  val statusIntent: Intent?
  synchronized(ChargingUpdateReceiver) {
    if (!ChargingUpdateReceiver.registeredReceiver) {
      val receiver = ChargingUpdateReceiver()
      // The flag is set inside the lock, so concurrent callers register at most one receiver.
      ChargingUpdateReceiver.registeredReceiver = true
      // Registers the receiver in this context and also returns the intent that is broadcasted
      statusIntent = context.registerReceiver(receiver, filter)
    } else {
      // A null receiver registers nothing and only returns the current sticky
      // ACTION_BATTERY_CHANGED intent.
      statusIntent = context.registerReceiver(null, filter)
    }
  }

  // registerReceiver returns null when no sticky broadcast exists, and then nothing is logged.
  if (statusIntent != null) {
    logFromIntent(statusIntent)
  }
}

private fun logChargingDataToApi(chargingData: QJSONObject) {
  QNetworkCalls.callApi(chargingData, object : QNetworkCalls.QApiCallback {
    override fun onFinish(data: JSONObject) {
      QLog.i(TAG, "Successfully logged charging state")
    }

    override fun onFailure() {
      QLog.e(TAG, Exception("API error in sending a charging data"))
    }
  })
}

/**
 *  Given a BATTERY_CHANGED broadcast intent, checks if device is charging and if it is
 *  different from the last time we checked
 *  and logs the charging state change via an API call.
 */
internal fun logFromIntent(statusIntent: Intent) {
  val lastChargingState = QKeyValueStore.getBoolean("lastChargingState")
  // Are we charging / charged?
  val status = statusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
  // FULL counts as charging. Any other status, including the -1 default when the extra is missing,
  // counts as not charging.
  val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
      status == BatteryManager.BATTERY_STATUS_FULL
  if (isCharging != lastChargingState) {
    // The new state is saved before the API call, so a failed call is not repeated for the same
    // state.
    QKeyValueStore.setBoolean("lastChargingState", isCharging)
    val chargingData = QJSONObject().apply {
      put("action", QChargingStatusWorker.API_NAME)
      put("is_charging", isCharging)
    }
    logChargingDataToApi(chargingData)
  }
}
