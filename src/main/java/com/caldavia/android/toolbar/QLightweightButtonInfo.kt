/*
 * Maps the toolbar button names used by the JavaScript editor to drawable resources, and looks
 * entries up by that name.
 */
package com.caldavia.android.toolbar

import com.caldavia.android.R

enum class QLightweightButtonInfo(var jsButtonName: String, var resourceId: Int) {
    PHOTO("image", R.drawable.tabbar_photos),
    TEXT_FORMATTING("text_formatting", R.drawable.tabbar_text_formatting),
    RULES("rules", R.drawable.ic_info),
    H1("h1", R.drawable.tabbar_h1),
    BOLD("bold", R.drawable.tabbar_bold),
    ITALIC("italic", R.drawable.tabbar_italicize),
    ORDERED_LIST("ordered_list", R.drawable.tabbar_ordered),
    UNORDERED_LIST("unordered_list", R.drawable.tabbar_unordered),
    INDENT("indent", R.drawable.tabbar_indent_right),
    DEINDENT("deindent", R.drawable.tabbar_indent_left),
    LINK("link", R.drawable.tabbar_link),
    /**
     * LINK_INPUT and POST carry 0 here rather than a drawable id.
     */
    LINK_INPUT("link_input", 0),
    MENTION("mention", R.drawable.tabbar_mention),
    QUOTE("quote", R.drawable.tabbar_quotes),
    FOOTNOTE("footnote", R.drawable.tabbar_footnote),
    CODE("code", R.drawable.tabbar_code),
    MATH("math", R.drawable.tabbar_math),
    UNDO("undo", R.drawable.tabbar_undo),
    REDO("redo", R.drawable.ic_redo),
    DISMISS("dismiss", R.drawable.chevron_down_blue),
    MONETIZATION("monetization", R.drawable.dollar),
    POST("post", 0),
    HORIZONTAL_RULE("horizontal-rule", R.drawable.tabbar_horizontal_rule);

    companion object {
        /**
         * Scans entries in declaration order and returns the first exact, case-sensitive match, so
         * "horizontal-rule" needs its hyphen, and an unknown name gives null. Both properties are
         * var, so reassigning jsButtonName at runtime changes what this lookup finds.
         */
        fun getButtonInfoByName(jsButtonName: String): QLightweightButtonInfo? {
            for (buttonInfo in entries) {
                if (buttonInfo.jsButtonName == jsButtonName) {
                    return buttonInfo
                }
            }
            return null
        }
    }
}
