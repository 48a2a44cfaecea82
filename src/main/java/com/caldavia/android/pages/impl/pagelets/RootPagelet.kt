/*
 * Holds the root page's fragment. Given a referer, it wraps the fragment at level FIRST, adding it
 * hidden to the main fragment container; otherwise it builds a bare wrapper. Reset removes the
 * fragment and wraps it again.
 */
package com.caldavia.android.pages.impl.pagelets

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.pages.impl.stackswrappers.PStacksWrapper.RootFragmentLevel

class RootPagelet : BasePagelet {
    constructor(
        qba: QBaseActivity?,
        qbf: QBaseFragment?,
        referer: String?
    ): super(qba, qbf, RootFragmentLevel.FIRST) {
        this.referer = referer
    }

    constructor(qba: QBaseActivity?, qbf: QBaseFragment?): super(qba, qbf)

    // re-wraps the given qbf at the first root level
    override fun reset(qbf: QBaseFragment?, level: RootFragmentLevel?) {
        // Other levels are ignored; a null qbf or activity leaves the old wrapper in place.
        if (level == RootFragmentLevel.FIRST) {
            mQba?.let {
                ManageQbfs.detachQbf(it, qbf)
                if (qbf != null) {
                    mQbfViewWrapper = ManageQbfs.wrapQbf(it, qbf, this, level)
                }
            }
        }
    }
}
