/*
 * Builds the app's top navigation bar from a view binding, which inflateViewStubWithViewBinding
 * must attach before any child-view accessor is used. setNavBarType wires the click forwarders,
 * refreshes the profile photo, ask button and top inset, and then lays out one of four bar types.
 * applyFromContainerState then applies the status bar style and the page's JSON action options,
 * and sends right-button taps to the web view controller as JavaScript messages. Taps go through
 * fixed wrapper listeners that look up the host's current listener at tap time. The companion
 * registers a message handler that caches the profile photo URL and refreshes the sending
 * activity's bar.
 */
package com.caldavia.android.controls

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.common.util.Strings
import com.caldavia.android.R
import com.caldavia.android.components.activities.ActionBarContentActivity
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.databinding.NavbarsContainerBinding
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.EdgeToEdgeUtil
import com.caldavia.android.util.ImageUtil
import com.caldavia.android.util.PauseClickListenerUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QOnClickListener
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.StatusBarUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * The context must be a QBaseActivity, or a ContextThemeWrapper directly around one, otherwise the
 * cast in init throws a ClassCastException at construction.
 */
class QNavBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes) {
    /**
     * The type picks the layout in setNavBarType. ROOT also gates the ask button and the profile
     * photo, and it stops applyFromContainerState before the title and right buttons.
     */
    enum class NavBarType {
        ROOT, CONTENT, NAV_STACK, LOOKUP
    }

    /**
     * Resolved once in init and used for the status bar, the activity title, the icon font and the
     * status bar inset.
     */
    private var mActivity: QBaseActivity

    /**
     * These are the host-supplied targets for the forwarders below. A null listener makes the
     * matching tap do nothing.
     */
    private var mAskButtonClickListener: View.OnClickListener? = null
    private var mSidebarButtonClickListener: View.OnClickListener? = null
    private var mBackClickListener: View.OnClickListener? = null
    private var mSearchClickListener: View.OnClickListener? = null

    /**
     * Set only by inflateViewStubWithViewBinding. Until then every child accessor below throws an
     * IllegalStateException through the viewBinding getter.
     */
    private var mViewBinding: NavbarsContainerBinding? = null
    val viewBinding: NavbarsContainerBinding
        get() = checkNotNull(mViewBinding) { "View binding is null" }

    // Whether the current tab type allows showing the ask button
    var tabTypeCanShowAskButton: Boolean = true

    // When false, setVisibility calls are ignored, both for showing and hiding
    var allowSetVisibility: Boolean = true

    /**
     * Receives the right-button messages. While it is null, taps on the JavaScript-driven buttons
     * are dropped.
     */
    private var webViewController: QWebViewController? = null

    // Current NavBarType that is being used.
    private var mCurrentType: NavBarType = NavBarType.ROOT

    /**
     * These wrappers are created once and registered in initializeNavBar. Because they read the
     * listener fields when tapped, the setters can change targets after registration without
     * re-registering.
     */
    private val mSearchClickListenerWrapper =
        OnClickListener { v: View -> searchButtonClicked(v) }
    private val mBackClickListenerWrapper =
        OnClickListener { v: View -> backButtonClicked(v) }
    private val mAskClickListenerWrapper =
        OnClickListener { v: View -> askButtonClicked(v) }
    /**
     * Holds the listener last installed for the right text button.
     */
    private var mRightButtonClickListener: QOnClickListener? = null

    /**
     * The QBaseActivity check must come first because an activity is itself a ContextThemeWrapper.
     * Only one wrapper layer is removed, so a wrapper inside another wrapper still reaches the
     * failing cast.
     */
    private fun getUnwrappedContext(context: Context): QBaseActivity {
        var context = context
        if (context !is QBaseActivity && context is ContextThemeWrapper) {
            context = context.baseContext
        }
        return context as QBaseActivity
    }

    /**
     * Each accessor reads through viewBinding, so each one throws while no binding is attached.
     */
    private val actionButtonsWrapper: LinearLayout
        get() = viewBinding.actionButtonsWrapper

    private val askButtonWrapper: FrameLayout
        get() = viewBinding.askButtonWrapper

    private val backButton: ImageView
        get() = viewBinding.backButton

    private val jsButton0: TextView
        get() = viewBinding.jsButton0

    private val jsButton1: TextView
        get() = viewBinding.jsButton1

    private val navBarBorder: View
        get() = viewBinding.navBarBorder

    private val navBarProfileButton: RelativeLayout
        get() = viewBinding.navBarProfileButton

    private val navBarProfileImage: ImageView
        get() = viewBinding.navBarProfileImage

    private val profileBadgeCount: TextView
        get() = viewBinding.profileBadgeCount

    private val profileBadgeDot: View
        get() = viewBinding.profileBadgeDot

    private val searchButtonWrapper: FrameLayout
        get() = viewBinding.searchButtonWrapper

    private val titleView: TextView
        get() = viewBinding.titleView

    /**
     * This runs during construction, before any binding exists, so it must not touch child views.
     */
    init {
        mActivity = getUnwrappedContext(context)
    }

    /**
     * For example, ("3", true) shows the count 3 and hides the dot, ("0", true) hides the count
     * and shows the dot, and (" ", false) hides both. An empty count leaves the old text in place
     * and only hides it.
     */
    fun setProfilePhotoBadge(badgeCount: String, hasBadgeDot: Boolean) {
        val countEmpty = Strings.isEmptyOrWhitespace(badgeCount) || "0" == badgeCount
        // The dot is only shown when there is no count to show
        val showDot = countEmpty && hasBadgeDot

        if (!countEmpty) {
            profileBadgeCount.text = badgeCount
        }
        profileBadgeCount.visibility = if (countEmpty) View.GONE else View.VISIBLE
        profileBadgeDot.visibility = if (showDot) View.VISIBLE else View.GONE
    }

    /**
     * The status bar style is applied first on every call. A null options object logs a fatal
     * error and returns only after that style has been set.
     */
    fun applyFromContainerState(containerUIState: ContainerUIState) {
        val statusBarColorMode = containerUIState.statusBarColorMode
        if (statusBarColorMode == ContainerUIState.StatusIconColorMode.UNSPECIFIED) {
            QThemeUtil.setDefaultStatusBarColor(mActivity)
        } else {
            QThemeUtil.applyStatusBarColorMode(
                mActivity.window,
                statusBarColorMode == ContainerUIState.StatusIconColorMode.LIGHT_ICONS
            )
        }

        val pageActionOptions = containerUIState.pageActionOptions
        if (pageActionOptions == null) {
            QLog.fatal(TAG, "Null page action")
            return
        }

        // A missing "visible" key counts as true, so the bar is shown.
        this.visibility = if (pageActionOptions.optBoolean("visible", true)) View.VISIBLE else View.GONE

        var directChildBtnwrapperVisibility = View.VISIBLE
        // This is assigned on every call, so a later state without "noRightButtons" shows the
        // action wrapper again.
        val hideRightButtons = pageActionOptions.optBoolean("noRightButtons", false)
        if (hideRightButtons) {
            directChildBtnwrapperVisibility = View.GONE
        }
        actionButtonsWrapper.visibility = directChildBtnwrapperVisibility
        // On the root bar the title and right buttons from the state are not applied.
        if (mCurrentType == NavBarType.ROOT) {
            return
        }
        // A null title keeps the previous one. Otherwise the bar and the activity title both
        // change.
        val title = containerUIState.containerTitle
        if (title != null) {
            titleView.setText(title)
            mActivity.setTitle(title)
        }

        // optString returns an empty string for a missing title, and an empty title leaves the
        // buttons as they were. A titled text button takes jsButton0, hides jsButton1 and the
        // search button, and falls back to the default typeface if the font fails to load.
        val rightTextButton = pageActionOptions.optJSONObject("rightTextButton")

        if (rightTextButton != null) {
            val title = rightTextButton.optString("title")
            val disabled = rightTextButton.optBoolean("disabled")
            if ("" != title) {
                searchButtonWrapper.visibility = GONE
                jsButton0.alpha = if (disabled) 0.5f else 1f
                jsButton0.isEnabled = !disabled
                jsButton0.text = title
                jsButton0.textSize = 17f
                try {
                    jsButton0.typeface =
                        ResourcesCompat.getFont(context, R.font.roboto_medium)
                } catch (e: Exception) {
                    QLog.e(TAG, "Exception while trying to get font", e)
                    jsButton0.typeface = Typeface.DEFAULT
                }

                jsButton0.visibility = VISIBLE
                jsButton1.visibility = GONE

                // Sends "rightTextButtonPressed" with no payload.
                mRightButtonClickListener =
                    object : QOnClickListener {
                        override fun onClick(v: View) {
                            if (webViewController != null) {
                                webViewController!!.sendMessageToJavaScript("rightTextButtonPressed")
                            }
                        }
                    }
                PauseClickListenerUtil.setPauseClickListener(jsButton0, mRightButtonClickListener!!)
            }
        }

        // Icon buttons are handled after the text button, so the icon at index 0 overwrites
        // jsButton0's text, font and listener. The search button is hidden whenever the array is
        // present, even when it is empty. Entries past index 1 are read but not shown.
        val rightIconButtons = pageActionOptions.optJSONArray("rightIconButtons")
        if (rightIconButtons != null) {
            searchButtonWrapper.visibility = GONE
            for (i in 0..<rightIconButtons.length()) {
                try {
                    val iconButtonConfig = rightIconButtons.getJSONObject(i)
                    val iconChar = iconButtonConfig.optString("iconChar")
                    val disabled = iconButtonConfig.optBoolean("disabled")
                    // These resource values are looked up again for each entry.
                    val navbarIconSize = resources.getInteger(R.integer.icon_size)
                    val minWidth: Int =
                        resources.getDimension(R.dimen.actionbar_height).toInt()
                    when (i) {
                        0 -> {
                            // With an empty iconChar the button keeps whatever text and state it
                            // already had, but it is still made visible and gets a new listener.
                            if ("" != iconChar) {
                                jsButton0.typeface = mActivity.qIconFont
                                jsButton0.text = iconChar
                                jsButton0.textSize = navbarIconSize.toFloat()
                                jsButton0.alpha = if (disabled) 0.5f else 1f
                                jsButton0.setMinimumWidth(minWidth)
                                jsButton0.isEnabled = !disabled
                            }

                            jsButton0.visibility = VISIBLE
                            PauseClickListenerUtil.setPauseClickListener(
                                jsButton0,
                                object : QOnClickListener {
                                    override fun onClick(v: View) {
                                        try {
                                            // The payload is {"buttonIndex":0}, which tells the
                                            // page which icon was tapped.
                                            val data = JSONObject()
                                            data.put("buttonIndex", 0)
                                            if (webViewController != null) {
                                                webViewController!!.sendMessageToJavaScript(
                                                    "rightIconButtonPressed", data
                                                )
                                            }
                                        } catch (e: JSONException) {
                                            QLog.e(TAG, e.message, e)
                                        }
                                    }
                                })
                        }

                        1 -> {
                            if ("" != iconChar) {
                                jsButton1.typeface = mActivity.qIconFont
                                jsButton1.text = iconChar
                                jsButton1.textSize = navbarIconSize.toFloat()
                                jsButton1.alpha = if (disabled) 0.5f else 1f
                                jsButton1.setMinimumWidth(minWidth)
                                jsButton1.isEnabled = !disabled
                            }
                            jsButton1.visibility = VISIBLE
                            PauseClickListenerUtil.setPauseClickListener(
                                jsButton1,
                                object : QOnClickListener {
                                    override fun onClick(v: View) {
                                        try {
                                            val data = JSONObject()
                                            data.put("buttonIndex", 1)
                                            if (webViewController != null) {
                                                webViewController!!.sendMessageToJavaScript(
                                                    "rightIconButtonPressed", data
                                                )
                                            }
                                        } catch (e: JSONException) {
                                            QLog.e(TAG, e.message, e)
                                        }
                                    }
                                })
                        }
                    }
                } catch (e: JSONException) {
                    QLog.e(TAG, "Error with setContentPageAction", e)
                }
            }
        }
    }

    /**
     * initializeNavBar runs before mCurrentType changes, so its photo and ask-button refresh use
     * the old type. setupRootNavBar calls updateAskButton again with ROOT, and the content setups
     * hide the ask button themselves.
     */
    fun setNavBarType(navBarType: NavBarType) {
        initializeNavBar()

        mCurrentType = navBarType
        // The title is made visible again here because LOOKUP hides it.
        titleView.visibility = VISIBLE
        when (navBarType) {
            NavBarType.ROOT -> setupRootNavBar()
            NavBarType.CONTENT -> setupContentNavBar()
            NavBarType.NAV_STACK -> {
                setupContentNavBar()
                searchButtonWrapper.visibility =
                    GONE // Don't show the search button in the nav stack screen.
                navBarProfileButton.visibility =
                    GONE // Don't show the profile button in the nav stack screen.
            }
            NavBarType.LOOKUP -> {
                setupContentNavBar()
                titleView.visibility = GONE // the lookup bar takes the title's place
            }
        }
    }

    /** A nav bar that can't be dismissed has no back button. */
    fun setDismissable(dismissable: Boolean) {
        // A later setNavBarType sets the back button's visibility again and overrides this.
        backButton.visibility = if (dismissable) VISIBLE else GONE
    }

    /**
     * Calls to setVisibility, including the class's own, reach the view only while
     * allowSetVisibility is true.
     */
    override fun setVisibility(visibility: Int) {
        if (allowSetVisibility) {
            super.setVisibility(visibility)
        }
    }

    /**
     * This replaces the previous listeners on every call, so repeated setNavBarType calls do not
     * stack them.
     */
    private fun initializeNavBar() {
        backButton.setOnClickListener(mBackClickListenerWrapper)
        searchButtonWrapper.setOnClickListener(mSearchClickListenerWrapper)
        askButtonWrapper.setOnClickListener(mAskClickListenerWrapper)
        navBarProfileButton.setOnClickListener { v: View -> sideBarButtonClicked(v) }

        updateProfilePhoto()
        updateAskButton()
        updateTopMargin()
    }

    /**
     * This is true only on the ROOT bar and only when the tab type allows it.
     */
    private val shouldShowAskButton: Boolean
        get() {
            return tabTypeCanShowAskButton && mCurrentType === NavBarType.ROOT
        }

    fun updateAskButton() {
        askButtonWrapper.visibility = if (this.shouldShowAskButton) VISIBLE else GONE
    }

    /**
     * Pushes the navbar below the status bar when the activity uses a transparent status bar.
     */
    private fun updateTopMargin() {
        // Without a transparent status bar the margin is left unchanged. With one, a
        // RelativeLayout parent always gets the inset. A FrameLayout parent gets it only in an
        // edge-to-edge ActionBarContentActivity. Null or other params are not touched.
        if (!mActivity.shouldUseTransparentStatus()) {
            return
        }

        val params = this.layoutParams
        if (params is RelativeLayout.LayoutParams) {
            params.topMargin = StatusBarUtil.getStatusBarHeightWithCutoutInset(mActivity)
            // The params are assigned back so the view requests a new layout with the new margin.
            layoutParams = params
        } else if (mActivity is ActionBarContentActivity
            && EdgeToEdgeUtil.isEdgeToEdgeEnabled(mActivity)
        ) {
            if (params is FrameLayout.LayoutParams) {
                params.topMargin = StatusBarUtil.getStatusBarHeightWithCutoutInset(mActivity)
                layoutParams = params
            }
        }
    }

    /**
     * Every right-side button is hidden here, and applyFromContainerState shows the
     * JavaScript-driven ones again. With the profile photo gone, the title gets a start margin.
     */
    private fun setupContentNavBar() {
        showNavBarBorder()
        hideNavBarProfilePhoto()

        backButton.visibility = VISIBLE

        searchButtonWrapper.visibility = GONE
        askButtonWrapper.visibility = GONE
        jsButton0.visibility = GONE
        jsButton1.visibility = GONE

        this.visibility = VISIBLE
    }

    /**
     * The action wrapper is made visible here because applyFromContainerState may have hidden it
     * with noRightButtons.
     */
    private fun setupRootNavBar() {
        actionButtonsWrapper.visibility = VISIBLE
        searchButtonWrapper.visibility = VISIBLE
        updateAskButton()

        this.visibility = VISIBLE

        jsButton0.visibility = GONE
        jsButton1.visibility = GONE

        backButton.visibility = GONE // in the root nav bar, there is no back button
        showNavBarProfilePhoto()
    }

    /** Switches to the content layout with the anonymous header and white title and buttons.
     */
    fun makeAnon() {
        // The background, text colours and back-button filter set here are not reset by
        // setNavBarType or by the other layouts.
        setupContentNavBar()
        background =
            ResourcesCompat.getDrawable(resources, R.drawable.action_bar_anon_header, null)

        val whiteColor = ResourcesCompat.getColor(resources, R.color.navbar_white, null)
        titleView.setTextColor(whiteColor)
        titleView.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        jsButton0.setTextColor(whiteColor)
        backButton.colorFilter = PorterDuffColorFilter(
            QUtil.getColor(resources, R.color.navbar_white),
            PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Only the bar's title changes. The activity title is set only by applyFromContainerState.
     */
    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun hideNavBarBorder() {
        navBarBorder.visibility = GONE
    }

    fun showNavBarBorder() {
        navBarBorder.visibility = VISIBLE
    }

    private fun showNavBarProfilePhoto() {
        navBarProfileButton.visibility = VISIBLE
        setTitleMargin(0)
    }

    private fun hideNavBarProfilePhoto() {
        navBarProfileButton.visibility = GONE
        setTitleMargin(resources.getDimensionPixelSize(R.dimen.navbar_title_margin_no_profile))
    }

    /**
     * This assumes titleView's parent is a LinearLayout. Any other parent makes the cast throw.
     */
    private fun setTitleMargin(newMargin: Int) {
        val params: LinearLayout.LayoutParams =
            titleView.layoutParams as LinearLayout.LayoutParams
        params.marginStart = newMargin
        titleView.layoutParams = params
    }

    /**
     * The URL comes from the cache key that the companion's message handler writes. A blank URL
     * shows the placeholder image. The profile button is shown only on ROOT, and its visibility is
     * left alone for the other types.
     */
    private fun updateProfilePhoto() {
        val url = QKeyValueStore.getString(PROFILE_PHOTO_CACHE_KEY)
        if (!Strings.isEmptyOrWhitespace(url)) {
            ImageUtil.loadUrlIntoImageViewAsCircle(
                context.applicationContext, url, navBarProfileImage, null
            )
        } else {
            navBarProfileImage.setImageDrawable(
                QUtil.getDrawable(
                    resources, R.drawable.profile_placeholder
                )
            )
        }

        if (mCurrentType === NavBarType.ROOT) {
            showNavBarProfilePhoto()
        }
    }

    /**
     * These forwarders are the targets of the wrapper listeners and read the host listener when
     * the tap happens.
     */
    private fun searchButtonClicked(v: View) {
        if (mSearchClickListener != null) {
            mSearchClickListener!!.onClick(v)
        }
    }

    private fun askButtonClicked(v: View) {
        if (mAskButtonClickListener != null) {
            mAskButtonClickListener!!.onClick(v)
        }
    }

    private fun backButtonClicked(v: View) {
        if (mBackClickListener != null) {
            mBackClickListener!!.onClick(v)
        }
    }

    private fun sideBarButtonClicked(v: View) {
        if (mSidebarButtonClickListener != null) {
            mSidebarButtonClickListener!!.onClick(v)
        }
    }

    /**
     * This may be called before or after setNavBarType because the ask wrapper reads the field at
     * tap time.
     */
    fun setOnAskButtonClickListener(onClickListener: View.OnClickListener?) {
        mAskButtonClickListener = onClickListener
    }

    /** Setters  */
    fun setOnBackButtonClickListener(clickListener: OnClickListener?) {
        mBackClickListener = clickListener
    }

    fun setOnSearchClickListener(clickListener: OnClickListener?) {
        mSearchClickListener = clickListener
    }

    fun setOnSidebarButtonClickListener(onClickListener: View.OnClickListener?) {
        mSidebarButtonClickListener = onClickListener
    }

    /**
     * Set this before right buttons are tapped; until it is set, their messages are skipped.
     */
    fun setWebViewController(webViewController: QWebViewController?) {
        this.webViewController = webViewController
    }

    companion object {
        private val TAG: String = QUtil.makeTagName(QNavBar::class.java)

        /**
         * The message key names the field in the incoming message data, and the cache key names
         * the stored copy that updateProfilePhoto reads.
         */
        private const val PROFILE_PHOTO_MESSAGE_KEY = "photoUrl"
        private const val PROFILE_PHOTO_CACHE_KEY = "photoUrlCached"

        /**
         * The inflate listener captures the binding while the stub inflates, and the root is
         * returned with that binding attached. A null stub, or an inflation that never calls the
         * listener, returns null. This is the only path that attaches mViewBinding.
         */
        fun inflateViewStubWithViewBinding(viewStub: ViewStub?): QNavBar? {
            if (viewStub == null) {
                return null
            }
            var binding: NavbarsContainerBinding? = null
            viewStub.setOnInflateListener { _, inflatedView ->
                binding = NavbarsContainerBinding.bind(
                    inflatedView
                )
            }
            QUtil.inflateViewStub(viewStub)
            val navbar = if (binding != null) binding!!.root else null
            if (navbar != null) {
                navbar.mViewBinding = binding
            }
            return navbar
        }

        /**
         * The handler is registered once, when the companion is first initialized. A message
         * without the URL key stores an empty string, so the next refresh shows the placeholder.
         * Only the nav bar of the sending controller's activity is refreshed at once.
         */
        init {
            QMessageBroadcaster.register(
                MessageDict.SET_PROFILE_PHOTO_URL
            ) { data: JSONObject, webViewController: QWebViewController ->
                val url = data.optString(PROFILE_PHOTO_MESSAGE_KEY, "")
                QKeyValueStore.setString(PROFILE_PHOTO_CACHE_KEY, url)
                val activity =
                    webViewController.quoraActivity
                if (activity != null && activity.navBar != null) {
                    activity.navBar!!.updateProfilePhoto()
                }
            }
        }

        /**
         * This stores null under the cache key that updateProfilePhoto reads. It does not refresh
         * any bar that is already showing.
         */
        fun clearProfilePhotoUrl() {
            QKeyValueStore.setString(PROFILE_PHOTO_CACHE_KEY, null)
        }
    }
}
