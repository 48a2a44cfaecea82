package com.caldavia.android.util

import android.view.View

/**
 * QOnClickListener
 *
 * An on click listener whose click method takes a non-null view.
 *
 */
interface QOnClickListener : View.OnClickListener {

    /**
     * Narrows the parameter to a non-null View, so implementations need no null check.
     */
    override fun onClick(v: View)
}
