/*
 * Dialog base class that shows itself through a transaction that allows state loss.
 */
package com.caldavia.android.fragments

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class QBaseDialogFragment: DialogFragment() {

    override fun show(fm: FragmentManager, tag: String?) {
        val fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.add(this, tag)
        // Committing after the state has been saved does not throw here.
        fragmentTransaction.commitAllowingStateLoss()
    }
}
