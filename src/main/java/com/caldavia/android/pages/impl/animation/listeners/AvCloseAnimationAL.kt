/*
 * Animator listener that, when an animation ends, makes the view with id actionview_header under
 * the pages hook visible again and resets the status bar to the default colour.
 */
package com.caldavia.android.pages.impl.animation.listeners

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.View

import com.caldavia.android.R
import com.caldavia.android.pages.impl.animation.utils.PageAnimationUtils
import com.caldavia.android.util.QThemeUtil

class AvCloseAnimationAL(
  private val mActivity: Activity
) : AnimatorListenerAdapter() {

  override fun onAnimationEnd(animator: Animator) {
    //make the actionview header visible again
    val header =
      PageAnimationUtils.getPagesHook(mActivity).findViewById<View>(R.id.actionview_header)
    // findViewById returns null when no such view exists, so in that case the visibility change is
    // skipped.
    if (header != null) {
      header.visibility = View.VISIBLE
    }
    setClosedStatusBarColor(mActivity)
  }

  companion object {

    @JvmStatic
    fun setClosedStatusBarColor(a: Activity) {
      QThemeUtil.setDefaultStatusBarColor(a)
    }
  }
}
