package com.caldavia.android.controls;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.caldavia.android.R;
import com.caldavia.android.components.activities.QuoraActivity;
import com.caldavia.android.experiments.QExperiments;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deals with everything related to the bottom tabs,
 * such as presence,
 * listeners on user clicks,
 * translation (message handler)
 * badge counts (message handler)
 */

public class BottomBar {
    private static final String TAG = BottomBar.class.getSimpleName();

    private QuoraActivity mQuoraActivity;
    private TabLayout bottomTabs;
    private HashMap<QTab, TextView> badgeViews = new HashMap<>();
    private ArrayList<QTab> mCurrentQTabs;

    private long badgeTimestamp = 0;

    public BottomBar(QuoraActivity quoraActivity) {
        this.mQuoraActivity = quoraActivity;
        setupBottomTabs();
    }

    /**
     * Generates an ArrayList of each tab represented as a QTab.
     * @return ArrayList<QTab>
     */
    private static ArrayList<QTab> createBottomTabList() {
        ArrayList<QTab> qTabs = new ArrayList<QTab>();
        qTabs.add(QTab.FEED);
        qTabs.add(QTab.ANSWER);
        if (QExperiments.spacesTabEnabled()) {
            qTabs.add(QTab.SPACES);
        }
        qTabs.add(QTab.NOTIFS);
        if (!QExperiments.useSideBar()) {
            qTabs.add(QTab.PROFILE);
        }
        return qTabs;
    }

    /**
     * Getter for number of current tabs
     * @return int
     */
    public int getNumBottomTabs() {
        return bottomTabs.getTabCount();
    }

    /**
     * Getter for list of current tabs
     * @return List<QTab>
     */
    public List<QTab> getCurrentQTabs() {
        if (mCurrentQTabs == null) {
            mCurrentQTabs = createBottomTabList();
        }
        return mCurrentQTabs;
    }

    private void setupBottomTabs() {
        mQuoraActivity.findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        bottomTabs = (TabLayout) mQuoraActivity.findViewById(R.id.bottom_tabs);
        bottomTabs.setVisibility(View.VISIBLE);
        createBottomTabs();
    }

    private void createBottomTabs() {
        for (QTab qTab : getCurrentQTabs()) {
            TabLayout.Tab tabItem = createBottomTab(qTab);
            bottomTabs.addTab(tabItem);
        }
    }

    private TabLayout.Tab createBottomTab(QTab qTab) {
        String tabTitle = qTab.getTitle();
        int drawableId = qTab.getDrawableId();

        Tab customView = new Tab(mQuoraActivity);
        Resources res = mQuoraActivity.getResources();

        customView.setTabImageResource(drawableId);
        customView.setIconVisibility(View.VISIBLE);
        customView.setText(tabTitle);
        customView.setTextVisibility(View.VISIBLE);
        customView.setTextColor(res.getColorStateList(R.color.bottom_tab_text));

        // Add this tab's badge view
        TextView badge = getTabBadge(customView);
        badgeViews.put(qTab, badge);

        // Intializing custom tab and mapping to QTab
        TabLayout.Tab tabItem = bottomTabs.newTab();
        tabItem.setCustomView(customView);
        tabItem.setTag(qTab.name()); // The tag holds the QTab name

        return tabItem;
    }

    /* Sets up callback functions for tab on-click actions */
    public void setupBottomTabsListener(TabLayout.OnTabSelectedListener listener) {
        bottomTabs.addOnTabSelectedListener(listener);
    }

    /* Store translations for certain values */
    public void storeTabTitles(JSONObject body) {
        try {
            String language = body.optString("language");
            if (!"".equals(language)) {
                body.remove("language");
            }

            boolean shouldUpdateTabs = false;
            for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                String key = it.next();

                // labels are serialized as JSONObject
                if (body.get(key) instanceof JSONObject) {
                    JSONObject value = body.getJSONObject(key);
                    if (!"".equals(language)) {
                        key += "_" + language;
                    }

                    // check if we have a new or altered value
                    JSONObject oldValue = QKeyValueStore.getJSONObject(key);
                    if (oldValue != null && value.toString().equals(oldValue.toString())) {
                        continue;
                    }

                    // we have a new or altered value; save it
                    shouldUpdateTabs = true;
                    QKeyValueStore.setJSONObject(key, value);
                }
            }

            if (shouldUpdateTabs) {
                updateTabTitles();
            }
        } catch (JSONException e) {
            QLog.cl(TAG, e);
        }
    }

    /* Update the text for each tab label based on the QKeyValueStore */
    private void updateTabTitles() {
        List<QTab> currentTabs = getCurrentQTabs();
        for (int i = 0; i < currentTabs.size(); i++) {
            QTab qTab = currentTabs.get(i);
            View customView = getTabAt(i).getCustomView();
            ((Tab) customView).setText(qTab.getTitle());
        }
    }

    /**
     * Get the label for the tab of the given type
     * @param qTab
     * @return String
     */
    public String getTabTitle(QTab qTab) {
        View customView = getTabForType(qTab).getCustomView();
        return ((Tab) customView).getText();
    }

    /**
     * Get the badge view inside the given tab view
     * @param tabCustomView
     * @return TextView
     */
    private TextView getTabBadge(Tab tabCustomView) {
        return (TextView) tabCustomView.findViewById(R.id.badge);
    }

    /**
     * Set the badge for the tab associated with tabType
     * @param qTab
     * @param value
     */
    private void setTabBadge(QTab qTab, String value) {
        TextView badge = badgeViews.get(qTab);
        if (badge != null) {
            badge.setText(value);
            if (!"".equals(value) && !"0".equals(value)) {
                if (badge.getVisibility() != View.VISIBLE) {
                    badge.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (badge.getVisibility() == View.VISIBLE) {
                    badge.setVisibility(View.GONE);
                }
            }
        }
    }

    /* Update the badges for all tabs based on the response body */
    public void setTabBadges(JSONObject body) throws JSONException {
        boolean debug = body.optBoolean("debug");
        long timestamp = body.getLong("timestamp");
        if (debug || timestamp > this.badgeTimestamp) {
            this.badgeTimestamp = timestamp;
            setTabBadge(QTab.FEED, body.optString("feed"));
            setTabBadge(QTab.ANSWER, body.optString("openqs"));
            setTabBadge(QTab.SPACES, body.optString("spaces"));
            setTabBadge(QTab.NOTIFS, body.optString("notifs"));
            String profilePhotoBadge = body.optString("profile");
            if (QExperiments.useSideBar()) {
                mQuoraActivity.getNavBar().setProfilePhotoBadge(profilePhotoBadge);
            } else {
                setTabBadge(QTab.PROFILE, profilePhotoBadge);
            }
        }
    }

    public TabLayout.Tab getTabAt(int position) {
        return bottomTabs.getTabAt(position);
    }

    public QTab getTabTypeAt(int position) {
        TabLayout.Tab tab = getTabAt(position);

        Object tag = tab.getTag();
        if (tag == null) {
            throw new IllegalArgumentException(TAG + "No tag set for tab at position " + position);
        }
        return QTab.valueOf(tag.toString());
    }

    public TabLayout.Tab getTabForType(QTab qTab) {
        TabLayout.Tab tab;
        for (int i = 0; i < bottomTabs.getTabCount(); i++) {
            tab = bottomTabs.getTabAt(i);
            if (tab != null && qTab.name().equals(tab.getTag())) {
                return tab;
            }
        }
        QLog.cl(TAG, "Request for missing tab type " + qTab.name());
        return null;
    }

    /**
     * Gets the position of the currently selected tab
     * @return int
     */
    public int getSelectedTabPosition() {
        return bottomTabs.getSelectedTabPosition();
    }

    /**
     * Gets the type of the currently selected tab
     * @return QTab
     */
    public QTab getSelectedTabType() {
        int selectedPosition = bottomTabs.getSelectedTabPosition();
        return getTabTypeAt(selectedPosition);
    }

    public void setTabMode(int mode) {
        bottomTabs.setTabMode(mode);
    }

    public void refreshBottomTabs() {
        bottomTabs.removeAllTabs();
        mCurrentQTabs = null;

        createBottomTabs();
    }

}
