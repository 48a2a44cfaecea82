/*
 * Measures the time between consecutive Choreographer frames while one tracked interaction is in
 * progress (an action view animation, a sidebar animation, or a touch scroll on a registered web
 * view) and reports each interval under that interaction's sub-key. A start method or a touch-down
 * posts a frame callback that reposts itself on every frame. A stop method, touch-up or cancel
 * clears the recording flag, and the loop then ends. Only one sub-key records at a time: starting
 * another replaces the callback, and a stop for a different sub-key is logged and ignored.
 */
package com.caldavia.android.logging

import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import com.caldavia.android.fragments.qwvf.QWebView
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

class QFrameTimeLoggingHelper(
    helperCreatedCallback: QClientPerformanceLogger.HelperCreated,
    newMeasurementCallback: QClientPerformanceLogger.NewMeasurement) :
    QClientPerformanceLoggingHelper(helperCreatedCallback, newMeasurementCallback), QWebView.OnTouchEventListener {

  companion object {
    private val FRAME_TIME_KEY = "frame_time"
    private val FRAME_TIME_MAX_VALUE = 2000
    private val AV_ANIM_KEY = "action_view_anim"
    private val MODAL_ANIM_KEY = "modal_anim"
    private val SIDEBAR_ANIM_KEY = "sidebar_anim"
    private val SCROLLING_KEY = "scrolling"

    private val TAG = QUtil.makeTagName(QFrameTimeLoggingHelper::class.java)
  }

  private val mChoreographer: Choreographer
  private var mShouldRecord = false
  private var mLastFrame = 0L
  private var mFrameDuration = 0
  private var mCurrentSubKey = ""
  private var mFrameCallback: Choreographer.FrameCallback? = null

  override fun getMaxValue() = FRAME_TIME_MAX_VALUE
  override fun getLoggingKey() = FRAME_TIME_KEY

  /**
   * Each sub-key's combined key is registered with the same cap when the helper is built, so it
   * exists before any frame is measured under it.
   */
  init {
    helperCreatedCallback.initializeHelper(getKeyFromSubKey(AV_ANIM_KEY), FRAME_TIME_MAX_VALUE)
    helperCreatedCallback.initializeHelper(getKeyFromSubKey(MODAL_ANIM_KEY), FRAME_TIME_MAX_VALUE)
    helperCreatedCallback.initializeHelper(getKeyFromSubKey(SIDEBAR_ANIM_KEY), FRAME_TIME_MAX_VALUE)
    helperCreatedCallback.initializeHelper(getKeyFromSubKey(SCROLLING_KEY), FRAME_TIME_MAX_VALUE)

    mChoreographer = Choreographer.getInstance()
  }

  fun registerFragment(webviewController: QWebViewController) {
    webviewController.webview?.registerOnTouchEventListener(this)
  }

  /**
   * These resets make the first frame after a start only set mLastFrame, with no measurement; for
   * example, frames at 1000 and 1016 ms give one 16 ms measurement.
   */
  private fun startRecording(subKey: String) {
    mShouldRecord = true
    mFrameDuration = 0
    mLastFrame = 0
    mCurrentSubKey = subKey
    val callback = object : Choreographer.FrameCallback {
      override fun doFrame(frameTimeNanos: Long) {
        if (mShouldRecord) {
          // Wall-clock milliseconds are used rather than frameTimeNanos, so the clock can move
          // backwards; a negative duration is logged instead of recorded.
          val currentFrame = System.currentTimeMillis()
          if (mLastFrame != 0L) {
            mFrameDuration = (currentFrame - mLastFrame).toInt()
            if (mFrameDuration < 0) {
              QLog.e(TAG, "Out of order frame at FrameTimeLogger: Current frame: $currentFrame, last frame: $mLastFrame")
            } else {
              addMeasurement(mCurrentSubKey, mFrameDuration)
            }
          }
          mLastFrame = currentFrame
          // Once mShouldRecord is false, the callback returns without reposting, which ends the
          // loop.
          mChoreographer.postFrameCallback(this)
        }
      }
    }

    // The previous callback is removed so that a restart never leaves two loops measuring the same
    // frames.
    mFrameCallback?.let { mChoreographer.removeFrameCallback(it) }
    mFrameCallback = callback
    mChoreographer.postFrameCallback(callback)
  }

  /**
   * Only the sub-key being recorded can stop it; after a mismatched stop, recording goes on.
   */
  private fun stopRecording(subKey: String) {
    if (mCurrentSubKey == subKey) {
      mShouldRecord = false
    } else {
      QLog.e(TAG, "Trying to stop measuring $subKey while current is $mCurrentSubKey")
    }
  }

  fun startLoggingAVAnim() {
    startRecording(AV_ANIM_KEY)
  }

  fun stopLoggingAVAnim() {
    stopRecording(AV_ANIM_KEY)
  }

  fun startLoggingSidebarAnim() {
    startRecording(SIDEBAR_ANIM_KEY)
  }
  fun stopLoggingSidebarAnim() {
    stopRecording(SIDEBAR_ANIM_KEY)
  }
  
  /**
   * A touch-down starts scroll recording and so replaces any animation being recorded; MOVE
   * changes nothing, and every other action tries to stop scrolling.
   */
  override fun onTouchEvent(e: MotionEvent?, webview: View?) {
    when (e?.actionMasked) {
      MotionEvent.ACTION_DOWN -> startRecording(SCROLLING_KEY)
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> stopRecording(SCROLLING_KEY)
      // keep recording while the finger moves
      MotionEvent.ACTION_MOVE -> {}
      else -> stopRecording(SCROLLING_KEY)
    }
  }
}
