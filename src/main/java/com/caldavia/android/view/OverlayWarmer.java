/*
 * Keeps up to two overlay web view fragments preloaded, so that a caller can get one that is
 * already loaded instead of waiting for a page load. Fragments are created one at a time into
 * fixed container slots and warmed by loading the base URL with the cached head HTML. When a
 * fragment is warm, onFragmentReady either hands it to the single waiting listener or queues it
 * for the next request. setHead must be called with a non-null head before warmed fragments can be
 * built. Changing the head reloads every queued fragment. The public entry points that touch
 * shared state are synchronized on the instance.
 */
package com.caldavia.android.view;

import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.caldavia.android.QBaseActivity;
import com.caldavia.android.R;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.HandlerTimer;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class OverlayWarmer {
	private static final String TAG = OverlayWarmer.class.getSimpleName();

	/**
	 * Pairs a fragment with the outer overlay view it lives in and the inner container it was
	 * added to; resetViews looks up the header and footer views under container.
	 */
	public static class OverlayInfo {
		public QWebViewFragment fragment;
		public View container;
		public View containerInner;

		public OverlayInfo(QWebViewFragment fragment, View container,
				View containerInner) {
			this.fragment = fragment;
			this.container = container;
			this.containerInner = containerInner;
		}
	}

	public interface FragmentReadyListener {
		/**
		 * called when a fragment is ready
		 */
		public void onFragmentReady(OverlayInfo overlayInfo);
	}

	private QBaseActivity hostActivity;
	/**
	 * Warm fragments not yet handed out, served first in, first out.
	 */
	private Queue<OverlayInfo> readyFragments;
	/**
	 * At most one requester waits at a time; a second request made while the queue is empty
	 * replaces the first listener.
	 */
	private FragmentReadyListener readyListener;
	/**
	 * Nothing removes entries, so its size is both the number created and the index of the next
	 * free slot, capping creation at two fragments.
	 */
	private List<OverlayInfo> allFragments;
	private String head;
	/**
	 * Read by the same index as overlayInnerIds: slot 0 uses the inner overlay containers and slot
	 * 1 the outer ones.
	 */
	private int[] overlayIds = { R.id.overlay_inner, R.id.overlay_outer };
	private int[] overlayInnerIds = {
			R.id.overlay_fragment_inner_container_inner,
			R.id.overlay_fragment_inner_container_outer };

	public OverlayWarmer(QBaseActivity activity) {
		hostActivity = activity;
		readyFragments = new LinkedList<OverlayWarmer.OverlayInfo>();
		allFragments = new ArrayList<OverlayWarmer.OverlayInfo>();
	}

	/**
	 * Serves a queued fragment at once on the caller's thread, or parks the listener until
	 * onFragmentReady fires. Example: one fragment exists and is queued; the listener gets it, the
	 * queue empties, and a second warmed fragment is created after the HandlerTimer delay.
	 */
	public synchronized void requestReadyFragment(
			FragmentReadyListener listener) {
		OverlayInfo info = readyFragments.poll();
		if (info == null) {
			readyListener = listener;
		} else {
			listener.onFragmentReady(info);
		}
		// Every call made under capacity starts its own timer, but createNewOverlayFragment checks
		// capacity again, so surplus timers add nothing once both slots are used.
		if (allFragments.size() < overlayIds.length) {
			HandlerTimer createTimer = new HandlerTimer(new Runnable() {
				@Override
				public void run() {
					createNewOverlayFragment(QHost.baseURL(), true);
				}
			}, 2000, false);
			createTimer.start();
		}
	}
		
    /**
     * While a slot is free, the fragment loads url directly and is reported ready inside
     * createNewOverlayFragment, so this listener gets it right away. With both slots used, url is
     * ignored and a warm fragment is requested instead.
     */
    public synchronized void requestUnWarmedFragment(String url, FragmentReadyListener listener) {
    	if (allFragments.size() < overlayIds.length) {
    		readyListener = listener;
    		this.createNewOverlayFragment(url, false);
    	} else {
    		requestReadyFragment(listener);
    	}
    }

	/**
	 * head must not be null. Only a changed head has an effect: queued fragments reload with it
	 * and rejoin the queue when warm again. Fragments already handed out are left alone.
	 */
	public synchronized void  setHead(String head) {
		if (!head.equals(this.head)) {
			this.head = head;
			while (!readyFragments.isEmpty()) {
				resetFragment(readyFragments.poll());
			}
			if (allFragments.size() == 0) {
				createNewOverlayFragment(QHost.baseURL(), true);
			}
		}
	}

	/**
	 * Returns without effect when the activity is off screen or both slots are filled.
	 */
	private synchronized void createNewOverlayFragment(String url, boolean warmed) {
		if (!hostActivity.isOnScreen()) return;

		if (allFragments.size() < overlayIds.length) {

			QWebViewFragment newFragment = new QWebViewFragment();
			Bundle args = new Bundle();
			args.putString("url", url);
			if (warmed) {
				args.putBoolean("isWarmingLoad", true);
				args.putBoolean("hasCachedHtml", true);
				// Uses one store key, so each warmed creation overwrites the value with the
				// current head.
				QKeyValueStore.setString("cachedHtml", head);
			}
			args.putBoolean("isOverlayWebview", true);
			newFragment.setArguments(args);
			// The slot index must be read before allFragments.add below, or the second fragment
			// would index past the arrays.
			int overlayId = overlayIds[allFragments.size()];
			int overlayInnerId = overlayInnerIds[allFragments.size()];

			View container = hostActivity.findViewById(overlayId);
			View containerInner = container.findViewById(overlayInnerId);
			FragmentTransaction transaction = hostActivity
					.getSupportFragmentManager().beginTransaction();
			transaction.add(overlayInnerId, newFragment, null);
			// Commits even after the activity has saved its state, where a plain commit would
			// throw.
			transaction.commitAllowingStateLoss();
			final OverlayInfo newInfo = new OverlayInfo(newFragment, container,
					containerInner);
			allFragments.add(newInfo);
			if (warmed) {
				newFragment
						.setOnWarmedListener(new QWebViewFragment.OnWarmedListener() {
							public void onWarmed() {
								onFragmentReady(newInfo);
							}
						});
			} else {
				onFragmentReady(newInfo);
			}
		}
	}

	/**
	 * Creates the first fragment if head is known but creation was skipped earlier because the
	 * activity was off screen.
	 */
	public void onResume() {
		if (headIsSet() && allFragments.size() == 0) {
			createNewOverlayFragment(QHost.baseURL(), true);
		}
	}

	public boolean headIsSet() {
		return head != null;
	}

	/**
	 * Views are reset before delivery, so a receiver always gets a fragment with its header,
	 * footer and scroll cleared.
	 */
	private synchronized void onFragmentReady(OverlayInfo info) {
		this.resetViews(info);
		if (readyListener != null) {
			readyListener.onFragmentReady(info);
			readyListener = null;
		} else {
			readyFragments.add(info);
		}
	}

	/**
	 * Puts a used fragment back into a warm state by clearing its action and modal flags and page
	 * actions, then reloading the base URL with the current head. Once warm, it passes through
	 * onFragmentReady again.
	 */
	public void resetFragment(final OverlayInfo info) {
		QWebViewFragment fragment = info.fragment;
		if (!SDKVersionUtil.hasLollipop()) {
			fragment.resetWebviewJS();
		}
		info.fragment.setIsActionViewWebview(false);
		info.fragment.setIsModalWebview(false);
		info.fragment.clearPageActionAndNavigation();
		resetViews(info);
		fragment.setOnWarmedListener(new QWebViewFragment.OnWarmedListener() {
			public void onWarmed() {
				onFragmentReady(info);
			}
		});
		fragment.setUrlAndLoadWhenReady(QHost.baseURL(), head, true);
	}

	private void resetViews(OverlayInfo info) {
		info.container.findViewById(R.id.pop_up_modal_footer).setVisibility(
				View.GONE);
		info.container.findViewById(R.id.ask_bar_wrapper).setVisibility(
				View.GONE);
		View actionViewHeader = info.container
				.findViewById(R.id.action_view_header);
		actionViewHeader.setVisibility(View.GONE);
		ViewGroup.MarginLayoutParams headerLp = (ViewGroup.MarginLayoutParams) actionViewHeader
				.getLayoutParams();
		headerLp.topMargin = 0;
		actionViewHeader.setLayoutParams(headerLp);
		info.container.findViewById(R.id.action_view_title).setVisibility(
				View.GONE);
		info.container.findViewById(R.id.action_view_right_button_0)
				.setVisibility(View.GONE);
		info.container.findViewById(R.id.action_view_right_button_1)
				.setVisibility(View.GONE);
		info.container.findViewById(R.id.modal_fragment_footer_right_button_0)
				.setVisibility(View.GONE);
		info.container.findViewById(R.id.modal_fragment_footer_right_button_0)
				.setVisibility(View.GONE);
		// The web view can still be null, for example when an unwarmed fragment is reported ready
		// right after its transaction is committed.
		View webview = info.fragment.getWebview();
		if (webview != null) {
			info.fragment.getWebview().setScrollY(0);
		}
	}

}
