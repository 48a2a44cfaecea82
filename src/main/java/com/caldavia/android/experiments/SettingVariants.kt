/*
 * Enumerates variant names, each paired with its lowercase string form.
 */
package com.caldavia.android.experiments

enum class SettingVariants(var variantName: String) {
    TRUE("true"),
    SCROLLAWAY("scrollaway"),
    FIXED("fixed")
}
