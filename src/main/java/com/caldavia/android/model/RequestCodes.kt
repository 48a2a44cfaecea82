/*
 * Holds the integer request codes passed when starting activities or asking for permissions, so
 * each result can be matched back to the request that caused it; every value here is distinct,
 * between 8 and 27.
 */
package com.caldavia.android.model

object RequestCodes {

    const val STORAGE_PERM_REQUEST = 8
    const val QUESTION_FROM_SEARCH_REQUEST = 9
    const val SELECT_IMAGE_REQUEST_CODE = 10
    const val CAPTURE_IMAGE_REQUEST_CODE = 11
    const val SPEECH_REQUEST_CODE = 15
    const val GOOGLE_AUTO_LOGIN_REQUEST = 17
    const val SMART_LOCK_RESOLUTION_REQUEST = 18
    const val GOOGLE_SIGN_IN_REQUEST = 19
    const val FILE_CHOOSER = 20
    const val FACEBOOK_SHARE = 21
    const val IMAGE_PICKER = 22
    const val IN_APP_UPDATE = 23
    const val REQ_ONE_TAP = 24
    const val REQ_ONE_TAP_SIGN_UP = 25
    const val REQ_ONE_TAP_SAVE_PASSWORD = 26
    const val PUSH_NOTIF_REQUEST = 27

}
