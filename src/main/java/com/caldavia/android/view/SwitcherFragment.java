/*
 * Hosts a set of web view fragments, one per tab, in a swipeable pager under a strip of custom top
 * tabs. The tabs come from a JSON array of tab descriptions, which is saved in a key-value store
 * under a key built from the base URL and read back when the view is created. setSwitcherBar
 * either recreates the activity when an existing multi-tab layout changes shape, or rebuilds the
 * adapter's tab list in place. The inner adapter creates one page fragment per position on demand
 * and caches it by position. setCurrentlyVisibleFragment moves the single currentlyVisibleFragment
 * reference, firing show and hide callbacks, and layout changes recompute tab padding to spread
 * the tabs across the screen width.
 */
package com.caldavia.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.caldavia.android.R;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.messages.MessageDict;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitcherFragment extends QBaseFragment {

    private static final String TAG = SwitcherFragment.class.getSimpleName();
    /**
     * Prefix of the store key; with the default baseURL "/" the key is "switcher_/".
     */
    private static final String SWITCHER_BASE_KEY = "switcher";
    private QViewPager viewPager;
    private FeedFragmentPagerAdapter adapter;
    private SmartTabLayout tabs;
    private View.OnLayoutChangeListener onLayoutChangeListener;
    /**
     * When true, the first page fragment created loads the "feed_url" argument instead of its tab
     * URL; getItem resets it after one use.
     */
    private boolean loadFromIntentURL = false;
    /**
     * Changed only through setCurrentlyVisibleFragment, so each onPageShow on a page is matched by
     * an onPageHide when another page (or none) takes over.
     */
    private QWebViewFragment currentlyVisibleFragment = null;
    /**
     * Replaced in onCreate from the arguments; it names the store key and the URL of the default
     * first tab.
     */
    private String baseURL = "/";
    /**
     * Built lazily on the first icon load and shut down in onDestroy, so one image loader serves
     * every tab of this fragment.
     */
    private Picasso picasso;

    /**
     * The recreate handler is registered here, on each new instance, rather than in a lifecycle
     * method.
     */
    public static SwitcherFragment newInstance(String baseURL) {
        SwitcherFragment fragment = new SwitcherFragment();
        Bundle args = new Bundle();
        args.putString("url", baseURL);
        fragment.setArguments(args);

        // Register callback
        fragment.registerRecreateCallback();

        return fragment;
    }

    /**
     * The extra URL goes in as "feed_url", which onCreate prefers over "url", so the store key and
     * default tab follow the extra URL.
     */
    public static SwitcherFragment newInstance(String baseURL, String extraURL) {
        SwitcherFragment fragment = new SwitcherFragment();
        Bundle args = new Bundle();
        args.putString("url", baseURL);
        args.putString("feed_url", extraURL);
        fragment.setArguments(args);

        // Register callback
        fragment.registerRecreateCallback();

        return fragment;
    }

    /**
     * The handler removes this switcher's stored tab array when the recreate-all message arrives.
     */
    private void registerRecreateCallback() {
        QMessageBroadcaster.register(MessageDict.Companion.getMessageFromName("recreateAllActivities"), recreateCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.baseURL = args.getString("url", "/");
        // "feed_url" overrides "url" when present, e.g. url "/home" and feed_url "/news" give
        // baseURL "/news"; with neither present it stays "/".
        this.baseURL = args.getString("feed_url", this.baseURL);
    }

    @Override
    public void onDestroy() {
        if (picasso != null) {
            // Releases the loader's resources; the field is nulled so a later tab view would build
            // a new one.
            picasso.shutdown();
            picasso = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A final copy the anonymous tab provider below can capture.
        final LayoutInflater layoutInflater = inflater; // so we can reference it within the inline class definition
        View view = inflater.inflate(R.layout.fragment_switcher, container, false);

        View dropShadow = view.findViewById(R.id.top_tab_drop_shadow);
        // The drawn shadow view is hidden on Lollipop and later and shown on older versions.
        if (SDKVersionUtil.hasLollipop()) {
            dropShadow.setVisibility(View.GONE);
        } else {
            dropShadow.setVisibility(View.VISIBLE);
        }

        viewPager = (QViewPager) view.findViewById(R.id.pager);
        FragmentManager fragmentManager = getChildFragmentManager();
        // The child fragment manager makes the page fragments children of this fragment, so they
        // follow its lifecycle.
        adapter = new FeedFragmentPagerAdapter(fragmentManager);
        viewPager.setAdapter(adapter);

        tabs = (SmartTabLayout) view.findViewById(R.id.tabs);
        // Each tab view is inflated here, showing either a badge count or a remote icon next to
        // the title.
        tabs.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(final ViewGroup container, int position, final PagerAdapter adapter) {
                View view = layoutInflater.inflate(R.layout.custom_top_tab, container, false);
                final TextView pinText = (TextView) view.findViewById(R.id.custom_text);
                final TextView badge = (TextView) view.findViewById(R.id.badge);
                final ImageView icon = (ImageView) view.findViewById(R.id.icon);

                // Set properties
                pinText.setText(adapter.getPageTitle(position));

                // Get the icon and badge values, if any
                final String url = ((FeedFragmentPagerAdapter) adapter).getIconURL(position);
                int badgeCount = ((FeedFragmentPagerAdapter) adapter).getBadgeCount(position);

                // A badge wins over an icon: a badge of 3 shows "3" and hides the icon; with badge
                // 0 and no icon URL neither view's visibility is changed.
                if (badgeCount > 0) {
                    badge.setVisibility(View.VISIBLE);
                    icon.setVisibility(View.GONE);
                    badge.setBackgroundResource(R.drawable.badge);
                    badge.setText(String.format("%d", badgeCount));
                } else if (url != null) {
                    badge.setVisibility(View.GONE);
                    icon.setVisibility(View.VISIBLE);
                    final Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            StateListDrawable iconStateDrawable = null;
                            // Fragment.getResources throws IllegalStateException when not
                            // attached, which the first catch turns into an early return that
                            // leaves the icon untouched.
                            if (bitmap != null && !isDetached()) {
                                try {
                                    Resources resources = getResources();

                                    BitmapDrawable selectedIcon = new BitmapDrawable(resources, bitmap);
                                    // A separate mutable copy backs the unselected drawable; its
                                    // alpha is 0.5*255 = 127.5, truncated to 127.
                                    Bitmap unselectedBitmap = bitmap.copy(bitmap.getConfig(), true);
                                    BitmapDrawable unselectedIcon = new BitmapDrawable(resources, unselectedBitmap);
                                    unselectedIcon.setAlpha((int) (0.5f*255));

                                    iconStateDrawable = new StateListDrawable();
                                    // StateListDrawable uses the first matching entry, so the
                                    // selected state must come before the wildcard, which matches
                                    // every state.
                                    iconStateDrawable.addState(new int[] { android.R.attr.state_selected }, selectedIcon);
                                    iconStateDrawable.addState(StateSet.WILD_CARD, unselectedIcon);
                                } catch (IllegalStateException e) {
                                    QLog.e(TAG, "Fragment detatched issue: ", e);
                                    return;
                                } catch (Exception e) {
                                    // Failsafe for some unexpected error
                                    QLog.e(TAG, "Failsafe caught, exception: ", e);
                                }

                            }
                            // With a null bitmap, a detached fragment or a caught general
                            // exception, the drawable is still null and the icon is cleared.
                            icon.setImageDrawable(iconStateDrawable);
                            tabs.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // The strip is shown whether the icon loads or fails, so a failed
                            // image doesn't keep the tabs hidden.
                            tabs.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            // Nothing to do
                        }
                    };

                    // Keep a reference or else the weak reference will get cleaned up.
                    pinText.setTag(target);

                    Context context = getContext();
                    if (context != null) {
                        // Built on the application context so the loader does not hold on to the
                        // activity.
                        if (picasso == null) {
                            Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
                            builder.listener(new Picasso.Listener() {
                                @Override
                                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                                    // Ignore the failure but log to track the issue.
                                    QLog.e(TAG, "Image load failed: " + uri, e);
                                }
                            });
                            picasso = builder.build();
                        }
                        // Loads asynchronously into the target; if there is no context, no request
                        // is made.
                        picasso.load(url).into(target);
                    }
                }
                return view;
            }
        });

        onLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Recheck what the width of the tabs are
                checkAndAdjustTabsWidth();
            }
        };
        tabs.addOnLayoutChangeListener(onLayoutChangeListener);

        // Binding the pager makes the strip create one tab view per adapter page through the
        // provider above.
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Uses getFragment so no page is created here; getItem and destroyItem may have
                // set the view to GONE, so it is made visible again before the show callback
                // fires.
                QWebViewFragment f = adapter.getFragment(position);
                if (f != null) {
                    QUtil.INSTANCE.setVisibility(f.getView(), View.VISIBLE);
                    setCurrentlyVisibleFragment(f);
                }
            }
        });

        // Within this class only the icon target callbacks make the strip visible again.
        tabs.setVisibility(View.GONE);

        // Restores the last saved tab array, e.g. after the activity recreate triggered by
        // setSwitcherBar.
        JSONArray switcher = QKeyValueStore.getJSONArray(this.getSwitcherKey());
        if (switcher != null) {
            setSwitcherBar(switcher);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Adjust the top tabs height
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.top_tabs_height));
        // The tab height is read again because the dimension may differ in the new configuration.
        tabs.setLayoutParams(lp);

        // Recheck what the width of the tabs are
        checkAndAdjustTabsWidth();
    }

    @Override
    public void onBackPressed() {
        // Back returns to the first tab; on the first tab it does nothing here.
        if (!this.isRootFragment()) {
            viewPager.setCurrentItem(0, true);
        }
    }

    @Override
    public boolean isRootFragment() {
        return (viewPager.getCurrentItem() == 0);
    }

    private void setCurrentlyVisibleFragment(QWebViewFragment nextFragment) {
        // Show runs on the new page before hide runs on the old one; passing the current page
        // again is a no-op, and passing null only hides the current page.
        if (nextFragment != currentlyVisibleFragment) {
            if (nextFragment != null) {
                nextFragment.onPageShow();
            }
            if (currentlyVisibleFragment != null) {
                currentlyVisibleFragment.onPageHide();
            }
            currentlyVisibleFragment = nextFragment;
        }
    }

    @Override
    public void onPageHide() {
        if (currentlyVisibleFragment != null) {
            QLog.i(TAG, "onPageHide switcher called for " + currentlyVisibleFragment.getUrl());
        }
        // Hides the active page and clears the reference, so the next onPageShow fires show again.
        setCurrentlyVisibleFragment(null);
    }

    @Override
    public void onPageShow() {
        // Before the view is created there is no pager and nothing happens.
        if (viewPager != null) {
            int current = viewPager.getCurrentItem();
            QWebViewFragment f = adapter.getFragment(current);
            if (f != null) {
                QLog.i(TAG, "onPageShow switcher called for " + f.getUrl());
                setCurrentlyVisibleFragment(f);
            } else {
                // Trying to recover from the case, where we never created any content fragment
                if (currentlyVisibleFragment != null) {
                    QLog.i(TAG, "onPageShow switcher called for " + currentlyVisibleFragment.getUrl());
                    setCurrentlyVisibleFragment(currentlyVisibleFragment);
                } else {
                    // With no page ever created, the first page is created and added to the child
                    // manager by hand.
                    QWebViewFragment forcedFragment = forceAddFirstFragment();
                    setCurrentlyVisibleFragment(forcedFragment);
                }
            }
        }
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        viewPager.setSwipeEnabled(enabled);
    }

    private String getSwitcherKey() {
        // E.g. baseURL "/feed" gives "switcher_/feed".
        return SWITCHER_BASE_KEY + "_" + this.baseURL;
    }

    public void setSwitcherBar(JSONArray items) {
        // Saved before anything else, so even on the recreate path the new activity's onCreateView
        // finds this array.
        QKeyValueStore.setJSONArray(this.getSwitcherKey(), items);

        if (shouldRecreate(items)) {
            // After a recreate the adapter starts again with one default tab, so shouldRecreate is
            // false on the restore and the tabs are built in place.
            adapter.clearTabs();
            adapter.notifyDataSetChanged();
            Activity activity = getActivity();
            if (activity != null) {
                activity.recreate();
            }
        } else {
            boolean tabCountChanged = false;
            try {
                // Compared before clearTabs, while getCount still reports the old tab count.
                if (adapter.getCount() != items.length()) {
                    tabCountChanged = true;
                }

                // A limit equal to the tab count keeps every page alive in the pager, e.g. 4 tabs
                // give a limit of 4.
                viewPager.setOffscreenPageLimit(items.length());

                adapter.clearTabs();
                adapter.notifyDataSetChanged();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String title = item.optString("text");
                    String URL = item.optString("URL");
                    String imageURL = item.optString("imageURL");
                    // The tab provider checks the icon URL against null, so an empty string is
                    // turned into null to select the no-icon branch.
                    if (imageURL.isEmpty()) {
                        imageURL = null;
                    }
                    // A missing badge gives 0, which shows no badge; a missing preload flag gives
                    // false.
                    int badge = item.optInt("badge");
                    boolean preload = item.optBoolean("preload", false);
                    // The cached page fragments are kept, so an existing position keeps the
                    // fragment it already had.
                    adapter.setTab(i, title, URL, imageURL, badge, preload);
                }

                adapter.notifyDataSetChanged();

                // Rebuild the tab views when the number of tabs changed, and always on KitKat and later
                boolean hasNoMeasureBug = SDKVersionUtil.hasKitKat();
                if (tabCountChanged || hasNoMeasureBug) {
                    updateTabs();
                }
            } catch (JSONException e) {
                QLog.e(TAG, "Error setting feed switcher", e);
            }
        }
    }

    // Recreate when there is more than one tab and the number of tabs, a title or a URL changes
    private boolean shouldRecreate(JSONArray items) {
        // With zero or one tab, such as only the default "Feed" tab, this returns false; e.g. 3
        // tabs now and 4 items gives true.
        boolean shouldRecreate = false;
        if (adapter.getCount() > 1) {
            // If the length is different then it's OK to recreate
            if (items.length() != adapter.getCount()) {
                shouldRecreate = true;
            } else {
                // Iterate through the top tab items and check if the titles and URLs match
                try {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        final String title = item.optString("text");
                        final String URL = item.optString("URL");
                        // Positions 0 to n-1 are present because the lengths matched and setTab
                        // fills every index.
                        final TopTab tab = adapter.tabs.get(i);

                        // If the title or URL is different then recreate
                        if ((!tab.getTitle().equals(title) || !tab.getUrl().equals(URL))) {
                            shouldRecreate = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // A parse error returns whatever was decided so far, which is false unless a
                    // mismatch was already found.
                    QLog.e(TAG, "Error checking switcher items", e);
                }
            }
        }
        return shouldRecreate;
    }

    // Prefetches all the tabs specified by the shouldPrefetch attribute set in the switcher
    private void prefetchTabs() {
        // getItem creates and caches a page fragment when none exists, so prefetching instantiates
        // each flagged tab.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getShouldPrefetch(i)) {
                final QWebViewFragment f = (QWebViewFragment) adapter.getItem(i);
                // Loading starts only on pages that report they have not started yet.
                if (f != null && f.needsLoadingStart()) {
                    f.startLoading();
                }
            }
        }
    }

    @Override
    public void setWebViewVisibility(int visible) {
        if (adapter != null) {
            // getItem creates missing pages, so this call instantiates a fragment for every tab.
            for (int i = 0; i < adapter.getCount(); i++) {
                final QWebViewFragment f = (QWebViewFragment) adapter.getItem(i);
                if (f != null) {
                    f.setWebViewVisibility(visible);
                }
            }
        }
    }

    @Override
    public View getVisibleWebviewView() {
        // Null when no page is active.
        return currentlyVisibleFragment != null ? currentlyVisibleFragment.getVisibleWebviewView() : null;
    }

    @Override
    public QWebviewInterface getVisibleWebviewInterface() {
        return currentlyVisibleFragment != null ? currentlyVisibleFragment.getVisibleWebviewInterface() : null;
    }

    @Override
    public QWebViewFragment getCurrentlyVisibleWebViewFragment() {
        return currentlyVisibleFragment;
    }

    private void updateTabs() {
        // Detaching and binding again makes the strip discard its tab views and build new ones
        // through the provider.
        tabs.setViewPager(null);
        tabs.setViewPager(viewPager);
    }

    private void checkAndAdjustTabsWidth() {
        final Activity activity = getActivity();
        if (activity != null) {
            // First check if we even have room on the screen
            int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

            // E.g. screen 1080, 3 tabs whose text, icon and margin add to 600, min padding 16:
            // 3*16*2+600 = 696 fits, so (1080-600)/3/2 = 80 goes on each side of every tab.
            int sumTabTextWidth = 0;
            int tabCount = adapter.getCount();
            int iconMargin = getResources().getDimensionPixelSize(R.dimen.pin_right_margin);

            // First get the sum of all the tab widths so that we can get the free space div by 2
            for (int i = 0; i < tabCount; i++) {
                // Before the first layout these widths are 0, so the layout-change listener calls
                // this method again.
                View tab = tabs.getTabAt(i);
                View text = tab.findViewById(R.id.custom_text);
                View icon = tab.findViewById(R.id.icon);
                sumTabTextWidth = sumTabTextWidth + text.getWidth() + icon.getWidth() + iconMargin;
            }

            // Add left and right margins per tab
            int minPadding = getResources().getDimensionPixelSize(R.dimen.min_padding);
            boolean smallerThanScreen = tabCount * minPadding * 2 + sumTabTextWidth <= screenWidth;

            if (smallerThanScreen && tabCount > 0) {
                int paddingSpaceAvailable = screenWidth - sumTabTextWidth;
                int newPadding = (paddingSpaceAvailable / tabCount) / 2;
                setTabsPadding(newPadding, 0, newPadding, 0);
            } else {
                // Force text to have minimum margins
                int pinPadding = getResources().getDimensionPixelSize(R.dimen.pin_padding);
                // When the tabs don't fit with minimum padding, a fixed padding is used and the
                // strip scrolls.
                setTabsPadding(pinPadding, 0, pinPadding, 0);
            }

            // Make sure we scroll to correct position
            if (tabCount > 0 && tabs.getScrollX() < tabs.getWidth()) {
                tabs.setScrollX(0);
            }
        }
    }

    private void setTabsPadding(int left, int top, int right, int bottom) {
        // On KitKat and later the spacing is padding with margins zeroed; on older versions it is
        // margins. Changes are applied only when values differ, so calls from the layout-change
        // listener don't re-set unchanged layout params.
        for (int i = 0; i < adapter.getCount(); i++) {
            final View tab = tabs.getTabAt(i);
            if (SDKVersionUtil.hasKitKat()) {
                if (tab.getPaddingLeft() != left || tab.getPaddingTop() != top || tab.getPaddingRight() != right || tab.getPaddingBottom() != bottom) {
                    tab.setPadding(left, top, right, bottom);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                    lp.setMargins(0, 0, 0, 0); // override default tab layout's margin
                    tab.setLayoutParams(lp);
                }
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                if (lp.leftMargin != left || lp.topMargin != top || lp.rightMargin != right || lp.bottomMargin != bottom) {
                    lp.setMargins(left, top, right, bottom);
                    tab.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public void sendMessageToJavaScript(String messageName, JSONObject data) {
        // Uses getFragment, so only pages already created and holding a view receive the message;
        // no page is created.
        for (int i = 0; i < adapter.getCount(); i++) {
            final QWebViewFragment f = adapter.getFragment(i);
            if (f != null) {
                if (f.getView() != null) {
                    f.sendMessageToJavaScript(messageName, data);
                }
            }
        }
    }

    @Override
    public void scrollToTop() {
        if (currentlyVisibleFragment != null) {
            currentlyVisibleFragment.scrollToTop();
        }
    }

    @Override
    public boolean needsLoadingStart() {
        // Forces the first page into the child manager so there is a fragment to ask.
        final QWebViewFragment f = forceAddFirstFragment();
        return ((QWebViewFragment) f).needsLoadingStart();
    }

    private QWebViewFragment forceAddFirstFragment() {
        int id = 0;
        QWebViewFragment f = adapter.getFragment(id);
        if (f == null) {
            f = (QWebViewFragment) adapter.getItem(id);
            int viewId = viewPager.getId();
            // Same tag format FragmentPagerAdapter gives its pages, so the pager can find this
            // fragment in the manager later.
            String tag = "android:switcher:" + viewId + ":" + id;
            getChildFragmentManager().beginTransaction().add(viewId, f, tag).commitAllowingStateLoss();
            // Runs the add at once so the fragment is attached when returned; the state-loss
            // commit lets this happen after state is saved.
            getChildFragmentManager().executePendingTransactions();
        }
        return f;
    }

    @Override
    public void startLoading() {
        // getItem(0) creates and caches the first page if needed.
        QWebViewFragment f = (QWebViewFragment) adapter.getItem(0);
        f.startLoading();
    }

    @Override
    public void setNextWebviewToLoad(QBaseFragment fragment) {
        QWebViewFragment f = (QWebViewFragment) adapter.getItem(0);
        f.setNextWebviewToLoad(fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The static field names the page that launched an activity; clearing it delivers each
        // result once.
        if (QWebViewFragment.fragmentThatLaunchedActivity != null) {
            QWebViewFragment.fragmentThatLaunchedActivity.onActivityResult(requestCode, resultCode, data);
            QWebViewFragment.fragmentThatLaunchedActivity = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public QWebViewFragment.LoadingState getLoadingState() {
        if (viewPager != null) {
            int current = viewPager.getCurrentItem();
            QWebViewFragment f = adapter.getFragment(current);
            if (f != null) {
                return f.getLoadingState();
            }
        }
        // Returned when there is no view yet or the current page has not been created.
        return QWebViewFragment.LoadingState.INITIAL;
    }

    /**
     * Field initializers run in the constructor, so this handler exists before newInstance
     * registers it.
     */
    private IMessageHandlerCallback recreateCallback =
            new IMessageHandlerCallback() {
                @Override
                public void handle(JSONObject data, QWebViewController webviewFragment) throws JSONException {
                    // On a recreate command, clear the stored switcher data
                    // so it is not used again in the recreated activity
                    QKeyValueStore.remove(getSwitcherKey());
                }
            };

    private class FeedFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page fragments cached by position; clearTabs does not touch this cache.
         */
        private SparseArray<QWebViewFragment> fragments = new SparseArray<QWebViewFragment>();
        private SparseArray<TopTab> tabs = new SparseArray<TopTab>();

        public FeedFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

            // Default to Feed URL on start
            tabs.put(0, new TopTab("Feed", baseURL));
        }

        public QWebViewFragment getFragment(int i) {
            return fragments.get(i);
        }

        public String getIconURL(int position) {
            return tabs.get(position).getIconUrl();
        }

        public int getBadgeCount(int position) {
            return tabs.get(position).getBadgeCount();
        }

        public boolean getShouldPrefetch(int position) {
            return tabs.get(position).getShouldPrefetch();
        }

        @Override
        public Fragment getItem(int position) {
            // A cached page only has its view shown if it is the current item and hidden
            // otherwise; a new page is built from the tab's URL.
            QWebViewFragment fragment = fragments.get(position);
            if (fragment != null) {
                View view = fragment.getView();
                if (view != null) {
                    if (position == viewPager.getCurrentItem()) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            } else {
                // Retrieve the next URL
                QWebViewFragment newFragment = new QWebViewFragment();
                String path = tabs.get(position).getUrl();

                Bundle args = new Bundle();

                // Once the first tab is ready, prefetch the other tabs
                if (position == 0) {
                    // Only the first page triggers prefetching, once it reports ready.
                    newFragment.setOnReadyListener(new QWebViewFragment.OnReadyListener() {
                        @Override
                        public void onReady() {
                            prefetchTabs();
                        }
                    });
                }

                // Used only while loadFromIntentURL is set and the arguments carry "feed_url"; the
                // flag is cleared so later creations use tab URLs.
                if (position == 0 && loadFromIntentURL && getArguments().containsKey("feed_url")) {
                    // Load the link passed in through the arguments
                    args.putString("url", getArguments().getString("feed_url"));
                    loadFromIntentURL = false; // Make sure we load the saved url on current tab switches
                } else {
                    // Get any default URL that we should trigger
                    String url = QHost.baseURLWithPath(path);
                    args.putString("url", url);
                }
                newFragment.setArguments(args);

                // The new page becomes the active one only if it is the pager's current item and
                // this fragment is visible.
                if (position == viewPager.getCurrentItem() && isVisible()) {
                    setCurrentlyVisibleFragment(newFragment);
                }

                // SparseArray.append is fastest for ascending keys but stores any key correctly.
                fragments.append(position, newFragment);
                fragment = newFragment;
            }
            return fragment;
        }

        public void setTab(int position, String title, String URL, String iconURL, int badgeCount, boolean preload) {
            // Replaces any tab already at this position.
            tabs.put(position, new TopTab(title, URL, iconURL, badgeCount, preload));
        }

        public void clearTabs() {
            tabs.clear();
        }

        @Override
        public int getCount() {
            // The count is the number of stored tabs, relying on setTab filling positions 0 to
            // n-1.
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // No super call, so the fragment stays attached and only its view is set to GONE.
            final QBaseFragment f = (QBaseFragment) object;
            QUtil.INSTANCE.setVisibility(f.getView(), View.GONE);
        }
    }

    /**
     * Plain holder for one tab's title, URL, icon URL, badge and prefetch flag.
     */
    private class TopTab {
        private String title = "";
        private String url = "";
        private String iconUrl = "";
        private int badgeCount = 0;
        private boolean shouldPrefetch = false;

        public TopTab(String title, String url, String iconUrl, int badgeCount, boolean shouldPrefetch) {
            this.title = title;
            this.url = url;
            this.iconUrl = iconUrl;
            this.badgeCount = badgeCount;
            this.shouldPrefetch = shouldPrefetch;
        }

        public TopTab(String title, String url) {
            // Used for the default tab: no icon, no badge, no prefetch.
            this(title, url, null, 0, false);
        }

        public String getTitle() {
            return this.title;
        }

        public String getUrl() {
            return this.url;
        }

        public String getIconUrl() {
            return this.iconUrl;
        }

        public int getBadgeCount() {
            return this.badgeCount;
        }

        public boolean getShouldPrefetch() { return this.shouldPrefetch; }
    }
}
