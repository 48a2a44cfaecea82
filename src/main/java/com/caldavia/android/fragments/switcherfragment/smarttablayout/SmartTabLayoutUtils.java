/*
 * Connects the switcher fragment's view pager to a SmartTabLayout and keeps the two in step.
 * initSmartTabLayout must run first, since every other instance method uses the layout, pager and
 * provider it stores. It installs MyTabProvider as the source of tab views, adds a layout-change
 * listener built around StlTailor, and registers listeners that hide the keyboard while paging,
 * log taps and swipes, and on each page selection clear that tab's badge and select its fragment.
 * Theme recolouring stays off until one forced call turns it on.
 */
package com.caldavia.android.fragments.switcherfragment.smarttablayout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.components.activities.QuoraActivity;
import com.caldavia.android.controls.QTab;
import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.fragments.switcherfragment.SwitcherFragment;
import com.caldavia.android.fragments.switcherfragment.SwitcherTabData;
import com.caldavia.android.fragments.switcherfragment.SwitcherViewPager;
import com.caldavia.android.logging.ApiLogs;
import com.caldavia.android.util.QThemeUtil;
import com.caldavia.android.util.QUtil;

import java.util.ArrayList;

public class SmartTabLayoutUtils {
    private SwitcherViewPager mSwitcherViewPager;
    private SmartTabLayout mSmartTabLayout;
    private MyTabProvider mTabProvider = null;
    private Resources mResources;
    private SwitcherFragment mSwitcherFragment;
    private QTab mCsmType;
    private boolean themeHasSwitched = false;

    public SmartTabLayoutUtils(SwitcherFragment fragment, QTab csmType) {
        mCsmType = csmType;
        mResources = fragment.getResources();
        mSwitcherFragment = fragment;
    }

    public void initSmartTabLayout(LayoutInflater inflater, View view, SwitcherViewPager switcherViewPager) {
        mSwitcherViewPager = switcherViewPager;
        mSmartTabLayout = (SmartTabLayout) view.findViewById(R.id.smart_tab_layout_white);
        mTabProvider = new MyTabProvider(mSwitcherFragment, inflater, mSmartTabLayout);
        int color = QThemeUtil.getThemeColor(mSwitcherFragment.getContext(),
                R.attr.sub_navbar_selected_indicator_color);
        mSmartTabLayout.setSelectedIndicatorColors(color);
        // The custom provider is set inside setSmartTabLayout before the pager is attached below,
        // so the tabs are built by MyTabProvider.
        setSmartTabLayout();
        StlTailor stlTailor = new StlTailor(mSmartTabLayout, mSwitcherFragment.getActivity());
        StlOnLayoutChangeListener listener = new StlOnLayoutChangeListener(stlTailor);
        mSmartTabLayout.addOnLayoutChangeListener(listener);
        mSmartTabLayout.setViewPager(mSwitcherViewPager);

        mSmartTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                if (mSwitcherFragment != null) {
                    QBaseActivity activity = (QBaseActivity) mSwitcherFragment.getActivity();
                    if (activity != null) {
                        QUtil.hideKeyboard(activity);
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {
                // Logged as a swipe, but logClick skips a position equal to the last one it
                // logged, so a page already logged by the tap listener is not logged a second
                // time.
                LogSwitcherTabSwitch.logClick(getPositionForLogging(i),
                        SmartTabLayoutUtils.this,
                        LogSwitcherTabSwitch.TabSwitchGesture.SWIPE);
                mSwitcherFragment.getTabs().get(i).clearBadge();
                mSwitcherFragment.selectFragmentAt(i);
                updateSwitcherFragmentThemeIfNeeded(false);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        mSmartTabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int position) {
                LogSwitcherTabSwitch.logClick(getPositionForLogging(position),
                        SmartTabLayoutUtils.this,
                        LogSwitcherTabSwitch.TabSwitchGesture.TAP);
            }
        });
    }

    /**
     * Does nothing until called once with force true; from then on themeHasSwitched makes every
     * call repaint, including those from page selection and refreshSmartTabLayout. For example,
     * calls with false, true, false repaint on the second and third only.
     */
    public void updateSwitcherFragmentThemeIfNeeded(boolean force) {
        if (force || themeHasSwitched) {
            Context context = mSwitcherFragment.getContext();
            int bg = QThemeUtil.getThemeColor(context, R.attr.carded_feed_switcher_bg_color);
            int color = QThemeUtil.getThemeColor(context, R.attr.sub_navbar_selected_indicator_color);
            int selectedTextColor = QThemeUtil.getThemeColor(context, R.attr.sub_navbar_text_color_selected);
            int standardTextColor = QThemeUtil.getThemeColor(context, R.attr.sub_navbar_text_icon_color);

            mSmartTabLayout.setBackgroundColor(bg);
            mSmartTabLayout.setSelectedIndicatorColors(color);
            // Each tab first gets the standard colour, then the selected index is overridden, with
            // its icon taking the indicator colour rather than the selected text colour. A single
            // text colour replaces the state-based list from MyTabProvider, so afterwards colours
            // change only through this pass.
            for (int i = 0; i < mSwitcherFragment.getTabs().size(); i++) {
                // Assumes the layout holds at least as many tab views as the fragment has tabs.
                View view = mSmartTabLayout.getTabAt(i);
                TextView textView = view.findViewById(R.id.custom_text);
                ImageView iconView = view.findViewById(R.id.icon);
                Drawable background = QThemeUtil.getThemeDrawable(
                            mSmartTabLayout.getContext(), R.attr.bg_count_badge_border_gray_ultralight);
                view.findViewById(R.id.badge).setBackground(background);
                textView.setTextColor(standardTextColor);
                iconView.setColorFilter(standardTextColor);
                if (i == mSwitcherFragment.getSelectedTabIndex()) {
                    textView.setTextColor(selectedTextColor);
                    iconView.setColorFilter(color);
                }
            }
            themeHasSwitched = true;
        }
    }

    /**
     * In right-to-left layouts the position is mirrored around the main tab position: with a main
     * tab position of 4, position 1 becomes 3. Left-to-right positions pass through unchanged.
     */
    private int getPositionForLogging(int position) {
        return QUtil.isRTL(mResources)
                ? mSwitcherFragment.getMainTabPosition() - position
                : position;
    }

    private void setSmartTabLayout() {
        mSmartTabLayout.setCustomTabView(mTabProvider);
        // Keeps the provider reachable from the layout view itself under R.id.my_tab_provider.
        mSmartTabLayout.setTag(R.id.my_tab_provider, mTabProvider);
        refreshSmartTabLayout(mSwitcherViewPager.getCurrentItem());
    }

    public void displaySmartTabLayout() {
        mSmartTabLayout.setVisibility(View.VISIBLE);
    }

    public void hideSmartTabLayout() {
        mSmartTabLayout.setVisibility(View.GONE);
    }

    public void refreshSmartTabLayout(int position) {
        // Detaching and reattaching the pager makes the layout rebuild its tab views, which carry
        // the provider's colours, so the theme pass at the end reapplies the switched theme when
        // it is on. The page change is made without smooth scrolling.
        mSmartTabLayout.setViewPager(null);
        mSmartTabLayout.setViewPager(mSwitcherViewPager);
        mSwitcherViewPager.setCurrentItem(position, false);
        updateSwitcherFragmentThemeIfNeeded(false);
    }

    /**
     * Returns the title of the QTab given at construction only when the host activity is a
     * QuoraActivity; any other host, or none, gets the placeholder text.
     */
    private String getCurrentTabName() {
        QBaseActivity activity = (QBaseActivity) mSwitcherFragment.getActivity();
        if (!(activity instanceof QuoraActivity)) {
            return "<no title available>";
        }
        return mCsmType.getTitle();
    }

    public static boolean isEnabled() {
        return QSettings.ENABLE_SMART_TAB_LAYOUT.isEnabled();
    }

    public static class LogSwitcherTabSwitch {
        /**
         * Static, so a single last-logged position is shared by every SmartTabLayoutUtils; it
         * starts at -1 so the first valid position is always logged.
         */
        private static int mLastPosition = -1;

        /**
         * position is the logging position, mirrored in right-to-left layouts. It is recorded
         * before the range check, so an out-of-range position still suppresses an immediate repeat
         * of itself.
         */
        static void logClick(int position, SmartTabLayoutUtils smartTabLayout, TabSwitchGesture gesture) {
            if (position == mLastPosition) {
                return;
            }
            mLastPosition = position;
            ArrayList<SwitcherTabData> tabList = smartTabLayout.mSwitcherFragment.getTabs();
            // Mirroring is its own inverse, so this recovers the pager index of the tab.
            int tabIndex = smartTabLayout.getPositionForLogging(position);
            if ((tabList == null) || (tabList.size() <= tabIndex)) {
                return;
            }
            SwitcherTabData tab = tabList.get(tabIndex);
            ApiLogs.logSwitcherTabPress(
                    smartTabLayout.getCurrentTabName(),
                    tab.getTitle(),
                    tab.getUrl(),
                    position,
                    gesture.getName());
        }

        /**
         * The lowercase names are the gesture strings passed to the tab-press log.
         */
        public enum TabSwitchGesture {
            SWIPE("swipe"),
            TAP("tap");

            private final String name;

            TabSwitchGesture(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }
    }
}
