/*
 * On animation end, resets the view's horizontal translation to 0, returning it to its laid-out
 * position.
 */
package com.caldavia.android.pages.impl.animation.listeners

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class SimExitRightAdjustAL(private val mView: View) : AnimatorListenerAdapter() {

  override fun onAnimationEnd(animator: Animator) {
    mView.translationX = 0f
  }
}
