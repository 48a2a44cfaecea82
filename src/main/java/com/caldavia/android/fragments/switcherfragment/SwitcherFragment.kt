/*
 * Hosts a pager of web-view fragments for one base URL and passes the host's page, back, loading
 * and messaging calls on to a child fragment. The factory sets the activity and tab type, packs
 * the URLs into arguments and registers the broadcast callbacks. onCreate reads those arguments
 * into mBaseUrl, and onCreateView inserts the root tab once and attaches the adapter; until then
 * the pager-dependent calls do nothing or return defaults. Visibility changes go through
 * setCurrentlyVisibleFragment, which hides the old child before showing the new one, and onDestroy
 * removes the callbacks.
 */
package com.caldavia.android.fragments.switcherfragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.LoadingState
import com.caldavia.android.fragments.qwvf.QWebView
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

import org.json.JSONObject

/**
 * A fragment which holds QWebViews in a pager of tabs.
 * Instances are created through `newInstance`.
 */
class SwitcherFragment : QBaseFragment() {

  /**
   * Only the factory calls this, so a fragment built any other way never registers; onDestroy
   * removes the same two callbacks.
   */
  private fun registerRecreateCallback() {
    QMessageBroadcaster.register(MessageDict.RECREATE_ALL_ACTIVITIES, recreateCallback)
    QMessageBroadcaster.register(MessageDict.UPDATE_THEME, updateThemeCallback)
  }

  // Drops the stored data for the root URL of the switcher when all activities are recreated.
  private val recreateCallback = IMessageHandlerCallback { _, _ -> QKeyValueStore.remove(getSwitcherKey()) }

  private val updateThemeCallback = IMessageHandlerCallback { _, _ ->
    // Do nothing.
  }

  /**
   * Stays "/" until onCreate reads the arguments, so getSwitcherKey uses "/" before then.
   */
  private var mBaseUrl = "/"

  /**
   * For a base URL of "/answer" the key is "switcher_/answer".
   */
  private fun getSwitcherKey(): String {
    return "${SWITCHER_BASE_KEY}_$mBaseUrl"
  }

  /**
   * Index 0 holds the root tab that onCreateView inserts for the base URL.
   */
  val tabs = arrayListOf<SwitcherTabData>()

  /**
   * onCreateView can run again for the same instance, and this flag stops a second root tab from
   * being inserted at index 0.
   */
  private var mRootTabAdded = false

  var mSwitcherViewPager: SwitcherViewPager? = null

  /**
   * Falls back to 0 when the pager has not been created.
   */
  private val selectedTabIndex: Int
    get() = (mSwitcherViewPager?.currentItem ?: 0)

  var csmType: QTab? = null
    private set
  private var mPagerAdapter: FeedFragmentPagerAdapter? = null
  var mQba: QBaseActivity? = null
  private var mCurrentlyVisibleFragment: QWebViewFragment? = null

  /**
   * In a right-to-left layout the main tab is the last one, so three tabs give 2; otherwise it is
   * 0.
   */
  fun getMainTabPosition(): Int {
    return if (QUtil.isRTL(resources)) tabs.size - 1 else 0
  }

  override fun onDestroy() {
    QMessageBroadcaster.remove(MessageDict.RECREATE_ALL_ACTIVITIES, recreateCallback)
    QMessageBroadcaster.remove(MessageDict.UPDATE_THEME, updateThemeCallback)
    super.onDestroy()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val bundle = arguments
    bundle?.let {
      // "feed_url" overrides "url" when present: url "/a" with feed_url "/b" gives "/b", and the
      // stored data for "switcher_/b" is then removed.
      mBaseUrl = it.getString("url", "/")
      mBaseUrl = it.getString("feed_url", mBaseUrl)
      if (it.getString("feed_url", "").isNotEmpty()) {
        QKeyValueStore.remove(getSwitcherKey())
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.switcher_fragment, container, false)
    if (!mRootTabAdded) {
      tabs.add(0, SwitcherTabData("Feed", mBaseUrl))
      mRootTabAdded = true
    }

    mSwitcherViewPager = view.findViewById(R.id.switcher_viewpager)
    // Uses the child fragment manager, so the pages are nested inside this fragment.
    mPagerAdapter = FeedFragmentPagerAdapter(this, childFragmentManager)
    mSwitcherViewPager?.adapter = mPagerAdapter

    return view
  }

  /**
   * Back is handled in order: return to the main tab if another tab is shown; otherwise scroll the
   * visible page to the top, reloading it on the feed tab; otherwise hand the event to the visible
   * fragment. It returns false only when no fragment is visible.
   */
  override fun onBackPressed(): Boolean {

    if (!isLeftmostItem) {
      mSwitcherViewPager?.setCurrentItem(getMainTabPosition(), true)
      return true
    }

    val frag = mCurrentlyVisibleFragment
    frag?.let {
      val webViewController = it.webViewController
      webViewController?.apply {
        if (canScrollUp()) {
          smoothScrollToTop()
          // When backing up on the feed, we refresh it
          if (csmType == QTab.FEED) {
            reload(true)
          }
          return true
        }
      }

      // Pass to the current fragment
      return it.onBackPressed()
    }

    return false
  }

  /**
   * Is false before onCreateView, because a null current item never equals the main position.
   */
  override val isLeftmostItem: Boolean get() {
    return (mSwitcherViewPager?.currentItem == getMainTabPosition())
  }

  fun setCurrentlyVisibleFragment(nextFragment: QWebViewFragment?) {
    // The identity check stops the same fragment from getting a hide followed by a show.
    if (nextFragment === mCurrentlyVisibleFragment) {
      return
    }

    mCurrentlyVisibleFragment?.onPageHide()
    mCurrentlyVisibleFragment = nextFragment
    mCurrentlyVisibleFragment?.let {
      it.setWebViewVisibility(View.VISIBLE)
      it.onPageShow()
    }
  }

  override fun onPageHide() {
    if (mCurrentlyVisibleFragment != null) {
      QLog.i(TAG, "onPageHide switcher called for ${mCurrentlyVisibleFragment?.webViewController?.url}")
    }
    // Passing null hides the current child and leaves no fragment marked visible.
    setCurrentlyVisibleFragment(null)
  }

  override fun onPageShow() {
    // The fragment is chosen in order: the adapter's fragment for the current item, then the one
    // already visible, then the root fragment.
    val viewPager = mSwitcherViewPager ?: return
    val itemPosition = viewPager.currentItem
    val newFragment = mPagerAdapter?.getFragment(itemPosition)

    if (newFragment != null) {
      QLog.i(TAG, "onPageShow switcher called for ${newFragment.webViewController?.url}")
      setCurrentlyVisibleFragment(newFragment)
    } else if (mCurrentlyVisibleFragment != null) {
      QLog.i(TAG, "onPageShow switcher called for ${mCurrentlyVisibleFragment?.webViewController?.url}")
      // Because nextFragment is the same object, this call returns at once, so this branch only
      // logs.
      setCurrentlyVisibleFragment(mCurrentlyVisibleFragment)
    } else {
      // The fragment for the current item may not exist yet, so fall back to the root fragment.
      val fragment = rootFragmentForCurrentTab()
      setCurrentlyVisibleFragment(fragment)
    }
  }

  override fun setSwipeEnabled(isEnabled: Boolean) {
    mSwitcherViewPager?.setSwipeEnabled(isEnabled)
  }

  override fun setSwipeAllowed(isAllowed: Boolean) {
    mSwitcherViewPager?.setSwipeAllowed(isAllowed)
  }

  /**
   * Acts on the adapter's fragment at the current item, which may differ from
   * mCurrentlyVisibleFragment.
   */
  override fun setWebViewVisibility(visibility: Int) {
    if (mSwitcherViewPager != null && mPagerAdapter != null) {
      val fragment = mPagerAdapter?.getFragment(mSwitcherViewPager!!.currentItem)
      fragment?.setWebViewVisibility(visibility)
    }
  }

  override val visibleWebviewView: View? get() = mCurrentlyVisibleFragment?.visibleWebviewView

  override val visibleWebview: QWebView? get() = mCurrentlyVisibleFragment?.visibleWebview

  override val webViewController: QWebViewController? get() = mCurrentlyVisibleFragment?.webViewController


  // webViewController messaging utilities

  override fun sendMessageToJavaScript(messageName: String, json: JSONObject) {
    // Send the message to every fragment of the pager that has a view.
    val pagerAdapter = mPagerAdapter ?: return

    // Positions whose fragment is null or has no view are skipped, so only pages with a view
    // receive the message.
    val length = pagerAdapter.count
    for (i in 0 until length) {
      val fragment = pagerAdapter.getFragment(i)
      if (fragment != null && fragment.view != null) {
        fragment.sendMessageToJavaScript(messageName, json)
      }
    }
  }


  override fun scrollToTop() {
    mCurrentlyVisibleFragment?.scrollToTop()
  }


  /**
   * Reports INITIALIZED when there is no pager or no fragment at the current position.
   */
  override val loadingState: LoadingState get() {
    if (mSwitcherViewPager != null) {
      val itemPosition = mSwitcherViewPager!!.currentItem
      return mPagerAdapter?.getFragment(itemPosition)?.loadingState ?: LoadingState.INITIALIZED
    }
    return LoadingState.INITIALIZED
  }


  /**
   * Checks the root fragment rather than the current page, and answers false when the adapter or
   * that fragment is missing.
   */
  override fun needsLoadingStart(): Boolean {
    val fragment = rootFragmentForCurrentTab() ?: return false
    return fragment.needsLoadingStart()
  }

  // SwitcherFragment API

  fun rootFragmentForCurrentTab(): QWebViewFragment? {
    return mPagerAdapter?.firstFragment
  }

  override fun startLoading() {
    val fragment = rootFragmentForCurrentTab()
    fragment?.startLoading()
  }

  // Handles every activity result by forwarding them to fragmentThatLaunchedActivity
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The launching fragment is kept in a shared static field and cleared after forwarding, so
    // each result is delivered once.
    val fragment = QWebViewFragment.fragmentThatLaunchedActivity
    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data)
      QWebViewFragment.fragmentThatLaunchedActivity = null
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Selecting the main tab again reloads or scrolls the visible page when the main tab is already
   * shown; otherwise it switches to the main tab.
   */
  fun resetToMainTab() {
    if (mSwitcherViewPager != null) {
      if (selectedTabIndex == getMainTabPosition()) {
        mCurrentlyVisibleFragment?.reloadOrScrollToTop()
      } else {
        setSelectedTab(getMainTabPosition())
      }
    }
  }

  private fun setSelectedTab(index: Int) {
    mSwitcherViewPager?.currentItem = index
  }

  /**
   * Reads from the adapter at the current item, unlike webViewController, which follows the
   * visible fragment.
   */
  val currentWebViewController: QWebViewController?
    get() {
      val viewPager = mSwitcherViewPager ?: return null
      return mPagerAdapter?.getFragment(viewPager.currentItem)?.webViewController
    }

  companion object {
    private const val SWITCHER_BASE_KEY = "switcher"
    private val TAG = QUtil.makeTagName(SwitcherFragment::class.java)

    fun newInstance(qba: QBaseActivity, qTabType: QTab, baseUrl: String, tabUrl: String?,
                    referrer: String): SwitcherFragment {
      return _newInstance(qba, qTabType, baseUrl, tabUrl, referrer)
    }

    /**
     * The URLs travel as arguments under "url", "feed_url" and "referer", and "feed_url" is left
     * out when tabUrl is null so onCreate keeps the base URL. The activity and tab type are set as
     * fields on the instance and are not part of the arguments.
     */
    private fun _newInstance(qba: QBaseActivity, qTabType: QTab, baseUrl: String,
                             tabUrl: String?, referrer: String): SwitcherFragment {
      val frag = SwitcherFragment()
      frag.mQba = qba
      frag.csmType = qTabType

      val args = Bundle()
      args.putString("url", baseUrl)
      if (tabUrl != null) {
        args.putString("feed_url", tabUrl)
      }
      args.putString("referer", referrer)
      frag.arguments = args
      frag.registerRecreateCallback()
      return frag
    }
  }
}
