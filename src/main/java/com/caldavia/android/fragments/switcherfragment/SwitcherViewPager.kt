package com.caldavia.android.fragments.switcherfragment

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.QSideBar
import com.caldavia.android.util.QUtil

class SwitcherViewPager : ViewPager {

  // Used by the native paging. It is turned on by default.
  private var nativePagingEnabled = true

  // If this is disabled, the pager never pages.
  private var nativePagingAllowed = true

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  /**
   * Paging is offered only when shouldPage allows it. An IllegalArgumentException from the pager
   * is dropped and the event reported as not intercepted.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    var tmpBool = false
    // only intercept touch events that pass our scrolling requirements
    if (shouldPage(ev)) {
      try {
        tmpBool = super.onInterceptTouchEvent(ev)
      } catch (_: IllegalArgumentException) {
      }
    }
    return tmpBool
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    if (context is QuoraActivity && nativePagingAllowed) {
      val qba = context as QuoraActivity
      val sideBar = qba.sideBar
      // The direction is -1 in left-to-right and 1 in right-to-left, the way back toward the first
      // page. If the pager cannot go there, or the side bar is open, the side bar gets the event
      // instead.
      if (!canScrollHorizontally(if (QUtil.isRTL(resources)) 1 else -1)
        || (sideBar != null && sideBar.isSideBarShowing)) {
        // Don't perform the swipe if we can't swipe the viewpager, or if the side bar is open.
        sideBar?.apply {
          if (this is QSideBar) {
            // Forward the event to the side bar.
            onInterceptTouchEvent(ev)
          }
        }
        return false
      }
    }

    // only intercept touch events that pass our scrolling requirements
    var tmpBool = false
    if (shouldPage(ev)) {
      try {
        tmpBool = super.onTouchEvent(ev)
      } catch (_: IllegalArgumentException) {
      }
    }
    return tmpBool
  }


  /**
   * Needs a QuoraActivity context once an ACTION_UP or ACTION_CANCEL gets past the first two checks.
   */
  private fun shouldPage(ev: MotionEvent) : Boolean {
    // Multi-touch events never page
    if (ev.pointerCount > 1) {
      return false
    }

    if (!nativePagingAllowed) {
      return false
    }

    // Lifting the finger or a cancel re-enables paging and side bar swiping, so
    // setSwipeEnabled(false) lasts only until the gesture ends.
    if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
      nativePagingEnabled = true
      val qba = context as QuoraActivity
      qba.sideBar?.setSwipingEnabled(true)
    }

    return nativePagingEnabled
  }

  fun setSwipeEnabled(isEnabled: Boolean) {
    nativePagingEnabled = isEnabled
    val qba = context as QuoraActivity
    val sideBar = qba.sideBar
    // Side bar swiping is turned off only while the side bar is closed. Turning it on always
    // applies.
    if (sideBar != null && (isEnabled || !sideBar.isSideBarShowing)) {
      sideBar.setSwipingEnabled(isEnabled)
    }
  }

  override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
    // Hidden children never count as scrollable, so they cannot block paging.
    return v.visibility == VISIBLE && super.canScroll(v, checkV, dx, x, y)
  }

  /**
   * Unlike the enabled flag, this is not reset on ACTION_UP.
   */
  fun setSwipeAllowed(isAllowed: Boolean) {
    nativePagingAllowed = isAllowed
  }
}
