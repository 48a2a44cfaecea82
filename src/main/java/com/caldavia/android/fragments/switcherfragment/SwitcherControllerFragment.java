/*
 * Hosts a swipeable set of web-view tabs with a tab bar for one base URL. It forwards lifecycle,
 * visibility, loading and JavaScript calls to the selected tab's controller, or to the first
 * tab's. The tab list arrives as JSON through setSwitcherBar and is cached in a key-value store
 * under a key derived from the base URL. That cache is replayed when the view is created.
 * mCurrentController tracks the one tab that has been told it is shown, so hide and show reach one
 * page at a time. A broadcast to recreate activities drops the cached list.
 */
package com.caldavia.android.fragments.switcherfragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.controls.QTab;
import com.caldavia.android.fragments.QBaseFragment;
import com.caldavia.android.fragments.qwvf.QWebView;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.fragments.switcherfragment.smarttablayout.SmartTabLayoutUtils;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.messages.MessageDict;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitcherControllerFragment extends QBaseFragment {

    private static final String TAG = "SwitcherControllerFragment";
    private static final String SWITCHER_BASE_KEY = "switcher";

    /**
     * Set to the feed_url argument if present, else url, else "/". It names the cache key and the
     * adapter's first tab.
     */
    String mBaseUrl = "/";
    /**
     * Assigned only in _newInstance, together with mCsmType.
     */
    QBaseActivity mQba;
    SwitcherViewPager mSwitcherViewPager;
    SmartTabLayoutUtils stlUtils;
    /**
     * URL of the tab to select when the next tab list is applied. It is cleared once
     * setSwitcherBar has used it.
     */
    String pendingTabToSelectUrl = null;
    private FeedPagerAdapter mPagerAdapter;

    private QTab mCsmType;
    private QWebViewController mCurrentController = null;

    /**
     * Shared with the adapter once setSwitcherBar passes it to setTabs.
     */
    private SparseArray<SwitcherTabData> tabs = new SparseArray<SwitcherTabData>();

    public static SwitcherControllerFragment newInstance(QBaseActivity base_activity, QTab csm_type, String url) {
        return _newInstance(base_activity, csm_type, url, null);
    }

    public static SwitcherControllerFragment newInstance(QBaseActivity base_activity, QTab csm_type, String url,
            String feedUrl) {
        return _newInstance(base_activity, csm_type, url, feedUrl);
    }

    private static SwitcherControllerFragment _newInstance(QBaseActivity base_activity, QTab csm_type, String url,
            String feedUrl) {
        SwitcherControllerFragment scf = new SwitcherControllerFragment();
        scf.mQba = base_activity;
        scf.mCsmType = csm_type;
        Bundle args = new Bundle();
        args.putString("url", url);
        if (feedUrl != null) {
            args.putString("feed_url", feedUrl);
        }
        scf.setArguments(args);
        // Registered at creation; onDestroy removes it.
        scf.registerRecreateCallback();
        return scf;
    }

    private IMessageHandlerCallback recreateCallback = new IMessageHandlerCallback() {
        @Override
        public void handle(JSONObject message, QWebViewController sender) {
            // Dropping the cached list stops the next view creation from replaying old tabs.
            QKeyValueStore.remove(getSwitcherKey());
        }
    };

    private void registerRecreateCallback() {
        QMessageBroadcaster.register(MessageDict.RECREATE_ALL_ACTIVITIES, recreateCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            mBaseUrl = args.getString("url", "/");
            mBaseUrl = args.getString("feed_url", mBaseUrl);
            // A non-empty feed_url discards any cached tab list under this key.
            if (args.getString("feed_url", "").length() > 0) {
                QKeyValueStore.remove(getSwitcherKey());
            }
        }
        stlUtils = new SmartTabLayoutUtils(this, getCsmType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.switcher_fragment, container, false);
        mSwitcherViewPager = (SwitcherViewPager) view.findViewById(R.id.switcher_viewpager);
        // The pager must be found first, because the adapter's constructor reads
        // mSwitcherViewPager.
        mPagerAdapter = new FeedPagerAdapter(this);
        mSwitcherViewPager.setAdapter(mPagerAdapter);
        stlUtils.initSmartTabLayout(inflater, view, mSwitcherViewPager, mPagerAdapter.getTabsData());

        // Replays a cached tab list, if any, so tabs appear before the next setSwitcherBar call.
        JSONArray switcherData = QKeyValueStore.getJSONArray(getSwitcherKey());
        if(switcherData != null){
            setSwitcherBar(switcherData);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds the scroll listener that resetSwitcherBar needs, when card scroll-away applies.
        mPagerAdapter.createScrollChangedListener();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        stlUtils.modifyTabs();
        resetSwitcherBar();
        // Runs after the reset, so a bar shut by the landscape check is reopened.
        showSwitcherBar();
    }

    @Override
    public void onBackPressed() {
        // Back on a later tab scrolls to the first one. On the first tab nothing happens here.
        if(!isLeftmostItem()){
            mSwitcherViewPager.setCurrentItem(0, true);
        }
    }

    @Override
    public boolean isLeftmostItem() {
        return mSwitcherViewPager.getCurrentItem() == 0;
    }

    public void setCurrentVisibleController(QWebViewController controller) {
        // Returning early keeps onPageShow from being sent twice to the same page.
        if (controller == mCurrentController) {
            return;
        }
        if (mCurrentController != null) {
            // The old page is hidden before the new one is shown, so at most one tab is shown at a
            // time.
            mCurrentController.onPageHide();
        }
        mCurrentController = controller;
        if (controller != null) {
            controller.setWebViewVisibility(View.VISIBLE);
            controller.onPageShow();
        }
    }

    @Override
    public void onPageHide() {
        if (mCurrentController != null) {
            QLog.i(TAG, "onPageHide switcher called for " + mCurrentController.getUrl());
        }
        setCurrentVisibleController(null);
    }

    @Override
    public void onPageShow() {
        if (mSwitcherViewPager != null) {
            int currentItem = mSwitcherViewPager.getCurrentItem();
            QWebViewController controller = mPagerAdapter.getController(currentItem);
            if (controller != null) {
                QLog.i(TAG, "onPageShow switcher called for " + controller.getUrl());
                setCurrentVisibleController(controller);
            }
            else if (mCurrentController != null) {
                QLog.i(TAG, "onPageShow switcher called for " + mCurrentController.getUrl());
                setCurrentVisibleController(mCurrentController);
            }
            else {
                QLog.cl(TAG, "Null current view on Switcher page show");
                setCurrentVisibleController(null);
            }
        }
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        mSwitcherViewPager.setSwipeEnabled(enabled);
    }

    private String getSwitcherKey() {
        // For example, a base URL of "/" gives the key "switcher_/".
        return SWITCHER_BASE_KEY + '_' + mBaseUrl;
    }

    @Override
    public void setSwitcherBar(JSONArray switcherData) {
        // Records the selected tab's URL before clearTabs empties the array, so the same tab stays
        // selected if it is still present.
        if (pendingTabToSelectUrl == null) {
            pendingTabToSelectUrl = getSelectedTabUrl();
        }
        // The raw JSON is cached before parsing, so it is stored even if parsing fails.
        QKeyValueStore.setJSONArray(getSwitcherKey(), switcherData);

        try {
            // From the second call on this clears tabs itself; the loop below refills it by index.
            mPagerAdapter.clearTabs();

            int selectedIndex = 0;

            for (int i = 0; i < switcherData.length(); i++) {
                JSONObject feedObj = switcherData.getJSONObject(i);
                // Missing keys give "", 0 or false, so every object entry yields a tab.
                String url = feedObj.optString("URL");
                String text = feedObj.optString("text");
                String imageUrl = feedObj.optString("imageURL");
                int badgeNum = feedObj.optInt("badge");
                boolean showBadgeDot = feedObj.optBoolean("badgeDot");
                boolean preload = feedObj.optBoolean("preload", false);
                String loadingStyle = feedObj.optString("loading_placeholder", "");
                String tabTypeStr = feedObj.optString("tabType", "");
                String backgroundColor = feedObj.optString("backgroundColor", "");

                TabType tabType = TabType.getTabTypeFromName(tabTypeStr);
                int bgColor = convertBgColor(backgroundColor);
                SwitcherTabData tabData = new SwitcherTabData(text, url, imageUrl, badgeNum, showBadgeDot, preload,
                        loadingStyle, tabType, bgColor);

                // Set the selected index to the tab matching the pending tab URL
                tabs.put(i, tabData);
                // With no match, the first tab stays selected.
                if (url.equals(pendingTabToSelectUrl)) {
                    selectedIndex = i;
                }
            }
            // Clear the pending tab URL
            pendingTabToSelectUrl = null;

            // Initialize the smart tab layout with color and badges and then refresh the tab in different orientations
            stlUtils.setTabsData(tabs);
            mPagerAdapter.setTabs(tabs);
            // Keeps one page on each side of the selected one attached.
            mSwitcherViewPager.setOffscreenPageLimit(1);
            // Makes the pager call getItemPosition for each page, which moves or drops pages whose
            // URL changed place or vanished.
            mPagerAdapter.notifyDataSetChanged();

            stlUtils.refreshSmartTabLayout(selectedIndex);
            stlUtils.displaySmartTabLayout();

        }
        catch (JSONException e) {
            // A non-object entry stops the loop. Tabs parsed before it stay in the array, but the
            // adapter and tab bar are not refreshed.
            QLog.cl(TAG, "Error setting feed switcher", e);
        }
    }

    // Takes in a string-based color object and converts it to integer hex value
    private int convertBgColor(String backgroundColor) {
        // Initialize default background color to white
        int bgColor = Quora.context.getResources().getColor(R.color.bg_white);

        if (!backgroundColor.isEmpty()) {
            try {
                // Values carry no leading '#'; for example "ff8800" becomes "#ff8800". Invalid
                // text is logged and the white default is kept.
                bgColor = Color.parseColor('#' + backgroundColor);
            }
            catch (IllegalArgumentException e) {
                QLog.fatal(TAG, String.format(Locale.US, "Bad color specification: %s", backgroundColor));
            }
        }

        return bgColor;
    }

    public void resetSwitcherBar() {
        mPagerAdapter.resetSwitcherBar();
    }

    void prefetchTabs() {
        QWebViewController controller;
        for(int i = 0; i < mPagerAdapter.getCount(); i++)
        {
            // Starts only tabs flagged preload whose controller already exists and has not begun
            // loading. Tabs without a controller are skipped, because getController returns null
            // for them.
            if(mPagerAdapter.getShouldPrefetch(i)) {
                controller = mPagerAdapter.getController(i);
                if(controller != null && (controller.needsLoadingStart())) {
                    controller.startLoading();
                }
            }
        }
    }

    @Override
    public void setWebViewVisibility(int visibility) {
        // Returns quietly before onCreateView has built the pager and adapter.
        if (mSwitcherViewPager == null || mPagerAdapter == null) {
            return;
        }
        int currentItem = mSwitcherViewPager.getCurrentItem();
        QWebViewController controller = mPagerAdapter.getController(currentItem);
        if (controller != null) {
            controller.setWebViewVisibility(visibility);
        }
    }

    @Override
    public View getVisibleWebviewView() {
        return (mCurrentController != null) ? mCurrentController.getWebview() : null;
    }

    @Override
    public QWebView getVisibleWebview() {
        if (mCurrentController != null) {
            return mCurrentController.getWebview();
        }
        return null;
    }

    @Override
    public QWebViewController getWebViewController() {
        return (mSwitcherViewPager != null) ? mPagerAdapter.getController(mSwitcherViewPager.getCurrentItem()) : null;
    }

    @Override
    public void sendMessageToJavaScript(String function, JSONObject args) {
        // Sent to every tab that already has a controller, not only the selected one.
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            QWebViewController controller = mPagerAdapter.getController(i);
            if (controller != null) {
                controller.sendMessageToJavaScript(function, args);
            }
        }
    }

    @Override
    public void scrollToTop() {
        if (mCurrentController != null) {
            mCurrentController.scrollToTop();
        }
    }

    @Override
    public boolean needsLoadingStart() {
        // Loading is tracked through the first tab, the feed controller the adapter's constructor
        // creates.
        QWebViewController controller = mPagerAdapter.getController(0);
        if (controller != null) {
            return controller.needsLoadingStart();
        }
        return false;
    }

    @Override
    public void startLoading() {
        mPagerAdapter.getController(0).startLoading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        QWebViewController controller = getWebViewController();
        if (controller != null) {
            controller.onControllerActivityResult(requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public QWebViewController.LoadingState getLoadingState() {
        if (mSwitcherViewPager != null) {
            int currentItem = mSwitcherViewPager.getCurrentItem();
            QWebViewController controller = mPagerAdapter.getController(currentItem);
            if (controller != null) {
                return controller.getLoadingState();
            }
        }
        // Reported when there is no pager or no controller for the selected tab.
        return QWebViewController.LoadingState.INITIALIZED;
    }

    @Override
    public int getSelectedTabIndex() {
        return mSwitcherViewPager.getCurrentItem();
    }

    public String getSelectedTabUrl() {
        // Null when tabs has no entry at the selected index, for example before any tab list is
        // applied.
        SwitcherTabData tab = tabs.get(getSelectedTabIndex());
        if (tab != null) {
            return tab.getUrl();
        }
        return null;
    }

    public QTab getCsmType() {
        return mCsmType;
    }

    @Override
    public void setSelectedTab(int selectedIndex) {
        mSwitcherViewPager.setCurrentItem(selectedIndex);
        mPagerAdapter.showSwitcherBar();
    }

    public void setTabToSelectOnSwitcherLoad(String tabUrl) {
        // Read by the next setSwitcherBar ahead of the current selection.
        pendingTabToSelectUrl = tabUrl;
    }

    @Override
    public void selectFragmentAt(int index) {
        QWebViewController controller = mPagerAdapter.getController(index);
        if (controller != null) {
            setCurrentVisibleController(controller);
        }
    }

    @Override
    public void showSwitcherBar() {
        mPagerAdapter.showSwitcherBar();
    }

    @Override
    public void onDestroy() {
        QMessageBroadcaster.INSTANCE.remove(MessageDict.RECREATE_ALL_ACTIVITIES, recreateCallback);
        // Only the selected tab's controller is destroyed here.
        if (getWebViewController() != null) {
            getWebViewController().onControllerDestroy();
        }
        super.onDestroy();
    }

}
