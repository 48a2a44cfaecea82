/*
 * Requests runtime permissions and tells a PermissionGrantedCallback whether all of them end up
 * granted. Permissions already granted are filtered out first, and if none are missing the
 * callback gets true at once with no system dialog. Otherwise a one-time listener for the
 * PERMISSIONS_REQUEST_FINISH event is registered before the system request is made. When that
 * event carries the same request code, the listener checks the whole set again and reports true
 * only if nothing is still denied.
 */
package com.caldavia.android.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.caldavia.android.model.QEvents
import com.caldavia.android.model.RequestCodes
import java.lang.ref.WeakReference

/**
 * PermissionUtil
 *
 * Utility used to request and handle critical permissions.  It
 * does not handle registration in the manifest.
 *
 */
object PermissionUtil {

    interface PermissionGrantedCallback {
        fun onGrantedPermission(granted: Boolean)
    }

    /**
     * Wraps the one permission in a set and uses the same flow as a multi-permission request.
     */
    fun requestSinglePermission(activity: Activity, permission: String, requestCode: Int, callback: PermissionGrantedCallback) {
        val permissions = hashSetOf(permission)
        requestPermissions(activity, permissions, requestCode, callback)
    }

    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Set<String>, requestCode: Int, callback: PermissionGrantedCallback) {
        val missingPermissions = filterMissingPermissions(activity, permissions)
        // In this case the callback runs synchronously, before this method returns.
        if (missingPermissions.count() == 0) {
            callback.onGrantedPermission(true)
            return
        }

        // Registered before the system request is made, so the finish event is already being
        // listened for. The listener expects the event's object to be the Int request code, and it
        // ignores a null reference.
        QEvents.registerOneTimeListener(QEvents.Event.PERMISSIONS_REQUEST_FINISH, object : QEvents.EventListener {
            override fun onEvent(broadcastingObjectRef: WeakReference<Any>?) {
                if (broadcastingObjectRef == null) {
                    return
                }
                val code = broadcastingObjectRef.get() as Int
                if (code == requestCode) {
                    // Checks the original set again instead of reading the dialog result, so a
                    // permission that was granted in any way counts as granted.
                    val postRequestMissingPermissions = filterMissingPermissions(activity, permissions)
                    callback.onGrantedPermission(postRequestMissingPermissions.isEmpty())
                }
            }
        })

        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestCode)
    }

    /**
     * Returns the permissions whose check reports PERMISSION_DENIED. An empty input gives an empty
     * set.
     */
    fun filterMissingPermissions(activity: Activity, permissions: Set<String>): Set<String> {
        val missingPermissions = hashSetOf<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(permission)
            }
        }
        return missingPermissions
    }

    /**
     * The permission that reading the device's images needs: READ_MEDIA_IMAGES from API 33
     * (TIRAMISU), READ_EXTERNAL_STORAGE before.
     */
    fun getImagePermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    /**
     * From API 33 this reports true without asking for anything. Before that it requests
     * READ_EXTERNAL_STORAGE under STORAGE_PERM_REQUEST.
     */
    fun maybeRequestExternalStoragePermission(activity: Activity, callback: PermissionGrantedCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            callback.onGrantedPermission(true)
        } else {
            requestSinglePermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, RequestCodes.STORAGE_PERM_REQUEST, callback)
        }
    }
}
