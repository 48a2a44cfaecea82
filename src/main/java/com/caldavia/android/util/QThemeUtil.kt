/*
 * Works out which UI theme is active from stored settings, login state and the system night mode,
 * then applies it to the status bar, the system navigation bar, the app nav bar views and the
 * layout background. Every getter and apply method calls getTheme again, so a change to the stored
 * values takes effect on the next apply call and is not pushed to views already styled. Colors and
 * drawables are read from the chosen style id through ContextThemeWrapper rather than from the
 * activity's own theme. Theme settings also flow outward: they are mirrored into cookies and
 * broadcast as an UPDATE_THEME message.
 */
package com.caldavia.android.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.controls.QNavBar
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QKeyValueStore

import org.json.JSONObject

object QThemeUtil {
    /**
     * Child view IDs recolored by applyThemeForNavBar; each is found with findViewById and used
     * without a null check, so every ID listed here must exist in the QNavBar passed in.
     */
    private val navBarTextViewIds = intArrayOf(R.id.titleView,
            R.id.jsButton0,
            R.id.jsButton1)
    private val navBarButtonIds = intArrayOf(R.id.search_button_icon,
            R.id.ask_button_icon,
            R.id.backButton)
    private val navBarBorderId = R.id.navBarBorder
    private val navBarBadgeIds = intArrayOf(R.id.profileBadgeDot, R.id.profileBadgeCount)

    // Returns the active theme. If the user is using the device theme, this
    // value will be based on the current value of the device theme. Does not distinguish
    // dark modes.
    fun getTheme(): Theme {
        // The device-theme flag takes precedence over any stored app theme, and getUseDeviceTheme
        // is already false before Android Q, so older devices always use the stored choice.
        var theme = when (getUseDeviceTheme()) {
            true -> getDeviceTheme()
            false -> getAppTheme()
        }

        // If device theme cant be mapped to the allowed list of themes, use light theme as a
        // default.
        if (theme == Theme.UNSPECIFIED) {
            theme = Theme.LIGHT
        }
        return theme
    }

    fun setTheme(newValue: Theme) {
        setAppTheme(newValue)
    }

    // Returns the theme as chosen by the user. If the user has not yet chosen, returns the
    // device theme when probably logged in, otherwise UNSPECIFIED.
    private fun getAppTheme(): Theme {
        val storedTheme = QKeyValueStore.getString("theme")
        if (storedTheme != null) return Theme.getThemeFromName(storedTheme)
        // Light mode is the default UNLESS the user is probably logged in,
        // in which case we apply the device theme.
        return when {
            LoginManager.isProbablyLoggedIn() -> getDeviceTheme()
            else -> Theme.UNSPECIFIED
        }
    }

    private fun setAppTheme(newValue: Theme) {
        QKeyValueStore.setString("theme", Theme.name(newValue))
    }

    private fun getDeviceTheme(): Theme {
        // Without an application context there is no configuration to read, so the result falls
        // back to LIGHT.
        val context = Quora.context ?: return Theme.LIGHT
        // Masking isolates the night bits of uiMode; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both resolve to LIGHT.
        return if (context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            Theme.DARK
        } else {
            Theme.LIGHT
        }
    }

    /**
     * A never-set flag reads as null and counts as false; the setter applies the same hasQ gate,
     * so a stored true is never produced before Android Q.
     */
    fun getUseDeviceTheme(): Boolean =
            (QKeyValueStore.getBoolean("useDeviceTheme") ?: false) && SDKVersionUtil.hasQ()

    fun setUseDeviceTheme(newValue: Boolean) {
        QKeyValueStore.setBoolean("useDeviceTheme", newValue && SDKVersionUtil.hasQ())
    }

    @JvmStatic
    fun getThemeId(): Int {
        // Only DARK selects the dark style; LIGHT and any other value fall through to the light
        // style.
        return when (getTheme()) {
            Theme.DARK -> R.style.DarkGrayTheme_Quora
            else -> R.style.LightTheme_Quora
        }
    }

    fun isDarkModeEnabled(): Boolean {
        return getTheme() == Theme.DARK
    }

    fun getActionviewHeaderBackgroundDrawable(): Int {
        return when (getTheme()) {
            Theme.DARK -> R.drawable.dark_gray_actionview_header_background
            else -> R.drawable.light_actionview_header_background
        }
    }

    // Returns the CSS color-mode classes that match the current theme.
    fun getCssClassForTheme(): String {
        return when (getTheme()) {
            Theme.DARK -> "q-color-mode--dark q-color-mode--darkNeutral"
            else -> {
                "q-color-mode--light"
            }
        }
    }

    @JvmStatic
    fun getThemeColor(context: Context, attribute: Int): Int {
        // Resolves the attribute against the current theme's style id, not the context's own
        // theme; an attribute the style leaves undefined yields Color.TRANSPARENT, which is 0.
        val typedArray = context.theme.obtainStyledAttributes(getThemeId(), intArrayOf(attribute))
        val color = typedArray.getColor(0, Color.TRANSPARENT)
        typedArray.recycle()
        return color
    }

    @JvmStatic
    fun getThemeDrawable(context: Context, attribute: Int): Drawable? {
        // Returns null when the style does not define the attribute; recycle runs only after the
        // drawable has been read.
        val typedArray = context.theme.obtainStyledAttributes(getThemeId(), intArrayOf(attribute))
        val drawable = typedArray.getDrawable(0)
        typedArray.recycle()
        return drawable
    }

    fun getDefaultStatusBarColor(activity: Activity): Int {
        // Zero equals Color.TRANSPARENT, so a QBaseActivity that asks for a transparent status bar
        // gets 0, while any other activity always gets the theme's navbar_bg color.
        var statusBackgroundColor = 0
        if (activity !is QBaseActivity
                || !activity.shouldUseTransparentStatus()) {
            val themeId = getThemeId()
            // A context with the requested theme is used here, so that attribute values are
            // resolved from the new theme rather than from the activity's current theme.
            val contextThemeWrapper = ContextThemeWrapper(activity, themeId)
            val themeResources = contextThemeWrapper.theme
            val typedArray: TypedArray = themeResources.obtainStyledAttributes(themeId, R.styleable.NavbarColors)
            statusBackgroundColor = typedArray.getColor(R.styleable.NavbarColors_navbar_bg, Color.TRANSPARENT)
            typedArray.recycle()
        }
        return statusBackgroundColor;
    }

    fun applyThemeForStatusBar(window: Window, colorVal: Int) {
        window.statusBarColor = colorVal
        // Dark mode means a dark bar, so it is passed as lightIcons to get light status bar icons.
        applyStatusBarColorMode(window, isDarkModeEnabled())
    }

    fun applyStatusBarColorMode(window: Window, lightIcons: Boolean) {
        val decorView = window.decorView
        var sysUiFlags = decorView.getSystemUiVisibility()
        if (lightIcons) {
            // Clearing the LIGHT_STATUS_BAR flag gives light icons, and setting it gives dark
            // icons; and/or on the current value leaves every other system UI flag as it was.
            sysUiFlags = sysUiFlags.and(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
        } else {
            sysUiFlags = sysUiFlags.or(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        decorView.setSystemUiVisibility(sysUiFlags)
    }

    fun applyThemeForBottomNavigationBar(activity: Activity) {
        val window = activity.window
        val decorView = window.decorView

        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR needs API 27, so below that this method changes
        // neither the color nor the icon mode.
        if (SDKVersionUtil.hasOreoMR1()) {
            window.navigationBarColor = getThemeColor(activity, R.attr.navigationbar_bg_color)
            val sysUiFlags = decorView.systemUiVisibility

            decorView.systemUiVisibility = if (isDarkModeEnabled()) {
                sysUiFlags.and(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv())
            } else {
                sysUiFlags.or(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
            }
        }
    }

    @JvmStatic
    fun applyThemeForNavBar(context: QBaseActivity, navBar: QNavBar) {
        val contextWrapper = ContextThemeWrapper(context, getThemeId())
        val wrappedResources = contextWrapper.theme
        val typedArray = wrappedResources.obtainStyledAttributes(getThemeId(), R.styleable.NavbarColors)

        // All values are read before recycle; missing colors become transparent and a missing
        // badge drawable becomes null, which clears the badge backgrounds.
        val bgColor = typedArray.getColor(R.styleable.NavbarColors_navbar_bg, Color.TRANSPARENT)
        val textColor = typedArray.getColor(R.styleable.NavbarColors_navbar_text_color, Color.TRANSPARENT)
        val buttonColor = typedArray.getColor(R.styleable.NavbarColors_navbar_button_color, Color.TRANSPARENT)
        val borderColor = typedArray.getColor(R.styleable.NavbarColors_navbar_border_color, Color.TRANSPARENT)
        val badgeColor = typedArray.getDrawable((R.styleable.NavbarColors_navbar_badge_drawable))

        typedArray.recycle()

        // The status bar is restyled together with the nav bar so both follow the same theme in
        // one call.
        setDefaultStatusBarColor(context)

        navBar.setBackgroundColor(bgColor)
        navBar.findViewById<View>(navBarBorderId).setBackgroundColor(borderColor)

        for (textId in navBarTextViewIds) {
            navBar.findViewById<TextView>(textId).setTextColor(textColor)
        }

        for (buttonId in navBarButtonIds) {
            navBar.findViewById<ImageView>(buttonId).setColorFilter(buttonColor)
        }

        for (badgeId in navBarBadgeIds) {
            // The same Drawable instance is set as the background of both badge views.
            navBar.findViewById<View>(badgeId).background = badgeColor
        }
    }

    /** The lookup screen's search input (lookup_bar in the nav bar) gets the theme's ask bar background. */
    @JvmStatic
    fun applyThemeForLookupBar(context: QBaseActivity, navBar: QNavBar) {
        // A null drawable from getThemeDrawable removes the lookup bar background.
        navBar.findViewById<View>(R.id.lookup_bar).background = getThemeDrawable(context, R.attr.ask_bar_background)
    }

    @JvmStatic
    fun applyThemeForLayout(context: QBaseActivity) {
        val contextWrapper = ContextThemeWrapper(context, getThemeId())
        val wrappedResources = contextWrapper.theme
        val typedArray = wrappedResources.obtainStyledAttributes(getThemeId(), R.styleable.BackgroundColors)

        // Read as a drawable, so the attribute may point at either a color or a drawable resource.
        val bgColor = typedArray.getDrawable(R.styleable.BackgroundColors_activity_bg_color)

        typedArray.recycle()

        val contentView = context.findViewById<View>(R.id.main_content)
        // Layouts without a main_content view are left untouched.
        if (contentView != null) {
            contentView.background = bgColor
        }
    }

    fun resetTheme() {
        // The stored values are reset first so that the broadcast at the end reports the resulting
        // theme; the cookies are cleared, not rewritten.
        setTheme(Theme.UNSPECIFIED)
        setUseDeviceTheme(false)

        QCookies.clearCookie("theme")
        QCookies.clearCookie("useDeviceTheme")

        QThemeUtil.broadcastThemeUpdate()
    }

    fun broadcastThemeUpdate() {
        val themeProps = JSONObject()
        // getTheme never returns UNSPECIFIED, so listeners always receive a concrete theme name.
        themeProps.put("theme", Theme.name(getTheme()))
        themeProps.put("useDeviceTheme", getUseDeviceTheme())
        QMessageBroadcaster.handle(MessageDict.UPDATE_THEME, themeProps)
    }

    fun setCookies() {
        // Mirror the current theme settings into cookies.
        QCookies.setCookie("theme", Theme.name(getTheme()))
        QCookies.setCookie("useDeviceTheme", getUseDeviceTheme().toString())

        QCookies.setCookie("deviceTheme", Theme.name(getDeviceTheme()))

        QCookies.ensureCookiesWrittenToDisk()
    }

    fun setThemeFromJSMessage(data: JSONObject) {
        // optString gives an empty string for a missing key, so a message without "theme" leaves
        // the stored theme unchanged.
        val theme = data.optString("theme")
        if (theme.count() > 0) {
            setTheme(Theme.getThemeFromName(theme))
        }

        // optBoolean gives false for a missing key, so a message without "useDeviceTheme" turns
        // the flag off.
        val useDeviceTheme = data.optBoolean("useDeviceTheme")
        setUseDeviceTheme(useDeviceTheme)

        // Cookies are written after both settings so that they reflect the new values; the store
        // flush then persists those settings.
        setCookies()
        QKeyValueStore.flush()
    }

    fun setDefaultStatusBarColor(activity: Activity) {
        val window = activity.window
        // getDefaultStatusBarColor can return 0, which makes the status bar transparent while the
        // icon mode still follows the theme.
        applyThemeForStatusBar(window, QThemeUtil.getDefaultStatusBarColor(activity))
    }

    fun setStatusBarColor(activity: Activity, colorId: Int) {
        // colorId is a color resource id resolved through QUtil.getColor; icon brightness is still
        // chosen from the theme, not from this color.
        val color = QUtil.getColor(activity.resources, colorId)
        val window = activity.window
        applyThemeForStatusBar(window, color)
    }

    fun setDefaultBottomNavigationBarColor(activity: Activity) {
        // applyThemeForBottomNavigationBar checks the same SDK level itself, so on older versions
        // neither check lets anything change.
        if (SDKVersionUtil.hasOreoMR1()) {
            QThemeUtil.applyThemeForBottomNavigationBar(activity)
        }
    }
}
