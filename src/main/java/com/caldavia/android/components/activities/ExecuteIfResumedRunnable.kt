package com.caldavia.android.components.activities

import com.caldavia.android.util.QRunnable

/**
 * Runs the runnable on the UI thread if the activity is active, otherwise adds it to the pending tasks.
 */
class ExecuteIfResumedRunnable(
    private val activity: QuoraActivity,
    private val runnable: Runnable,
    name: String
): QRunnable(name) {

    override fun tryRun() {
        // Activity state is checked when the runnable runs, not when it is posted.
        val isResumed = activity.isActive
        if (isResumed) {
            activity.runOnUiThread(runnable)
        } else {
            val pendingTasks = activity.pendingTaskList
            // A task queued here waits until it is taken from the pending list. If the list is
            // null, the runnable is dropped.
            pendingTasks?.add(runnable)
        }
    }
}
