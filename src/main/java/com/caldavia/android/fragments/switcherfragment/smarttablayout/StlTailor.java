/*
 * Sets the horizontal padding of every tab in a SmartTabLayout from the widths the tabs currently
 * have. When all tabs plus a minimum padding on each side fit in the display width, the leftover
 * width is split evenly between them; otherwise each tab gets a fixed padding and the strip
 * scrolls. The widths come from the last layout pass, so the result only makes sense once the tabs
 * have been laid out.
 */
package com.caldavia.android.fragments.switcherfragment.smarttablayout;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.caldavia.android.R;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

class StlTailor {
    private static final String TAG = QUtil.makeTagName(StlTailor.class);
    private SmartTabLayout mSmartTabLayout;
    private Activity mActivity;

    StlTailor(SmartTabLayout smartTabLayout, Activity activity) {
        mSmartTabLayout = smartTabLayout;
        mActivity = activity;
    }

    void adjustSwitcherTabs() {
        if (mActivity == null) {
            return;
        }
        Resources resources = mActivity.getResources();
        // The full display width is used, not the width of the tab layout itself.
        final int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();

        int totalTabsPhysicalWidth = 0;
        int tabCount = 0;
        // The layout's first child is expected to be the strip holding one child per tab; without
        // it tabCount stays 0 and no tab is padded.
        View tabStrip = mSmartTabLayout.getChildAt(0);
        if (tabStrip instanceof ViewGroup) {
            tabCount = ((ViewGroup)tabStrip).getChildCount();
        } else {
            QLog.fatal(TAG, "No tab strip found in smart tab layout");
        }

        int dotWidth = resources.getDimensionPixelSize(R.dimen.pin_right_margin);
        for (int i = 0; i < tabCount; ++i) {
            View tab = mSmartTabLayout.getTabAt(i);
            View textView = tab.findViewById(R.id.custom_text);
            View dotView = tab.findViewById(R.id.icon_container);
            totalTabsPhysicalWidth += textView.getWidth() + dotView.getWidth();
            if (dotView.getWidth() != 0) {
                totalTabsPhysicalWidth += dotWidth;
            }
        }
        int minPadding = resources.getDimensionPixelSize(R.dimen.min_padding);
        // Spread the free width evenly when every tab fits with at least the minimum padding
        boolean usePadding = tabCount > 0
                && minPadding * 2 * tabCount + totalTabsPhysicalWidth <= screenWidth;

        if (usePadding) {
            // For example, with a display 1080 wide, tabs measuring 600 in total, 4 tabs and a
            // minimum padding of 16, 128 + 600 fits, so each side gets (1080 - 600) / 4 / 2 = 60;
            // integer division drops any remainder.
            int sizeWithoutPadding = screenWidth - totalTabsPhysicalWidth;
            int padding = sizeWithoutPadding / tabCount / 2;
            setTabsPadding(padding, padding, tabCount);
        } else {
            int pinPadding = resources.getDimensionPixelSize(R.dimen.pin_padding);
            setTabsPadding(pinPadding, pinPadding, tabCount);
        }

        // The scroll is reset to the start only when it is less than one layout width.
        if ((tabCount > 0) && (mSmartTabLayout.getScrollX() < mSmartTabLayout.getWidth())) {
            mSmartTabLayout.setScrollX(0);
        }
    }

    private void setTabsPadding(int startPadding, int endPadding, int tabCount) {
        for (int i = 0; i < tabCount; ++i){
            View tab = mSmartTabLayout.getTabAt(i);
            View dotView = tab.findViewById(R.id.badge_dot);
            int dotWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.pin_right_margin);
            int paddingEnd;
            // When the badge dot has a width, the end padding shrinks by that width plus the
            // margin dimension, so the dot takes its room out of the end padding.
            if (dotView.getWidth() == 0) {
                paddingEnd = endPadding;
            } else {
                paddingEnd = endPadding - dotView.getWidth() - dotWidth;
            }
            // Padding and margins are rewritten only when some value differs, so a call whose
            // results are unchanged leaves the views untouched.
            if (tab.getPaddingStart() != startPadding
                    || tab.getPaddingTop() != 0
                    || tab.getPaddingEnd() != paddingEnd
                    || tab.getPaddingBottom() != 0) {
                tab.setPaddingRelative(startPadding, 0, paddingEnd, 0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tab.getLayoutParams();
                layoutParams = QUtil.setMargins(layoutParams, 0, 0, 0, 0);
                tab.setLayoutParams(layoutParams);
            }
        }
    }
}
