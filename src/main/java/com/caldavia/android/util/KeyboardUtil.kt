/*
 * Shows or hides the soft keyboard through InputMethodManager. Showing is posted with
 * ThreadUtil.runOnUiThread, while hiding acts on whichever view currently has focus in the
 * activity.
 */
package com.caldavia.android.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtil {
    val TAG = QUtil.makeTagName(KeyboardUtil::class.java)
    @JvmStatic
    fun showKeyboard(view: View?, context: Context?) {
        ThreadUtil.runOnUiThread(object: QRunnable(TAG) {
            override fun tryRun() {
                // Nulls are checked inside the runnable, so a null view or context makes the
                // posted work a no-op.
                if (view != null && context != null) {
                    // Focus is requested first because the input method attaches to the focused
                    // view.
                    view.requestFocus()
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT, null)
                }
            }
        })
    }

    fun hideKeyboard(activity: Activity?) {
        val view = activity?.currentFocus
        // With no focused view there is no window token to hide the keyboard from.
        if (view != null) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
