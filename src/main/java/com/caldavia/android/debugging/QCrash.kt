/*
 * Holds the log tag, built from this class, that ForceCrashRunnable uses.
 */
package com.caldavia.android.debugging

import com.caldavia.android.util.QUtil

object QCrash {

    internal val TAG = QUtil.makeTagName(QCrash::class.java)

    @JvmStatic
    fun forceCrash(message: String) {
    }

}
