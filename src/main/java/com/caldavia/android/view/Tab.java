/*
 * Builds a bottom tab in code as a vertical, centred LinearLayout. It holds an ImageView inside a
 * FrameLayout that carries the badge_wrapper id, then a TextView that starts GONE when iconOnly is
 * true. Every public method forwards to one of the two views, so callers style the tab after it is
 * constructed. setTextVisibility can show the title again even on an icon-only tab.
 */
package com.caldavia.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavia.android.R;

/**
 * A bottom tab of the first generation's main screen: an icon (in badge_wrapper, which a badge
 * can be put over) above a title, which an icon-only tab does not show.
 */
public class Tab extends LinearLayout {
    private final ImageView icon;
    private final TextView text;

    public Tab(Context context, boolean iconOnly) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The wrapper is the icon's direct parent, so a badge added to it stacks over the icon;
        // findViewById(R.id.badge_wrapper) locates it.
        FrameLayout badgeWrapper = new FrameLayout(context);
        badgeWrapper.setId(R.id.badge_wrapper);
        icon = new ImageView(context);
        // ImageView honours setMaxWidth and setMaxHeight only while adjustViewBounds is on, and it
        // keeps the icon's aspect ratio as it shrinks.
        icon.setAdjustViewBounds(true);
        badgeWrapper.addView(icon, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(badgeWrapper, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setVisibility(iconOnly ? GONE : VISIBLE);
        addView(text, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTabImageResource(int resId) {
        icon.setImageResource(resId);
    }

    public void setIconVisibility(int visibility) {
        icon.setVisibility(visibility);
    }

    public void setIconMaxWidth(int width) {
        icon.setMaxWidth(width);
    }

    public void setIconMaxHeight(int height) {
        icon.setMaxHeight(height);
    }

    /**
     * The cast holds because the constructor gave the icon FrameLayout.LayoutParams, a
     * MarginLayoutParams. Editing margins in place does not lay the view out again, hence
     * requestLayout.
     */
    public void setIconMargin(int left, int top, int right, int bottom) {
        ((MarginLayoutParams) icon.getLayoutParams()).setMargins(left, top, right, bottom);
        icon.requestLayout();
    }

    public void setIconPadding(int left, int top, int right, int bottom) {
        icon.setPadding(left, top, right, bottom);
    }

    public void setText(String title) {
        text.setText(title);
    }

    public void setTextVisibility(int visibility) {
        text.setVisibility(visibility);
    }

    public void setTextSize(float size) {
        text.setTextSize(size);
    }

    public void setTextColor(ColorStateList colors) {
        text.setTextColor(colors);
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        text.setPadding(left, top, right, bottom);
    }
}
