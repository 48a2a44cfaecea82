package com.caldavia.android.components.activities

import com.caldavia.android.model.QShareContent
import com.caldavia.android.model.deeplink.DeepLinkHandler
import com.caldavia.android.util.QRunnable

/**
 * Opens the ask modal with a link shared into the app, once the page listens for
 * askButtonPressed.
 */
class ShareLinkRunnable(
    private val shareData: QShareContent,
    private val activity: QuoraActivity,
    name: String
) : QRunnable(name) {

    override fun tryRun() {
        DeepLinkHandler.logShareContentEvent(DeepLinkHandler.DirectShareEvents.SHARE_OPENED)

        val link = shareData.text
        if (link != null) {
            activity.openAskModalForLink(link, "share")
        }
    }
}
