/*
 * Lists the logging endpoints that callers pass to QLogTools.log. Each constant's apiName is its
 * own name in lowercase.
 */
package com.caldavia.android.logging

/**
 * apiName is the text form of the endpoint, while the constant itself is what callers pass around.
 */
enum class API(val apiName: String) {
  BOTTOMBAR_TAB_PRESS("bottombar_tab_press"),
  DEEP_LINK_LOGGING("deep_link_logging"),
  LOG_AGE_SIGNALS_CHECK("log_age_signals_check"),
  LOG_APP_PERF_EVENT("log_app_perf_event"),
  LOG_APP_SESSION_ERROR_INFO("log_app_session_error_info"),
  LOG_BACKGROUND_FETCH("log_background_fetch"),
  LOG_EXPERIMENT("log_experiment"),
  LOG_FB_APP_INSTALL_REFERRAL("log_fb_app_install_referral"),
  LOG_KOCHAVA_INSTALL_ATTRIBUTION("log_kochava_install_attribution"),
  LOG_MOBILE_APP2_PERF("log_mobile_app2_perf"),
  LOG_MOBILE_APP_ERRORS("log_mobile_app_errors"),
  LOG_MOBILE_APP_SPEED("log_mobile_app_speed"),
  LOG_READING_TIME("log_reading_time"),
  LOG_REQUEST_REVIEW_STEP("log_request_review_step"),
  LOG_RETRY_DATA("log_retry_data"),
  LOG_USE_FIX_FOR_LOGIN("log_use_fix_for_login"),
  PRODUCT_MONITOR_LOG("product_monitor_log"),
  SHARE_EXTENSION_LOGGING("share_extension_logging"),
  SWITCHER_TAB_PRESS("switcher_tab_press")
}
