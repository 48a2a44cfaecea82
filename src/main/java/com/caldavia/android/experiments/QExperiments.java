/*
 * Keeps every experiment's variant in one JSON object stored in QKeyValueStore under a single key,
 * with defaults registered when the class loads. SET_EXPERIMENT_VARIANT messages update that
 * object, run the callback registered for the changed experiment, and send a local broadcast whose
 * action is the experiment name. Feature checks compare the stored variant, ignoring case, with a
 * fixed variant string. Sticky checks instead read a value cached on first access, so later
 * changes do not reach them. Updates from messages only arrive after registerCallbacks has been
 * called.
 */
package com.caldavia.android.experiments;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldavia.android.Quora;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.messages.MessageDict;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of all control and treatment definitions for all active experiments that
 * are examined in the mobile client
 */

public class QExperiments {

    public static final String TAG = QExperiments.class.getName();

    /* Callbacks run when QExperiments notices an experiment has changed. */
    public interface ExperimentResultChangeCallback {
        public void experimentResultChanged(String experiment);
    }

    /* Default experiment variants, registered as the default of the
     * experiment-to-variant mapping in the QKeyValueStore.
     */
    static {
        // The constants used here are declared further down, but they are compile-time constants,
        // so they already hold their values when this block runs.
        JSONObject experimentFlagsMap = new JSONObject();
        try {
            // Initialize all default experiment results

            // performance variant
            experimentFlagsMap.put(QExperiments.PERFORMANCE_SAMPLE_RATE_GATE, QExperiments.PERF_PROFILE_SAMPLE_RATE_DEFAULT);

            experimentFlagsMap.put(QExperiments.BOTTOM_TAB_EXPERIMENT, QExperiments.BOTTOM_TAB_CONTROL);
            experimentFlagsMap.put(QExperiments.SPACES_TAB, QExperiments.SPACES_TAB_CONTROL);
            experimentFlagsMap.put(QExperiments.INITIALIZE_KOCHAVA, QExperiments.INITIALIZE_KOCHAVA_CONTROL);
            experimentFlagsMap.put(QExperiments.NEW_SWITCHER_CONTROLLER, QExperiments.NEW_SWITCHER_CONTROLLER_CONTROL);
            experimentFlagsMap.put(QExperiments.USE_MOBILE_APP_SIDEBAR, QExperiments.USE_MOBILE_APP_SIDEBAR_CONTROL);
            experimentFlagsMap.put(QExperiments.CHECK_MOBILE_APP_PAGE, QExperiments.CHECK_MOBILE_APP_PAGE_VARIANT);
        } catch (JSONException e) {
            QLog.cl(TAG, "Could not set default experiment", e);
        }
        // This runs even when a put threw, so the registered default may then hold only the
        // entries put before the failure.
        QKeyValueStore.registerJSONObjectDefault(QExperiments.EXPERIMENT_TO_VARIANT_MAPPING, experimentFlagsMap);
    }

    public static void registerCallbacks() {
        // Until this registration happens, variant changes sent as messages are never stored and
        // no callbacks or broadcasts occur.
        QMessageBroadcaster.register(MessageDict.SET_EXPERIMENT_VARIANT, new IMessageHandlerCallback() {
            @Override public void handle(JSONObject body, QWebViewController qWebViewController) throws JSONException {
                // Messages from a controller with no activity are dropped entirely, so the store
                // is left unchanged.
                if (qWebViewController.getQuoraActivity() != null) {
                    String experiment = body.optString("experiment");
                    String newVariant = body.optString("variant");
                    // This is "" when no mapping is stored or the experiment is absent, so a first
                    // assignment of any non-empty variant counts as a change.
                    String oldVariant = QExperiments.getVariantForExperiment(experiment);
                    // Re-sending the current variant does nothing: no write, no callback and no
                    // broadcast.
                    if (!newVariant.equals(oldVariant)) {
                        QExperiments.setVariantForExperiment(experiment, newVariant);

                        // The callback map is created lazily and stays null until a listenFor
                        // method has been called.
                        ExperimentResultChangeCallback experimentResultChangeCallback =
                                experimentToValueChangeCallbacks == null
                                        ? null : experimentToValueChangeCallbacks.get(experiment);
                        // The store was already updated above. The callback only fires while the
                        // WebView's URL shares the host of the base URL.
                        if (experimentResultChangeCallback != null
                                && QHost.urlsHaveSameHost(QHost.baseURL(), qWebViewController.getUrl())) {
                            experimentResultChangeCallback.experimentResultChanged(experiment);
                        }

                        // The intent action is the experiment name, so receivers must filter on
                        // that name. The extras carry the variant before and after the change.
                        Intent intent = new Intent(experiment);
                        intent.putExtra("newVariant", newVariant);
                        intent.putExtra("oldVariant", oldVariant);
                        LocalBroadcastManager.getInstance(
                                Quora.context).sendBroadcast(intent);
                    }
                }
            }
        });
    }

    /**
     * Rewrites the whole mapping with one entry replaced. When no mapping is stored, it starts
     * from an empty object, which then holds only this experiment.
     */
    private static void setVariantForExperiment(String experiment, String variant) throws JSONException {
        JSONObject experimentToVariantMapping = QKeyValueStore.getJSONObject(EXPERIMENT_TO_VARIANT_MAPPING);
        if (experimentToVariantMapping == null) {
            experimentToVariantMapping = new JSONObject();
        }
        experimentToVariantMapping.put(experiment, variant);
        QKeyValueStore.setJSONObject(EXPERIMENT_TO_VARIANT_MAPPING, experimentToVariantMapping);
    }

    private static String getVariantForExperiment(String experiment) {
        JSONObject experimentToVariantMapping = QKeyValueStore.getJSONObject(EXPERIMENT_TO_VARIANT_MAPPING);
        if (experimentToVariantMapping == null) {
            return "";
        }
        return experimentToVariantMapping.optString(experiment);
    }

    /**
     * Can return null when no mapping is stored, as the null checks in the other readers show.
     */
    public static JSONObject getAllExperiments() {
        return QKeyValueStore.getJSONObject(EXPERIMENT_TO_VARIANT_MAPPING);
    }

    // Experiments that are reset to the given variant at a silo switch.
    // Experiments that are not reset are left out.
    private static HashMap<String, String> experimentsToResetAtSiloSwitch;
    static {
        // Only the spaces tab experiment is reset at present, and it goes back to its control
        // value.
        experimentsToResetAtSiloSwitch = new HashMap<String, String>();
        experimentsToResetAtSiloSwitch.put(QExperiments.SPACES_TAB, QExperiments.SPACES_TAB_CONTROL);
    }

    /**
     * Overwrites only the listed experiments and keeps all others. A failed put is logged and
     * skipped, and the remaining entries are still written.
     */
    public static void resetExperimentsForSiloSwitch() {
        JSONObject experimentToVariantMapping = QKeyValueStore.getJSONObject(EXPERIMENT_TO_VARIANT_MAPPING);
        if (experimentToVariantMapping == null) {
            experimentToVariantMapping = new JSONObject();
        }
        for (Map.Entry<String, String> entry : experimentsToResetAtSiloSwitch.entrySet()) {
            try {
                experimentToVariantMapping.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                QLog.cl(TAG, "JSON error while putting experiment key " + entry.getKey());
            }
        }
        QKeyValueStore.setJSONObject(EXPERIMENT_TO_VARIANT_MAPPING, experimentToVariantMapping);
    }

    // Variants cached at first access, kept unchanged afterwards.
    private static HashMap<String, String> cachedExperimentValues;

    /**
     * The first call stores whatever value is current, including "". For example, if the first
     * read gives "true" and a message later sets "false", this still returns "true" for the rest
     * of the process.
     */
    private static String getExperimentVariantAtAppLaunch(String experimentName) {
        if (cachedExperimentValues == null) {
            cachedExperimentValues = new HashMap<String, String>();
        }
        if (!cachedExperimentValues.containsKey(experimentName)) {
            cachedExperimentValues.put(experimentName, getVariantForExperiment(experimentName));
        }
        return cachedExperimentValues.get(experimentName);
    }

    /**
     * An absent experiment reads as "", which never equals a non-empty variant name, so it counts
     * as disabled. The case-insensitive match means a stored "TRUE" still matches "true".
     */
    private static boolean isEnabled(boolean stickyValue, String experimentName, String variantName) {
        String experimentValue = stickyValue
                ? getExperimentVariantAtAppLaunch(experimentName)
                : getVariantForExperiment(experimentName);
        return variantName.equalsIgnoreCase(experimentValue);
    }

    // Performance variant
    private static final String PERFORMANCE_SAMPLE_RATE_GATE = "app_performance_profile_sample_rate";
    /**
     * Parses to 0.0f, so by default no user is sampled.
     */
    private static final String PERF_PROFILE_SAMPLE_RATE_DEFAULT = "0.0";

    /**
     * Retrieves how frequently the user should enter the performance validation group.
     *
     * @return The sample rate for the performance group, 0 if it cannot be parsed.
     */
    public static float getPerformanceSampleRate() {
        float sampleRate;
        try {
            // An absent experiment gives "". That makes parseFloat throw, and the method falls
            // back to 0. A stored value such as "0.25" returns 0.25f.
            sampleRate = Float.parseFloat(getVariantForExperiment(PERFORMANCE_SAMPLE_RATE_GATE));
        } catch (NumberFormatException e) {
            QLog.cl(TAG, e.getMessage(), e);
            sampleRate = 0;
        }
        return sampleRate;
    }

    // Bottom tab variants.
    private static final String BOTTOM_TAB_EXPERIMENT = "android_bottom_tabs";
    private static final String BOTTOM_TAB_VARIANT = "true";
    private static final String BOTTOM_TAB_CONTROL = "false";

    /* Should the new bottom tabs be used? */
    public static boolean useNewBottomTabs() {
        // Not sticky, so every call reads the current stored value.
        return isEnabled(false, BOTTOM_TAB_EXPERIMENT, BOTTOM_TAB_VARIANT);
    }

    // Spaces tab variants.
    private static final String SPACES_TAB = "spaces_tab";
    private static final String SPACES_TAB_VARIANT = "true";
    private static final String SPACES_TAB_CONTROL = "false";

    /* Should the "Spaces" bottom tab be displayed? */
    public static boolean spacesTabEnabled() {
        // Read live each time, so BottomBar's tab list reflects the value current when the list is
        // built.
        return isEnabled(false, SPACES_TAB, SPACES_TAB_VARIANT);
    }

    public static void listenForSpacesTabChange(ExperimentResultChangeCallback callback) {
        // Only one callback is kept per experiment, so a later listener replaces the earlier one.
        addExperimentChangeCallback(SPACES_TAB, callback);
    }

    // Kochava variants.
    private static final String INITIALIZE_KOCHAVA = "should_initialize_kochava";
    private static final String INITIALIZE_KOCHAVA_VARIANT = "true";
    private static final String INITIALIZE_KOCHAVA_CONTROL = "false";

    public static boolean isKochavaTrackerEnabled() {
        return isEnabled(false, INITIALIZE_KOCHAVA, INITIALIZE_KOCHAVA_VARIANT);
    }

    public static void listenForKochavaChange(ExperimentResultChangeCallback callback) {
        addExperimentChangeCallback(INITIALIZE_KOCHAVA, callback);
    }

    // Switcher controller variants
    private static final String NEW_SWITCHER_CONTROLLER = "android_non_fragment_switcher";
    private static final String NEW_SWITCHER_CONTROLLER_VARIANT = "true";
    private static final String NEW_SWITCHER_CONTROLLER_CONTROL = "false";

    /* Uses the variant cached at first access, so it stays the same for the
     * lifetime of the app.
     */
    public static boolean useNewSwitcherController() {
        // Sticky: the value seen at first access holds until the process ends, even if a message
        // changes the store.
        return isEnabled(true, NEW_SWITCHER_CONTROLLER, NEW_SWITCHER_CONTROLLER_VARIANT);
    }

    // Side bar / side bar silo switcher variants.
    private static final String USE_MOBILE_APP_SIDEBAR = "use_mobile_app_sidebar";
    private static final String USE_MOBILE_APP_SIDEBAR_VARIANT = "true";
    private static final String USE_MOBILE_APP_SIDEBAR_CONTROL = "false";
    /**
     * This experiment is not among the registered defaults, so unless a value is set it reads as
     * "" and is disabled.
     */
    private static final String SIDE_BAR_SILO_SWITCHER = "show_side_bar_network_switcher";
    private static final String SIDE_BAR_SILO_SWITCHER_VARIANT = "true";

    /* Is the side bar enabled? */
    public static boolean useSideBar() {
        return isEnabled(false, USE_MOBILE_APP_SIDEBAR, USE_MOBILE_APP_SIDEBAR_VARIANT);
    }

    public static void listenForSidebarChange(ExperimentResultChangeCallback callback) {
        addExperimentChangeCallback(USE_MOBILE_APP_SIDEBAR, callback);
    }

    // Whether to check the mobile app page.
    private static final String CHECK_MOBILE_APP_PAGE = "check_mobile_app_page";
    private static final String CHECK_MOBILE_APP_PAGE_VARIANT = "true";

    public static boolean shouldCheckMobileAppPage() {
        return isEnabled(false, CHECK_MOBILE_APP_PAGE, CHECK_MOBILE_APP_PAGE_VARIANT);
    }

    // Grouped notifications variants
    private static final String USE_GROUPED_NOTIFICATIONS = "android_use_grouped_notifs";
    /**
     * The variant here is "false" and the check below is negated. Grouping is therefore on unless
     * the stored value equals "false": "", "true" or any other value all enable it on Nougat and
     * later.
     */
    private static final String USE_GROUPED_NOTIFICATIONS_VARIANT = "false";

    /* For Nougat+ devices, determine if we should use Android's built-in notification grouping. */
    public static boolean useGroupedNotifications() {
        if (QUtil.hasNougat()) {
            return !isEnabled(false, USE_GROUPED_NOTIFICATIONS, USE_GROUPED_NOTIFICATIONS_VARIANT);
        } else {
            // Devices before Nougat never use grouping, whatever the stored variant is.
            return false;
        }
    }

    public static void listenForGroupedNotificationsChange(ExperimentResultChangeCallback callback) {
        if (QUtil.hasNougat()) {
            // The callback is only registered where the result can vary, because before Nougat
            // useGroupedNotifications is always false.
            addExperimentChangeCallback(USE_GROUPED_NOTIFICATIONS, callback);
        }
    }

    // Sidebar experiment on whether to load sidebar after feed is ready.
    private static final String LOAD_SIDEBAR_AFTER_FEED = "load_sidebar_at_feed_ready";
    private static final String LOAD_SIDEBAR_AFTER_FEED_VARIANT = "true";

    public static boolean shouldLoadSidebarAfterFeed() {
        // This experiment has no registered default, so it is off until a value is stored.
        return isEnabled(false, LOAD_SIDEBAR_AFTER_FEED, LOAD_SIDEBAR_AFTER_FEED_VARIANT);
    }

    private static final String DISABLE_SWIPE_SIDEBAR = "disable_swipe_sidebar_android";
    private static final String DISABLE_SWIPE_SIDEBAR_VARIANT = "true";

    public static boolean shouldSwipeSidebar() {
        // Swiping requires the sidebar to be enabled and the disable experiment not to be set to
        // "true".
        return useSideBar() && !isEnabled(
                false, DISABLE_SWIPE_SIDEBAR, DISABLE_SWIPE_SIDEBAR_VARIANT);
    }

    private static final String USE_JAVA_HTML_PARSER = "android_java_html_parser";
    private static final String USE_JAVA_HTML_PARSER_VARIANT = "true";

    public static boolean shouldUseJavaParser() {
        // No default is registered, so this stays off until the variant "true" is stored.
        return isEnabled(false, USE_JAVA_HTML_PARSER, USE_JAVA_HTML_PARSER_VARIANT);
    }

    /* Should we display the silo switcher in the sidebar? */
    public static boolean showSiloSwitcherInSidebar() {
        return isEnabled(
                false,
                SIDE_BAR_SILO_SWITCHER,
                SIDE_BAR_SILO_SWITCHER_VARIANT);
    }

    // Whether touches should be debounced.
    private static final String DEBOUNCE_TOUCH = "debounce_touch_android";
    private static final String DEBOUNCE_TOUCH_VARIANT = "true";
    public static boolean shouldDebounceTouch() {
        // This is a live check with no registered default, so it reads as disabled until a value
        // is stored.
        return isEnabled(false, DEBOUNCE_TOUCH, DEBOUNCE_TOUCH_VARIANT);
    }

    // Callbacks run when a SET_EXPERIMENT_VARIANT message changes the variant
    // of an experiment, keyed by experiment name.
    private static HashMap<String, ExperimentResultChangeCallback> experimentToValueChangeCallbacks;

    /**
     * The map is created lazily on the first registration. HashMap.put replaces any callback
     * already stored for the same experiment.
     */
    private static void addExperimentChangeCallback(
            String experiment,
            ExperimentResultChangeCallback callback) {
        if (experimentToValueChangeCallbacks == null) {
            experimentToValueChangeCallbacks = new HashMap<String, ExperimentResultChangeCallback>();
        }
        experimentToValueChangeCallbacks.put(experiment, callback);
    }

    /**
     * This is a compile-time constant, so it can be used in the static initializer declared above
     * it.
     */
    private static final String EXPERIMENT_TO_VARIANT_MAPPING = "experimentToVariantMapping";
}
