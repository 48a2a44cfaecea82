/*
 * Logs a share-opened event and then opens the activity's share modal with the given share content
 * when run.
 */
package com.caldavia.android.components.activities

import com.caldavia.android.model.QShareContent
import com.caldavia.android.model.deeplink.DeepLinkHandler
import com.caldavia.android.util.QRunnable

class ShareModalRunnable(
    private val activity: QuoraActivity,
    private val shareData: QShareContent,
    name: String
) : QRunnable(name) {

    override fun tryRun() {
        DeepLinkHandler.logShareContentEvent(DeepLinkHandler.DirectShareEvents.SHARE_OPENED)

        activity.openShareModal(shareData)
    }
}
