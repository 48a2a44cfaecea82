/*
 * Names the two page operations: adding a page and deleting one.
 */
package com.caldavia.android.pages.impl.animation.utils

enum class Operations {
    ADD,
    DEL
}
