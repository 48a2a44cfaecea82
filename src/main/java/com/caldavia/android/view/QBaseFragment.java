/*
 * Abstract base for fragments that host web views. Subclasses supply the visible web view,
 * JavaScript messaging, loading state, visibility and page show or hide hooks. A static flag and
 * lock, shared by every instance, let one call arrange for the next JavaScript call of any
 * fragment to wait until unblockJS.
 */
package com.caldavia.android.view;

import androidx.fragment.app.Fragment;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class QBaseFragment extends Fragment {
	// If this is set to true, the next time any fragment tries to call a JS
	// function the thread will block until unblockJS() is called
	protected static boolean lockOnNextJS = false;
	/**
	 * Static, so one lock and flag serve every fragment instance.
	 */
	protected static Object jsLock = new Object();
	protected WeakReference<QBaseFragment> nextWebviewToLoad = null;

	public QBaseFragment() {
		super();
	}

	/**
	 * Clears the flag under the lock and wakes every thread waiting on jsLock.
	 */
	public void unblockJS() {
		synchronized (jsLock) {
			lockOnNextJS = false;
			jsLock.notifyAll();
		}
	}

	/**
	 * Only sets the flag; the waiting happens in whatever code checks it before a JavaScript call.
	 */
	public void blockJSNextCall() {
		synchronized (jsLock) {
			lockOnNextJS = true;
		}
	}

	public abstract QWebviewInterface getVisibleWebviewInterface();
	public abstract QWebViewFragment getCurrentlyVisibleWebViewFragment();
	public abstract void sendMessageToJavaScript(String message, JSONObject args);
	public abstract boolean needsLoadingStart();
	public abstract void startLoading();
	public abstract void onPageHide();
	public abstract void onPageShow();
	public abstract void setWebViewVisibility(int visibility);
	public abstract void setSwipeEnabled(boolean swipeEnabled);
	public abstract QWebViewFragment.LoadingState getLoadingState();
	public void onBackPressed() {

	}
	public abstract void scrollToTop();
	public abstract View getVisibleWebviewView();

	public void disableAddQuestionButton() {}

	public void enableAddQuestionButton() {}

	/**
	 * Defaults to true; subclasses that can be nested override it.
	 */
	public boolean isRootFragment() {
		return true;
	}

	public void setNextWebviewToLoad(QBaseFragment nextWebviewToLoad) {
		this.nextWebviewToLoad = new WeakReference<>(nextWebviewToLoad);
	}
}
