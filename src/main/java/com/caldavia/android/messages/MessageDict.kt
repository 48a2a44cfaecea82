/*
 * Maps each message's wire name to an enum constant, matched by the exact msgName string rather
 * than by the constant's identifier. Lookups go through getMessageFromName, which scans every
 * constant; when none matches, it reports through QCrash and falls back to INVALID_MESSAGE.
 */
package com.caldavia.android.messages

import com.caldavia.android.debugging.QCrash

import java.util.Locale

/**
 * getMessageFromName compares only msgName, so renaming a constant leaves lookups intact, but
 * editing one of these strings changes which incoming name resolves to it.
 */
enum class MessageDict(val msgName: String) {
    AUTO_LOGIN_WITH_GOOGLE_ACCOUNT("autoLoginWithGoogleAccount"),
    BROADCAST_ALL_WEB_VIEWS("broadcastAllWebViews"),
    CLEAR_DEFERRED_DEEP_LINK("clearDeferredDeepLink"),
    CLEAR_WEB_VIEW_SEARCH_BAR("clearWebViewSearchBar"),
    DISCONNECT_FACEBOOK("disconnectFacebook"),
    DISMISS("dismiss"),
    DISMISS_MODAL("dismissModal"),
    DRAFT_SAVE_COMPLETE("draftSaveComplete"),
    FINISH_QUORA_ACTIVITIES("finishQuoraActivities"),
    GET_CLIPBOARD_DATA("getClipboardData"),
    GET_DEFERRED_DEEP_LINK("getDeferredDeepLink"),
    GET_KEYBOARD_LANGUAGES("getKeyboardLanguages"),
    GET_PUSH_NOTIF_SETTINGS("getPushNotifSettings"),
    /**
     * The mixed casing of this identifier has no effect on lookup, which reads only the msgName
     * handleBackButtonInJavaScript.
     */
    HANDLE_BACK_BUTTON_In_JAVA_SCRIPT("handleBackButtonInJavaScript"),
    HAPTIC_VIBRATION("hapticVibration"),
    HIDE_EDITOR_TOOLBAR("hideEditorToolbar"),
    HIDE_LOADING_VIEW("hideLoadingView"),
    IMAGE_UPLOAD_FAILURE("imageUploadFailure"),
    IMAGE_UPLOAD_SUCCESS("imageUploadSuccess"),
    INPUT_IMAGE("inputImage"),
    LOG_PERF_EVENT("logPerfEvent"),
    LOG_SIGNUP_FOR_TRACKING("logSignupForTracking"),
    LOGIN_STATE_CHANGED("loginStateChanged"),
    LOGGED_IN_USER_DID_CHANGE("loggedInUserDidChange"),
    OPEN_SIDEBAR("openSidebar"),
    OPEN_URL("openURL"),
    /**
     * Unlike its neighbours, this name starts with a capital letter. Matching is case-sensitive,
     * so an incoming pageReady resolves to INVALID_MESSAGE, not PAGE_READY.
     */
    PAGE_READY("PageReady"),
    PING_RESPONSE("pingResponse"),
    PREFETCH_TABS("prefetchTabs"),
    RECREATE_ALL_ACTIVITIES("recreateAllActivities"),
    REGISTER_FOR_MESSAGE("registerForMessage"),
    REGISTER_FOR_PHOTO_PERMISSION("registerForPhotoPermission"),
    REGISTER_FOR_PUSH_NOTIFICATIONS("registerForPushNotifications"),
    RELOAD("reload"),
    REQUEST_REVIEW("requestReview"),
    RETRIEVE_COOKIE("retrieveCookie"),
    SAVE_CREDENTIALS("saveCredentials"),
    SAVE_STATE("saveState"),
    SET_BACKGROUND_COLOR("setBackgroundColor"),
    SET_CANONICAL_URL("setCanonicalURL"),
    SET_CARET_POS("setCaretPos"),
    SET_COOKIE("setCookie"),
    SET_DEFAULT_TAB_INFO("setDefaultTabInfo"),
    SET_EXPERIMENT_VARIANT("setExperimentVariant"),
    SET_MODAL_HEAD_HTML("setModalHeadHTML"),
    SET_NATIVE_CONSOLE_LOG_VISIBILITY("setNativeConsoleLogVisibility"),
    SET_NATIVE_DEBUGGABLE("setNativeDebuggable"),
    SET_PAGE_ACTION("setPageAction"),
    SET_PAGE_PROPERTIES("setPageProperties"),
    SET_PHOTO_SELECTOR_PREVIEW_VISIBILITY("setPhotoSelectorPreviewVisibility"),
    SET_PROFILE_PHOTO_URL("setProfilePhotoUrl"),
    SET_REVISION("setRevision"),
    SET_STATUS_BAR_FOREGROUND("setStatusBarForeground"),
    SET_SWIPE_ENABLED("setSwipeEnabled"),
    SET_TAB_BAR_VISIBILITY("setTabBarVisibility"),
    SET_USER_BOOLEAN_DEFAULT("setUserBooleanDefault"),
    SET_USER_FLOAT_DEFAULT("setUserFloatDefault"),
    SET_USER_INT_DEFAULT("setUserIntDefault"),
    SET_USER_JSONARRAY_DEFAULT("setUserJSONArrayDefault"),
    SET_USER_JSONOBJECT_DEFAULT("setUserJSONObjectDefault"),
    SET_USER_STRING_DEFAULT("setUserStringDefault"),
    SETUP_EDITOR("setupEditor"),
    SHARE_COPY_URL("shareCopyURL"),
    SHARE_FACEBOOK("shareFacebook"),
    SHOW_ACTION_SHEET("showActionSheet"),
    SHOW_ACTION_VIEW("showActionView"),
    SHOW_ALERT("showAlert"),
    SHOW_ASK_TOOLBAR("showAskToolbar"),
    SHOW_KEYBOARD("showKeyboard"),
    SHOW_LOADING_VIEW("showLoadingView"),
    SHOW_MODAL_WITH_HTML("showModalWithHtml"),
    SHOW_NATIVE_SHARE_SHEET("showNativeShareSheet"),
    SHOW_OAUTH_CONNECT_DIALOG("showOauthConnectDialog"),
    SHOW_PHOTO_SELECTOR("showPhotoSelector"),
    SHOW_PMSG("showPMsg"),
    SHOW_SEARCH_INPUT("showSearchInput"),
    START_READING_TIME_LOGGING("startReadingTimeLogging"),
    SWITCH_INSTANCE("switchInstance"),
    SWITCH_TO_BOTTOM_TAB("switchToBottomTab"),
    UPDATE_APP("updateApp"),
    UPDATE_BADGE_COUNT("updateBadgeCount"),
    UPDATE_BADGE_PROPERTIES("updateBadgeProperties"),
    UPDATE_CONFIG("updateConfig"),
    UPDATE_THEME("updateTheme"),
    UPDATE_NEW_STORIES_BUTTON("updateNewStoriesButton"),
    UPDATE_NEXT_PAGE_INDICATOR("updateNextPageIndicator"),
    UPDATE_PUSH_NOTIFICATION_CATEGORIES("updatePushNotificationCategories"),
    UPDATE_TOOLBAR("updateToolbar"),
    UPDATE_HOME_TAB_BADGE("updateHomeTabBadge"),
    FETCH_MORE_STORIES_FOR_FEED("fetchMoreStoriesForFeed"),
    DELETE_VIDEO("deleteVideo"),
    GET_EXISTING_VIDEOS("getExistingVideos"),
    GET_VIDEO_THUMBNAIL("getVideoThumbnail"),
    GET_VIDEO_UPLOADING_STATUS("getVideoUploadingStatus"),
    SHOW_VIDEO_PLAYER("showVideoPlayer"),
    UPLOAD_VIDEOS("uploadVideos"),
    SET_FLOATING_ACTION_BUTTON("setFloatingActionButton"),
    FLOATING_ACTION_BUTTON_ON_CLICK("floatingActionButtonOnClick"),

    /**
     * Fallback result for unknown names. Its msgName contains a space, so an incoming name of
     * exactly invalid message would also resolve here, without a crash report.
     */
    INVALID_MESSAGE("invalid message");

    companion object {
        /**
         * Linear search in declaration order over values(), which returns a fresh array on each
         * call, so every lookup walks up to 99 constants. The first constant whose msgName equals
         * name wins.
         */
        fun getMessageFromName(name: String): MessageDict {
            for (elem in MessageDict.values()) {
                if (elem.msgName == name) {
                    return elem
                }
            }

            // Locale.US keeps the report's formatting independent of the device locale. The
            // unmatched name is embedded in brackets, for example MessageDict: invalid message
            // [foo].
            val msg = String.format(Locale.US, "MessageDict: invalid message [%s]", name)
            QCrash.forceCrash(msg)
            // Reached only if forceCrash returns, so callers still have to cope with
            // INVALID_MESSAGE.
            return INVALID_MESSAGE
        }
    }
}
