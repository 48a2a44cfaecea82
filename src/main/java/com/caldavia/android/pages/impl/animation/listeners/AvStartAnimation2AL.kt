/*
 * At animation start, chooses which of an ActionviewContainer's two close views to show, based on
 * the AnimationPackage direction and pagelet count, and tints the shown view with a colour
 * resource unless the page is anonymous.
 */
package com.caldavia.android.pages.impl.animation.listeners

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.res.ColorStateList
import android.view.View

import com.caldavia.android.R
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage
import com.caldavia.android.pages.impl.containers.actionview.ActionviewContainer
import com.caldavia.android.util.QUtil

class AvStartAnimation2AL(
  private val mActivity: Activity,
  private val mAp: AnimationPackage,
  private val mIsAnon: Boolean
) : AnimatorListenerAdapter() {

  override fun onAnimationStart(animator: Animator) {
    when {
      mAp.direction == AnimationPackage.Direction.ADD_PAGE ->
        //hide the close button
        showCloseButton(false)
      // On delete, a count of exactly 2 passes true, which shows closeButton and hides the arrow;
      // a count of 3, for example, keeps the arrow shown.
      mAp.direction == AnimationPackage.Direction.DEL_PAGE ->
        showCloseButton(mAp.topContainer.pageletCount == 2)
    }
  }

  private fun showCloseButton(onlyOneActionviewPage: Boolean) {
    val container = mAp.topContainer
    // Containers that are not an ActionviewContainer are left untouched.
    if (container !is ActionviewContainer)
      return
    val av = container
    var id_1 = av.closeButton
    var id_2 = av.closeButtonArrow
    // By default closeButton is hidden and the arrow is shown; the swap reverses this.
    if (onlyOneActionviewPage) {
      //swap
      val v = id_1
      id_1 = id_2
      id_2 = v
    }
    id_1?.visibility = View.GONE
    id_2?.visibility = View.VISIBLE
    if (!mIsAnon && id_2 != null)
      setColor(mActivity, id_2)
  }

  private fun setColor(a: Activity, v: View) {
    val resources = a.resources
    v.backgroundTintList =
        ColorStateList.valueOf(QUtil.getColor(resources, R.color.quora_red))
  }
}
