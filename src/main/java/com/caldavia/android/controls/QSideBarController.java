/*
 * Drives a shared swiping navigation drawer that hosts a web view fragment. It loads the sidebar
 * page into that fragment on first open, and reports open, close and animation transitions to the
 * activity's tab-click log and a performance logger. initialize must run before the drawer changes
 * state or the sidebar is opened, because the state callback and loadSideBar use the activity and
 * fragment it stores. Page show and hide events reach the web view controller only while the
 * sidebar is showing and has been loaded. A close can carry a one-shot listener that fires when
 * the drawer reaches CLOSED.
 */
package com.caldavia.android.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.caldavia.android.R;
import com.caldavia.android.components.activities.QuoraActivity;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.fragments.qwvf.QWebViewFragment;
import com.caldavia.android.logging.QClientPerformanceLogger;
import com.caldavia.android.model.QHost;
import com.caldavia.android.pages.api.ContainerType;
import com.caldavia.android.util.QUtil;
import com.caldavia.swipingnavdrawer.SwipingNavDrawer;

/** Controller for the SideBar UI element. */
public class QSideBarController implements QSideBarInterface {
    private static final String SIDE_BAR_URL               = "/mobile_nav_sidebar";
    private static final String LOG_NAME_BAR_OPEN_SWIPE   = "sidebar_open_swipe";
    private static final String LOG_NAME_BAR_OPEN_TAP     = "sidebar_open_tap";
    private static final String LOG_NAME_BAR_CLOSE        = "sidebar_close";

    private View mSideBarView;
    private QWebViewFragment mQWebViewFragment;
    private boolean mSideBarLoaded;
    /**
     * Set by openSidebar and reset after the OPEN log, so a later open that arrives without
     * openSidebar is logged as a swipe.
     */
    private boolean mLastOpenedUsingTap = false;

    // Notified when the sidebar has been closed.
    private SidebarClosedListener mCloseListener = null;

    private QuoraActivity mQuoraActivity;

    /**
     * Taken from the singleton at field initialization, so it is already set when the constructor
     * registers the state callback.
     */
    private SwipingNavDrawer mNavDrawer = SwipingNavDrawer.Companion.getInstance();

    public QSideBarController() {
        mNavDrawer.setDrawerStateCallback(new SwipingNavDrawer.DrawerStateChangedCallback() {
            @Override
            public void onDrawerStateChanged(SwipingNavDrawer.DrawerState from,
                    SwipingNavDrawer.DrawerState to) {
                switch(to) {
                    case OPEN:
                        String logString = mLastOpenedUsingTap ? LOG_NAME_BAR_OPEN_TAP
                                : LOG_NAME_BAR_OPEN_SWIPE;
                        // Needs initialize to have run first, because mQuoraActivity is null until
                        // then.
                        mQuoraActivity.logTabBarTabClick(logString);
                        mLastOpenedUsingTap = false;
                        break;
                    case CLOSED:
                        mQuoraActivity.logTabBarTabClick(LOG_NAME_BAR_CLOSE);
                        // The listener is cleared before firing, so it runs for one close only.
                        final SidebarClosedListener closeListener = mCloseListener;
                        mCloseListener = null;
                        if (closeListener != null) {
                            closeListener.sidebarClosed();
                        }
                        break;
                    case ANIMATING:
                        QClientPerformanceLogger.getInstance().startLoggingSidebarAnim();
                        break;
                }
                // Leaving ANIMATING ends the timer that entering it started. For example,
                // ANIMATING to OPEN logs the open and stops the animation timing in the same
                // callback.
                if (from == SwipingNavDrawer.DrawerState.ANIMATING) {
                    QClientPerformanceLogger.getInstance().stopLoggingSidebarAnim();
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasSideBarLoaded() {
        return mSideBarLoaded;
    }

    /** Notify the sidebar webview's controller that the page is shown. */
    @Override
    public void onPageShowSidebar(final QuoraActivity quoraActivity) {
        final QWebViewController webViewController = geWebViewController(quoraActivity);
        if (webViewController != null) {
            webViewController.onPageShow();
        }
    }

    /** Notify the sidebar that its page is hidden. */
    @Override
    public void onPageHideSidebar(final QuoraActivity quoraActivity) {
        final QWebViewController webViewController = geWebViewController(quoraActivity);
        if (webViewController != null) {
            webViewController.onPageHide();
        }
    }

    /** Disable swiping the sidebar and hide the drawer view. */
    public static void disable() {
        SwipingNavDrawer.Companion.setSwipeEnabled(false);
        if (SwipingNavDrawer.Companion.getInstance() != null) {
            SwipingNavDrawer.Companion.getInstance().getDrawerView().setVisibility(View.GONE);
        }
    }

    /** Enables or disables swiping the sidebar. */
    @Override
    public void setSwipingEnabled(final boolean enabled) {
        SwipingNavDrawer.Companion.setSwipeEnabled(enabled);
    }

    /** Loads the html inside of the sidebar. */
    @Override
    public void loadSideBar() {
        // mSideBarLoaded is never cleared in this class, so the page is configured and loaded only
        // once and later opens reuse it.
        if (mSideBarLoaded) return;

        // Requires initialize to have found the fragment.
        final QWebViewController webViewController = mQWebViewFragment.getWebViewController();
        webViewController.setUrl(QHost.baseURLWithPath(SIDE_BAR_URL));
        webViewController.disablePullToRefresh();
        webViewController.setContainerInfo(QTab.FEED, ContainerType.CT_SIDEBAR, null);
        webViewController.startLoading();
        mSideBarLoaded = true;
    }

    /** Open the sidebar if applicable. */
    @Override
    public void openSidebar(final boolean swipe) {
        // swipe false means the open came from a tap, which the OPEN log reports as
        // sidebar_open_tap.
        mLastOpenedUsingTap = !swipe;
        mNavDrawer.openDrawer();
        loadSideBar();
        // Calls the controller directly, without the showing and loaded checks that
        // geWebViewController applies.
        getController().onPageShow();
    }

    /** Close the sidebar if applicable. */
    @Override
    public void closeSidebar(boolean animate) {
        mNavDrawer.closeDrawer();
        // The fragment is told its page is hidden only after loadSideBar has run.
        if (mSideBarLoaded) {
            mQWebViewFragment.onPageHide();
        }
    }

    /**
     * A second call before the drawer reaches CLOSED replaces the pending listener, so only the
     * latest one fires.
     */
    public void closeSidebar(boolean animate, SidebarClosedListener closeListener) {
        // The listener is cleared when this close completes; see the CLOSED case.
        mCloseListener = closeListener;
        closeSidebar(animate);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSideBarShowing() {
        return mNavDrawer.isDrawerShowing();
    }

    /**
     * Handle back press, if sidebar is showing, close sidebar.
     * @return true if back press was handled.
     */
    @Override
    public boolean handleBackPressed() {
        // The back press is consumed only when the drawer is showing; otherwise the caller handles
        // it.
        if (mNavDrawer.isDrawerShowing()) {
            closeSidebar(true);
            return true;
        }
        return false;
    }


    /** {@inheritDoc} */
    @Override
    public QWebViewController getController() {
        return mQWebViewFragment == null ? null : mQWebViewFragment.getWebViewController();
    }

    /**
     * Looks up the sidebar through the activity rather than this instance, and returns null unless
     * that sidebar exists, is showing and has loaded.
     */
    private static
    QWebViewController geWebViewController(final QuoraActivity quoraActivity) {
        final QSideBarInterface sideBar = quoraActivity.getSideBar();
        if (sideBar == null || !sideBar.isSideBarShowing()) {
            return null;
        }

        if (!sideBar.hasSideBarLoaded()) {
            return null;
        }

        return sideBar.getController();
    }

    /** Initialize the side bar view. */
    public void initialize(final QuoraActivity quoraActivity) {
        this.mQuoraActivity = quoraActivity;
        // Stored for adjustSizes, which resizes this view.
        mSideBarView = mNavDrawer.getDrawerView();

        int bgColor =
                QUtil.getColor(mQuoraActivity.getResources(), R.color.navbar_sidebar_bg);
        mNavDrawer.setBackgroundColorWhenOpen(bgColor);

        // The fragment is found by id; if it is absent this is null and getController returns
        // null.
        mQWebViewFragment = ((QWebViewFragment) quoraActivity.getSupportFragmentManager()
                .findFragmentById(R.id.sidebar_fragment_global));

        adjustSizes();
    }

    /**
     * With sidebar_width 0, a 1080 px screen and a 120 px sidebar_margin, the width is 1080 - 120
     * = 960. The cast requires the drawer view to sit in a RelativeLayout.
     */
    private void adjustSizes() {
        final RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) mSideBarView.getLayoutParams();
        final int sideBarWidth =
                mQuoraActivity.getResources().getDimensionPixelSize(R.dimen.sidebar_width);
        if (sideBarWidth == 0) {
            // No fixed width: use the screen width minus the sidebar margin
            final int sideBarMargin =
                    mQuoraActivity.getResources().getDimensionPixelSize(R.dimen.sidebar_margin);
            params.width = QUtil.getScreenWidth() - sideBarMargin;
        } else {
            params.width = sideBarWidth;
        }
        mSideBarView.setLayoutParams(params);
    }

    /**
     * Fires at most once for each closeSidebar call that passes it.
     */
    public interface SidebarClosedListener {
        void sidebarClosed();
    }
}
