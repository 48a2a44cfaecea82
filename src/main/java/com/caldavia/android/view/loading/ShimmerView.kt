/*
 * Draws placeholder skeletons made of bars, circles and rounded squares, filled with a horizontal
 * brightness gradient that slides across the view while shimmering. A ShimmerStyle picks the
 * layout. onDraw sizes the rows for that style through setupRowSize, draws an optional
 * style-specific header, then draws a row of photo, bars and separator, repeating it down to the
 * view's height for list styles. All drawing shares one Paint: setGradientShader installs a new
 * gradient shader on it and drawSeparator clears it, so gradient shapes drawn after a separator
 * need a fresh setGradientShader call. Each draw helper takes a top offset and returns the y just
 * below what it drew, which chains the layout downward.
 */
package com.caldavia.android.view.loading

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.caldavia.android.util.MetricsUtil
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import kotlin.math.roundToInt

class ShimmerView : View {
    enum class ShimmerStyle {
        CONTENT_HEADER,
        STORY_LIST,
        PROFILE,
        NOTIF_LIST,
        TOPIC,
        SIDE_BAR,
        ANSWER_TAB,
        SPACE,
        SPACES,
        ANSWER
    }

    /**
     * Fixed pixel sizes: lineHeight is the default bar height, thickerLineHeight is used for title
     * bars, and lineSeparation is the gap between consecutive bars of one block.
     */
    private val lineHeight = MetricsUtil.dpToPx(10f)
    private val thickerLineHeight = MetricsUtil.dpToPx(14f)
    private val lineSeparation = MetricsUtil.dpToPx(10f)

    /**
     * These are vars because setupRowSize resets leftMargin and paraBottomMargin for each style
     * and NOTIF_LIST writes paraTopMargin. photoLineMargin is the gap between a photo and the bars
     * beside it, and also between action bar items.
     */
    private var leftMargin = MetricsUtil.dpToPx(16f)
    private var photoLineMargin = MetricsUtil.dpToPx(10f)
    private var paraTopMargin = MetricsUtil.dpToPx(16f)
    private var paraBottomMargin = MetricsUtil.dpToPx(132f)

    /**
     * Width with one margin taken off each side, e.g. 1080 px with a 48 px margin gives 984.
     * drawLines caps bar right edges at this value, and the gradient spans exactly this length.
     */
    private val realWidth: Int
        get() = width - leftMargin * 2

    private var separatorLineHeight = 0
    private var photoTopMargin = 0
    private var isPhotoCircular = true
    private var linesTopMargin = MetricsUtil.dpToPx(16f)
    /**
     * Bar lengths in pixels, set by setupRowSize. lenLinesWithPhoto bars are drawn to the right of
     * the row photo and lenLinesAfterPhoto bars below it. Both are null until the first draw, and
     * drawLines treats null like empty.
     */
    private var lenLinesWithPhoto: IntArray? = null
    private var lenLinesAfterPhoto: IntArray? = null
    private var indentLineTopOffset = 0
    private var paint: Paint? = null
    private var photoSize = 0
    /**
     * fitToScreen makes onDraw repeat the row until the view is filled. setStyle clears
     * calculatedRows so that setupRowSize runs again at the next draw.
     */
    private var fitToScreen = false
    private var calculatedRows = false
    private var mStyle = ShimmerStyle.CONTENT_HEADER

    /**
     * colors holds the 36 gradient shades built by setupGradient. separatorColor is the flat fill
     * drawSeparator uses, and barHSVColor is the theme's base HSV.
     */
    private var colors: IntArray? = null
    private var separatorColor = 0
    private var barHSVColor: FloatArray? = null
    /**
     * When true, onDraw ends by invalidating, which schedules another frame.
     */
    private var mIsShimmering = false


    /**
     * RTL layouts mirror the whole view with scaleX = -1, so the bars and the direction of the
     * shimmer's motion flip on screen.
     */
    constructor(context: Context) : super(context) {
        setupGradient()
        if (QUtil.isRTL(context.resources)) {
            scaleX = -1f
        }
    }

    /**
     * Passes defStyle 0 so that the three-argument constructor does the setup.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setupGradient()
        val r = context.resources
        if (QUtil.isRTL(r)) {
            scaleX = -1f
        }
    }

    /**
     * Fills colors with 36 shades of the theme's bar color, one per 10 degrees of step angle,
     * varying only the value component. The angle is divided by 360 and then multiplied by PI, so
     * 0..350 maps onto 0..about 0.97 PI. The sine therefore rises from 0 to 1 and falls back,
     * raising value by up to 0.05. For example, step 90 gives PI/4, sin 0.707 and +0.035, while
     * step 180 gives PI/2 and +0.05. The theme is read on each call, and the array is allocated
     * once and then overwritten.
     */
    fun setupGradient() {
        separatorColor = (if (QThemeUtil.isDarkModeEnabled()) GUTTER_COLOR__DARK else GUTTER_COLOR__LIGHT)
        barHSVColor = if (QThemeUtil.isDarkModeEnabled()) BAR_HSV_COLOR__DARK else BAR_HSV_COLOR__LIGHT
        if (colors == null) {
            colors =
                IntArray(36)
        }

        val step = 10
        var stepAngle: Double = 0.0
        while (stepAngle < 360) {
            val stepAngleInRadians: Double = stepAngle / 360.0 * Math.PI

            var hsvColor = FloatArray(3)
            hsvColor[0] = barHSVColor!![0]
            hsvColor[1] = barHSVColor!![1]
            hsvColor[2] = (barHSVColor!![2] + Math.sin(stepAngleInRadians) * 0.05).toFloat()

            // The index is angle / 10, giving 0..35, which matches the array size.
            colors!![(stepAngle / step).toInt()] = Color.HSVToColor(hsvColor)
            stepAngle += 10.0
        }
    }

    /**
     * Returns a percentage of the width minus one leftMargin (not realWidth), rounded. For
     * example, width 1080, margin 48 and 80 percent give 825.6, which rounds to 826. It reads
     * width, so it is only meaningful after layout; setupRowSize calls it from onDraw. It uses
     * whatever leftMargin is set at call time.
     */
    private fun widthPercentToPx(percent: Int): Int {
        val fraction = (width - leftMargin).toFloat() * (percent.toFloat()) / 100
        return fraction.roundToInt()
    }

    /**
     * Resets the fields that styles change, except paraTopMargin, to their defaults, then chooses
     * bar lengths, photo size, separator height and whether rows repeat. onDraw runs it once per
     * style because the bar lengths depend on the measured width.
     */
    private fun setupRowSize() {
        fitToScreen = false
        separatorLineHeight = 0
        photoSize = 0
        leftMargin = MetricsUtil.dpToPx(16f)
        linesTopMargin = MetricsUtil.dpToPx(16f)
        paraBottomMargin = MetricsUtil.dpToPx(132f)
        when (mStyle) {
            // Answer-like rows: no photo, two bars starting right at the row top, and a 6 dp
            // separator with 184 dp above it.
            ShimmerStyle.ANSWER, ShimmerStyle.ANSWER_TAB, ShimmerStyle.SPACES -> {
                fitToScreen = true
                lenLinesWithPhoto = IntArray(0)
                lenLinesAfterPhoto = intArrayOf(widthPercentToPx(80), widthPercentToPx(70))
                separatorLineHeight = MetricsUtil.dpToPx(6f)
                linesTopMargin = 0
                paraBottomMargin = MetricsUtil.dpToPx(184f)
            }

            // Rows of a 36 dp circle with two bars beside it and two bars below, followed by a 6
            // dp separator.
            ShimmerStyle.SPACE, ShimmerStyle.STORY_LIST, ShimmerStyle.TOPIC, ShimmerStyle.PROFILE -> {
                fitToScreen = true
                lenLinesAfterPhoto = intArrayOf(widthPercentToPx(100), widthPercentToPx(75))
                lenLinesWithPhoto = intArrayOf(widthPercentToPx(75), widthPercentToPx(60))
                photoSize = MetricsUtil.dpToPx(36f)
                separatorLineHeight = MetricsUtil.dpToPx(6f)
            }

            // Compact rows: a photo with two bars beside it, nothing below, and a 1 dp separator
            // with 48 dp above it.
            ShimmerStyle.NOTIF_LIST -> {
                fitToScreen = true
                paraTopMargin = MetricsUtil.dpToPx(16f)
                paraBottomMargin = MetricsUtil.dpToPx(48f)
                lenLinesAfterPhoto = IntArray(0)
                lenLinesWithPhoto = intArrayOf(widthPercentToPx(100), widthPercentToPx(40))
                photoSize = MetricsUtil.dpToPx(36f)
                separatorLineHeight = MetricsUtil.dpToPx(1f)
            }

            // fitToScreen stays false and every row part is empty, so the single loop pass in
            // onDraw adds no shapes and the header draws everything.
            ShimmerStyle.SIDE_BAR -> {
                photoSize = MetricsUtil.dpToPx(0f)
                lenLinesWithPhoto = IntArray(0)
                lenLinesAfterPhoto = IntArray(0)
            }

            else -> {
                // These percentages are computed with the 16 dp leftMargin set above; the 25 dp
                // margin only moves where the bars are drawn. CONTENT_HEADER lands here and gets
                // three bars with no photo, no separator and no repetition.
                lenLinesAfterPhoto = intArrayOf(widthPercentToPx(70), widthPercentToPx(80), widthPercentToPx(60))
                lenLinesWithPhoto = IntArray(0)
                leftMargin = MetricsUtil.dpToPx(25f)
            }
        }
    }

    /**
     * Sets the flag and invalidates, which starts the self-renewing draw loop.
     */
    fun startShimmer() {
        mIsShimmering = true
        invalidate()
    }

    /**
     * Does not invalidate: the frame already drawn stays, and the next onDraw does not schedule
     * another.
     */
    fun stopShimmer() {
        mIsShimmering = false
    }

    /**
     * Row sizes depend on the style, so they are computed again at the next draw.
     */
    fun setStyle(style: ShimmerStyle) {
        mStyle = style
        calculatedRows = false
        invalidate()
    }

    /**
     * Order: lazily create the paint, size the rows if the style changed, draw the style's header,
     * then draw at least one row. Rows repeat while fitToScreen is set and the running bottom is
     * still above the view's height.
     */
    override fun onDraw(canvas: Canvas) {
        if (paint == null) {
            paint = Paint()
        }
        if (!calculatedRows) {
            setupRowSize()
            calculatedRows = true
        }
        var yOffset: Int = paraTopMargin

        // Headers start at different offsets: 0 for ANSWER, SPACE, TOPIC and SIDE_BAR, 10 dp for
        // ANSWER_TAB, and paraTopMargin for SPACES and PROFILE. CONTENT_HEADER and NOTIF_LIST have
        // no header, so their first row starts at paraTopMargin.
        when (mStyle) {
            ShimmerStyle.ANSWER -> yOffset = drawAnswerHeader(canvas, 0, realWidth)

            ShimmerStyle.ANSWER_TAB -> yOffset = drawAnswerTabHeader(canvas, MetricsUtil.dpToPx(10f), realWidth)

            ShimmerStyle.SPACES -> yOffset = drawSpacesHeader(canvas, yOffset, realWidth)

            ShimmerStyle.SPACE -> yOffset = drawSpaceHeader(canvas, 0, realWidth)

            ShimmerStyle.TOPIC -> yOffset = drawTopicHeader(canvas, 0, realWidth)

            ShimmerStyle.PROFILE -> yOffset = drawProfileHeader(canvas, yOffset, realWidth)

            ShimmerStyle.SIDE_BAR -> yOffset = drawSideBarHeader(canvas, 0, realWidth)

            else -> {}
        }
        // setGradientShader must run on every pass because the previous pass's separator cleared
        // the shader. The separator call puts paraBottomMargin above the band and paraTopMargin
        // below it, so the next row starts paraTopMargin under the band.
        do {
            setGradientShader()

            yOffset = drawPhotoWithLines(canvas, photoSize, yOffset, realWidth, indentLineTopOffset, lenLinesWithPhoto)

            yOffset = drawLines(canvas, yOffset, realWidth, lenLinesAfterPhoto)

            // Draw a separator
            yOffset = drawSeparator(canvas, yOffset, paraBottomMargin, paraTopMargin, separatorLineHeight)
        } while (yOffset < height && fitToScreen)

        // Each frame re-reads the clock in setGradientShader, so repeated invalidation animates
        // the gradient.
        if (mIsShimmering) {
            invalidate()
        }
    }

    /**
     * Shifts the gradient right by the fraction of the current 600 ms period that has elapsed,
     * times realWidth, then wraps around. For example, time mod 600 = 150 with realWidth 984 gives
     * 0.25 × 984 = 246 px. The gradient spans realWidth starting at leftMargin + shift. REPEAT
     * tiling continues it across every x, and the null positions space the 36 colors evenly. A new
     * shader is built on each call.
     */
    private fun setGradientShader() {
        val shift =
            ((System.currentTimeMillis() % ShimmerView.SHIMMER_TIME_MS).toFloat() / ShimmerView.SHIMMER_TIME_MS * realWidth).toInt()
        val mLinearGradient =
            LinearGradient(
                (shift + leftMargin).toFloat(),
                0f,
                (shift + leftMargin + realWidth).toFloat(),
                0f,
                colors ?: IntArray(0),
                null,
                Shader.TileMode.REPEAT
            )

        paint?.shader = mLinearGradient
    }

    /**
     * Draws one bar per length. The first bar's top is at yOffset + topMargin, and each bar runs
     * from leftMargin to leftMargin + length, capped at realWidth. Bars are lineHeight tall with
     * lineSeparation between them, but no gap after the last. Returns the bottom of the last bar.
     * Null or empty lengths return yOffset unchanged, without adding topMargin. Default arguments
     * read the fields at call time.
     */
    private fun drawLines(
        canvas: Canvas,
        yOffset: Int,
        realWidth: Int,
        lenLines: IntArray?,
        leftMargin: Int = this.leftMargin,
        lineHeight: Int = this.lineHeight,
        topMargin: Int = linesTopMargin
    ): Int {
        val lines = lenLines ?: return yOffset
        if (lines.isEmpty()) return yOffset

        var yOffset = yOffset
        yOffset += topMargin
        for (i in lines.indices) {
            // The cap is realWidth, not width - leftMargin. With width 1080 and margin 48, a 100
            // percent bar reaches 1032 + 48 = 1080 and is clipped to 984.
            val len = ((lines[i] + leftMargin).coerceAtMost(realWidth))
            paint?.let {
                canvas.drawRect(leftMargin.toFloat(), yOffset.toFloat(), len.toFloat(), (yOffset + lineHeight).toFloat(), it)
            }
            yOffset += lineHeight
            if (i < lines.size - 1) {
                yOffset += lineSeparation
            }
        }

        return yOffset
    }

    /**
     * Draws an optional photo at leftMargin, photoTopMargin below yOffset, then bars starting
     * photoLineMargin to its right and indentLineTopOffset below the photo top. Returns the lower
     * of the photo's bottom and the bars' bottom. A photoSize of 0 skips the photo but still
     * shifts the bars right by photoLineMargin. The photo is a circle by default, otherwise a
     * square, rounded when a corner radius is given and outlined when a border width is also
     * given.
     */
    private fun drawPhotoWithLines(
        canvas: Canvas,
        photoSize: Int,
        yOffset: Int,
        realWidth: Int,
        indentLineTopOffset: Int = this.indentLineTopOffset,
        lenLinesWithPhoto: IntArray? = null,
        isPhotoCircular: Boolean = this.isPhotoCircular,
        cornerRadiusForRoundRect: Int? = null,
        lineHeight: Int = this.lineHeight,
        photoTopMargin: Int = this.photoTopMargin,
        borderWidthForRoundRect: Int? = null
    ): Int {
        if (photoSize != 0) {
            if (isPhotoCircular) {
                // Half the size is rounded, e.g. 25 px gives 12.5, which rounds to 13.
                val radius = (photoSize.toFloat() / 2).roundToInt()
                paint?.let {
                    canvas.drawCircle((leftMargin + radius).toFloat(), (yOffset + radius + photoTopMargin).toFloat(), radius.toFloat(), it)
                }
            } else {
                paint?.let {
                    val left = leftMargin.toFloat()
                    val top = (yOffset + photoTopMargin).toFloat()
                    val right = (leftMargin + photoSize).toFloat()
                    val bottom = (yOffset + photoTopMargin + photoSize).toFloat()
                    if (cornerRadiusForRoundRect == null) {
                        canvas.drawRect(left, top, right, bottom, it)
                    } else {
                        val radiusX = cornerRadiusForRoundRect.toFloat()
                        val radiusY = cornerRadiusForRoundRect.toFloat()
                        canvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, it)
                        if (borderWidthForRoundRect != null) {
                            val strokeWith = borderWidthForRoundRect.toFloat()
                            // The outline uses its own paint, so the shared paint's fill and
                            // shader stay untouched. Its color depends on the theme, and the
                            // stroke is centered on the photo's edge.
                            val outlinePaint = Paint()
                            outlinePaint.style = Paint.Style.STROKE
                            outlinePaint.color = if (QThemeUtil.isDarkModeEnabled()) Color.BLACK else Color.WHITE
                            outlinePaint.strokeWidth = strokeWith
                            canvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, outlinePaint)
                        }
                    }
                }
            }
        }
        // bottom of the photo; the lines beside it may reach further down
        var yEnd = (yOffset + photoTopMargin + photoSize).toFloat().roundToInt()
        val linesLeftMargin = photoSize + leftMargin + photoLineMargin
        val yEnd2 =
            drawLines(
                canvas,
                yOffset + photoTopMargin,
                realWidth,
                lenLinesWithPhoto,
                leftMargin = linesLeftMargin,
                lineHeight = lineHeight,
                topMargin = indentLineTopOffset
            )
        // Example: a 36 dp photo beside two 10 dp bars with a 10 dp gap. The bars end at 30 dp and
        // the photo at 36 dp, so 36 dp is returned.
        if (yEnd <= yEnd2) {
            yEnd = yEnd2
        }
        return yEnd
    }

    /**
     * Draws a full-width band separatorLineHeight tall, offsetAbove below yOffset, and returns the
     * y that lies offsetBelow past its bottom. A height of 0 draws nothing and returns yOffset
     * without either offset. Afterward the paint has no shader and the color LINE_COLOR_WHITE, so
     * any shape drawn before the next setGradientShader uses that flat color.
     */
    private fun drawSeparator(
        canvas: Canvas,
        yOffset: Int,
        offsetAbove: Int,
        offsetBelow: Int,
        separatorLineHeight: Int = this.separatorLineHeight
    ): Int {
        if (separatorLineHeight != 0) {
            var yOffset = yOffset
            paint?.shader = null // the separator is drawn in a flat color, not the gradient
            yOffset += offsetAbove
            paint?.color = separatorColor
            paint?.let {
                canvas.drawRect(
                    0f,
                    yOffset.toFloat(),
                    width.toFloat(),
                    (yOffset + separatorLineHeight).toFloat(),
                    it
                )
            }
            paint?.color = LINE_COLOR_WHITE
            yOffset += separatorLineHeight
            yOffset += offsetBelow
            return yOffset
        }
        return yOffset
    }

    /**
     * Layout: a 24 dp photo with one bar 7 dp down beside it, then a 1 dp separator, two bars, a
     * 30 dp gap, the action bar, and a separator of the style's row height with 12 dp above it.
     */
    private fun drawAnswerTabHeader(canvas: Canvas, yOffset: Int, realWidth: Int): Int {
        var yOffset = yOffset
        setGradientShader()
        yOffset = drawPhotoWithLines(canvas, MetricsUtil.dpToPx(24f), yOffset, realWidth, MetricsUtil.dpToPx(7f), intArrayOf(widthPercentToPx(75)))
        yOffset = drawSeparator(canvas, yOffset, MetricsUtil.dpToPx(10f), paraTopMargin, MetricsUtil.dpToPx(1f))

        setGradientShader()
        yOffset = drawLines(canvas, yOffset, realWidth, intArrayOf(widthPercentToPx(80), widthPercentToPx(50)))
        yOffset += MetricsUtil.dpToPx(30f)
        yOffset = drawActionBar(canvas, yOffset)
        yOffset = drawSeparator(canvas, yOffset, MetricsUtil.dpToPx(12f), paraTopMargin)

        return yOffset
    }

    private fun drawSpaceHeader(canvas: Canvas, yOffset: Int, realWidth: Int): Int {
        var yOffset = yOffset
        // Its return value is discarded, so this 75 dp band starts at the top and the content is
        // positioned independently. The 72 dp square placed 38 dp down overlaps the band's lower
        // part. This call also clears the shader, which setGradientShader restores before the
        // square is drawn.
        drawSeparator(canvas, yOffset, 0, 0, MetricsUtil.dpToPx(75f)) // thicker separator for SPACE overview

        yOffset += MetricsUtil.dpToPx(38f)
        val photoSize = MetricsUtil.dpToPx(72f)
        val cornerRadius = MetricsUtil.dpToPx(24f)
        val borderWidth = MetricsUtil.dpToPx(2f)
        setGradientShader()
        // No bar lengths are passed, so only the rounded, outlined square is drawn and its bottom
        // is returned.
        yOffset =
            drawPhotoWithLines(
                canvas,
                photoSize,
                yOffset,
                realWidth,
                isPhotoCircular = false,
                cornerRadiusForRoundRect = cornerRadius,
                borderWidthForRoundRect = borderWidth
            )
        yOffset = drawLines(canvas, yOffset, realWidth, intArrayOf(widthPercentToPx(60)), lineHeight = thickerLineHeight, topMargin = lineSeparation)
        yOffset = drawLines(canvas, yOffset, realWidth, intArrayOf(widthPercentToPx(80), widthPercentToPx(70)), topMargin = lineSeparation)
        yOffset = drawSeparator(canvas, yOffset, paraTopMargin, paraTopMargin)

        return yOffset
    }

    /**
     * Layout: a thick title bar and two bars, then three rows of a small rounded square with one
     * bar. The rows are split by 1 dp separators with 10 dp on each side, and the style's
     * separator follows.
     */
    private fun drawSpacesHeader(canvas: Canvas, yOffset: Int, realWidth: Int): Int {
        val separatorHeight = MetricsUtil.dpToPx(10f)
        var yOffset = yOffset
        setGradientShader()
        yOffset = drawLines(canvas, yOffset, realWidth, intArrayOf(widthPercentToPx(60)), lineHeight = thickerLineHeight)
        yOffset += lineSeparation
        yOffset = drawLines(canvas, yOffset, realWidth, intArrayOf(widthPercentToPx(80), widthPercentToPx(50)))
        yOffset += MetricsUtil.dpToPx(26f)
        // setGradientShader at the top of each iteration restores the gradient that the previous
        // separator removed.
        for (i in 0..2) {
            setGradientShader()
            yOffset =
                drawPhotoWithLines(
                    canvas,
                    MetricsUtil.dpToPx(24f),
                    yOffset,
                    realWidth,
                    MetricsUtil.dpToPx(7f),
                    intArrayOf(widthPercentToPx(65)),
                    isPhotoCircular = false,
                    cornerRadiusForRoundRect = MetricsUtil.dpToPx(8f),
                    photoTopMargin = 0
                )
            if (i < 2) { // no separator needed after last one
                yOffset = drawSeparator(canvas, yOffset, separatorHeight, separatorHeight, MetricsUtil.dpToPx(1f))
            }
        }
        yOffset = drawSeparator(canvas, yOffset, separatorHeight, paraTopMargin)

        return yOffset
    }

    /**
     * The name bar and the two bars beneath it sit to the right of the 80 dp photo. The name bar
     * is drawn separately because it is thicker, and its bottom is discarded. Its left margin
     * equals the one drawPhotoWithLines computes, so all three bars line up.
     */
    private fun drawProfileHeader(canvas: Canvas, yOffset: Int, realWidth: Int): Int {
        var yOffset = yOffset
        val profilePhotoSize = MetricsUtil.dpToPx(80f)
        setGradientShader()

        // name line beside the photo
        drawLines(
            canvas,
            yOffset + photoTopMargin,
            realWidth,
            intArrayOf(widthPercentToPx(40)),
            leftMargin = leftMargin + profilePhotoSize + photoLineMargin,
            lineHeight = thickerLineHeight,
            topMargin = indentLineTopOffset
        )
        // The bars are pushed down past the name bar by thickerLineHeight + paraTopMargin. With a
        // 0 indent and a 16 dp paraTopMargin, the name bar spans 0 to 14 dp and the others start
        // at 30 and 50 dp, ending at 60 dp. The photo's 80 dp bottom is therefore returned.
        yOffset =
            drawPhotoWithLines(
                canvas,
                profilePhotoSize,
                yOffset,
                realWidth,
                indentLineTopOffset + thickerLineHeight + paraTopMargin,
                intArrayOf(widthPercentToPx(50), widthPercentToPx(65))
            )

        // others
        yOffset = drawLines(canvas, yOffset, realWidth, lenLinesAfterPhoto)
        // The separator has paraTopMargin on both sides, using the style's row separator height.
        yOffset = drawSeparator(canvas, yOffset, paraTopMargin, paraTopMargin)

        return yOffset
    }

    /**
     * Layout: a 60 dp rounded square with one thick bar beside it. The indent (60 − 14) / 2 = 23
     * dp centers the bar vertically, since 23 + 14 + 23 = 60 dp.
     */
    private fun drawTopicHeader(canvas: Canvas, yOffset: Int, realWidth: Int): Int {
        var yOffset = yOffset
        setGradientShader()
        yOffset += paraTopMargin
        val topicPhotoSize = MetricsUtil.dpToPx(60f)
        val topicPhotoCornerRadius = MetricsUtil.dpToPx(5f)
        yOffset =
            drawPhotoWithLines(
                canvas,
                topicPhotoSize,
                yOffset,
                realWidth,
                (topicPhotoSize - thickerLineHeight) / 2,
                intArrayOf(widthPercentToPx(50)),
                isPhotoCircular = false,
                cornerRadiusForRoundRect = topicPhotoCornerRadius,
                lineHeight = thickerLineHeight
            )
        yOffset = drawSeparator(canvas, yOffset, paraTopMargin, paraTopMargin)

        return yOffset
    }

    /**
     * Layout: two thick bars 28 dp below the top, a 24 dp gap, a 36 dp circle with two bars beside
     * it, two more bars 16 dp below, a 93 dp gap, the action bar, and a separator with 11 dp above
     * it.
     */
    private fun drawAnswerHeader(canvas: Canvas, yOffset: Int, realWidth: Int): Int {
        var yOffset = yOffset
        setGradientShader()
        yOffset =
            drawLines(
                canvas,
                yOffset,
                realWidth,
                intArrayOf(widthPercentToPx(60), widthPercentToPx(80)),
                topMargin = MetricsUtil.dpToPx(28f),
                lineHeight = thickerLineHeight
            )
        yOffset += MetricsUtil.dpToPx(24f)
        yOffset = drawPhotoWithLines(canvas, MetricsUtil.dpToPx(36f), yOffset, realWidth, indentLineTopOffset, intArrayOf(widthPercentToPx(75), widthPercentToPx(60)))
        yOffset = drawLines(canvas, yOffset, realWidth, intArrayOf(widthPercentToPx(100), widthPercentToPx(75)), topMargin = MetricsUtil.dpToPx(16f))
        yOffset += MetricsUtil.dpToPx(93f)
        yOffset = drawActionBar(canvas, yOffset)
        yOffset = drawSeparator(canvas, yOffset, MetricsUtil.dpToPx(11f), paraTopMargin)

        return yOffset
    }

    /**
     * Layout: 50 dp down, a 60 dp photo (circular per the field's value, with no bars beside it),
     * then a thick bar and two bars, each paraTopMargin below the previous block. There is no
     * separator.
     */
    private fun drawSideBarHeader(canvas: Canvas, yOffset: Int, realWidth: Int): Int {
        var yOffset = yOffset
        val photoSize = MetricsUtil.dpToPx(60f)
        yOffset += MetricsUtil.dpToPx(50f)
        setGradientShader()
        yOffset = drawPhotoWithLines(canvas, photoSize, yOffset, realWidth)
        yOffset = drawLines(canvas, yOffset, realWidth, intArrayOf(widthPercentToPx(60)), topMargin = paraTopMargin, lineHeight = thickerLineHeight)
        yOffset =
            drawLines(canvas, yOffset, realWidth, intArrayOf(widthPercentToPx(80), widthPercentToPx(65)), topMargin = paraTopMargin)

        return yOffset
    }

    /**
     * Draws three icon-and-bar pairs in a row. Each pair is a 24 dp circle, then a 50 dp bar
     * photoLineMargin to its right, with the same gap before the next pair, so pairs start 94 dp
     * apart. The bar is centered vertically on the icon: (24 − 10) / 2 = 7 dp down. Returns the
     * bottom of the icons, since the bars end above it.
     */
    private fun drawActionBar(canvas: Canvas, yOffset: Int): Int {
        val actionPhotoSize = MetricsUtil.dpToPx(24f)
        val actionContentWidth = MetricsUtil.dpToPx(50f)
        setGradientShader()

        var leftActionItemMargin = leftMargin
        val actionPhotoRadius = (actionPhotoSize.toFloat() / 2).roundToInt()
        val actionLineStart = yOffset + (actionPhotoSize - lineHeight) / 2
        val actionLineEnd = actionLineStart + lineHeight
        repeat(3) {
            paint?.let {
                // icon
                canvas.drawCircle((leftActionItemMargin + actionPhotoRadius).toFloat(), (yOffset + actionPhotoRadius).toFloat(), actionPhotoRadius.toFloat(), it)
                // line
                leftActionItemMargin += actionPhotoSize + photoLineMargin
                canvas.drawRect(leftActionItemMargin.toFloat(), actionLineStart.toFloat(), (leftActionItemMargin + actionContentWidth).toFloat(), actionLineEnd.toFloat(), it)
                // line margin
                leftActionItemMargin += actionContentWidth + photoLineMargin
            }
        }

        return yOffset + actionPhotoSize
    }

    companion object {
        /**
         * Color ints for the separator fill in each theme, and for the paint color that
         * drawSeparator leaves behind.
         */
        private const val GUTTER_COLOR__LIGHT = -0x191818
        private const val GUTTER_COLOR__DARK = -0xdbdbdc
        private const val LINE_COLOR_WHITE = -0xffff01
        /**
         * Length of one shimmer sweep in milliseconds, used as the modulus in setGradientShader.
         */
        private const val SHIMMER_TIME_MS = 600

        // HSV components of the shimmer bar color for the light and dark themes
        private val BAR_HSV_COLOR__LIGHT = floatArrayOf(0.5833f, 0.0086f, 0.9098f)
        private val BAR_HSV_COLOR__DARK = floatArrayOf(0f, 0f, 0.1412f)
    }
}
