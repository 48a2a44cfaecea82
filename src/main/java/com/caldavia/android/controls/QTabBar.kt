/*
 * Builds and drives the activity's TabLayout from a fixed list of QTab values, keeping one custom
 * Tab view per type so badges and icons can be updated later. setupTabs must run first, because it
 * binds the lateinit tabs field that almost every other method and the message callbacks use. Tabs
 * are matched back to their types through the tag, which holds the enum name. Badge updates arrive
 * either as timestamped JSON in setTabBadges or through broadcaster messages registered in init,
 * which also handle theme changes and showing or hiding the bar.
 */
package com.caldavia.android.controls

import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.caldavia.android.R
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QThemeUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.EnumMap
import java.util.HashMap

class QTabBar(private val mQuoraActivity: QuoraActivity) {
    /**
     * Filled by createTab and read when setting badges or re-theming; refreshTabs does not clear
     * it, so re-created tabs overwrite the entry for their type.
     */
    private val mTabViews: HashMap<QTab, Tab> = HashMap()
    private lateinit var tabs: TabLayout
    /**
     * Kept in step by setSelection and the selection listener; the default FEED matches the first
     * entry of the tab list.
     */
    var selectedTabType: QTab = QTab.FEED
    /**
     * Timestamp of the last accepted badge message, used to drop older ones.
     */
    private var badgeTimestamp: Long = 0
    /**
     * True while the home dot from UPDATE_HOME_TAB_BADGE is on; setTabBadgesFromMsg then leaves
     * FEED's badge alone.
     */
    private var mHomeTabBadged = false
    private var mCurrentQTabs: ArrayList<QTab>? = null

    interface OnTabSelectionListener {
        fun onTabSelected(qTab: QTab)
        fun onTabUnselected(qTab: QTab)
        fun onTabReselected(qTab: QTab)
    }
    fun show() {
        tabs.visibility = View.VISIBLE
    }

    fun hide() {
        tabs.visibility = View.GONE
    }

    /**
     * Built on first read and cached until refreshTabs clears the cache.
     */
    val currentQTabs: List<QTab>
        get() {
            return mCurrentQTabs ?: createTabList().also {
                mCurrentQTabs = it
            }
        }

    /**
     * Makes the container and bar visible before adding tabs. TabLayout selects the first tab
     * added to it, so an explicit selection is needed only when selectedTabType was set to another
     * type beforehand.
     */
    fun setupTabs() {
        mQuoraActivity.findViewById<View>(R.id.fragment_container).visibility = View.VISIBLE
        tabs = mQuoraActivity.findViewById(R.id.tab_bar_tabs)
        tabs.visibility = View.VISIBLE
        createTabs()

        if (selectedTabType != currentQTabs[0]) {
            setSelection(selectedTabType)
        }
    }

    private fun createTabs() {
        for (qTab in currentQTabs) {
            val tab = createTab(qTab)
            tabs.addTab(tab)
        }
    }

    /**
     * The tag holds the enum name, which getTabTypeAt and getTabForType later turn back into the
     * QTab.
     */
    private fun createTab(qTab: QTab): TabLayout.Tab {
        val drawable = getDrawable(qTab.drawableAttr)
        val tabView = Tab(mQuoraActivity)
        tabView.setTabImageDrawable(drawable)
        tabView.setIconVisibility(View.VISIBLE)
        mTabViews[qTab] = tabView
        val tab = tabs.newTab()
        tab.customView = tabView
        tab.tag = qTab.name
        return tab
    }

    /**
     * Resolves the attribute against the current theme; the !! throws if the theme yields no
     * drawable.
     */
    private fun getDrawable(i: Int): Drawable {
        val ctw = ContextThemeWrapper(mQuoraActivity, QThemeUtil.getThemeId())
        return QThemeUtil.getThemeDrawable(ctw, i)!!
    }

    /**
     * Stores each object-valued entry under its key plus "_" and the message's language, the same
     * form getTabKey reads, so {"language":"en","feed":{"title":"Home"}} writes "feed_en". The
     * language field is removed from the caller's object first so it is not iterated as an entry;
     * without a language, keys are stored unsuffixed. Entries whose serialized text equals the
     * stored one are not rewritten.
     */
    fun storeTabTitles(data: JSONObject) {
        try {
            var language = data.optString("language")
            if ("" != language) {
                data.remove("language")
            }
            val itr = data.keys()
            while (itr.hasNext()) {
                var key = itr.next()
                if (data[key] is JSONObject) {
                    val currentJsonObject = data.getJSONObject(key)
                    if ("" != language) {
                        key = key + "_" + language
                    }
                    val existingJsonObject = QKeyValueStore.getJSONObject(key)
                    if (existingJsonObject != null) {
                        if (currentJsonObject.toString() == existingJsonObject.toString()) {
                            continue
                        }
                    }
                    QKeyValueStore.setJSONObject(key, currentJsonObject)
                }
            }
        } catch (e: JSONException) {
            QLog.e(TAG, e)
        }
    }

    private fun setTabBadge(qTab: QTab, number: String, type: String) {
        mTabViews[qTab]?.setBadge(number, type)
    }

    private fun getTabAt(position: Int): TabLayout.Tab? {
        return tabs.getTabAt(position)
    }

    /**
     * Throws IllegalArgumentException when there is no tab or no tag at the position, and valueOf
     * throws likewise if the tag is not an enum name.
     */
    fun getTabTypeAt(position: Int): QTab {
        val tab = getTabAt(position)
        return QTab.valueOf(
            tab?.tag?.toString() ?: throw IllegalArgumentException("${TAG}No tag set for tab at position $position")
        )
    }

    /**
     * Matches on titleKey rather than the enum name, so "openqs" selects ANSWER; the already
     * selected type is skipped.
     */
    fun selectTabByName(name: String) {
        for (qTab in currentQTabs) {
            if (qTab != selectedTabType && qTab.titleKey == name) {
                setSelection(qTab)
            }
        }
    }

    /**
     * Linear search by tag; logs and returns null when no tab carries the type.
     */
    private fun getTabForType(qTab: QTab): TabLayout.Tab? {
        for (i in 0 until tabs.tabCount) {
            val tab = tabs.getTabAt(i)
            if (tab != null && qTab.name == tab.tag) {
                return tab
            }
        }
        QLog.e(TAG, "Request for missing tab type " + qTab.name)
        return null
    }

    /**
     * Rebuilds the views from a freshly built tab list; which tab ends up selected is left to
     * TabLayout.
     */
    fun refreshTabs() {
        tabs.removeAllTabs()
        mCurrentQTabs = null
        createTabs()
    }

    /**
     * Returns false and changes nothing when no tab carries this type.
     */
    fun setSelection(qTab: QTab): Boolean {
        val tab = getTabForType(qTab)
        if (tab != null) {
            selectedTabType = qTab
            tab.select()
            return true
        }
        return false
    }

    /**
     * Each callback maps the tab position back to its QTab; only selection updates selectedTabType
     * and marks the type as pressed, after the listener has been told.
     */
    fun setupTabsListener(listener: OnTabSelectionListener) {
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTabType = getTabTypeAt(tab.position)
                listener.onTabSelected(selectedTabType)
                setTabPressed(selectedTabType)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val tabType = getTabTypeAt(tab.position)
                listener.onTabUnselected(tabType)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                val tabType = getTabTypeAt(tab.position)
                listener.onTabReselected(tabType)
            }
        })
    }

    /**
     * Shows or hides FEED's dot: "1" with style "dot" shows it and "0" hides it in Tab.setBadge.
     * getBoolean throws if "visible" is missing.
     */
    private fun handleUpdateHomeTabBadgeMsg(msgData: JSONObject) {
        mHomeTabBadged = msgData.getBoolean(VISIBLE)
        setTabBadge(QTab.FEED, if (mHomeTabBadged) "1" else "0", "dot")
    }

    /**
     * The order here is the on-screen order. Pressed flags start as false for every type, but only
     * on the first build, so a rebuild keeps earlier presses.
     */
    private fun createTabList(): ArrayList<QTab> {
        val tabList: ArrayList<QTab> = ArrayList()
        tabList.add(QTab.FEED)
        tabList.add(QTab.FOLLOWING)
        tabList.add(QTab.ANSWER)
        tabList.add(QTab.SPACES)
        tabList.add(QTab.NOTIFS)
        if (mTabPressedStatus.isEmpty()) {
            for (qTab in tabList) {
                mTabPressedStatus[qTab] = false
            }
        }
        return tabList
    }

    fun setTabBadges(data: JSONObject) {
        // Ignore update badges message if it is stale. Message object has a timestamp.
        // debug forces the update regardless of the timestamp
        val debug = data.optBoolean("debug")
        // getLong throws JSONException if the timestamp is missing. With badgeTimestamp 100, a
        // message stamped 100 is dropped and one stamped 101 is applied.
        val timestamp = data.getLong("timestamp")
        if (!debug && timestamp <= badgeTimestamp) {
            return
        }
        badgeTimestamp = timestamp
        setTabBadgesFromMsg(data)
    }

    /**
     * Reads one object per tab keyed by title key, e.g. {"notifs":{"count":"3","style":"number"}}
     * gives NOTIFS a text badge "3"; tabs with no object in the message keep their current badge.
     */
    private fun setTabBadgesFromMsg(msgData: JSONObject) {
        for (qTab in currentQTabs) {
            if (mHomeTabBadged && qTab == QTab.FEED) {
                continue
            }
            val tabObj = msgData.opt(qTab.titleKey)
            if (tabObj is JSONObject) {
                val count = tabObj.optString("count")
                val style = tabObj.optString("style")
                setTabBadge(qTab, count, style)
            }
        }
    }

    /**
     * Reapplies the bar background, the icons and the badge backgrounds from the current theme; it
     * touches tabs, so it relies on setupTabs having run.
     */
    private val updateThemeCallback = IMessageHandlerCallback { _, _ ->
        val ctw = ContextThemeWrapper(mQuoraActivity, QThemeUtil.getThemeId())
        val drawable = QThemeUtil.getThemeDrawable(ctw, R.attr.tabbar_background_drawable)
        tabs.background = drawable
        for (qTab in currentQTabs) {
            val tabDrawableId = qTab.drawableAttr
            val tabView = mTabViews[qTab]
            if (tabView != null) {
                val drawable1 = getDrawable(tabDrawableId)
                tabView.setTabImageDrawable(drawable1)
                tabView.updateBadgeDrawable()
            }
        }
    }

    private val mTabPressedStatus: EnumMap<QTab, Boolean> = EnumMap(QTab::class.java)

    /**
     * False for types never pressed, including before the tab list is first built.
     */
    fun tabPressed(qTab: QTab): Boolean {
        return mTabPressedStatus[qTab] ?: false
    }

    fun setTabPressed(qTab: QTab?) {
        if (qTab != null) {
            mTabPressedStatus[qTab] = true
        }
    }

    /**
     * Ignores messages without "visible" and shows or hides the tab bar of the sending
     * controller's activity, which need not be this instance. If the value cannot be read as a
     * boolean, optBoolean gives true.
     */
    private val setTabBarVisibility = IMessageHandlerCallback { msgData, controller ->
        if (!msgData.has(VISIBLE)) {
            return@IMessageHandlerCallback
        }
        val visible = msgData.optBoolean(VISIBLE, true)
        val activity = controller.quoraActivity
        val tabBar = activity?.tabBar
        if (tabBar != null) {
            if (visible) {
                tabBar.show()
            } else {
                tabBar.hide()
            }
        }
    }

    /**
     * Registers the three message handlers at construction, before setupTabs has bound the tab
     * layout.
     */
    init {
        QMessageBroadcaster.register(MessageDict.UPDATE_HOME_TAB_BADGE) { msgData, _ ->
            handleUpdateHomeTabBadgeMsg(msgData)
        }
        QMessageBroadcaster.register(MessageDict.UPDATE_THEME, updateThemeCallback)
        QMessageBroadcaster.register(MessageDict.SET_TAB_BAR_VISIBILITY, setTabBarVisibility)
    }

    companion object {
        private const val TAG = "QTabBar"
        /**
         * Key of the boolean in both the home-badge and the bar-visibility messages.
         */
        const val VISIBLE = "visible"
    }
}
