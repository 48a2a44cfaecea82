/*
 * Maps lowercase theme names to enum constants and back; lookup is case-sensitive, so null, empty,
 * unknown or differently cased names such as "Dark" give UNSPECIFIED.
 */
package com.caldavia.android.util

enum class Theme(
    private val mName: String
) {

    LIGHT("light"),
    DARK("dark"),
    UNSPECIFIED("unspecified");


    companion object {
        fun getThemeFromName(name: String?): Theme {
            if (name == null || name == "") {
                return UNSPECIFIED
            }

            for (theme in Theme.values()) {
                if (theme.mName == name) {
                    return theme
                }
            }

            return UNSPECIFIED
        }

        /**
         * Gives the stored lowercase name, e.g. "dark" for DARK, not the built-in "DARK".
         */
        fun name(theme: Theme): String {
            return theme.mName
        }
    }
}
