/*
 * Supplies the switcher's view pager with one QWebViewFragment per tab of the owning
 * SwitcherFragment. Fragments are tagged by the pager's view id plus a hash of the tab's full URL,
 * in the same "android:switcher:" form that FragmentPagerAdapter uses, so they can be looked up
 * again in the FragmentManager. getItem builds and configures a fragment, getItemPosition maps
 * existing fragments onto the current tab list, and destroyItem only hides views. Saved pager
 * state is discarded.
 */
package com.caldavia.android.fragments.switcherfragment

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.QTransactionHelper
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.model.QHost
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

class FeedFragmentPagerAdapter(
  private val mSwitcherFragment: SwitcherFragment,
  private val mFragmentManager: FragmentManager
) : FragmentPagerAdapter(mFragmentManager) {
  private val mSwitcherViewPager: SwitcherViewPager? = mSwitcherFragment.mSwitcherViewPager

  /**
   * Looks up the fragment for tab 0 and, if absent, builds it and adds it synchronously;
   * executePendingTransactions makes it findable by tag before it is returned. An
   * IllegalStateException is logged as fatal and yields null.
   */
  val firstFragment: QWebViewFragment?
    get() {
      if (mSwitcherViewPager == null) {
        return null
      }

      return try {
        var fragment:QWebViewFragment? = getFragment(0)

        if (fragment == null) {
          fragment = getItem(0) as QWebViewFragment
          val ft= mFragmentManager.beginTransaction()

          val fragmentName = makeFragmentName(fragment)
          QTransactionHelper.add(ft, fragment, mSwitcherViewPager.id, fragmentName)
          ft.commitAllowingStateLoss()
          mFragmentManager.executePendingTransactions()
        }

        fragment
      } catch (e: IllegalStateException) {
        QLog.fatal(this, "IllegalStateException when adding first fragment")
        null
      }
    }

  private val csmType: QTab?
    get() = mSwitcherFragment.csmType

  fun getFragment(i: Int): QWebViewFragment? {
    return getQwvf(i)
  }

  private fun getQwvf(position: Int): QWebViewFragment? {
    val url = getUrl(position)
    // Null until a fragment with that tag has been added.
    return mFragmentManager.findFragmentByTag(makeFragmentName(url)) as QWebViewFragment?
  }

  override fun saveState(): Parcelable? {
    // Do not save state
    QLog.i(TAG, "Skipping save state for ${super.saveState()}")
    return null
  }

  private fun makeFragmentName(qwvf: QWebViewFragment?): String {
    // Prefers the page's current URL and falls back to the "url" argument; if both are null,
    // getItemId treats the URL as "/".
    var url = qwvf?.webViewController?.url
    if (url == null) {
      url = qwvf?.arguments?.getString("url")
    }
    return makeFragmentName(url)
  }

  private fun makeFragmentName(url: String?): String {
    // Uses view id 0 when there is no pager.
    return makeFragmentName(mSwitcherViewPager?.id ?: 0, getItemId(url))
  }

  override fun getItemId(position: Int): Long {
    val url = getUrl(position)

    return getItemId(url)
  }

  override fun getItem(position: Int): Fragment {
    val fragmentUrl = mSwitcherFragment.tabs[position].url
    val fragment = QWebViewFragment.newInstance(
      mSwitcherFragment.mQba!!,
      csmType,
      ContainerType.CT_ROOT, null, fragmentUrl
    )

    val args = Bundle()

    val wc = fragment.webViewController

    // For the main tab in FEED mode the referer is loadedFeedUrl unless that is null or the base
    // URL, else the switcher's "referer" argument, else an empty string. loadedFeedUrl is then set
    // to the base URL.
    if (position == mSwitcherFragment.getMainTabPosition()) {
      if (csmType == QTab.FEED) {
        var referer: String? = loadedFeedUrl
        referer = if (referer != null && referer != QHost.baseURL()) {
          loadedFeedUrl
        } else if (mSwitcherFragment.arguments != null) {
          mSwitcherFragment.arguments?.getString("referer")
        } else {
          ""
        }
        wc?.setReferer(referer)
        loadedFeedUrl = QHost.baseURL()
      }
    } else {
      // Every tab other than the main one is flagged as a switcher tab page.
      wc?.setIsSwitcherTabPage(true)
    }

    // The main tab loads the "feed_url" argument when present; every other case loads the base URL
    // joined with the tab's path.
    if (position == mSwitcherFragment.getMainTabPosition()
      && mSwitcherFragment.arguments?.containsKey("feed_url") == true
    ) {
      args.putString(
        "url",
        mSwitcherFragment.arguments?.getString("feed_url")
      )
    } else {
      args.putString("url", QHost.baseURLWithPath(fragmentUrl))
    }
    fragment.arguments = args
    // getItemPosition reads this back to detect tabs that have moved.
    fragment.viewPagerPosition = position
    // Mark the fragment at the pager's current position as the visible one.
    var pager = mSwitcherViewPager
    if (pager != null && position == pager.currentItem) {
      // Only a fragment at the pager's current item inside a visible switcher becomes the visible
      // one.
      if (mSwitcherFragment.isVisible) {
        mSwitcherFragment.setCurrentlyVisibleFragment(fragment)
      }
    }

    return fragment
  }

  override fun getItemPosition(obj: Any): Int {
    val bf = obj as QWebViewFragment
    val position = bf.viewPagerPosition
    val wc = bf.webViewController
    val contentURL = wc?.url
    // The main tab always reports POSITION_UNCHANGED.
    if (position == mSwitcherFragment.getMainTabPosition()) {
      return POSITION_UNCHANGED
    }
    // Looks for the tab whose full URL equals the page's current URL. For example, a fragment
    // stored at 2 whose tab is now at index 1 gets position 1 and returns 1.
    for (x in mSwitcherFragment.tabs.indices) {
      val tab = mSwitcherFragment.tabs.get(x)
      if (contentURL == QHost.baseURLWithPath(tab.url)) {
        if (position != x) {
          bf.viewPagerPosition = x
          return x
        }
        return POSITION_UNCHANGED
      }
    }
    // Otherwise, it doesn't exist
    return POSITION_NONE
  }

  override fun getCount(): Int {
    return mSwitcherFragment.tabs.size
  }

  /**
   * Hides the fragment's view instead of removing the fragment.
   */
  override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    // Because the fragment is not detached, it stays in the FragmentManager and a later tag lookup
    // still finds it with its view GONE.
    val fragment = `object` as QBaseFragment
    QUtil.setVisibility(fragment.view, View.GONE)
  }

  private fun getUrl(position: Int): String {
    return mSwitcherFragment.tabs.get(position).url
  }

  private fun getItemId(url: String?): Long {
    var url = url
    if (url == null) {
      url = "/"
    }

    // Email click-tracking urls map to the root path.
    if (url.contains("qemail/track_click")) {
      url = "/"
    }
    // The id is the hash of the full URL, so a null URL, "/" and any click-tracking URL share one
    // id and therefore one fragment tag.
    return QHost.baseURLWithPath(url).hashCode().toLong()
  }

  companion object {
    /**
     * Held in the companion, so it is shared by every adapter instance; only getItem assigns it.
     */
    private var loadedFeedUrl: String? = null
    private val TAG = QUtil.makeTagName(FeedFragmentPagerAdapter::class.java)

    private fun makeFragmentName(viewId: Int, id: Long): String {
      return "android" + ":switcher:" + viewId + ":" + id
    }
  }
}
