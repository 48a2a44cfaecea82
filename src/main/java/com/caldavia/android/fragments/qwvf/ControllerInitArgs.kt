/*
 * Mutable bag of start-up options; every field stays false or null until a caller sets it.
 */
package com.caldavia.android.fragments.qwvf

class ControllerInitArgs {
    var disablePullToRefresh: Boolean = false
    var hasCachedHtml: Boolean = false
    var namespace: String? = null
    var requestedWarming: Boolean = false
    var showNavBar: Boolean = false
    var url: String? = null
    var warmingHeadKey: String? = null
}
