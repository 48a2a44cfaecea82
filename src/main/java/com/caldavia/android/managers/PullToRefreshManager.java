/*
 * Turns a downward drag on the web view into a pull-to-refresh gesture. A touch listener on the
 * web view decides on each touch-down whether a pull may start: only at scroll top, with the
 * prerequisites met. A GestureDetector's scroll callback then tracks the drag in dp, fading in a
 * header and filling its progress bar toward a 200 dp threshold that reloads the web view.
 * Release, cancel or pulling back past the slop resets progress and fades the header out.
 * setupPullToRefresh must run first, and the activity is held weakly.
 */
package com.caldavia.android.managers;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.util.QHandler;
import com.caldavia.android.util.QRunnable;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.view.QCenteredAnimatableProgressBar;

import java.lang.ref.WeakReference;

public class PullToRefreshManager {
    private static final String TAG = QUtil.makeTagName(PullToRefreshManager.class);

    private View pullToRefreshHeader;
    private QCenteredAnimatableProgressBar pullToRefreshProgressBar;

    /**
     * Distances in dp: a pull must pass 20 dp before the header shows and must fall 20 dp below
     * its peak to reset; 200 dp is 100% progress and triggers the reload.
     */
    private static final int PTR_SLOP_DP = 20;
    private static final int PTR_THRESHOLD_DP = 200;
    private static final float PTR_HEADER_ALPHA = 0.9f;

    /**
     * True from a touch-down at scroll top until the gesture ends, resets or reloads; onScroll
     * ignores movement while it is false.
     */
    private boolean pullToRefreshActive = false;
    /**
     * Peak pull distance in dp for the current gesture, starting at the slop so the header only
     * appears after 20 dp of movement.
     */
    private float pullToRefreshProgress = PTR_SLOP_DP;
    private GestureDetector mGestureDetector;
    /**
     * Only disablePullToRefresh changes this, and nothing here sets it back to true, so disabling
     * lasts for this manager's lifetime.
     */
    private boolean pullToRefreshOverride = true;

    private QWebViewController mWebviewController;
    private WeakReference<QBaseActivity> qBaseActivityWeakReference;

    public PullToRefreshManager(QBaseActivity baseActivity, QWebViewController webviewController){
        qBaseActivityWeakReference = new WeakReference<>(baseActivity);
        this.mWebviewController = webviewController;
    }

    /*
    Return true if all necessary prereqs for PTR are met.
     */
    private boolean pullToRefreshEnabled() {
        // All three must hold: a probable login, no visible web view search bar, and no earlier
        // call to disablePullToRefresh.
        return LoginManager.isProbablyLoggedIn() && !this.mWebviewController.isWebviewSearchBarVisible() &&
                pullToRefreshOverride;
    }

    /**
     * Returns null once the activity has been collected; hidePullToRefresh checks for that before
     * touching views.
     */
    private QBaseActivity getActivity(){
       return qBaseActivityWeakReference.get();
    }

    public void disablePullToRefresh() {
        pullToRefreshOverride = false;
    }

    private void hidePullToRefresh() {
        if (pullToRefreshHeader != null && getActivity() != null) {
            // The header is hidden at once, and the action bar is refreshed 50 ms later on the
            // main thread through the controller's activity.
            pullToRefreshHeader.setVisibility(View.GONE);
            QHandler handler = new QHandler(TAG, Looper.getMainLooper());
            handler.postDelayed(new QRunnable(TAG) {
                @Override
                public void tryRun() {
                    QBaseActivity baseActivity = mWebviewController.getQBaseActivity();
                    if(baseActivity != null) {
                        baseActivity.updateActionBar();
                    }
                }
            }, 50);
        }
    }

    /**
     * Clears the gesture state and restores the slop as the progress floor so the next pull starts
     * fresh; when animated the bar drains to zero over 200 ms, and a visible header fades from 0.9
     * alpha to transparent over 200 ms before hidePullToRefresh sets it GONE.
     */
    public void resetPullToRefresh(boolean animated) {
        if (pullToRefreshProgressBar != null) {
            if (animated) {
                pullToRefreshProgressBar.setProgressAnimated(0, 200);
            } else {
                pullToRefreshProgressBar.setProgress(0);
            }
        }

        pullToRefreshActive = false;
        pullToRefreshProgress = PTR_SLOP_DP;

        if (pullToRefreshHeader != null && pullToRefreshHeader.getVisibility() == View.VISIBLE) {
            Animation a = new AlphaAnimation(PTR_HEADER_ALPHA, 0.0f);
            a.setDuration(200);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hidePullToRefresh();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            pullToRefreshHeader.startAnimation(a);
        }
    }

    private void showPullToRefresh() {
        // The header and progress bar are looked up on each show, so both fields stay null until
        // the first pull passes the slop; resetPullToRefresh relies on its null checks for that.
        pullToRefreshHeader = qBaseActivityWeakReference.get().findViewById(R.id.actionbar_pulltorefresh);
        pullToRefreshProgressBar = (QCenteredAnimatableProgressBar)
                pullToRefreshHeader.findViewById(R.id.pull_to_refresh_progress);

        // Fades in only from GONE, so repeated calls during one drag don't restart the animation.
        if (pullToRefreshHeader.getVisibility() == View.GONE) {
            pullToRefreshHeader.setVisibility(View.VISIBLE);

            Animation a = new AlphaAnimation(0.0f, PTR_HEADER_ALPHA);
            a.setDuration(200);

            pullToRefreshHeader.startAnimation(a);
        }
    }

    public void setupPullToRefresh() {
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                DisplayMetrics dm = Quora.context.getResources().getDisplayMetrics();

                if (e1 != null && e2 != null) {
                    // Total vertical travel since the gesture's first touch, converted from pixels
                    // to dp; for example 300 px at density 2.0 gives 150 dp.
                    float distance = (e2.getY() - e1.getY()) / dm.density;

                    if (!pullToRefreshActive) {
                        return false;
                    } else if (distance > pullToRefreshProgress) {
                        showPullToRefresh();
                        pullToRefreshProgress = distance;
                        pullToRefreshProgressBar.setProgress((int)(100*distance/PTR_THRESHOLD_DP));

                        if (distance > PTR_THRESHOLD_DP) {
                            mWebviewController.reload(true);
                            pullToRefreshActive = false;
                        }
                        return true;
                    } else if (distance + PTR_SLOP_DP < pullToRefreshProgress) {
                        resetPullToRefresh(true);
                    }
                }

                return false;
            }
        };
        mGestureDetector = new GestureDetector(getActivity(), listener);

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!pullToRefreshEnabled()) return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A pull can only begin when the web view is at its top, and this is
                        // recomputed on every touch-down.
                        pullToRefreshActive = (mWebviewController.getWebview().getScrollPosY() == 0);
                        break;
                    case MotionEvent.ACTION_UP:
                    // Ending the gesture always resets, and returning false leaves the up or
                    // cancel event to the web view.
                    case MotionEvent.ACTION_CANCEL:
                        resetPullToRefresh(true);
                        return false;
                }

                // Move events that onScroll accepts return true and are consumed, so the web view
                // doesn't scroll while the header fills.
                return mGestureDetector.onTouchEvent(event);
            }
        };

        mWebviewController.getWebview().setOnTouchListener(onTouchListener);
    }
}
