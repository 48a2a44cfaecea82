/*
 * Turns a downward drag on a fragment's web view, begun while the page is scrolled to the top,
 * into a header with a progress bar, and reloads the page once the drag passes 200 dp.
 * setupPullToRefresh installs a touch listener that sets pullToRefreshActive on touch down and
 * passes events to a gesture detector. Its onScroll shows the header and advances the bar.
 * resetPullToRefresh fades the header out, and hidePullToRefresh then lets the activity restore
 * its action bar. The activity is held weakly, so these methods check it is still alive before
 * touching the action bar.
 */
package com.caldavia.android.view;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.caldavia.android.QBaseActivity;
import com.caldavia.android.Quora;
import com.caldavia.android.QuoraActivity;
import com.caldavia.android.R;
import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.controls.login.LoginManager;

import java.lang.ref.WeakReference;

public class PullToRefreshManager {

	private View pullToRefreshHeader;
	private QCenteredAnimatableProgressBar pullToRefreshProgressBar;
	/**
	 * True only for a gesture that began at scroll position 0; cleared on lift or cancel, after a
	 * reload, and on reset.
	 */
	private boolean pullToRefreshActive = false;
	/**
	 * Largest downward distance, in dp, reached in the current gesture. Starting it at the 20 dp
	 * slop means the header appears only after a 20 dp drag.
	 */
	private float pullToRefreshProgress = 20;
	/**
	 * Once cleared by disablePullToRefresh, nothing here sets it back to true.
	 */
	private boolean pullToRefreshOverride = true;
	private WeakReference<QBaseActivity> qBaseActivityWeakReference;
	private QWebViewFragment fragment;
	private static final int PTR_SLOP_DP = 20;
	private static final int PTR_THRESHOLD_DP = 200;
	private static final float PTR_HEADER_ALPHA = 0.9f;
	private GestureDetector mGestureDetector;


	public PullToRefreshManager(QBaseActivity qBaseActivity, QWebViewFragment fragment) {
		this.qBaseActivityWeakReference = new WeakReference<QBaseActivity>(qBaseActivity);
		this.fragment = fragment;
	}

	/**
	 * All three must hold; otherwise the touch listener returns false and the web view handles
	 * touches alone.
	 */
	private boolean pullToRefreshEnabled() {
		return LoginManager.INSTANCE.isProbablyLoggedIn() && !fragment.isWebviewSearchBarVisible() && pullToRefreshOverride;
	}

	private QBaseActivity getActivity() {
		return qBaseActivityWeakReference.get();
	}


	public void disablePullToRefresh() {
		this.pullToRefreshOverride = false;
	}

	/**
	 * Hides the header at once, then after 50 ms asks the activity to update its action bar, which
	 * showPullToRefresh had hidden. The weak reference is read again inside the runnable because
	 * the activity may be gone by then.
	 */
	public void hidePullToRefresh() {
		if (pullToRefreshHeader != null && getActivity() != null) {
			pullToRefreshHeader.setVisibility(View.GONE);

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					QBaseActivity activity = qBaseActivityWeakReference.get();
					if (activity != null) {
						activity.updateActionBar();
					}
				}
			}, 50);
		}
	}

	public void resetPullToRefresh(boolean animated) {
		if (pullToRefreshProgressBar != null) {
			if (animated) {
				pullToRefreshProgressBar.setProgressAnimated(0, 200);
			} else {
				pullToRefreshProgressBar.setProgress(0);
			}
		}
		pullToRefreshActive = false;
		// Resetting to the slop rather than 0 makes the next drag travel 20 dp before the header
		// shows again.
		pullToRefreshProgress = PTR_SLOP_DP;
		if (pullToRefreshHeader != null
				&& pullToRefreshHeader.getVisibility() == View.VISIBLE) {
			// fade out the header if it's present
			AlphaAnimation fadeOut = new AlphaAnimation(
					PullToRefreshManager.PTR_HEADER_ALPHA, 0.0f);
			fadeOut.setDuration(200);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					hidePullToRefresh();
				}
			});
			pullToRefreshHeader.startAnimation(fadeOut);
		}
	}

	/**
	 * Expects the activity to still be alive. The header and progress bar fields are first
	 * assigned here, so before the first show resetPullToRefresh has nothing to animate.
	 */
	public void showPullToRefresh() {
		QBaseActivity activity = qBaseActivityWeakReference.get();
		View customBar = activity.findViewById(R.id.custom_actionbar);
		customBar.setVisibility(View.GONE);
		if (QSettings.IS_NEW_QUESTION_ADDING_ENABLED.isEnabled() && activity instanceof QuoraActivity) {
			final View questionBar = activity.findViewById(R.id.question_actionbar);
			questionBar.setVisibility(View.GONE);
		}

		// show pull to refresh view
		pullToRefreshHeader = activity.findViewById(R.id.pull_to_refresh);
		pullToRefreshProgressBar = (QCenteredAnimatableProgressBar) pullToRefreshHeader
				.findViewById(R.id.pull_to_refresh_progress);
		// The fade-in runs only on the change from GONE, so the repeated calls made during one
		// drag do not restart it.
		if (pullToRefreshHeader.getVisibility() == View.GONE) {
				pullToRefreshHeader.setVisibility(View.VISIBLE);
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f,
					PullToRefreshManager.PTR_HEADER_ALPHA);
			fadeIn.setDuration(200);
			pullToRefreshHeader.startAnimation(fadeIn);
		}
	}

	public void setupPullToRefresh() {
		GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return super.onDown(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				DisplayMetrics displayMetrics = Quora.context.getResources()
						.getDisplayMetrics();
				if (e1 == null || e2 == null) {
					return false;
				}
				// Distance in dp from where the gesture started. Example: density 2 and a 300 px
				// drag give 150 dp, and the bar is set to 100 * 150 / 200 = 75.
				float progress = (e2.getY() - e1.getY()) / displayMetrics.density;
				if (pullToRefreshActive) {
					if (progress > pullToRefreshProgress) {
						showPullToRefresh();
						pullToRefreshProgress = progress;
						int animationProgress = (int) (100 * progress / ((float) PTR_THRESHOLD_DP));
						pullToRefreshProgressBar.setProgress(animationProgress);
						// Example: a drag growing from 150 to 210 dp passes 200 and triggers one
						// reload. Deactivating stops later moves in the same gesture from
						// reloading again.
						if (progress > PTR_THRESHOLD_DP) {
							fragment.reload();
							pullToRefreshActive = false;
						}
						return true;
					} else if (progress + PTR_SLOP_DP < pullToRefreshProgress) {
						resetPullToRefresh(true);
					}
				}
				return false;
			}
		};
		mGestureDetector = new GestureDetector(getActivity(), listener);
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (pullToRefreshEnabled()) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// A drag counts only if the web view is at the top when the finger
							// goes down.
							pullToRefreshActive = (fragment.getWebviewInterface().getScrollPosY() == 0);
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							resetPullToRefresh(true);
							// Returns false so the web view still receives the lift or cancel
							// event.
							return false;
						case MotionEvent.ACTION_MOVE:
							break;
					}
					return mGestureDetector.onTouchEvent(event);
				}
				return false;
			}
		};
		fragment.getWebviewInterface().setOnTouchListener(gestureListener);
	}

}
