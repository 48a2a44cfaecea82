package com.caldavia.android.experiments;

/**
 * Settings the server assigns through setExperimentVariant. The variant of each is kept by
 * QSettingsManager under settingName; a setting never assigned reads as its control.
 */
public enum QSettings {
    APP_REFRESH_CLOSE_MODALS("app_refresh_close_modals", "false"),
    DELAY_WEBVIEW_LOADING("delay_webview_loading", "0"),
    // The login fix serves users who are logged out, so they must be able to switch it off.
    DISABLE_FIX_FOR_LOGIN("disable_fix_for_login", "false", true),
    DISABLE_PAINT_DETECTION("disable_paint_detection", "false"),
    DONT_RESTORE_STATE("dont_restore_state", "false"),
    ENABLE_SMART_TAB_LAYOUT("enable_smart_tab_layout", "false"),
    FAST_NATIVE_UI_TRANSITIONS("fast_native_ui_transitions", "false"),
    FIX_FOR_RESTORE_STATE("fix_for_restore_state", "false"),
    INITIALIZE_KOCHAVA("initialize_kochava", "false"),
    LOG_APP_PERF_EVENT("log_app_perf_event", "false"),
    PERFORMANCE_SAMPLE_RATE_GATE("performance_sample_rate_gate", "0"),
    SCROLLAWAY_HEADER("scrollaway_header", "control");

    private final String settingName;
    private final String control;
    private final boolean allowSetWhenLoggedOut;

    QSettings(String settingName, String control) {
        this(settingName, control, false);
    }

    QSettings(String settingName, String control, boolean allowSetWhenLoggedOut) {
        this.settingName = settingName;
        this.control = control;
        this.allowSetWhenLoggedOut = allowSetWhenLoggedOut;
    }

    public String getSettingName() {
        return settingName;
    }

    public String getControl() {
        return control;
    }

    /**
     * True when the current variant is "true".
     */
    public boolean isEnabled() {
        return isEnabled(SettingVariants.TRUE);
    }

    public boolean isEnabled(SettingVariants variant) {
        return variant.getVariantName().equals(QSettingsManager.INSTANCE.getValueForSetting(settingName));
    }

    /**
     * The variant read as a number; a variant that is not one reads as the control.
     */
    public float getFloatValue() {
        try {
            return Float.parseFloat(QSettingsManager.INSTANCE.getValueForSetting(settingName));
        } catch (NumberFormatException e) {
            return Float.parseFloat(control);
        }
    }

    /**
     * The callback replaces any earlier one for this setting.
     */
    public void listenForValueChange(ValueChangeCallback callback) {
        QSettingsManager.INSTANCE.addSettingChangeCallback(this, callback);
    }

    /**
     * Whether a variant for this experiment name is accepted while no user is logged in. Unknown
     * names are not.
     */
    public static boolean allowSetWhenLoggedOut(String experiment) {
        for (QSettings setting : values()) {
            if (setting.settingName.equals(experiment)) {
                return setting.allowSetWhenLoggedOut;
            }
        }
        return false;
    }
}
