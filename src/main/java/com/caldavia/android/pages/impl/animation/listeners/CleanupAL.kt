/*
 * Animator listener that brackets a page animation. On start it begins performance logging and
 * acquires the cleanup lock of the shown pagelet's container stack manager. On end it runs the
 * page hide and show callbacks and the delete-only cleanup, then releases the lock and runs the
 * pages queue. The lock is looked up once, at construction.
 */
package com.caldavia.android.pages.impl.animation.listeners

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity

import com.google.android.gms.common.util.Strings
import com.caldavia.android.logging.QClientPerformanceLogger
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage
import com.caldavia.android.pages.impl.animation.utils.PageAnimationUtils
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.containers.actionview.ActionviewContainer
import com.caldavia.android.pages.impl.pagelets.ActionviewPagelet
import com.caldavia.android.pages.impl.pagelets.BasePagelet
import com.caldavia.android.pages.impl.sync.CleanupLock

/**
 *
 * Always release the mCleanupLock at the end of the animation (whether it was or was
 * not acquired at the beginning).
 */
class CleanupAL(
  private val mActivity: Activity,
  private val mAnimationPackage: AnimationPackage
) : AnimatorListenerAdapter() {
  private val mCleanupLock: CleanupLock?

  init {
    // The chain yields null if any link is missing, and then acquiring and releasing the lock are
    // both skipped for the whole animation.
    mCleanupLock = mAnimationPackage.shownPagelet?.container?.containerStackManager?.cleanupLock
  }

  override fun onAnimationStart(animator: Animator) {
    QClientPerformanceLogger.getInstance().startLoggingAVAnim()
    mCleanupLock?.acquire(mActivity)
  }

  override fun onAnimationEnd(animator: Animator) {

    // The order is: end tasks first, then the lock is released, then queued page work runs.
    endAnimationTasks(mActivity, mAnimationPackage)

    val shownPagelet = mAnimationPackage.shownPagelet
    val containerStackManager = shownPagelet?.container?.containerStackManager

    mCleanupLock?.release(mActivity)

    containerStackManager?.mPagesQueue?.releaseAndRun()
  }

  companion object {

    /**
     * The end animation tasks
     */
    private fun endAnimationTasks(a: Activity, ap: AnimationPackage) {

      val hiddenPagelet = ap.hiddenPagelet
      val shownPagelet = ap.shownPagelet
      val hiddenContainer = ap.hiddenContainer

      setShowHide(false, hiddenPagelet)//null safe
      setShowHide(true, shownPagelet)//null safe

      if (hiddenPagelet is ActionviewPagelet) {
        // The JavaScript close callback runs only when an ActionviewPagelet is hidden by a delete,
        // the hidden container is an ActionviewContainer with a non-blank closeCallback, and the
        // pagelet has a referrer web view controller.
        if (ap.direction === AnimationPackage.Direction.DEL_PAGE) {

          val container = hiddenContainer as? ActionviewContainer

          val callbackId = if (container != null) container!!.closeCallback else null
          val qwvf =
              (hiddenPagelet as ActionviewPagelet?)!!.referrerWebViewController
          if (qwvf != null &&
              callbackId != null &&
              !Strings.isEmptyOrWhitespace(callbackId)) {
            qwvf.invokeJavaScriptCallback(callbackId)
          }
        }
      }

      var container: BaseContainer? = null
      // On add, the toast queue is updated for the top container; on delete it is updated for the
      // bottom container, and the top pagelet's page tasks are also destroyed.
      when (ap.direction) {
        AnimationPackage.Direction.ADD_PAGE ->
          container = ap.topContainer
        AnimationPackage.Direction.DEL_PAGE -> {
          container = ap.bottomContainer
          delTasks(ap)
        }
      }

      //update the toast queue
      PageAnimationUtils.updateToastQueue(container)

      PageAnimationUtils.setPagesHookVisibility(a, ap)

      QClientPerformanceLogger.getInstance().stopLoggingAVAnim()
    }

    private fun setShowHide(show: Boolean, basePagelet: BasePagelet?) {
      val qbf = if (basePagelet != null) basePagelet!!.qbf else null
      if (show) {
        if (qbf != null) qbf.onPageShow()
      } else {
        if (qbf != null) qbf.onPageHide()
      }
    }

    private fun delTasks(ap: AnimationPackage) {
      // Returns quietly if the top container has no pagelet, or if that pagelet has no container
      // or stack manager.
      val p = ap.topContainer.peekTopPagelet() ?: return

      val container = p.container ?: return
      val containerStackManager = container.containerStackManager ?: return

      containerStackManager.destroyPageTasks(p)
    }
  }
}
