/*
 * Builds the view for each tab of a SmartTabLayout from the SwitcherFragment's tab data at the
 * same position. Each tab shows a numeric badge or a badge dot, an optional icon fetched from a
 * URL, and a title whose colour follows the selected state. The two theme colours are read once in
 * the constructor and shared by the title colour list and the icon tint. The icon arrives
 * asynchronously, and its load callbacks are what make the tab layout visible, on success or on
 * failure.
 */
package com.caldavia.android.fragments.switcherfragment.smarttablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.fragments.QBaseFragment;
import com.caldavia.android.fragments.switcherfragment.SwitcherFragment;
import com.caldavia.android.fragments.switcherfragment.SwitcherTabData;
import com.caldavia.android.util.ImageUtil;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QThemeUtil;
import com.caldavia.android.util.QUtil;

class MyTabProvider implements SmartTabLayout.TabProvider {
    private final String TAG = "MyTabProvider";
    private final LayoutInflater mLayoutInflater;
    private final SmartTabLayout mTabs;
    /**
     * Read from the fragment's theme only at construction; the title ColorStateList and the tinted
     * icon copies both use this selected/unselected pair.
     */
    private SwitcherFragment mSwitcherFragment;
    private int mSwitcherSelectedColor;
    private int mSwitcherUnselectedColor;

    MyTabProvider(SwitcherFragment fragment, LayoutInflater inflater, SmartTabLayout tabs) {
        mSwitcherFragment = fragment;
        mLayoutInflater = inflater;
        mTabs = tabs;
        mSwitcherSelectedColor = QThemeUtil.getThemeColor(
                mSwitcherFragment.getContext(), R.attr.sub_navbar_text_color_selected);
        mSwitcherUnselectedColor = QThemeUtil.getThemeColor(
                mSwitcherFragment.getContext(), R.attr.navbar_text_color);
    }


    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        // The adapter argument is not consulted: position indexes the fragment's own tab list
        // directly, so that list must have an entry for every tab the layout asks for.
        SwitcherTabData tab = mSwitcherFragment.getTabs().get(position);
        // attachToRoot is false because the view is handed back to the tab layout to add rather
        // than attached here.
        View tabView = mLayoutInflater.inflate(R.layout.sf_smarttab_tab_white, container, false);
        TextView badge = tabView.findViewById(R.id.badge);
        FrameLayout iconContainer = tabView.findViewById(R.id.icon_container);
        View icon = tabView.findViewById(R.id.icon);
        View badgeDot = tabView.findViewById(R.id.badge_dot);
        TextView text = (TextView) tabView.findViewById(R.id.custom_text);
        // initBadge has to run before setIconVisibility, which decides how the icon is shown from
        // the badge's visibility.
        initBadge(badge, tab, badgeDot);
        loadIconImage(tab, iconContainer, mSwitcherFragment);
        setIconVisibility(icon, iconContainer, tab.getIconUrl(), badge);
        String title = tab.getTitle();
        text.setEllipsize(TextUtils.TruncateAt.END);
        initText(title, text);
        return tabView;
    }

    /**
     * Three cases: a visible count badge keeps the container shown but hides the icon; otherwise a
     * null or empty URL hides the whole container; otherwise icon and container are both shown.
     */
    private void setIconVisibility(View icon, View iconContainer, String iconUrl, View badge) {
        if (badge.getVisibility() == View.VISIBLE) {
            icon.setVisibility(View.GONE);
            iconContainer.setVisibility(View.VISIBLE);
        } else  if (iconUrl == null || iconUrl.isEmpty()) {
            iconContainer.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            iconContainer.setVisibility(View.VISIBLE);
        }
    }

    private void initText(String text, TextView textView) {
        textView.setText(text);
        // Each row of states pairs with the colour at the same index, and the minus sign negates
        // the attribute, so the second row matches any view that is not selected.
        int[][] states = {
                {android.R.attr.state_selected},
                {-android.R.attr.state_selected },
        };
        int[] colors = {
                mSwitcherSelectedColor,
                mSwitcherUnselectedColor,
        };
        ColorStateList myList = new ColorStateList(states, colors);
        textView.setTextColor(myList);
    }

    /**
     * The icon is sized to a square from the dimension resource before the URL check, so it gets
     * that size even when no image is loaded.
     */
    private void loadIconImage(final SwitcherTabData tab, final View iconContainer, QBaseFragment fragment) {
        final ImageView icon = iconContainer.findViewById(R.id.icon);
        final Resources resources = Quora.context.getResources();
        final int iconSize = resources.getDimensionPixelSize(R.dimen.switcher_tab_cards_icon_size);
        final ViewGroup.LayoutParams imageLayoutParams = icon.getLayoutParams();
        imageLayoutParams.width = iconSize;
        imageLayoutParams.height = iconSize;
        icon.setLayoutParams(imageLayoutParams);

        String url = tab.getIconUrl();
        if (url == null || url.isEmpty()) {
            return;
        }
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        ImageUtil.loadUrlIntoImageView(context, url, icon, new ImageUtil.AsyncImageLoadCallback() {

            @Override
            public void onLoadFailed(Exception e) {
                // A failed load still reveals the tab layout, so the tabs appear without this
                // icon.
                mTabs.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResourceReady(Drawable drawable) {
                // Once the fragment is detached the result is dropped and the layout's visibility
                // is left as it was.
                if (fragment.isDetached()) {
                    return;
                }
                // Only bitmap results are recoloured into a selected/unselected state list; other
                // drawable types are shown untinted.
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable d = (BitmapDrawable) drawable;
                    drawable = customizeImageIcon(resources, d);
                }
                icon.setImageDrawable(drawable);
                mTabs.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Two mutable copies give each state its own drawable and filter; SRC_ATOP paints the colour
     * only over the icon's opaque pixels. The selected entry goes before WILD_CARD because a
     * StateListDrawable uses the first matching entry and the wildcard matches every state. If
     * anything throws, the list is returned with whatever states were added.
     */
    private Drawable customizeImageIcon(Resources resources, BitmapDrawable bitmapDrawable) {
        StateListDrawable d = new StateListDrawable();
        try {
            BitmapDrawable selected = copyBitmap(bitmapDrawable, resources);
            BitmapDrawable unselected = copyBitmap(bitmapDrawable, resources);
            final int color = mSwitcherSelectedColor;
            final int colorUnselected = mSwitcherUnselectedColor;
            selected.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            unselected.setColorFilter(colorUnselected, PorterDuff.Mode.SRC_ATOP);
            d.addState(new int[]{android.R.attr.state_selected}, selected);
            d.addState(StateSet.WILD_CARD, unselected);
        } catch (Exception e) {
            QLog.e(TAG, "Failsafe caught in tab provider ", e);
        }
        return d;
    }

    private BitmapDrawable copyBitmap(BitmapDrawable bitmapDrawable, Resources resources) {
        Bitmap bitmap = bitmapDrawable.getBitmap();
        return new BitmapDrawable(resources,
                bitmap.copy(bitmap.getConfig(), true));
    }

    /**
     * With a count of zero or less nothing is changed. With a positive count the dot takes
     * priority over the number; for example a count of 3 without a dot shows "3", formatted for
     * the system locale.
     */
    private void initBadge(TextView badge, SwitcherTabData tab, View badgeDot) {
        int count = tab.getBadgeCount();
        if (count > 0) {
            if (tab.hasBadgeDot()) {
                badgeDot.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.VISIBLE);
                badge.setText(String.format(QUtil.getSystemLocale(), "%d", count));
            }
        }
    }
}
