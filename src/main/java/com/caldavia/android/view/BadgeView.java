/*
 * Builds its frame and badge once, in the constructor, and keeps the last margins asked for in two
 * fields. setBadgeMargin applies them only while the badge sits in a FrameLayout; show and hide
 * only switch visibility.
 */
package com.caldavia.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldavia.android.util.MetricsUtil;

/**
 * A count badge on the top right corner of a target view. The target is put in a frame that takes
 * its place in its parent, and the badge is drawn over it; it stays hidden until shown.
 */
public class BadgeView extends TextView {
    private int horizontalMargin = MetricsUtil.dpToPx(5);
    private int verticalMargin = MetricsUtil.dpToPx(5);

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) target.getParent();
        // A target with no parent gets no frame, so the badge is never attached and its margins
        // are only stored.
        if (parent != null) {
            int index = parent.indexOfChild(target);
            // The index and layout params are read before removal so the frame takes the target's
            // exact slot and size.
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(context);
            parent.addView(frame, index, params);
            frame.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
        }
        // Applies the default 5 dp: a top margin and a right margin that push the badge in from
        // the corner.
        setBadgeMargin(horizontalMargin, verticalMargin);
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.setMargins(0, vertical, horizontal, 0);
            setLayoutParams(params);
        }
    }

    public int getVerticalBadgeMargin() {
        return verticalMargin;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * The animate flag changes nothing; both overloads act at once.
     */
    public void show(boolean animate) {
        show();
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void hide(boolean animate) {
        hide();
    }
}
