/*
 * Scroll listener for the controller's webview: it stores the latest top offset, slides the new
 * stories button up out of view on a downward scroll, and updates the paging indicator once the
 * controller is showing and its loading view is gone.
 */
package com.caldavia.android.fragments.qwvf

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button

internal class ScrollListener(val webViewController: QWebViewController) :
  QWebView.OnScrollChangedListener {

  override fun onScrollChanged(
      leftPx: Int,
      topPx: Int,
      oldl: Int,
      oldt: Int,
  ) {
    webViewController.lastTopPx = topPx
    // Hiding starts only when the button is visible, no hide animation is running, and the offset
    // grew, e.g. oldt 100 to topPx 140.
    webViewController.newStoriesButton?.let { newStoriesButton ->
      if (newStoriesButton.visibility == View.VISIBLE &&
        !webViewController.newStoriesButtonInAnimation &&
            topPx > oldt
      ) {
        // Moves the button from its place straight up by its own height, e.g. a 48 px button ends
        // at -48 px, with no horizontal change.
        val anim =
          TranslateAnimation(
            Animation.ABSOLUTE,
            0.0f,
            Animation.ABSOLUTE,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.ABSOLUTE,
            -newStoriesButton.height.toFloat(),
          )
        anim.duration = 200
        hideNewStoriesButton(newStoriesButton, anim)
      }
    }

    webViewController.loadingView?.let { loadingView ->
      if (webViewController.isShowing &&
        loadingView.visibility == View.GONE
      ) {
        // Update paging indicator.
        webViewController.updatePagingIndicator(topPx)
      }
    }
  }

  private fun hideNewStoriesButton(
      newStoriesButton: Button,
      anim: TranslateAnimation,
  ) {
    newStoriesButton.startAnimation(anim)
    anim.setAnimationListener(
      object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
          webViewController.newStoriesButtonInAnimation = true
        }

        override fun onAnimationRepeat(animation: Animation) { }

        // Setting GONE keeps the button hidden after the animation ends, and clearing the flag
        // lets a later shown button be hidden again.
        override fun onAnimationEnd(animation: Animation) {
          newStoriesButton.visibility = View.GONE
          webViewController.newStoriesButtonInAnimation = false
        }
      }
    )
  }
}
