/*
 * Interface with six no-argument action-logging hooks and a Boolean readiness query; no shown
 * implementation.
 */
package com.caldavia.android.logging

interface QActionLoggerDelegate {
    fun setUpActionLogging()
    fun viewWillBeginActionLogging()
    fun findVisibleActionableComponents()
    fun findVisibleFeedItems()
    fun clearActionLogging()
    fun viewWillEndActionLogging()

    fun isActionLoggingReady(): Boolean
}
