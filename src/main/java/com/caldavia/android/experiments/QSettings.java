package com.caldavia.android.experiments;

import com.caldavia.android.util.QLog;

/**
 * Server-driven settings. The page sets a setting's variant with a setExperimentVariant message
 * (QSettingsManager); until then a setting reads as its control.
 */
public enum QSettings {
    // "<minutes>", "force_<minutes>" or "no_refresh_<minutes>"; empty turns the refresh off
    APP_REFRESH_CLOSE_MODALS("app_refresh_close_modals", "", false),
    DEBOUNCE_TOUCH("debounce_touch_android", "false", false),
    // seconds
    DELAY_WEBVIEW_LOADING("delay_webview_loading", "0", false),
    DISABLE_FIX_FOR_LOGIN("disable_fix_for_login", "false", true),
    DISABLE_PAINT_DETECTION("disable_paint_detection", "false", false),
    DONT_RESTORE_STATE("dont_restore_state", "false", false),
    ENABLE_SMART_TAB_LAYOUT("enable_smart_tab_layout", "false", false),
    FAST_NATIVE_UI_TRANSITIONS("fast_native_ui_transitions", "false", false),
    FIX_FOR_RESTORE_STATE("fix_for_restore_state", "false", false),
    INITIALIZE_KOCHAVA("should_initialize_kochava", "false", false),
    LOG_APP_PERF_EVENT("log_app_perf_event", "false", true),
    // the share of sessions that log performance, 0 to 1
    PERFORMANCE_SAMPLE_RATE_GATE("app_performance_profile_sample_rate", "0.0", true),
    // "scrollaway", "fixed" or the control
    SCROLLAWAY_HEADER("scrollaway_header", "false", false),
    // the first generation's screens
    // "true": the page's actions (pageAction messages) shown in the modal's and content screen's bar
    IS_PAGE_ACTION_ENABLED("is_page_action_enabled", "false", false),
    // "true": the web pages' loading view in the new style, below a shown action bar
    IS_NEW_LOADING_STYLE("is_new_loading_style", "false", false),
    // "true": the add-question bar and button of the main screen
    IS_NEW_QUESTION_ADDING_ENABLED("is_new_question_adding_enabled", "false", false),
    // the add-question entry of the main screen's tabs: "unlabled_in_drawer" or the control
    MOBILE_QUESTION_ADDING_ENTRY_TYPE("mobile_question_adding_entry_type", "", false),
    // "true": an ask button tab in the main screen's tab bar rather than in its navigation bar
    NEED_ASK_BUTTON_TAB("need_ask_button_tab", "false", false),
    // "true": modal and action-view pages in Crosswalk's view rather than the WebView
    USE_CROSSWALK_FOR_MODALS("use_crosswalk_for_modals", "false", false),
    // "true": a transparent loading view over the page
    USE_TRANSPARENT_LOADING_VIEW("use_transparent_loading_view", "false", false);

    private final String settingName;
    private final String control;
    private final boolean settableWhenLoggedOut;

    QSettings(String settingName, String control, boolean settableWhenLoggedOut) {
        this.settingName = settingName;
        this.control = control;
        this.settableWhenLoggedOut = settableWhenLoggedOut;
    }

    public String getSettingName() {
        return settingName;
    }

    public String getControl() {
        return control;
    }

    public boolean isEnabled() {
        return isEnabled(SettingVariants.TRUE);
    }

    public boolean isEnabled(SettingVariants variant) {
        return variant.getVariantName().equalsIgnoreCase(QSettingsManager.INSTANCE.getValueForSetting(settingName));
    }

    /**
     * The variant as a number, 0 when it is not one.
     */
    public float getFloatValue() {
        try {
            return Float.parseFloat(QSettingsManager.INSTANCE.getValueForSetting(settingName));
        } catch (NumberFormatException e) {
            QLog.cl(QSettingsManager.INSTANCE.getTAG(), e.getMessage(), e);
            return 0;
        }
    }

    public void listenForValueChange(ValueChangeCallback callback) {
        QSettingsManager.INSTANCE.addSettingChangeCallback(this, callback);
    }

    /**
     * Whether a page may set this experiment's variant before the user has logged in.
     */
    public static boolean allowSetWhenLoggedOut(String experiment) {
        for (QSettings setting : values()) {
            if (setting.settingName.equals(experiment)) {
                return setting.settableWhenLoggedOut;
            }
        }
        return false;
    }
}
