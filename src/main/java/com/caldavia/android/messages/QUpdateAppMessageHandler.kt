/*
 * Checks Play in-app update availability when the page asks for it and when the app resumes, and
 * starts an immediate update flow when needed. The UPDATE_APP handler stores the controller and an
 * optional callbackId in object-level state. addOnSuccessListener then fetches update info
 * asynchronously, handleAppUpdateInfo decides whether to launch the flow, and the availability
 * code goes back to the page through the stored callback. onResume reuses the same state, taking
 * the controller from the current fragment if none is stored. It passes resume=true, so only an
 * update that is already in progress is relaunched.
 */
package com.caldavia.android.messages

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.caldavia.android.Quora
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.RequestCodes
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONObject

/**
 * Handles messages related to in app updates.
 */
object QUpdateAppMessageHandler {
    private val TAG = QUtil.makeTagName(QUpdateAppMessageHandler::class.java)

    /**
     * Holds the last controller seen. Each UPDATE_APP message replaces it, while onResume fills it
     * only when it is null.
     */
    private var viewController: QWebViewController? = null
    /**
     * A message without callbackId leaves the previous id in place, so later results still go to
     * that earlier callback.
     */
    private var callbackId: String? = null

    /**
     * Created on first use. If the app context is null at that moment, null is cached and every
     * later update check returns early.
     */
    private val manager: AppUpdateManager? by lazy {
        val context = Quora.context
        if (context == null) null else AppUpdateManagerFactory.create(context)
    }

    fun registerCallbacks() {
        QMessageBroadcaster.register(
            MessageDict.UPDATE_APP
        ) { data: JSONObject, webViewController: QWebViewController ->
            viewController = webViewController
            if (data.has("callbackId")) {
                callbackId = data.getString("callbackId")
            }
            addOnSuccessListener(false) {
                invokeCallback(it)
            }
        }
    }

    /**
     * Does nothing until some message has supplied a callbackId. It sends the raw
     * UpdateAvailability code under the key availability.
     */
    internal fun invokeCallback(availability: Int) {
        val id = callbackId
            ?: return

        val out = JSONObject()
        out.put("availability", availability)
        viewController?.invokeJavaScriptCallback(id, out, false)
    }

    /**
     * Requests the app update info and handles it.
     * On success the update availability is passed to [callback], if given.
     */
    private fun addOnSuccessListener(
        resume: Boolean,
        callback: ((Int) -> Unit)? = null
    ) {
        val mgr = manager
            ?: return

        // The listener runs later, so it reads the controller and callbackId stored at that time,
        // not the ones present when the request was made.
        val task = mgr.appUpdateInfo
        if (task != null) {
            task.addOnSuccessListener {
                val result = handleAppUpdateInfo(it, resume)
                callback?.invoke(result)
            }?.addOnFailureListener { e -> QLog.e(TAG, "addOnSuccessListener failed", e) }
        }
    }

    /**
     * Handles the possible states of app availability.
     * Starts the app update if it's already in progress, or if it's available and not resuming.
     * Returns the current update availability state.
     */
    internal fun handleAppUpdateInfo(appUpdateInfo: AppUpdateInfo, resume: Boolean): Int {
        val updateAvailability = appUpdateInfo.updateAvailability()
        // An update flow the app already started is resumed whether resume is true or false.
        if (updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdate(appUpdateInfo)
        } else if (!resume && updateAvailability == UpdateAvailability.UPDATE_AVAILABLE) {
            // A newly available update is launched only from a page request, never from onResume.
            startUpdate(appUpdateInfo)
        }
        // The code is returned even if startUpdate failed. In that case the page first receives 0
        // from the error path and then this code.
        return updateAvailability
    }

    fun onResume(currentFragment: QBaseFragment?) {
        // A controller stored by UPDATE_APP takes priority over the current fragment's.
        if (viewController == null) {
            viewController = currentFragment?.webViewController
        }
        addOnSuccessListener(true)
    }

    private fun startUpdate(appUpdateInfo: AppUpdateInfo) {
        try {
            startUpdateInner(appUpdateInfo)
        } catch (e: Exception) {
            QLog.e(TAG, "startUpdate exception", e)
            invokeCallback(0)

        }

    }

    private fun startUpdateInner(appUpdateInfo: AppUpdateInfo) {
        // If the stored controller has no activity, the flow is skipped and no callback reports
        // it.
        val activity = viewController?.activity
            ?: return

        // The result comes back to the activity under RequestCodes.IN_APP_UPDATE. IMMEDIATE is the
        // blocking, full-screen update flow.
        @Suppress("DEPRECATION")
        manager?.startUpdateFlowForResult(
            appUpdateInfo,
            AppUpdateType.IMMEDIATE,
            activity,
            RequestCodes.IN_APP_UPDATE
        )
    }
}
