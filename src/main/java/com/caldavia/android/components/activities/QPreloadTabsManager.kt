package com.caldavia.android.components.activities

import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.switcherfragment.SwitcherFragment
import com.caldavia.android.model.QHost
import com.caldavia.android.pages.impl.stackswrappers.PStacksWrapper
import com.caldavia.android.pages.impl.warming.WebViewControllerFactory
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QUtil
import org.json.JSONObject

/**
 * Preloads the root fragments of the tabs in the bottom navigation bar, one at a time.
 */
class QPreloadTabsManager {

    /**
     * This is the fragment queued most recently. A later call with no previous fragment chains
     * behind it while it still needs loading.
     */
    private var lastFragment: QBaseFragment? = null
    // lastFragment could be a fragment that needs loading or already loaded, for checking if we need a delay
    // before starting the loading of the next fragment

    private var preloadMethod: String? = null

    /**
     * Add `fragment` to a queue in `lastFragment` so it will be loaded after `lastFragment` is done loading;
     * careful to not double load the last fragment
     * @param fragment QBaseFragment to be loaded after lastFragment is done loading
     */
    private fun processFragmentsToLoad(fragment: QBaseFragment, prevFragment: QBaseFragment?) {
        // Fragments that are already loading or loaded are never queued again.
        if (!fragment.needsLoadingStart()) {
            return
        }
        // If prevFragment is given, this fragment is queued to load after it.
        var prevFragmentToLoad = prevFragment
        // Otherwise queue after lastFragment if it still needs loading:
        if (prevFragmentToLoad == null && lastFragment?.needsLoadingStart() == true) {
            prevFragmentToLoad = lastFragment
        }
        // If none of above holds:
        if (prevFragmentToLoad == null) {
            // Start loading after a delay
            startLoadingWithPossibleDelay(fragment)
        } else {
            // Load fragment after prevFragmentToLoad is done loading
            prevFragmentToLoad.setNextQbfToLoad(fragment)
        }
        // This is updated even when the fragment is started directly, so a following call queues
        // behind it.
        lastFragment = fragment
    }

    fun startLoadingWithPossibleDelay(fragment: QBaseFragment) {
        // The delay is always 5000 ms. For example, with tabs A (visible), B and C, B starts after
        // 5 s and C waits in B's queue.
        QHandler(TAG).postDelayed(QPreloadTabsManagerStartLoadingRunnable(
            fragment,
            TAG
        ), 5000L)
    }

    private fun setPreloadMethod(method: String?) {
        // optString returns "" for a missing key, so a response without "method" keeps the method
        // set earlier.
        if (method != null && method.isNotEmpty()) {
            preloadMethod = method
        }
    }

    /**
     * Recursive load of all tabs using GET request of `tab.path` + "?prefetched=1".
     * Uses recursive function rather than loop so next GET request starts after previous one
     * finishes. (queue).
     * Saves each response with `WebViewControllerFactory.saveUrlDataToFileWithCompletion`.
     */
    private fun preloadTabsWithGetRequest(
        activity: QuoraActivity,
        stacksWrapper: PStacksWrapper,
        tabsToLoad: List<QTab>,
        tabIndex: Int = 0
    ) {
        if (tabIndex >= tabsToLoad.size) {
            // base case for recursion: no more tabs left
            return
        }

        // set next url and fragment for loading
        val tabToLoad = tabsToLoad[tabIndex]
        val urlToLoad = QHost.baseURLWithPath(tabToLoad.path) + "?prefetched=1"
        var fragmentToLoad: QBaseFragment? = stacksWrapper.getRootFragmentTop(tabsToLoad[tabIndex])
        if (fragmentToLoad is SwitcherFragment) {
            fragmentToLoad = fragmentToLoad.rootFragmentForCurrentTab()
        }
        // A tab with no root fragment ends the chain, and the tabs after it are not requested.
        if (fragmentToLoad == null) {
            return
        }

        // save and start next request when done
        val onDone = { preloadTabsWithGetRequest(activity, stacksWrapper, tabsToLoad, tabIndex + 1) }
        // Only one request is in flight at a time, because the next tab starts only from this
        // completion callback.
        if (fragmentToLoad != activity.currentlyVisibleFragment && fragmentToLoad.needsLoadingStart()) {
            WebViewControllerFactory.saveUrlDataToFileWithCompletion(urlToLoad, onDone)
        } else {
            // if fragmentToLoad === currentlyVisibleFragment, it should already be loaded so call onComplete
            onDone.invoke()
        }
    }

    fun shouldPreloadWithGetRequest(): Boolean {
        return "native_get_request" == preloadMethod
    }

    /**
     * Load all root fragments for each tab/container in the bottom nav bar.
     * @param data metadata from native navgraph redirect endpoint
     * @param qa QuoraActivity
     */
    fun preloadTabFragments(data: JSONObject, qa: QuoraActivity) {
        val tabsToLoadJsonArray = data.optJSONArray("tabs")
        setPreloadMethod(data.optString("method"))

        val qTabBar = qa.tabBar
        val allQTabs = qTabBar?.currentQTabs

        // The tab list is read before this check, but an empty or missing "tabs" array leaves the
        // state unchanged apart from the preload method.
        if (tabsToLoadJsonArray == null || tabsToLoadJsonArray.length() == 0) {
            return
        }
        val numToLoad = tabsToLoadJsonArray.length()
        val tabsToLoad = ArrayList<QTab>()

        // preload prefetched qtabs
        var i = 0
        if (allQTabs != null) {
            // tabsToLoad follows the JSON order. Keys that match no tab are dropped, and if the
            // tab bar has no tabs the list stays empty.
            while (i < numToLoad) {
                val tabKeyStringToLoad = tabsToLoadJsonArray.optString(i)
                allQTabs.forEach {
                    if (it.titleKey == tabKeyStringToLoad) {
                        tabsToLoad.add(it)
                    }
                }
                i += 1
            }
        }

        val stacksWrapper = qa.stacksWrapper ?: return

        // When the activity is inactive, the GET method falls back to loading fragments.
        if (shouldPreloadWithGetRequest() && qa.isActive) {
            preloadTabsWithGetRequest(qa, stacksWrapper, tabsToLoad)
            return
        }

        // find the first fragment that needs loading, there are two possibilities
        // 1) firstFragment === currentlyVisibleFragment
        // 2) firstFragment is another tab that hasn't been loaded
        var firstFragment: QBaseFragment? = null
        i = 0
        while (i < tabsToLoad.size) {
            firstFragment = stacksWrapper.getRootFragmentTop(tabsToLoad[i])
            if (firstFragment is SwitcherFragment) {
                firstFragment = firstFragment.rootFragmentForCurrentTab()
            }
            if (firstFragment == null) {
                // A missing root fragment here stops all preloading, unlike the second loop, which
                // skips such tabs.
                return
            }
            // if firstFragment === currentlyVisibleFragment it would have already been triggered, so we just skip over it
            if (firstFragment != qa.currentlyVisibleFragment && firstFragment.needsLoadingStart()) {
                // we need to start loading this fragment before continuing
                processFragmentsToLoad(firstFragment, null)
                // Increment before break so the second loop starts at the tab after the first
                // fragment. If nothing needed loading, i equals the size and the second loop is
                // skipped.
                i++
                break
            }
            i++
        }
        // At this point, firstFragment is a fragment that needs loading or loaded, anything after it that needs loading
        // will be queued after it.
        if (i < tabsToLoad.size && firstFragment != null) {
            while (i < tabsToLoad.size) {
                var currentFragment = stacksWrapper.getRootFragmentTop(tabsToLoad[i])
                if (currentFragment is SwitcherFragment) {
                    currentFragment = currentFragment.rootFragmentForCurrentTab()
                }
                if (currentFragment != null && currentFragment != qa.currentlyVisibleFragment &&
                    currentFragment.needsLoadingStart()
                ) {
                    // Each fragment is queued behind the previous one, so the tabs load one after
                    // another in list order.
                    processFragmentsToLoad(currentFragment, firstFragment)
                    firstFragment = currentFragment
                }
                i++
            }
        }
    }

    companion object {
        private val TAG = QUtil.makeTagName(QPreloadTabsManager::class.java)
    }
}
