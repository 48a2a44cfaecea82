package com.caldavia.swipingnavdrawer

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import java.lang.ref.WeakReference
import java.util.HashSet
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Default configurations for [SwipingNavDrawer].
 *
 * @property DEFAULT_SLIDE_DURATION_MS - default duration for sliding animation
 * @property DEFAULT_SCRIM_COLOR - default color for scrim layout
 * @property DEFAULT_SCRIM_ALPHA - default alpha for scrim layout
 * @property DEFAULT_DRAWER_MAX_ELEVATION_DP - default elevation for drawer's highest position
 * @property DEFAULT_DRAWER_MIN_ELEVATION_DP - default elevation for drawer's lowest position
 * @property DEFAULT_TOUCH_SLOP_Y_DP - default distance user's finger can move up or down for the drawer to stay
 * and go back to original position after touch is released
 * @property DEFAULT_TOUCH_SLOP_X_DP - default distance user's finger can move right for the drawer to stay
 * and go back to original position after touch is released
 * @property DEFAULT_THRESHOLD_TO_FULLY_OPEN - default progress threshold when touch is released to snap to show the drawer
 * @property DEFAULT_THRESHOLD_TO_FULLY_CLOSE - default progress threshold when touch is released to snap to hide the drawer
 */
private const val DEFAULT_SLIDE_DURATION_MS = 300
private const val DEFAULT_SCRIM_COLOR = 0xCCC
private const val DEFAULT_SCRIM_ALPHA = 0.5f
/**
 * Kept above the minimum elevation so the drawer's highest position casts the larger shadow.
 */
private const val DEFAULT_DRAWER_MAX_ELEVATION_DP = 20
private const val DEFAULT_DRAWER_MIN_ELEVATION_DP = 5
private const val DEFAULT_TOUCH_SLOP_Y_DP = 40f
/**
 * The horizontal slop is wider than the vertical one.
 */
private const val DEFAULT_TOUCH_SLOP_X_DP = 50f
private const val DEFAULT_THRESHOLD_TO_FULLY_OPEN = 0.5f
/**
 * Closing uses 0.9 while opening uses 0.5, so the two snap cutoffs are deliberately unequal rather
 * than mirror images of one progress value.
 */
private const val DEFAULT_THRESHOLD_TO_FULLY_CLOSE = 0.9f

/**
 * A RelativeLayout that expects two children, the main content first and the drawer second. It
 * layers a scrim and a full-size touch interceptor over them, and all gestures go through
 * TouchEventProcessor.
 */
class SwipingNavDrawer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {

    enum class DrawerState(val value: String) {
        OPEN("open"),
        CLOSED("closed"),
        DRAGGING("dragging"),
        ANIMATING("animating")
    }

    interface DrawerStateChangedCallback {
        fun onDrawerStateChanged(oldState: DrawerState, newState: DrawerState)
    }

    companion object {
        /**
         * This holds the most recently constructed instance only, and getInstance() returns null
         * once that view has been collected.
         */
        private var mInstanceRef: WeakReference<SwipingNavDrawer>? = null
        private const val SWIPE_DIR_LEFT = 1
        private const val SWIPE_DIR_RIGHT = -1
        /**
         * This lives in the companion, so it applies to every instance at once.
         */
        private var mSwipeEnabled = true

        fun getInstance(): SwipingNavDrawer? {
            return mInstanceRef?.get()
        }

        fun setSwipeEnabled(shouldSwipe: Boolean) {
            mSwipeEnabled = shouldSwipe
        }
    }

    /**
     * From closed, the drawer opens if released more than half open. From open, it stays open only
     * if released more than 90% open, so a drag from open to 0.85 closes it.
     */
    private val mThresholdToFullyOpen: Float = DEFAULT_THRESHOLD_TO_FULLY_OPEN
    private val mThresholdToFullyClose: Float = DEFAULT_THRESHOLD_TO_FULLY_CLOSE

    private var mScrimView: View? = null
    private var mDrawerView: ViewGroup? = null
    private lateinit var mMainContentView: ViewGroup
    private lateinit var mTouchInterceptorView: View
    private lateinit var mTouchProcessor: TouchEventProcessor
    private var mTouchSlopX: Float = 0f
    private var mTouchSlopY: Float = 0f
    private var mScrimColor: Int = 0
    private var mScrimAlpha: Float = 0f
    private var mDrawerMaxElevation: Float = 0f
    private var mDrawerMinElevation: Float = 0f
    private var mSlideAnimationDuration: Int = 0
    private var currentDrawerState: DrawerState

    val drawerView: View?
        get() = mDrawerView

    fun isDrawerShowing(): Boolean {
        // True when any part of the drawer is on screen, not only when it is fully open.
        if (isRTL()) {
            return mDrawerView!!.x < width
        } else {
            return mDrawerView!!.x > -mDrawerView!!.width
        }
    }

    fun isDrawerOpen(): Boolean {
        // x is truncated before comparing, so a partly dragged drawer counts as neither open nor
        // closed.
        return mDrawerView!!.x.toInt() == getDrawerOpenX()
    }

    fun isDrawerClosed(): Boolean {
        return mDrawerView!!.x.toInt() == getDrawerClosedX()
    }

    private fun getFractionDrawerOpen(): Float {
        // The result is 0 when closed and 1 when open. For example, with an LTR drawer of width
        // 300 at x = -150, this is |(-150 + 300) / 300| = 0.5.
        return abs((mDrawerView!!.x - getDrawerClosedX()) / mDrawerView!!.width)
    }

    private fun getDrawerOpenX(): Int {
        if (isRTL()) {
            return width - mDrawerView!!.width
        } else {
            return 0
        }
    }

    fun getDrawerClosedX(): Int {
        if (isRTL()) {
            return width
        } else {
            return -mDrawerView!!.width
        }
    }

    /**
     * Receives every touch from the interceptor view. It decides per gesture whether the drawer is
     * dragged or the event is forwarded to the drawer or the main content.
     */
    inner class TouchEventProcessor(val drawerView: View, val mainContentView: View) : View.OnTouchListener {
        private var evX: Float = 0f
        private var mStartX: Float = 0f
        private var mStartY: Float = 0f
        private var mStartDrawerX: Float = 0f
        private var mSwipingToOpen: Boolean = false
        private var mIsCurrentlyDraggingDrawer: Boolean = false
        internal var mXThresholdExceeded: Boolean = false
        internal var mYThresholdExceeded: Boolean = false
        private var isCatchingUpToTouch: Boolean = false
        private var mTouchHasConflicted: Boolean = false
        private val mConflictingViews: HashSet<View> = HashSet()
        private val mMainContentSwipeableViews: HashSet<View> = HashSet()
        private val mDrawerSwipeableViews: HashSet<View> = HashSet()

        /**
         * Slides a hidden drawer toward open until its edge meets the finger. It always uses the
         * full slide duration, whatever the distance.
         */
        private fun getAnimatorForCatchup(): ValueAnimator {
            var fromX: Float = drawerView.x
            var overallDuration: Int = mSlideAnimationDuration
            var animator = ValueAnimator.ofFloat(fromX, getDrawerOpenX().toFloat())
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.animatedValue as Float
                    setDrawerX(value)

                    // Once dragging has started, stop the catch-up as soon as the drawer
                    // edge reaches the touch point, so the drag can take over from there.
                    if (mIsCurrentlyDraggingDrawer) {
                        if (isRTL()) {
                            if (value < evX) {
                                animation.cancel()
                            }
                        } else {
                            // In LTR the leading edge is the drawer's right side (x + width). In
                            // RTL it is the drawer's left side (x).
                            if (value + drawerView.width > evX) {
                                animation.cancel()
                            }
                        }
                    }
                }
            })
            animator.setInterpolator(AccelerateDecelerateInterpolator())
            animator.setDuration(overallDuration.toLong())
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    isCatchingUpToTouch = false
                    mStartDrawerX = drawerView.x
                    // If no drag took over, settle the drawer open or closed here
                    if (!mIsCurrentlyDraggingDrawer) {
                        // Catch-up only starts from a hidden drawer, so it is finalized as if
                        // starting from closed.
                        finalizeOpenOrClose(true)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    isCatchingUpToTouch = false
                    // If no drag took over, settle the drawer open or closed here
                    if (!mIsCurrentlyDraggingDrawer) {
                        finalizeOpenOrClose(true)
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })

            return animator
        }

        override fun onTouch(view: View, ev: MotionEvent): Boolean {

            // Raw screen coordinates are used so they match getLocationOnScreen in
            // isPointWithinViewBounds.
            evX = ev.rawX
            var evY = ev.rawY
            var deltaX = evX - mStartX
            var deltaY = evY - mStartY
            // dir is SWIPE_DIR_LEFT for a leftward movement, SWIPE_DIR_RIGHT otherwise
            var dir = if (deltaX < 0) SWIPE_DIR_LEFT else SWIPE_DIR_RIGHT
            // True when the finger moves in the opening direction. That is rightward in LTR, where
            // the drawer sits left of the screen, and leftward in RTL.
            var eventSwipeOpenOrClose = (dir == SWIPE_DIR_LEFT) == isRTL()
            var viewToSendEvent: View? = null

            when (ev.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    mStartX = evX
                    mStartY = evY
                    mStartDrawerX = drawerView.x
                    mIsCurrentlyDraggingDrawer = false
                    mXThresholdExceeded = false
                    mYThresholdExceeded = false
                    // Only an exactly closed drawer counts as a swipe to open. A drag starting
                    // from a partly open position uses the close threshold.
                    mSwipingToOpen = isDrawerClosed()
                    mTouchHasConflicted = false

                    // If drawer is showing we send events to the drawer. If it isn't then we *always* send the event
                    // to the main view.
                    viewToSendEvent = if (isDrawerShowing()) drawerView else mMainContentView

                    // The sets only grow here, because HashSet ignores duplicates. Entries leave
                    // only through removeChild.
                    identifySwipeableViews()
                    // Identify any views that may be conflicting under the current touch
                    mConflictingViews.clear()
                    var viewsToCheck =
                        if (isDrawerShowing()) mDrawerSwipeableViews else mMainContentSwipeableViews
                    for (swipeableView in viewsToCheck) {
                        if (isPointWithinViewBounds(
                                swipeableView, evX.roundToInt(), evY.roundToInt()
                            )
                        ) {
                            mConflictingViews.add(swipeableView)
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Only bother with any of this if we aren't already dragging the drawer.
                    // Identify if we've exceeded either our minimum X or Y thresholds and have
                    // not had our movement conflicted with any of the swipeable views
                    if (!mIsCurrentlyDraggingDrawer) {
                        // Only consider a drawer drag if swiping is enabled, the touch hasn't
                        // conflicted yet, and the swipe moves the drawer out of its current state
                        var shouldCheckForTouchConflicts = mSwipeEnabled && !mTouchHasConflicted &&
                                isDrawerShowing() != eventSwipeOpenOrClose
                        // Check if we have any views that are in the path of this touch and can
                        // scroll in the direction of the touch
                        var directionToCheck = dir
                        for (conflictingView in mConflictingViews) {
                            // dir is positive for a leftward finger movement, which is the
                            // direction in which canScrollHorizontally reports that content can
                            // move to follow the finger.
                            if (conflictingView.canScrollHorizontally(directionToCheck)) {
                                // Uh oh, we have a conflict. Mark the touch as conflicted and don't check for
                                // threshold limits
                                mTouchHasConflicted = true
                                shouldCheckForTouchConflicts = false
                                break
                            }
                        }

                        if (shouldCheckForTouchConflicts) {
                            // No conflict, let's keep checking for threshold limits
                            var exceededOneOfThreshold = mXThresholdExceeded || mYThresholdExceeded
                            // Whichever threshold is crossed first locks out the other for the
                            // rest of the gesture. A mostly vertical move that passes the Y slop
                            // first can never start a drawer drag.
                            if (!exceededOneOfThreshold && abs(deltaY) > mTouchSlopY) {
                                mYThresholdExceeded = true
                            }

                            if (!exceededOneOfThreshold && abs(deltaX) > mTouchSlopX) {
                                mXThresholdExceeded = true
                            }
                        }

                        // Once set, this flag stays true until the next ACTION_DOWN, so it starts
                        // the drag even if the checks above were skipped on this move.
                        if (mXThresholdExceeded) {
                            // Exceeding the X threshold counts as a drawer drag. If the drawer is
                            // not visible yet, first animate it out to catch up with the touch.
                            if (eventSwipeOpenOrClose && !isDrawerShowing()) {
                                isCatchingUpToTouch = true
                                getAnimatorForCatchup().start()
                            }
                            mIsCurrentlyDraggingDrawer = true
                            setDrawerState(DrawerState.DRAGGING)
                        }
                    }

                    if (mIsCurrentlyDraggingDrawer) {
                        if (isCatchingUpToTouch) {
                            // During catch-up the start point follows the finger, so deltaX is
                            // measured from where catch-up stops.
                            mStartX = evX
                        } else {
                            setDrawerX(mStartDrawerX + deltaX)
                        }
                    } else {
                        // If we're not dragging the drawer then we're done handling this touch, so send it off
                        viewToSendEvent = if (isDrawerShowing()) drawerView else mMainContentView
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // If catch-up is still running, it settles the drawer itself when it ends or
                    // is cancelled, because mIsCurrentlyDraggingDrawer is cleared below.
                    if (!isCatchingUpToTouch) {
                        // If we ended up dragging the drawer, then we need to finalize the drawer
                        // to either opened or closed, depending
                        if (mIsCurrentlyDraggingDrawer) {
                            finalizeOpenOrClose(mSwipingToOpen)
                        } else {
                            // If we reach here, it means the drawer was never actually dragged open, so either:
                            // (1) We never exceeded our thresholds, or
                            // (2) We exceeded our max x or y threshold in the wrong direction
                            // Any way you look at it, this was a valid tap
                            if (isDrawerShowing()) {
                                val outRect = Rect()
                                drawerView.getHitRect(outRect)
                                // A tap inside the drawer goes to the drawer itself
                                if (isPointWithinViewBounds(
                                        drawerView, evX.roundToInt(), evY.roundToInt()
                                    )
                                ) {
                                    viewToSendEvent = drawerView;
                                } else {
                                    // It's not inside the drawer! Close the drawer and eat this touch.
                                    closeDrawer()
                                }
                            } else {
                                // Nothing is showing, so send the tap to the main content
                                viewToSendEvent = mainContentView
                            }
                        }
                    }
                    mIsCurrentlyDraggingDrawer = false
                }
            }

            // The interceptor fills this layout, so the event's coordinates are shifted by the
            // drawer's x. The drawer only moves horizontally.
            if (viewToSendEvent === drawerView) {
                // Make the event relative to the drawer
                ev.offsetLocation(-drawerView.getX(), 0f)

            }

            // During a drawer drag nothing is forwarded, so the children never see those moves.
            viewToSendEvent?.dispatchTouchEvent(ev)

            // The touch is always consumed here
            return true
        }

        internal fun addSwipeableChild(mContentView: View, childView: View) {
            if (mContentView === mMainContentView) {
                mMainContentSwipeableViews.add(childView)
            }

            if (mContentView === drawerView) {
                mDrawerSwipeableViews.add(childView)
            }
        }

        internal fun removeChild(mContentView: View, childView: View) {
            if (mContentView === mMainContentView) {
                mMainContentSwipeableViews.remove(childView)
            }

            if (mContentView === drawerView) {
                mDrawerSwipeableViews.remove(childView)
            }
        }

        private fun isPointWithinViewBounds(v: View, x: Int, y: Int): Boolean {
            val viewLoc = IntArray(2)
            v.getLocationOnScreen(viewLoc)
            val interactionRect =
                Rect(viewLoc[0], viewLoc[1], viewLoc[0] + v.width, viewLoc[1] + v.height)
            return interactionRect.contains(x, y)
        }

        internal fun finalizeOpenOrClose(didStartFromClosedState: Boolean) {
            var openFraction = getFractionDrawerOpen()
            var threshold =
                if (didStartFromClosedState) mThresholdToFullyOpen else mThresholdToFullyClose

            if (openFraction > threshold) {
                openDrawer()
            } else {
                closeDrawer()
            }
        }

        private fun identifySwipeableViews() {
            identifyAndAddSwipeableChildViews(drawerView, mDrawerSwipeableViews)
            identifyAndAddSwipeableChildViews(mainContentView, mMainContentSwipeableViews)
        }

        /**
         * Walks the whole subtree, adding every view that can currently scroll horizontally in
         * either direction.
         */
        private fun identifyAndAddSwipeableChildViews(
            parentView: View,
            swipeableViews: HashSet<View>
        ) {
            if (parentView.canScrollHorizontally(SWIPE_DIR_RIGHT) || parentView.canScrollHorizontally(SWIPE_DIR_LEFT)) {
                swipeableViews.add(parentView)
            }
            if (parentView is ViewGroup) {
                val parentViewGroup = parentView as ViewGroup
                for (i in 0 until parentViewGroup.childCount) {
                    identifyAndAddSwipeableChildViews(parentViewGroup.getChildAt(i), swipeableViews)
                }
            }
        }
    }

    init {
        mInstanceRef = WeakReference(this)

        val typedArray: TypedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.SwipingNavDrawer, 0, 0
        )
        try {
            // Default movements required to trigger interpreting the swipe as a drawer drag
            // rather than a tap
            mTouchSlopX = typedArray.getFloat(R.styleable.SwipingNavDrawer_touchSlopX, dpToPx(DEFAULT_TOUCH_SLOP_X_DP).toFloat())
            mTouchSlopY = typedArray.getFloat(R.styleable.SwipingNavDrawer_touchSlopY, dpToPx(DEFAULT_TOUCH_SLOP_Y_DP).toFloat())
            // getInt reads the colour as an int; only its low 24 bits are used, in setDrawerX.
            mScrimColor = typedArray.getInt(R.styleable.SwipingNavDrawer_scrimColor, DEFAULT_SCRIM_COLOR)
            mScrimAlpha = typedArray.getFloat(R.styleable.SwipingNavDrawer_scrimAlpha, DEFAULT_SCRIM_ALPHA)

            // Elevation when opened vs closed.
            mDrawerMaxElevation =
                typedArray.getInt(R.styleable.SwipingNavDrawer_drawerMaxElevation, DEFAULT_DRAWER_MAX_ELEVATION_DP).toFloat()
            mDrawerMinElevation =
                typedArray.getInt(R.styleable.SwipingNavDrawer_drawerMinElevation, DEFAULT_DRAWER_MIN_ELEVATION_DP).toFloat()

            // How fast the drawer slides when opening and closing
            mSlideAnimationDuration = typedArray.getInt(R.styleable.SwipingNavDrawer_animDurationMS, DEFAULT_SLIDE_DURATION_MS)
        } finally {
            typedArray.recycle()
        }

        currentDrawerState = DrawerState.CLOSED
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // With any other child count, swiping is turned off and none of the views below are set
        // up.
        if (getChildCount() != 2) {
            // Error: the RelativeLayout needs exactly two child Views for it to actually
            // be used as an overlay. Disable itself.
            mSwipeEnabled = false;
            return
        }

        mMainContentView = getChildAt(0) as ViewGroup
        mScrimView = View(getContext())
        // Index 1 puts the scrim above the main content and below the drawer.
        addView(mScrimView, 1, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))

        mTouchInterceptorView = View(getContext())
        addView(mTouchInterceptorView, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        // Placing the interceptor above the drawer's highest elevation keeps it on top, so it
        // receives every touch.
        mTouchInterceptorView.setElevation(mDrawerMaxElevation + 1)

        // After the two insertions, the children are main content, scrim, drawer, interceptor, so
        // this picks the second original child.
        mDrawerView = getChildAt(getChildCount() - 2) as ViewGroup
        if (mDrawerView != null) {
            mDrawerView!!.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Width is 0 before the first layout and closed X depends on it. The listener
                    // runs once and is then removed.
                    mDrawerView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    mDrawerView!!.setX(getDrawerClosedX().toFloat())
                }
            })

            mDrawerView!!.setOnHierarchyChangeListener(
                NavOnHierarchyChangeListener(
                    mDrawerView!!
                )
            )
            mTouchProcessor = TouchEventProcessor(
                mDrawerView!!, mMainContentView as View
            )
            mTouchInterceptorView.setOnTouchListener(mTouchProcessor)
        }

        mMainContentView.setOnHierarchyChangeListener(NavOnHierarchyChangeListener(mMainContentView))
    }

    internal fun isRTL(): Boolean {
        return getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL
    }

    fun setDrawerStateCallback(navDrawerCallbacks: DrawerStateChangedCallback) {
        mDrawerStateChangeCallback = navDrawerCallbacks
    }

    fun setBackgroundColorWhenOpen(color: Int) {
        mScrimColor = color
    }

    private fun getAnimatorForSlide(toX: Float): ValueAnimator {
        val fromX = mDrawerView!!.x
        // The duration scales with distance. With 300 ms, a slide across half the drawer width
        // takes 150 ms, and a zero-distance slide takes 0 ms.
        val overallDuration =
            (mSlideAnimationDuration * abs(((toX - fromX) / mDrawerView!!.width))).toInt()
        // fromX value is dynamically set based on current drawer position
        val animator = ValueAnimator.ofFloat(fromX, toX)

        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                setDrawerX(animation.animatedValue as Float)
            }
        })
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = overallDuration.toLong()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(dontCare: Animator) {
                setDrawerState(DrawerState.ANIMATING)
            }

            override fun onAnimationEnd(dontCare: Animator) {
                navDrawerAnimationEnd()
            }

            override fun onAnimationCancel(dontCare: Animator) {
            }

            override fun onAnimationRepeat(dontCare: Animator) {
            }
        })
        return animator
    }

    // Contains everything needed to run at the end of the slide animation.
    private fun navDrawerAnimationEnd() {
        // If the animation ends at neither end, the state stays ANIMATING.
        if (isDrawerOpen()) {
            setDrawerState(DrawerState.OPEN)
        } else if (isDrawerClosed()) {
            setDrawerState(DrawerState.CLOSED)
        }
    }

    fun setDrawerX(xValue: Float) {
        // Lower bound between the open and closed positions
        var xPixels =
            min(getDrawerClosedX(), getDrawerOpenX()).toFloat()
        // Clamp to the lower bound
        xPixels = max(xPixels, xValue)
        // Clamp to the upper bound
        xPixels = min(
            max(getDrawerClosedX(), getDrawerOpenX()).toFloat(),
            xPixels
        )
        mDrawerView!!.setX(xPixels)

        val openFraction = getFractionDrawerOpen()
        var newElevation: Float =
            mDrawerMinElevation + ((mDrawerMaxElevation - mDrawerMinElevation) * openFraction)
        // No elevation while the drawer is fully closed
        if (openFraction == 0f) newElevation = 0f
        mDrawerView!!.setElevation(newElevation)

        // With the drawer fully open and mScrimAlpha 0.5, alpha = 127. It goes into the top ARGB
        // byte while the mask keeps the colour's RGB. Values stay within 0..255 only while
        // mScrimAlpha is between 0 and 1.
        val alpha = (openFraction * 255 * mScrimAlpha).toInt()
        val background = (alpha shl 24) or (mScrimColor and 0xFFFFFF)
        mScrimView!!.setBackgroundColor(background)
    }

    private var mSlideAnimator: ValueAnimator? = null

    fun closeDrawer() {
        mSlideAnimator?.cancel()
        mSlideAnimator = getAnimatorForSlide(getDrawerClosedX().toFloat())
        mSlideAnimator!!.start()
    }

    fun openDrawer() {
        mSlideAnimator?.cancel()
        mSlideAnimator = getAnimatorForSlide(getDrawerOpenX().toFloat())
        mSlideAnimator!!.start()
    }

    private var mDrawerStateChangeCallback: DrawerStateChangedCallback? = null

    private fun setDrawerState(newState: DrawerState) {
        // The callback fires only on a real change. It runs before currentDrawerState is updated,
        // so during the callback the old state is still current.
        if (currentDrawerState != newState) {
            if (mDrawerStateChangeCallback != null) {
                mDrawerStateChangeCallback!!.onDrawerStateChanged(currentDrawerState, newState)
            }
            currentDrawerState = newState
        }
    }

    /**
     * This fires only for views added directly to the content view. Nested scrollable views are
     * found by the subtree scan on each ACTION_DOWN.
     */
    private inner class NavOnHierarchyChangeListener(var mContentView: View) :
        ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(immediateParent: View, addedView: View) {
            if (addedView.canScrollHorizontally(SWIPE_DIR_LEFT) || addedView.canScrollHorizontally(
                    SWIPE_DIR_RIGHT
                )
            ) {
                mTouchProcessor.addSwipeableChild(mContentView, addedView)
            }
        }

        override fun onChildViewRemoved(immediateParent: View, removedView: View) {
            mTouchProcessor.removeChild(mContentView, removedView)
        }
    }

    private fun dpToPx(dp: Float): Int {
        val density = resources.displayMetrics.density
        // Adding 0.5 rounds positive values to the nearest pixel. For example, 50 dp at density
        // 2.625 is 131.25, which becomes 131.
        return (dp * density + 0.5f).toInt()
    }
}
