package com.caldavia.android.pages.impl.animation.animations

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.pages.impl.animation.simulations.ActionBarContentActivitySimulations
import com.caldavia.android.pages.impl.animation.simulations.ActionBarContentActivitySimulations.AnimationFunction
import com.caldavia.android.pages.impl.animation.simulations.ActionViewManagerSimulations
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage
import com.caldavia.android.pages.impl.animation.utils.IContainerAnimations
import com.caldavia.android.pages.impl.animation.utils.Operations
import com.caldavia.android.pages.impl.animation.utils.PageAnimationUtils
import com.caldavia.android.pages.impl.containers.actionview.ActionviewContainer
import com.caldavia.android.pages.impl.pagelets.OverlayPagelet
import com.caldavia.android.pages.impl.utils.QbfViewWrapper
import com.caldavia.android.pages.impl.warming.WarmingUtils
import com.caldavia.android.util.StatusBarUtil

/**
 * This class uses [Operations] to determine whether it is adding a page or finishing a page
 *
 * It is stateful, and will use the:
 *  - highest container in the container stack,
 *  - that containers topmost pagelet
 */
class ActionviewAnimations(
  private val mQba: QBaseActivity
) : IContainerAnimations {

  //whether warming JavaScript is run when a page is added
  private var mRunJs = false

  /**
   * @param animateAppearance   if we should animate the appearance
   * @param showOverlay               if we should display the translucent colour on the page
   */
  override fun animatePageAdded(
    ap: AnimationPackage,
    animateAppearance: Boolean,
    showOverlay: Boolean
  ) {
    runAnimations(Operations.ADD, ap, animateAppearance, showOverlay)
  }

  override
  fun animatePageDeleted(ap: AnimationPackage, animateDisappearance: Boolean) {
    runAnimations(Operations.DEL, ap, animateDisappearance, false)
  }

  /**
   * @param animateAppearance   if we should animate the appearance or disappearance
   * @param showOverlay               if we should display the translucent colour on the page
   */
  private fun runAnimations(
    operation: Operations,
    ap: AnimationPackage,
    animateAppearance: Boolean,
    showOverlay: Boolean
  ) {
    // topContainer is the container being added or removed; bottomContainer is the one beneath it,
    // which is revealed when the top one closes.
    val topContainer = ap.topContainer
    val bottomContainer = ap.bottomContainer

    // The top container's layout must be a FrameLayout, or this cast throws before any animation
    // starts.
    val container = topContainer.layout as FrameLayout

    // Warming JavaScript only runs when a page is added, and only if setRunJs(true) was called
    // earlier.
    if (operation == Operations.ADD)
      WarmingUtils.runJavaScript(mRunJs, topContainer)

    when (ap.boundaryType) {
      AnimationPackage.BoundaryType.ROOTFRAGMENT -> {

        // A ROOTFRAGMENT boundary has no container below, so the activity's pages and root hooks
        // stand in for the top and bottom views.
        val pagesHook = PageAnimationUtils.getPagesHook(mQba) as ViewGroup
        val rootHook = PageAnimationUtils.getRootHook(mQba) as ViewGroup

        when (operation) {
          Operations.ADD -> {
            // Drawing behind the status bar stops only when the opening is animated. The DEL
            // branch restores it whether or not the close was animated.
            if (mQba.shouldUseTransparentStatus() && animateAppearance) {
              StatusBarUtil.stopDrawingBehindStatusBar(mQba)
            }

            //The page to be shown goes in the 'TOP'
            ActionViewManagerSimulations.startShowAnimation(
              mQba, ap, pagesHook, container, rootHook, animateAppearance, showOverlay
            )
          }
          Operations.DEL -> {
            //the page to be shown is on the 'BOTTOM'
            ActionViewManagerSimulations.startCloseAnimation(
              mQba, ap, pagesHook, container, rootHook, animateAppearance
            )

            if (mQba.shouldUseTransparentStatus()) {
              StatusBarUtil.drawBehindStatusBar(mQba)
            }
          }
        }
      }
      // An INTERCONTAINER boundary animates the two containers themselves as the top and bottom
      // views.
      AnimationPackage.BoundaryType.INTERCONTAINER -> {
        when (operation) {
          Operations.ADD -> {
            if (mQba.shouldUseTransparentStatus() && animateAppearance) {
              StatusBarUtil.stopDrawingBehindStatusBar(mQba)
            }

            //The page to be shown goes in the 'TOP'
            ActionViewManagerSimulations.startShowAnimation(
              mQba, ap, topContainer as ViewGroup, container, bottomContainer as ViewGroup, animateAppearance, showOverlay
            )
          }
          Operations.DEL -> {
            //the page to be shown is on the 'BOTTOM'
            ActionViewManagerSimulations.startCloseAnimation(
              mQba, ap, topContainer as View, container, bottomContainer as View, animateAppearance
            )

            // The status bar is given back to the content only when the revealed container is an
            // action view that is not full screen.
            if (mQba.shouldUseTransparentStatus() && bottomContainer is ActionviewContainer &&
              !bottomContainer.containerStackManager.isFullScreenActionView(bottomContainer)) {
              StatusBarUtil.drawBehindStatusBar(mQba)
            }
          }
        }
      }
      // An INTRACONTAINER boundary animates between the top two pagelets of one container. The
      // bottom one is at pageletCount - 2, so with 3 pagelets it is index 1.
      AnimationPackage.BoundaryType.INTRACONTAINER -> {

        val topContainer = ap.topContainer
        val top_p = topContainer.peekTopPagelet()
        var top: QbfViewWrapper? = null
        if (top_p != null)
          top = top_p.qbfViewWrapper

        val bottom_p = topContainer.getPagelet(topContainer.pageletCount - 2)
        var bottom: QbfViewWrapper? = null
        if (bottom_p != null)
          bottom = bottom_p.qbfViewWrapper

        val anon = (topContainer.peekTopPagelet() as OverlayPagelet).isAnon

        // If either pagelet has no view wrapper, nothing is animated.
        if (bottom == null || top == null)
          return

        when (operation) {
          Operations.ADD -> //run the animations
            ActionBarContentActivitySimulations.runAnimations(
              mQba,
              ap,
              AnimationFunction.OPEN,
              top,
              bottom,
              anon
            )
          Operations.DEL -> //run the animations
            ActionBarContentActivitySimulations.runAnimations(
              mQba,
              ap,
              AnimationFunction.CLOSE,
              top,
              bottom,
              anon
            )
        }
      }
    }
  }

  /**
   * This takes effect on the next ADD, because runAnimations reads the flag each time.
   */
  override fun setRunJs(runJs: Boolean) {
    mRunJs = runJs
  }
}
