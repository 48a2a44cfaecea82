/*
 * A named QRunnable whose tryRun logs its message as fatal under the QCrash tag.
 */
package com.caldavia.android.debugging

import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable

internal class ForceCrashRunnable constructor(
    private val message: String,
    name: String
) : QRunnable(name) {

    override fun tryRun() {
        QLog.fatal(QCrash.TAG, message)
    }
}
