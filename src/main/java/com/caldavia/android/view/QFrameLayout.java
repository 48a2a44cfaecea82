/*
 * FrameLayout subclass that can move a child to index zero, so it is drawn first and sits behind
 * its siblings.
 */
package com.caldavia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class QFrameLayout extends FrameLayout {

	public QFrameLayout(Context context) {
		super(context);
	}
	
	public QFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public QFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Draws the child first, under its siblings.
	 */
	public void moveChildToBack(View child) {
		// Index 0 means the child is already at the back, and -1 means it is not a child, so
		// neither case removes or re-adds anything.
		if (indexOfChild(child) > 0) {
			removeView(child);
			addView(child, 0);
		}
	}
}
