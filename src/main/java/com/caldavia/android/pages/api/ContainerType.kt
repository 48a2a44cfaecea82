/*
 * Names the kinds of page container, each with a string typeName. Uninit and warmed count as
 * placeholders, and only actionview counts as an overlay.
 */
package com.caldavia.android.pages.api

enum class ContainerType
private constructor(val typeName: String) {
    CT_UNINIT("uninit"), CT_WARMED("warmed"), CT_ROOT("root"), CT_ACTIONVIEW("actionview"), CT_MENUSHEET("menusheet"), CT_SIDEBAR("sidebar"), CT_MODAL("modal"), CT_DIALOG("dialog");


    val isOverlayContainer: Boolean get() {
        return this == CT_ACTIONVIEW
    }

    fun isPlaceHolder(): Boolean {
        return this == CT_UNINIT || this == CT_WARMED
    }
}
