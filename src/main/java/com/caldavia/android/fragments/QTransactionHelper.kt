/*
 * Applies hide, show, remove or add to a caller-supplied FragmentTransaction, logging and skipping
 * the step when the fragment is null. It never commits; the caller owns the transaction and
 * commits it.
 */
package com.caldavia.android.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

object QTransactionHelper {
    private val TAG = QUtil.makeTagName(QTransactionHelper::class.java)

    /**
     * Logs the command name so a skipped step can be traced in the log.
     */
    private fun isNotNull(f: Fragment?, cmdName: String): Boolean {
        if (f == null) {
            QLog.e(TAG, "Fragment is null during $cmdName")
            return false
        } else {
            return true
        }
    }

    /**
     * Adds one operation for the given command to the transaction; a null fragment adds nothing.
     */
    fun modify(cmd: CMD, ft: FragmentTransaction, f: Fragment?) {
        if (isNotNull(f, cmd.name)) {
            f?.run {
                when (cmd) {
                    CMD.HIDE -> ft.hide(f)
                    CMD.SHOW -> ft.show(f)
                    CMD.REMOVE -> ft.remove(f)
                }
            }
        }
    }

    @JvmStatic
    fun add(ft: FragmentTransaction, f: Fragment?, layoutId: Int, tag: String?) {
        if (isNotNull(f, "add")) {
            f?.run {
                ft.add(layoutId, f, tag)
            }
        }
    }

    /**
     * The commands that modify accepts.
     */
    enum class CMD {
        SHOW,
        HIDE,
        REMOVE,
    }
}
