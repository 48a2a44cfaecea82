package com.caldavia.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh container around a page's web view (qwvf_layout).
 */
public class QSwipeRefreshLayout extends SwipeRefreshLayout {

    public QSwipeRefreshLayout(Context context) {
        super(context);
    }

    public QSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
