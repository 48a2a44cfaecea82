/*
 * Lets an actionview container take a title, possibly null, for a pagelet.
 */
package com.caldavia.android.pages.api

import com.caldavia.android.pages.impl.pagelets.ActionviewPagelet

interface IActionviewContainer {
    fun setTitle(ap: ActionviewPagelet?, title: String?)
}
