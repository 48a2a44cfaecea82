/*
 * Declares the side panel's contract: opening and closing, back handling, content loading,
 * listener registration and the page show and hide hooks, plus the sources an open can be logged
 * under.
 */
package com.caldavia.android.controls

import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.fragments.qwvf.QWebViewController

interface QSideBarInterface {
    /**
     * sourceName is the string passed to tab click logging when the panel opens.
     */
    enum class SideBarOpenSource(val sourceName: String) {
        SWIPE("sidebar_open_swipe"),
        TAP("sidebar_open_tap"),
        AUTO("sidebar_open_auto")
    }

    /**
     * The fraction runs from 0 when closed to 1 when open and is reported on every position
     * change; opened and closed fire after animations finish.
     */
    interface QSideBarStateListener {
        fun onSideBarClosed()
        fun onSideBarOpened()
        fun onSideBarUpdateFraction(fraction: Float)
    }

    fun onPageShowSidebar(quoraActivity: QuoraActivity?)
    fun onPageHideSidebar(quoraActivity: QuoraActivity?)
    fun loadSideBar()
    fun openSidebar(source: SideBarOpenSource)
    fun closeSidebar(userTriggered: Boolean)
    val isSideBarShowing: Boolean
    fun handleBackPressed(): Boolean
    val controller: QWebViewController?
    fun refreshSideBarColors()
    fun addSideBarStateListener(stateListener: QSideBarStateListener?)
    fun removeSideBarStateListener(stateListener: QSideBarStateListener?)
    fun reset()
    fun hasSideBarLoaded(): Boolean
    fun setSwipingEnabled(enabled: Boolean)
}
