package com.caldavia.android.view.loading

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.caldavia.android.R
import com.caldavia.android.util.MetricsUtil
import com.caldavia.android.util.QUtil

/**
 * LoadingDotsView contains the logic for the animated dots used for generic loaders.
 */
class LoadingDotsView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {

        /**
         * Theortical frames per second for rendering. Actual FPS is a number lower than this.
         */
        private const val FRAMES_PER_SECOND: Int = 60

        /**
         * Duration of a period of the animation.
         */
        private const val ANIMATION_PERIOD_MS: Float = 1000f

        /**
         * Offset between the starting times of two adjacent animations.
         */
        private const val ANIMATION_OFFSET_MS: Long = 160L

        /**
         * Half of the entire animation duration for scaling from a minimum size to the maximum size. Should be small
         * enough that the second round of scaling does not complete by the time the next offset animation begins.
         */
        private const val HALF_PERIOD: Float = ANIMATION_PERIOD_MS / 2f

        /**
         * Minimum size of a ball represented as a yExcitation scale in [0, 1]
         */
        private const val MIN_SCALE: Float = 0f
    }

    /**
     * Radius of the maximum dot draw area
     */
    private var maxRadius = MetricsUtil.dpToPx(5f)

    /**
     * The separation spacing between the dots
     */
    private var separationSize = MetricsUtil.dpToPx(5f)

    /**
     * Initial system time when starting the animation to be used in all future calculations
     */
    private var startAnimationTime = 0L

    /**
     * Paint to be used when drawing each dot
     */
    private var paint: Paint? = null

    /**
     * Color of the indicator to be used when drawing
     */
    private var indicatorColor = 0

    init {
        restartAnimation()
    }

    /**
     * Passing false leaves the current sizes as they are; it does not restore the defaults.
     */
    fun setIsSmall(isSmall: Boolean) {
        if (isSmall) {
            maxRadius = MetricsUtil.dpToPx(3f)
            separationSize = MetricsUtil.dpToPx(2f)
        }
    }

    /**
     * When drawing the view, draw in three new locations and listen for next draw.
     */
    public override fun onDraw(canvas: Canvas) {
        // The paint and its color are created on the first draw only and reused on every later
        // frame.
        if (paint == null) {
            paint = Paint()
            indicatorColor = QUtil.getColor(resources, R.color.loading_indicator_grey)
            paint?.color = indicatorColor
        }
        val centerY: Int = height / 2
        paint?.let {
            for (i in 0 until 3) {
                canvas.drawCircle(
                    getXPositionForCircle(i).toFloat(), centerY.toFloat(), getCircleScale(i) * maxRadius, it
                )
            }
        }
        // The listener fires on every frame, not just the first one.
        if (onDrawListener != null) {
            onDrawListener!!.onDrawEvent(this)
        }
        // Each draw schedules the next about 16 ms later (1000 / 60 in integer math), so the dots
        // keep animating while the view is drawn.
        postInvalidateDelayed(1000 / FRAMES_PER_SECOND.toLong())
    }

    /**
     * Calculate and return the scale of the dot's radius, in [0, 1]
     */
    private fun getCircleScale(position: Int): Float {
        // Each dot starts 160 ms after the one before it, so dot 1 starts 160 ms and dot 2 starts
        // 320 ms after dot 0. Until its start, a dot stays at MIN_SCALE.
        val elapsed: Long = System.currentTimeMillis() - startAnimationTime - position * ANIMATION_OFFSET_MS
        if (elapsed < 0) {
            return MIN_SCALE
        }
        val remainder: Float = (elapsed % (ANIMATION_PERIOD_MS.toLong())).toFloat()
        // This is a triangle wave over the 1000 ms period: a remainder of 250 gives 0.5, 500 gives
        // 1, and 750 gives 0.5 again.
        val animatedFraction: Float = (if (remainder > HALF_PERIOD) ANIMATION_PERIOD_MS - remainder else remainder) / HALF_PERIOD
        return MIN_SCALE + (1f * animatedFraction)
    }

    /**
     * Calculate and return the x position coordinate for the current dot being drawn
     */
    private fun getXPositionForCircle(position: Int): Int {
        val centerX: Int = width / 2
        return when (position) {
            // The outer dot centers sit one diameter plus the spacing from the middle dot. At
            // default size that is 2 * 5dp + 5dp = 15dp.
            0 -> centerX - 2 * maxRadius - separationSize
            1 -> centerX
            else -> centerX + 2 * maxRadius + separationSize
        }
    }

    /**
     * Restarts the animation. Call if view is disappeared and then re-added.
     */
    fun restartAnimation() {
        startAnimationTime = System.currentTimeMillis()
    }

    /**
     * A listener for when the view is drawn.
     */
    interface OnDrawListener {
        fun onDrawEvent(view: LoadingDotsView?)
    }

    /**
     * OnDrawListener used for this View, if any.
     */
    private var onDrawListener: OnDrawListener? = null

    fun setOnDrawListener(listener: OnDrawListener?) {
        onDrawListener = listener
    }
}
