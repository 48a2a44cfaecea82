/*
 * Temporarily forces a requested screen orientation on one activity, and later puts back whatever
 * orientation that activity requested before.
 */
package com.caldavia.android.pages.impl.utils;

import android.content.pm.ActivityInfo;

import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.util.QUtil;

public class ManageOrientation {
    private static final String TAG = QUtil.makeTagName(ManageOrientation.class);

    private QBaseActivity mQba;
    /**
     * Guards against nesting: while true, further setOrientation calls are ignored, so the saved
     * value is never overwritten by the forced one.
     */
    private boolean mOrientationSet = false;
    private int mOrientation;

    public ManageOrientation(QBaseActivity qba) {
        mQba = qba;
    }

    public void setOrientationPortrait() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setOrientation(int orientation) {
        if (mOrientationSet) {
            return;
        }
        mOrientationSet = true;
        mOrientation = mQba.getRequestedOrientation();
        mQba.setRequestedOrientation(orientation);
    }

    /**
     * Does nothing unless an orientation is currently forced.
     */
    public void restoreOrientation() {
        if (mOrientationSet) {
            mOrientationSet = false;
            mQba.setRequestedOrientation(mOrientation);
        }
    }
}
