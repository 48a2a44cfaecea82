/*
 * Parses color strings with Color.parseColor. A four-character string starting with # is first
 * widened by doubling each digit, so #f0a becomes #ff00aa, and any other string passes through
 * unchanged.
 */
package com.caldavia.android.util

import android.graphics.Color

/**
 * QColor
 *
 * Defines methods for working with colors.
 *
 */
object QColor {

    fun parseColor(color: String): Int {
        val parsed = if (color.startsWith("#") && color.length == 4) {
            val builder = StringBuilder()
            builder.append("#")
            for (i in 1..3) {
                builder.append(color[i])
                builder.append(color[i])
            }
            builder.toString()
        } else {
            color
        }

        return Color.parseColor(parsed)
    }

}
