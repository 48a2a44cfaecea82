package com.caldavia.android.pages.impl.animation.listeners

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.view.View

import com.caldavia.android.R
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage
import com.caldavia.android.pages.impl.animation.utils.PageAnimationUtils
import com.caldavia.android.util.QThemeUtil

/**
 * On animation start, updates the pages hook visibility, optionally shows the dark overlay
 * on the top view and sets the open status bar colour.
 */
class AvStartAnimationAL(
  private val mActivity: Activity,
  private val mAp: AnimationPackage,
  private val mTopView: View,
  private val mAnimateAppearance: Boolean,
  private val mShowOverLay: Boolean
) : AnimatorListenerAdapter() {

  override fun onAnimationStart(animator: Animator) {
    // Pages hook visibility is also reapplied on animation end in CleanupAL.
    PageAnimationUtils.setPagesHookVisibility(mActivity, mAp)

    // Alpha is reset to 1 so the dark overlay is fully visible even if the view was left faded.
    if (mShowOverLay) {
      mTopView.alpha = 1f
      val color = QThemeUtil.getThemeColor(mActivity as Context, R.attr.color_bg_overlay_dark)
      mTopView.setBackgroundColor(color)
    }

    // The open status bar colour is set only for animated openings. AvCloseAnimationAL restores
    // the default colour.
    if (mAnimateAppearance) {
      //use the status bar colour of an open action view
      setShownStatusBarColor(mActivity)
    }
  }

  companion object {

    @JvmStatic
    fun setShownStatusBarColor(a: Activity) {
      QThemeUtil.setStatusBarColor(a, R.color.actionview_open_status_bar_black)
    }
  }
}
