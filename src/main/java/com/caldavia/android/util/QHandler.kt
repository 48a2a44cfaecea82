/*
 * A Handler that catches exceptions thrown while enqueuing or dispatching messages. Instead of
 * letting them propagate, it logs each one through QLog with the caller's tag and the message.
 */
package com.caldavia.android.util

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * QHandler
 *
 * Used instead of default Handler to catch and safely handle exceptions.
 *
 */
class QHandler : Handler {
    private var mTag: String

    /**
     * Uses Handler's no-argument constructor, which binds to the calling thread's Looper.
     */
    constructor(tag: String) {
        this.mTag = tag
    }

    constructor(tag: String, callback: Callback?) : super(callback) {
        this.mTag = tag
    }

    constructor(tag: String, looper: Looper) : super(looper) {
        this.mTag = tag
    }

    /**
     * Exceptions from the message's callback or from handleMessage stop here, so the looper keeps
     * processing later messages.
     */
    override fun dispatchMessage(msg: Message) {
        try {
            super.dispatchMessage(msg)
        } catch (e: Exception) {
            logException("dispatchMessage", e, msg)
        }
    }

    override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
        return try {
            super.sendMessageAtTime(msg, uptimeMillis)
        } catch (e: Exception) {
            logException("sendMessageAtTime", e, msg)
            // A failed enqueue returns false, the same value Handler gives when it could not queue
            // a message.
            false
        }
    }

    private fun logException(method: String, e: Exception, msg: Message) {
        val message = "Exception encountered in $method\ntag: $mTag\nmsg: $msg"
        QLog.e(TAG, message, e)
    }

    companion object {
        private val TAG = QUtil.makeTagName(QHandler::class.java)
    }
}
