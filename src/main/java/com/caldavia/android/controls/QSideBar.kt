/*
 * Provides a sliding side panel that hosts a web view fragment. The panel moves in response to
 * drag gestures, back presses, taps on an overlay, and animated open and close calls. Its x
 * position is the one piece of state: the open and closed positions swap between left-to-right and
 * right-to-left layouts, and whether it is showing, the fraction open, the shadow elevation and
 * the dimmed backdrop all come from x through setSideBarX. Touch interception follows a gesture
 * from down to up, moves the panel directly while dragging, then animates it fully open or closed;
 * the end of each animation notifies state listeners and shows or hides the web page.
 * createSideBar must run first, because its call to initialize resolves the views, fragment and
 * width that every other method reads.
 */
package com.caldavia.android.controls

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import com.caldavia.android.R
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.QSideBarInterface.QSideBarStateListener
import com.caldavia.android.controls.QSideBarInterface.SideBarOpenSource
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.logging.QClientPerformanceLogger
import com.caldavia.android.model.QHost
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.util.EdgeToEdgeUtil
import com.caldavia.android.util.MetricsUtil
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.ScreenUtil
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

class QSideBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes), QSideBarInterface {
    /**
     * Set only when the view's context is the hosting activity; while it is null, logging, theming
     * and fragment replacement are skipped.
     */
    private var mQuoraActivity: QuoraActivity? = null
    private var mSideBarView: View? = null
    private var mQWebViewFragment: QWebViewFragment? = null
    /**
     * Guards loadSideBar so the URL is loaded only once; reset clears it so the next load starts
     * again.
     */
    private var mSideBarLoaded = false
    /**
     * Overlay that is shown when the panel opens and hidden when it closes; tapping it closes the
     * panel.
     */
    private var mTouchView: View? = null
    private var mPanelBGColor = 0
    /**
     * Panel width in pixels, set by adjustSizes; it is the divisor in every fraction and duration
     * calculation.
     */
    private var mSidebarWidth = 0
    /**
     * Rounded raw screen coordinates recorded on ACTION_DOWN, used as the origin for the slop
     * checks.
     */
    private var mStartX = 0f
    private var mStartY = 0f
    /**
     * Stays true while neither slop has been exceeded, so an ACTION_UP that ends a tap does not
     * settle the panel.
     */
    private var mStartedOnClick = false
    /**
     * Decides whether moves reposition the panel; false when the gesture starts on a fully open
     * panel or its first move points the wrong way.
     */
    private var shouldDragPanel = false
    private var mXThresholdExceeded = false
    private var mYThresholdExceeded = false
    private var mFirstMove = false
    /**
     * Farthest right and left raw x reached in the current gesture, compared at ACTION_UP with
     * where the finger lifted.
     */
    private var mMaxX = 0f
    private var mMinX = 0f
    /**
     * Cleared by setSwipingEnabled(false) so gestures are ignored; each ACTION_UP turns it back on
     * before the check.
     */
    private var mSwipeEnabled = true
    /**
     * Null entries are allowed and skipped during dispatch.
     */
    private val mStateListeners = ArrayList<QSideBarStateListener?>()

    override fun onPageShowSidebar(quoraActivity: QuoraActivity?) {
        val web = geWebViewController(quoraActivity)
        web?.onPageShow()
    }

    override fun onPageHideSidebar(quoraActivity: QuoraActivity?) {
        val web = geWebViewController(quoraActivity)
        web?.onPageHide()
    }

    /**
     * Does nothing until the fragment exists; if its controller is not available yet, the flag
     * stays false so a later call retries.
     */
    override fun loadSideBar() {
        val f = mQWebViewFragment ?: return
        if (!mSideBarLoaded) {
            val controller = f.webViewController
            if (controller != null) {
                controller.setUrl(QHost.baseURLWithPath(SIDE_BAR_URL))
                controller.disablePullToRefresh()
                controller.setContainerInfo(QTab.FEED, ContainerType.CT_SIDEBAR, null)
                controller.startLoading()
                mSideBarLoaded = true
            }
        }
    }

    /**
     * Starts the slide from the current x, so a half-dragged panel finishes in proportionally less
     * time, then shows the overlay and loads content on first open.
     */
    override fun openSidebar(source: SideBarOpenSource) {
        val animator = getAnimatorForSlide(getSidebarOpenX().toFloat())
        if (animator != null) animator.start()
        if (mTouchView != null) mTouchView!!.visibility = VISIBLE
        loadSideBar()
        if (mQuoraActivity != null) {
            mQuoraActivity!!.logTabBarTabClick(source.sourceName)
        }
    }

    override fun closeSidebar(userTriggered: Boolean) {
        val animator = getAnimatorForSlide(getSidebarClosedX().toFloat())
        if (animator != null) animator.start()
        if (mTouchView != null) mTouchView!!.visibility = GONE
        if (userTriggered && mQuoraActivity != null) {
            mQuoraActivity!!.logTabBarTabClick(LOG_NAME_BAR_CLOSE)
        }
    }

    /**
     * True for any x other than the closed position, including mid-drag or mid-animation.
     */
    override val isSideBarShowing: Boolean
        get() {
            if (mSideBarView == null) {
                return false
            }
            return if (mSideBarView!!.x == getSidebarClosedX().toFloat()) false else true
        }

    override fun handleBackPressed(): Boolean {
        if (isSideBarShowing) {
            closeSidebar(true)
            return true
        }
        return false
    }

    override val controller: QWebViewController?
        get() {
            return if (mQWebViewFragment != null) {
                mQWebViewFragment!!.webViewController
            } else null
        }

    /**
     * Only observes events and always returns false, so children still receive every touch; the
     * panel is moved as a side effect. Example in LTR with width 800: dragging the finger to rawX
     * 500 puts x at -300, and lifting there leaves the panel 62.5 percent open.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        var rawX = ev.rawX.roundToInt().toFloat()
        val rawY = ev.rawY.roundToInt().toFloat()
        val diffX = rawX - mStartX
        val diffY = rawY - mStartY
        if (rawX > mMaxX) {
            mMaxX = rawX
        }
        if (rawX < mMinX) {
            mMinX = rawX
        }
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            setSwipingEnabled(true)
        }
        if (!mSwipeEnabled) {
            return false
        }
        // Masking with 0xff strips the pointer index, which gives the same result as actionMasked.
        when (ev.action and 0xff) {
            MotionEvent.ACTION_DOWN -> {
                mStartX = rawX
                mStartY = rawY
                mMinX = rawX
                mMaxX = mMinX
                mStartedOnClick = true
                mXThresholdExceeded = false
                mYThresholdExceeded = false
                // Dragging to open is allowed unless the panel is already fully open; closing from
                // fully open is handled at ACTION_UP.
                shouldDragPanel = isSidebarFullyOpen.not()
                mFirstMove = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (kotlin.math.abs(diffY) > TOUCH_SLOP_Y) {
                    mYThresholdExceeded = true
                }
                if (kotlin.math.abs(diffX) > TOUCH_SLOP_X) {
                    mXThresholdExceeded = true
                }
                if (mFirstMove) {
                    // if drag is started in the wrong direction, ignore handling the drag.
                    val isRightDrag = diffX < 0 == QUtil.isRTL(resources)
                    if (!isRightDrag) {
                        shouldDragPanel = false
                    }
                    mFirstMove = false
                }
                // Once either slop is passed, the gesture is no longer treated as a tap.
                mStartedOnClick = !mYThresholdExceeded && !mXThresholdExceeded
                if (mXThresholdExceeded) {
                    // A mostly vertical move drags the panel only when the panel is already
                    // showing.
                    if (shouldDragPanel && (!mYThresholdExceeded || isSideBarShowing)) {
                        if (!QUtil.isRTL(resources)) {
                            // In LTR the panel's right edge follows the finger, so x is the finger
                            // position minus the width; a finger at 500 with width 800 gives -300.
                            // In RTL the left edge follows the finger directly.
                            rawX -= mSidebarWidth.toFloat()
                        }
                        if (rawX <= 0 || QUtil.isRTL(resources)) {
                            setSideBarX(rawX)
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Taps are left to click handling, such as the overlay listener.
                if (!mStartedOnClick) {
                    // Distance between where the finger lifted and the panel's open edge: the open
                    // x in RTL, the width in LTR.
                    val distFromOpen: Float = if (QUtil.isRTL(resources)) {
                        (getSidebarOpenX() - rawX).absoluteValue
                    } else {
                        (getSidebarOpenX() + mSidebarWidth - rawX).absoluteValue
                    }
                    // True when the finger ended within TOUCH_SLOP_X of its farthest point in the
                    // opening direction, or near the fully open edge.
                    val nearClosedX = (rawX - if (QUtil.isRTL(resources)) mMinX else mMaxX).absoluteValue < TOUCH_SLOP_X ||
                            distFromOpen <= TOUCH_SLOP_X
                    val sidebarFractionOpen = getSidebarFractionOpen()
                    val isSidebarMostlyOpen = sidebarFractionOpen > 0.5
                    // Settles open only when the panel is more than half open and the finger did
                    // not pull back; otherwise it closes, unless the move was vertical with
                    // dragging disabled. Closing counts as user triggered only when the gesture
                    // started on a fully open panel.
                    if (nearClosedX && isSidebarMostlyOpen) {
                        if (shouldDragPanel) {
                            openSidebar(SideBarOpenSource.SWIPE)
                        }
                    } else if (!mYThresholdExceeded || shouldDragPanel) {
                        closeSidebar(!shouldDragPanel)
                    }
                }
                // mMinX is not reset here; ACTION_DOWN resets both.
                mMaxX = 0f
            }
        }
        return false
    }

    /**
     * Uses an exact float comparison with the open x, so any partial drag reads as not fully open.
     */
    private val isSidebarFullyOpen: Boolean
        get() {
            val openX = if (QUtil.isRTL(resources)) {
                (ScreenUtil.getScreenWidth() - mSidebarWidth).toFloat()
            } else 0f
            val sidebarFullyOpen = if (mSideBarView == null) {
                false
            } else {
                mSideBarView!!.x == openX
            }
            return sidebarFullyOpen
        }

    /**
     * Returns early when the context is not the activity, leaving all references null so the
     * public methods do nothing.
     */
    private fun initialize() {
        if (context !is QuoraActivity) {
            return
        }
        mQuoraActivity = context as QuoraActivity
        mSideBarView = findViewById(R.id.sidebar_container)
        mPanelBGColor = QThemeUtil.getThemeColor(mQuoraActivity!!, R.attr.sidebar_overlay_bg_color)
        mTouchView = findViewById(R.id.touchView)
        val webViewFrag = mQuoraActivity!!.supportFragmentManager
            .findFragmentById(R.id.sidebar_fragment) as QWebViewFragment?
        mQWebViewFragment = webViewFrag
        adjustSizes()
        mTouchView?.setOnClickListener(OnClickListener { closeSidebar(true) })
        // Computed after adjustSizes, because the closed x depends on mSidebarWidth.
        val startX = getSidebarClosedX()

        // Place the sidebar closed again and show it once the first global layout has finished.
        setSideBarX(startX.toFloat())
        this.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                this@QSideBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Skipped when the overlay is visible, which means an open request arrived before
                // layout finished, so the panel is not snapped shut.
                if (mTouchView != null && mTouchView!!.visibility != VISIBLE) {
                    setSideBarX(startX.toFloat())
                }
                this@QSideBar.visibility = VISIBLE
            }
        })
    }

    private fun panelSlideListener(): ValueAnimator.AnimatorUpdateListener {
        return ValueAnimator.AnimatorUpdateListener { animation ->
            val value = animation.animatedValue as Float
            setSideBarX(value)
        }
    }

    /**
     * Listeners run on a copy so they can add or remove listeners during the callback. Not reached
     * when an animation is cancelled.
     */
    private fun onSidebarAnimationEnd() {
        QClientPerformanceLogger.getInstance().stopLoggingSidebarAnim()
        val tempList = ArrayList(mStateListeners)
        if (!isSideBarShowing) {
            for (listener in tempList) {
                if (listener != null) {
                    listener.onSideBarClosed()
                }
            }

            if (mSideBarLoaded && mQWebViewFragment != null) {
                mQWebViewFragment!!.onPageHide()
            }
        } else {
            for (listener in tempList) {
                if (listener != null) {
                    listener.onSideBarOpened()
                }
            }
            val controller: QWebViewController? = controller
            controller?.onPageShow()
        }
    }

    private fun getAnimatorForSlide(toX: Float): ValueAnimator? {
        if (mSideBarView == null) {
            return null
        }
        val fromX = mSideBarView!!.x
        // Scales the 300 ms full-travel duration by the share of the width left to cover; going
        // from x -300 to 0 with width 800 takes 112 ms.
        val duration = (SLIDE_ANIMATION_DURATION_MS * kotlin.math.abs((toX - fromX) / mSidebarWidth)).toInt()
        val animator = ValueAnimator.ofFloat(fromX, toX)
            .apply {
                addUpdateListener(panelSlideListener())
                interpolator = AccelerateDecelerateInterpolator()
                setDuration(duration.toLong())
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        QClientPerformanceLogger.getInstance().startLoggingSidebarAnim()
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        this@QSideBar.onSidebarAnimationEnd()
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                }
                )
            }
        return animator
    }

    /**
     * Share of the width on screen; in LTR, x -200 with width 800 gives 600 / 800 = 0.75. Used at
     * ACTION_UP to choose open or closed.
     */
    private fun getSidebarFractionOpen(): Float {
        if (mSideBarView == null) {
            return 0f
        }
        val visibleWidth = if (QUtil.isRTL(resources)) {
            1.0f * (ScreenUtil.getScreenWidth() - mSideBarView!!.x)
        } else {
            1.0f * (mSidebarWidth + mSideBarView!!.x)
        }
        return visibleWidth / mSidebarWidth
    }

    private fun getSidebarClosedX(): Int {
        return if (QUtil.isRTL(resources)) {
            ScreenUtil.getScreenWidth()
        } else {
            -mSidebarWidth
        }
    }

    private fun getSidebarOpenX(): Int {
        return if (QUtil.isRTL(resources)) {
            ScreenUtil.getScreenWidth() - mSidebarWidth
        } else {
            0
        }
    }

    /**
     * Given LTR mode, sidebar state is closed when x = -mSidebarWidth. The state is open when x = 0 .
     * [closed, 0, open].
     *
     * Given RTL mode, sidebar state is closed when x = ScreenUtil.getScreenWidth(). The state is open when x = ScreenUtil.getScreenWidth() - mSidebarWidth;
     * [open, closed]. This is the range we will be using for validation purposes.
     */
    private fun isXInRange(targetX: Float): Boolean {
        val closedX = getSidebarClosedX()
        val openX = getSidebarOpenX()
        return targetX >= Math.min(closedX, openX) && targetX <= Math.max(closedX, openX)
    }

    /**
     * Out-of-range targets are dropped rather than clamped, so a drag past either end leaves the
     * panel at its last valid x.
     */
    private fun setSideBarX(targetX: Float) {
        if (!isXInRange(targetX) || mSideBarView == null) {
            return
        }
        mSideBarView!!.x = targetX
        val tempList = ArrayList(mStateListeners)
        for (listener in tempList) {
            // Gives the same value on every iteration: the distance from the closed x divided by
            // the width, 0 when closed and 1 when open.
            val fractionOpen: Float = ((getSidebarClosedX() - mSideBarView!!.x) / mSidebarWidth).absoluteValue
            if (listener != null) {
                listener.onSideBarUpdateFraction(fractionOpen)
            }
        }
        updateElevationAndBGColor()
    }

    override fun refreshSideBarColors() {
        if (mQuoraActivity == null) {
            return
        }
        mPanelBGColor = QThemeUtil.getThemeColor(mQuoraActivity!!, R.attr.sidebar_overlay_bg_color)
        val backgroundColor = QThemeUtil.getThemeColor(mQuoraActivity!!, R.attr.color_border_gray)
        if (mSideBarView != null) {
            mSideBarView!!.setBackgroundColor(backgroundColor)
        }
        updateElevationAndBGColor()
    }

    /**
     * Elevation grows linearly from SIDEBAR_ELEVATION_MIN to SIDEBAR_ELEVATION_MAX and is zero
     * exactly when closed, so no shadow shows at the edge. At fraction 0.625 the backdrop alpha is
     * 255 * 0.625 * 0.5 = 79.
     */
    private fun updateElevationAndBGColor() {
        if (mSideBarView == null) {
            return
        }
        val fractionOpen: Float = ((getSidebarClosedX() - mSideBarView!!.x) / mSidebarWidth).absoluteValue
        val elevation = SIDEBAR_ELEVATION_MIN + (SIDEBAR_ELEVATION_MAX - SIDEBAR_ELEVATION_MIN) * fractionOpen
        mSideBarView!!.setElevation(if (fractionOpen == 0f) 0f else elevation)
        val alpha = (255 * fractionOpen * SIDEBAR_BG_ALPHA).toInt()
        // Places the computed alpha in the top byte and keeps only the RGB of the theme color.
        setBackgroundColor(alpha shl 24 or (mPanelBGColor and 0x00FFFFFF))
    }

    private fun adjustSizes() {
        if (mSideBarView == null) {
            return
        }
        val params = mSideBarView!!.layoutParams as RelativeLayout.LayoutParams
        var resourceWidth = resources.getDimensionPixelSize(R.dimen.sidebar_width)
        // A zero dimension means there is no fixed width; the panel then spans the screen minus
        // the margin, for example 1080 - 56 = 1024.
        if (resourceWidth == 0) {
            resourceWidth =
                ScreenUtil.getScreenWidth() - resources.getDimensionPixelSize(R.dimen.sidebar_margin)
        }
        mSidebarWidth = resourceWidth
        params.width = mSidebarWidth
        mSideBarView!!.setLayoutParams(params)
        // Leaves a fully open panel where it is and otherwise moves it to the closed x for the new
        // width.
        if (!isSidebarFullyOpen) {
            setSideBarX(getSidebarClosedX().toFloat())
        }
    }

    override fun addSideBarStateListener(stateListener: QSideBarStateListener?) {
        mStateListeners.add(stateListener)
    }

    override fun removeSideBarStateListener(stateListener: QSideBarStateListener?) {
        mStateListeners.remove(stateListener)
    }

    /**
     * Puts a new fragment in the panel container and clears the loaded flag so the next
     * loadSideBar sets its URL again. The field is replaced even when no fragment manager is
     * available.
     */
    override fun reset() {
        mQWebViewFragment = QWebViewFragment()
        val fm = if (mQuoraActivity != null) mQuoraActivity!!.supportFragmentManager else null
        if (fm != null && mQWebViewFragment != null) {
            val transaction = fm.beginTransaction()
            transaction.replace(R.id.sidebar_container, mQWebViewFragment!!)
            transaction.commit()
        }
        mSideBarLoaded = false
    }

    override fun hasSideBarLoaded(): Boolean {
        return mSideBarLoaded
    }

    override fun setSwipingEnabled(enabled: Boolean) {
        mSwipeEnabled = enabled
    }

    companion object {
        const val SIDE_BAR_URL = "/mobile_nav_sidebar"
        private val TOUCH_SLOP_X = MetricsUtil.dpToPx(50f)
        private val TOUCH_SLOP_Y = MetricsUtil.dpToPx(40f)
        private val SIDEBAR_ELEVATION_MIN = MetricsUtil.dpToPx(5f)
        private val SIDEBAR_ELEVATION_MAX = MetricsUtil.dpToPx(20f)
        private const val LOG_NAME_BAR_CLOSE = "sidebar_close"
        private const val SLIDE_ANIMATION_DURATION_MS = 300
        private const val SIDEBAR_BG_ALPHA = 0.5f
        /**
         * Returns the controller only while the panel is showing and loaded; otherwise it returns
         * null, which makes onPageShowSidebar and onPageHideSidebar do nothing.
         */
        fun geWebViewController(quoraActivity: QuoraActivity?): QWebViewController? {
            var controller: QWebViewController? = null
            if (quoraActivity != null) {
                val sideBar = quoraActivity.sideBar
                if (sideBar != null && sideBar.isSideBarShowing && sideBar.hasSideBarLoaded()) {
                    controller = sideBar.controller
                }
            }
            return controller
        }

        /**
         * Inflates the stub if it is still present, then requires the inflated panel to exist. The
         * listener registered here hides the activity's visible fragment page while the panel is
         * open and shows it again after it closes.
         */
        fun createSideBar(quoraActivity: QuoraActivity): QSideBar? {
            val stub = quoraActivity.findViewById<ViewStub>(R.id.sidebar_stub)
            stub?.inflate()
            val sideBar = quoraActivity.findViewById<QSideBar>(R.id.sidebar)!!
            sideBar.initialize()
            EdgeToEdgeUtil.applyNonTopWindowInsetsPadding(sideBar, quoraActivity)
            sideBar.addSideBarStateListener(object : QSideBarStateListener {
                override fun onSideBarClosed() {
                    val frag = quoraActivity.currentlyVisibleFragment
                    frag?.onPageShow()
                }

                override fun onSideBarOpened() {
                    val frag = quoraActivity.currentlyVisibleFragment
                    frag?.onPageHide()
                }
                override fun onSideBarUpdateFraction(fraction: Float) {}
            })
            return sideBar
        }
    }
}
