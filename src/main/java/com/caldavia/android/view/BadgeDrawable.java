/*
 * Draws a count badge as a filled rounded rectangle with an outline and the number centred inside,
 * placed from the right edge of the drawable's bounds. setCount stores the text and turns drawing
 * on only for positive counts; every setter requests a redraw. draw measures the text on each call
 * and grows that box into the badge, so wider numbers give wider badges.
 */
package com.caldavia.android.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.caldavia.android.util.MetricsUtil;

public class BadgeDrawable extends Drawable {

	private float mTextSize;
	private Paint mBadgePaint;
	private Paint mTextPaint;
	private Paint mBorderPaint;
	private String mCount;
	private Rect mTextRect;
	private float mRadius;
	private boolean mWillDraw;

	public BadgeDrawable() {

		mTextRect = new Rect();
		mCount = "";
		mWillDraw = false;
		mTextSize = MetricsUtil.dpToPx(11);
		mBadgePaint = new Paint();
		mBadgePaint.setColor(Color.WHITE);
		mBadgePaint.setAntiAlias(true);
		mBadgePaint.setStyle(Paint.Style.FILL);
		mBorderPaint = new Paint();
		mBorderPaint.setARGB(255, 0xa7, 0x27, 0x22);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2);

		mTextPaint = new Paint();
		mTextPaint.setARGB(255, 0xa7, 0x27, 0x22);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Align.CENTER);

	}

	@Override
	public void draw(Canvas canvas) {

		if (!mWillDraw) {
			return;
		}

		mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTextRect);

		Rect bounds = getBounds();
		float width = bounds.right - bounds.left;
		float height = bounds.bottom - bounds.top;
		int offset = MetricsUtil.dpToPx(2);

		// Corner radius is a quarter of the height less one pixel; e.g. height 40 gives (20 - 1) /
		// 2 = 9.5.
		mRadius = (height / 2 - 1) / 2;

		// Text baseline; e.g. text height 12 and radius 9.5 gives (6 + 9.5 + 1) / 2 = 8.25.
		float y = ((mTextRect.bottom - mTextRect.top) / 2.0F + mRadius + 1) / 2;

		// Widen narrow text (e.g. a single digit) so the badge is at least as wide as it is tall
		int deltaX = mTextRect.height() > mTextRect.width() ? ((mTextRect.height() - mTextRect.width()) / 2) : 0;

		// Compound assignment onto the int rect truncates the float padding.
		mTextRect.left -= (mRadius / 2 + deltaX);
		mTextRect.right += (mRadius / 2 + deltaX);
		mTextRect.top -= offset;
		mTextRect.bottom += offset;

		float x = width + MetricsUtil.dpToPx(10) - mTextRect.width();

		// The measured box is relative to the text origin, so this offset puts it around text
		// drawn at baseline y.
		mTextRect.offset((int) x, (int) y);

		RectF rect = new RectF(mTextRect);

		canvas.drawRoundRect(rect, mRadius, mRadius, mBadgePaint);
		// Drawn after the fill so the outline stays on top.
		canvas.drawRoundRect(rect, mRadius, mRadius, mBorderPaint);
		canvas.drawText(mCount, rect.centerX(), y, mTextPaint);

	}

	public void setCount(int count) {

		mCount = Integer.toString(count);
		// Zero or negative counts hide the badge.
		mWillDraw = count > 0 ? true : false;

		invalidateSelf();

	}

	public void setBadgeColor(int color) {

		mBadgePaint.setColor(color);
		invalidateSelf();

	}

	public void setTextColor(int color) {

		mTextPaint.setColor(color);
		invalidateSelf();

	}

	@Override
	public int getOpacity() {

		return 0;

	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

}
