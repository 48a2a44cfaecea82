/*
 * Click listener that calls QHost.resetInstance with the activity given at construction.
 */
package com.caldavia.android.fragments.qwvf

import android.app.Activity
import android.view.View
import com.caldavia.android.model.QHost

class ResetInstanceButtonListener(val mActivity: Activity) : View.OnClickListener {
    override fun onClick(v: View) {
        QHost.resetInstance(mActivity)
    }
}
