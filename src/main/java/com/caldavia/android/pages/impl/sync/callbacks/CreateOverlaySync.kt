/*
 * Pages-queue callback that creates an overlay page for one container type. Handling builds a
 * warming listener from the activity, JSON data, stack manager and overlay pagelet. It then hands
 * that listener either a pre-warmed web view fragment from the activity's warmer or the pagelet's
 * own view wrapper. The queue is not released here.
 */
package com.caldavia.android.pages.impl.sync.callbacks

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.pagelets.OverlayPagelet
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.pages.impl.warming.WarmingListener
import com.caldavia.android.pages.impl.warming.WebViewWarmer
import com.caldavia.android.util.QUtil
import org.json.JSONObject

class CreateOverlaySync(private val mQba: QBaseActivity,
                        private val mContainerType: ContainerType,
                        private val mOverlayPagelet: OverlayPagelet,
                        private val mCsm: ContainerStackManager,
                        private val mJsonData: JSONObject) : IPagesHandlerCallback {
	/**
	 * Looked up from the activity with the JSON data during construction, and it can be null.
	 */
	private val mWebViewWarmer: WebViewWarmer?
	override fun handle() {
		val listener = WarmingListener.createWarmingListener(mQba,
				mContainerType,
				mJsonData,
				mCsm,
				mOverlayPagelet)
		// The JSON data and the pagelet's URL decide between a warmed fragment and the pagelet's
		// own view wrapper.
		if (WebViewWarmer.shouldUseWarmedWebViewFragment(mJsonData,
				mOverlayPagelet.url)) {
			mWebViewWarmer?.getWarmedQwvf(listener)
		} else {
			listener.ready(mOverlayPagelet.qbfViewWrapper)
		}
	}

	override fun getClassName(): String {
		return TAG
	}

	companion object {
		private val TAG = QUtil.makeTagName(CreateOverlaySync::class.java)
	}

	init {
		mWebViewWarmer = mQba.getWebViewWarmer(mJsonData)
	}
}
