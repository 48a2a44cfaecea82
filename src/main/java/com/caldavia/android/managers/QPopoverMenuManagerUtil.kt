/*
 * Closes the popover menu held by the activity's pages manager, animated or not, and does nothing
 * when the pages manager or menu manager is null.
 */
package com.caldavia.android.managers

import com.caldavia.android.components.activities.QBaseActivity

class QPopoverMenuManagerUtil {
    companion object {
        fun closePopoverMenu(
            qba : QBaseActivity,
            animated: Boolean) {
            qba?.let {
                it.pagesManager?.let {
                    it.getPopoverMenuManager()?.let {
                        it.close(animated)
                    }
                }
            }
        }
    }
}
