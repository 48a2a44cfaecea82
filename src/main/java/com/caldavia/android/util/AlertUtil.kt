package com.caldavia.android.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.caldavia.android.R

object AlertUtil {

    fun showAlert(context: Context, messageId: Int) {
        // Theme follows dark mode at the moment of the call and does not change while the dialog
        // is shown.
        val theme = if (QThemeUtil.isDarkModeEnabled()) {
            AlertDialog.THEME_DEVICE_DEFAULT_DARK
        } else {
            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        }
        val alert = AlertDialog.Builder(context, theme)
            .setMessage(messageId)
            .setPositiveButton(R.string.alert_dialog_ok, null)
        alert.create().show()
    }

    /**
     * Shows an alert to the user
     *
     * @param context               Context instance
     * @param messageId             the message string's resource
     * @param postiveStringResId    the positive button's text string resource
     * @param positiveClickListener the positive button's action
     * @param negativeStringResId   the negative button's text string resource
     * @param negativeClickListener the negative button's action
     */
    fun showAlert(context: Context, messageId: Int,
                  postiveStringResId: Int,
                  positiveClickListener: DialogInterface.OnClickListener?,
                  negativeStringResId: Int,
                  negativeClickListener: DialogInterface.OnClickListener?) {
        val selectTheme = if (QThemeUtil.isDarkModeEnabled()) {
            AlertDialog.THEME_DEVICE_DEFAULT_DARK
        } else {
            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        }

        // Not cancelable, so back and outside touches do nothing. The user must press one of the
        // two buttons.
        val build = AlertDialog.Builder(context, selectTheme)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(postiveStringResId, positiveClickListener)
            .setNegativeButton(negativeStringResId, negativeClickListener)

        build.show()
    }
}
