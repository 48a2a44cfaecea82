/*
 * On animation end, restores the view's scale to 1 and its alpha to fully opaque, undoing what the
 * animation left behind.
 */
package com.caldavia.android.pages.impl.animation.listeners

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class SimExitFadeAdjustAL(
  private val mView: View
) : AnimatorListenerAdapter() {

  override fun onAnimationEnd(animator: Animator) {
    mView.scaleX = 1f
    mView.scaleY = 1f
    mView.alpha = 1f
  }

}
