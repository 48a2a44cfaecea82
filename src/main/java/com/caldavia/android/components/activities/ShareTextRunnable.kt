/*
 * Logs a share-opened event, then opens the ask modal with the shared text and source "share" when
 * run.
 */
package com.caldavia.android.components.activities

import com.caldavia.android.model.QShareContent
import com.caldavia.android.model.deeplink.DeepLinkHandler
import com.caldavia.android.util.QRunnable

class ShareTextRunnable(
    private val shareData: QShareContent,
    private val activity: QuoraActivity,
    name: String
) : QRunnable(name) {

    override fun tryRun() {
        DeepLinkHandler.logShareContentEvent(DeepLinkHandler.DirectShareEvents.SHARE_OPENED)

        val text = shareData.text
        // The event is logged even without text, but no modal opens then.
        if (text != null) {
            activity.openAskModalForLink(text, "share")
        }
    }
}
