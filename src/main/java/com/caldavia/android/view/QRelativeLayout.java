package com.caldavia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The base layout of the first generation's screens, under which overlays are put back.
 */
public class QRelativeLayout extends RelativeLayout {

	public QRelativeLayout(Context context) {
		super(context);
	}

	public QRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draws the child first, under its siblings.
	 */
	public void moveChildToBack(View child) {
		if (indexOfChild(child) > 0) {
			removeView(child);
			addView(child, 0);
		}
	}
}
