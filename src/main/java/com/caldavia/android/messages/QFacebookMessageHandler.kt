package com.caldavia.android.messages

import com.facebook.FacebookSdk
import com.facebook.login.LoginManager

/**
 * Facebook related Message Handler
 */
object QFacebookMessageHandler {
    /**
     * Invoked from QMessageBroadcaster's initializer, so this handler exists before any message is
     * dispatched.
     */
    fun registerCallbacks() {
        // Log out of Facebook if the SDK is ready
        QMessageBroadcaster.register(MessageDict.DISCONNECT_FACEBOOK) { _, _ ->
            if (FacebookSdk.isInitialized()) {
                LoginManager.getInstance().logOut()
            }
        }
    }
}
