/*
 * Shows an image full screen on top of the activity: the views come from a view stub the first
 * time, a blocker view is placed over the image's inline spot, and the image loads from a url and
 * then grows from that spot to fill the viewer while the background darkens. Closing plays the
 * same update listener backwards and then hides every view. openImage stores the image's rectangle
 * in currentImagePosition, and the open and close animations both read it. lastImageAlphaSet
 * carries the alpha of the short loading fade into the open animation. isAnimatingImageViewer
 * makes close calls do nothing while a run is going, and shouldCancelLoading drops a load that
 * finishes after the viewer was hidden.
 */
package com.caldavia.android.controls

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.util.ImageUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.ScreenUtil
import com.caldavia.android.util.StatusBarUtil
import com.caldavia.android.view.loading.LoadingDotsView
import org.json.JSONException
import org.json.JSONObject
import uk.co.senab.photoview.PhotoViewAttacher

class FullScreenImageViewer(private val mQba: QBaseActivity) {
    private var imageViewer: View? = null
    private var imageViewerImage: ImageView? = null
    private var imageBlocker: View? = null
    private var imageLoadingIndicator: LoadingDotsView? = null
    private var viewsInitialized = false
    /**
     * Set true when the viewer finishes hiding and false on each openImage, so a late
     * onResourceReady does nothing if the viewer was closed first.
     */
    private var shouldCancelLoading = false
    /**
     * The inline image's rectangle in pixels, moved down by the owning view's top minus the status
     * bar height; the open and close animations start from or end at it.
     */
    private var currentImagePosition: RectF? = null
    /**
     * True while the open or close animation runs; hideImageViewer does nothing while it is set.
     */
    private var isAnimatingImageViewer = false
    private var photoViewAttacher: PhotoViewAttacher? = null

    /**
     * The last alpha the full screen image viewer's background was set to, kept between calls
     * to the update listeners so the next animation starts from it.
     */
    private var lastImageAlphaSet = 0f

    /**
     * Opens the full screen image viewer to show the image at the given url, animating the view
     * to start anchored at the specified position.
     *
     * @param url          Url of the image to show
     * @param positionData Position info about the image (left, top, width, height)
     * @param webview      The View that is the owner of this image show request
     */
    fun openImage(url: String?, positionData: JSONObject, webview: View?) {
        // If any of the four views can't be found, the call shows nothing.
        if (!viewsInitialized()) {
            return
        }
        if (imageViewer != null) {
            imageViewer!!.visibility = View.VISIBLE
        }

        shouldCancelLoading = false

        try {
            val context = Quora.getContext() ?: return
            val density = context.resources.displayMetrics.density

            // The position values are in dp and are scaled by density, e.g. left 10 and width 100
            // at density 2 give left 20 and right 220.
            currentImagePosition = RectF(
                    positionData.getInt("left") * density,
                    positionData.getInt("top") * density,
                    (positionData.getInt("left") + positionData.getInt("width"))
                            * density,
                    (positionData.getInt("top") + positionData.getInt("height"))
                            * density)
            val yOffset = StatusBarUtil.getStatusBarHeight(mQba)
            // Added to top and bottom below, so the rectangle follows the owning view's place on
            // screen, measured below the status bar.
            val webviewOffset = QUtil.getViewRelativeTop(webview) - yOffset

            if (currentImagePosition != null) {
                currentImagePosition!!.top += webviewOffset.toFloat()
                currentImagePosition!!.bottom += webviewOffset.toFloat()
            }
            // The blocker gets the image's size so it can cover the inline copy while the full
            // screen copy animates.
            var lp: ViewGroup.LayoutParams? = if (imageBlocker != null) imageBlocker!!.layoutParams else null
            if (lp != null) {
                lp.width = (positionData.getInt("width") * density).toInt()
            }
            if (lp != null) {
                lp.height = (positionData.getInt("height") * density).toInt()
            }

            val actionBarContainerBottom = getActionBarContainer()?.bottom
            val currentPosition = currentImagePosition
            // When the image starts above the action bar's bottom edge, the blocker is shortened
            // by the part of the image that lies above that edge.
            if (currentPosition != null && actionBarContainerBottom != null && currentPosition.top < actionBarContainerBottom && lp != null) {
                // For example, with top 50, action bar bottom 150 and height 300, the blocker
                // becomes 200 tall.
                lp.height = (lp.height - (actionBarContainerBottom - currentPosition.top)).toInt()
            }

            // Set the parameters for the current image blocker
            imageBlocker?.visibility = View.INVISIBLE
            imageBlocker?.layoutParams = lp

            if (currentImagePosition != null) {
                imageBlocker?.x = currentImagePosition!!.left

                // The action bar bottom is subtracted only when the host is a QuoraActivity.
                if (actionBarContainerBottom != null && mQba is QuoraActivity) {
                    // Offset by the bottom of the action bar container.
                    imageBlocker?.y = currentImagePosition!!.top - actionBarContainerBottom
                } else {
                    imageBlocker?.y = currentImagePosition!!.top
                }
            }

            imageBlocker?.requestLayout()
        } catch (je: JSONException) {
            // If a key is missing, currentImagePosition keeps its value from an earlier call, or
            // stays null. The load still runs, but with no rectangle the image isn't animated.
            QLog.e(this, "Image viewer message missing mPositionData", je)
        }

        ImageUtil.loadUrlIntoImageView(mQba, url, imageViewerImage, object : ImageUtil.AsyncImageLoadCallback {
            override fun onLoadFailed(e: Exception?) {
                hideImageViewer()
                QUtil.safeToast(R.string.open_image_fail)
            }

            override fun onResourceReady(drawable: Drawable) {
                // The viewer was hidden before the image arrived, so the drawable is dropped.
                if (shouldCancelLoading) {
                    return
                }

                val imageViewer = imageViewerImage ?: return

                imageViewer.setImageDrawable(drawable)
                photoViewAttacher?.update()

                // The target size is the viewer's measured size, or the screen size if it hasn't
                // been laid out.
                val fullScreenWidth = getWidth()
                val fullScreenHeight = getHeight()
                QLog.i(TAG, "fullScreenWidth $fullScreenWidth")
                QLog.i(TAG, "fullScreenHeight $fullScreenHeight")

                // Set the size of the fullscreen image
                val lp = imageViewer.layoutParams
                lp.height = fullScreenHeight.toInt()
                lp.width = fullScreenWidth.toInt()
                imageViewer.requestLayout()
                imageViewer.invalidate()
                imageLoadingIndicator?.visibility = View.GONE
                // The white blocker covers the inline image so it looks as if it lifts out of the
                // page.
                imageBlocker?.visibility = View.VISIBLE
                imageBlocker?.setBackgroundColor(Color.WHITE)

                val mashAnimation = ValueAnimator.ofFloat(0f, 1f)
                mashAnimation.interpolator = DecelerateInterpolator()
                mashAnimation.duration = IMAGE_OPEN_CLOSE_ANIM_TIME.toLong()
                // The listener is null when there is no rectangle or the size is zero; the image
                // then appears at full size with no movement, but isAnimatingImageViewer is still
                // set for the run.
                val listener = imageViewerAnimationListener
                if (listener != null) {
                    mashAnimation.addUpdateListener(listener)
                }
                mashAnimation.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        isAnimatingImageViewer = false
                    }
                })
                isAnimatingImageViewer = true
                mashAnimation.start()
            }
        })

        // With no drawable yet, the background fades to 20% black over 40 ms and the loading dots
        // show. The fade saves its alpha in lastImageAlphaSet, so the open animation goes on from
        // that level.
        if (imageViewerImage?.drawable == null) {
            // Show initial loading stuff

            val fadeAnimation = ValueAnimator.ofFloat(0f, .2f)
            fadeAnimation.duration = 40
            fadeAnimation.addUpdateListener(initialFadeAnimationListener)
            fadeAnimation.start()

            imageLoadingIndicator?.visibility = View.VISIBLE
            imageLoadingIndicator?.restartAnimation()
        }
    }

    private fun getActionBarContainer(): View? {
        return mQba.findViewById(R.id.actionbars_container)
    }

    /**
     * Each read builds a new listener. The alpha goes in the top byte of a black color, e.g. 0.2
     * gives 0x33, so the color is 0x33000000.
     */
    private val initialFadeAnimationListener: AnimatorUpdateListener
        get() = AnimatorUpdateListener { animation ->
            lastImageAlphaSet = animation.animatedValue as Float
            val overlayAlpha = (0xff * lastImageAlphaSet).toInt()
            imageViewer?.setBackgroundColor(overlayAlpha shl 24)
        }

    fun hideImageViewer() {
        // Calls do nothing while the viewer is hidden or an animation is running.
        if (isImageViewerVisible && !isAnimatingImageViewer) {
            if (currentImagePosition != null) {
                // Runs from 1 to 0, so the shared listener moves the image back to its inline
                // rectangle and clears the background.
                val mashAnimation = ValueAnimator.ofFloat(1f, 0f)
                mashAnimation.duration = IMAGE_OPEN_CLOSE_ANIM_TIME.toLong()
                mashAnimation.addUpdateListener(imageViewerAnimationListener)
                mashAnimation.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        finishHideImageViewer()
                    }
                })
                isAnimatingImageViewer = true
                mashAnimation.interpolator = DecelerateInterpolator()
                mashAnimation.start()
            } else {
                // With no rectangle to go back to, the viewer hides at once.
                finishHideImageViewer()
            }
        }
    }

    /**
     * Before layout the viewer's width is 0, so the screen width is used instead.
     */
    private fun getWidth(): Float {
        val viewer = imageViewer
        if (viewer != null) {
            val viewerW = viewer.width
            if (viewerW > 0) {
                return viewerW.toFloat()
            }
        }
        val screenWidth = ScreenUtil.getScreenWidth().toFloat()
        QLog.i(TAG, "using QUtil.getScreenWidth(): $screenWidth")
        return screenWidth
    }

    private fun getHeight(): Float {
        val viewer = imageViewer
        if (viewer != null) {
            val viewerH = viewer.height
            if (viewerH > 0) {
                return viewerH.toFloat()
            }
        }
        val screenHeight = ScreenUtil.getScreenHeight().toFloat()
        QLog.i(TAG, "using QUtil.getScreenHeight(): $screenHeight")
        return screenHeight
    }

    private val imageViewerAnimationListener: AnimatorUpdateListener?
        get() {
            // The sizes and the rectangle are read when the listener is built, not on each frame,
            // so they stay fixed for the whole run.
            val viewer = imageViewer ?: return null
            val finalWidth = getWidth()
            val finalHeight = getHeight()
            QLog.i(TAG, "finalWidth $finalWidth")
            QLog.i(TAG, "finalHeight $finalHeight")
            if (currentImagePosition == null) {
                return null
            }

            val currentPosition = currentImagePosition ?: return null

            if (finalHeight == 0f || finalWidth == 0f) {
                return null
            }

            // One scale is used for both axes: the larger ratio. E.g. a 200x150 rectangle and a
            // 1000x1500 viewer give 0.2 and 0.1, so 0.2.
            var scaleX = currentPosition.width() / finalWidth
            var scaleY = currentPosition.height() / finalHeight
            val maxScale = if (scaleX > scaleY) scaleX else scaleY
            scaleX = maxScale
            scaleY = maxScale

            // The saved alpha is read once and reset to 0, so a later animation starts from
            // transparent unless a new loading fade has run.
            val initialAlpha = lastImageAlphaSet
            lastImageAlphaSet = 0f

            return AnimatorUpdateListener { animation ->
                val percent = animation.animatedValue as Float
                val invPercent = 1 - percent

                // The spot where the scaled view's top-left corner must sit so its center lines up
                // with the rectangle's center, e.g. centerX 120, scale 0.2 and width 1000 give 120
                // - 100 = 20.
                val finalStartX = currentPosition.centerX() - scaleX * (finalWidth / 2f)
                val finalStartY = currentPosition.centerY() - scaleY * (finalHeight / 2f)

                // The translation goes in a straight line from the start spot to 0 as percent goes
                // from 0 to 1.
                val currentX = invPercent * finalStartX
                val currentY = invPercent * finalStartY

                // The scale goes from the start scale to 1. Both axes share the same start value,
                // so shownPercent equals either of them.
                val finalScaleX = scaleX + (1 - scaleX) * percent
                val finalScaleY = scaleY + (1 - scaleY) * percent
                val shownPercent = if (finalScaleX > finalScaleY) finalScaleX else finalScaleY

                /*
                 * Updates the alpha of the overlay to be a baseline of the initial alpha plus
                 * a percentage of what is left to fill. So the final alpha will always be 1f
                 * no matter what the initial alpha is
                 */
                val currentAlpha = (0xff * (initialAlpha + percent * (1 - initialAlpha))).toInt()

                // With the pivot at the top-left, the translation values give where the scaled
                // view's left and top edges go.
                imageViewerImage?.pivotX = 0f
                imageViewerImage?.pivotY = 0f
                imageViewerImage?.translationX = currentX
                imageViewerImage?.translationY = currentY
                imageViewerImage?.scaleX = shownPercent
                imageViewerImage?.scaleY = shownPercent
                // When closing, percent falls to 0, so the alpha ends at the initial alpha saved
                // when this listener was built.
                viewer.setBackgroundColor(currentAlpha shl 24)
            }
        }

    private fun finishHideImageViewer() {
        imageViewer?.visibility = View.GONE
        imageBlocker?.visibility = View.GONE
        // Clearing the drawable makes the next openImage show the loading fade and dots again.
        imageViewerImage?.setImageDrawable(null)
        imageLoadingIndicator?.visibility = View.GONE
        isAnimatingImageViewer = false
        // Any load still running for this viewer is ignored when it finishes.
        shouldCancelLoading = true
    }

    /**
     * This finds all of the views used for the full screen image viewer and sets viewsInitialized
     * if all are found.
     *
     * @return true if all views have been initialized(found), false if otherwise
     */
    private fun viewsInitialized(): Boolean {
        // Once all four views are found the result is kept; until then, each call looks them up
        // again.
        if (viewsInitialized) {
            return true
        }

        val imageViewerStub = mQba.findViewById<ViewStub>(R.id.full_screen_image_viewer_stub)
        QUtil.inflateViewStub(imageViewerStub)

        if (imageViewer == null) {
            imageViewer = mQba.findViewById(R.id.image_viewer)
        }

        if (imageViewerImage == null) {
            imageViewerImage = mQba.findViewById(R.id.image_viewer_image)

            if (imageViewerImage != null) {
                imageViewerImage?.scaleType = ImageView.ScaleType.FIT_CENTER

                // The attacher is put on the image once, when the image view is first found.
                // Tapping the view closes the viewer; the photo tap listener does nothing.
                photoViewAttacher = PhotoViewAttacher(imageViewerImage)
                photoViewAttacher?.setOnPhotoTapListener { _, _, _ ->
                    // NOOP
                }
                photoViewAttacher?.setOnViewTapListener { _, _, _ -> hideImageViewer() }
            }
        }

        if (imageBlocker == null) {
            imageBlocker = mQba.findViewById(R.id.image_blocker)
        }

        if (imageLoadingIndicator == null) {
            imageLoadingIndicator = mQba.findViewById(R.id.image_loading_indicator)
        }

        // Only true when all four views were found; otherwise openImage returns early.
        val fullScreenImageViewerInitialized = imageViewer != null
                && imageViewerImage != null
                && imageBlocker != null
                && imageLoadingIndicator != null
        viewsInitialized = fullScreenImageViewerInitialized

        return viewsInitialized
    }

    val isImageViewerVisible: Boolean
        get() = imageViewer?.visibility == View.VISIBLE

    companion object {
        private val TAG = QUtil.makeTagName(FullScreenImageViewer::class.java)

        /**
         * Length in milliseconds of the open and close animations.
         */
        private const val IMAGE_OPEN_CLOSE_ANIM_TIME = 200
    }
}
