/*
 * Shows action view pagelets in an overlay panel whose visible height is set by the top margin of
 * the inflated layout, under a header holding the title, close buttons and up to two right
 * buttons. The pagelet lifecycle hooks (create, display, reapply, destroy) fill the header from
 * pagelet fields and from the pagelet's pageActionOptions JSON. Button taps send named messages to
 * the page's JavaScript. setTopMargin first sizes the panel and stores contentHeight and mHeight.
 * Later, the keyboard layout listener and handleContentHeightChange change mHeight, and
 * handleHeightChange turns it back into a top margin. A top margin equal to minTopMargin marks the
 * full screen state, which both the keyboard logic and isFullscreenActionView test for.
 */
package com.caldavia.android.pages.impl.containers.actionview

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.api.IActionviewContainer
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.animation.animations.ActionviewAnimations
import com.caldavia.android.pages.impl.animation.utils.IContainerAnimations
import com.caldavia.android.pages.impl.containers.OverlayContainer
import com.caldavia.android.pages.impl.pagelets.ActionviewPagelet
import com.caldavia.android.pages.impl.pagelets.BasePagelet
import com.caldavia.android.pages.impl.warming.WebViewWarmer
import com.caldavia.android.util.ActionviewHeaderUtil
import com.caldavia.android.util.CutoutUtil
import com.caldavia.android.util.EdgeToEdgeUtil
import com.caldavia.android.util.KeyboardUtil
import com.caldavia.android.util.MetricsUtil
import com.caldavia.android.util.PauseClickListenerUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QOnClickListener
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.StatusBarUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The init block inflates the layout, looks up the header views once, registers the theme callback
 * and attaches the keyboard listener, so those views may stay null if the layout lacks them and
 * every later access is null-safe.
 */
class ActionviewContainer(
    qba: QBaseActivity,
    csm: ContainerStackManager,
    webViewWarmer: WebViewWarmer?,
) : OverlayContainer(qba, csm, webViewWarmer), IActionviewContainer {
    /**
     * Returned as the container and removed from the activity's pages_hook frame by removeView.
     */
    private var mActionviewContainer: FrameLayout? = null
    /**
     * The inflated root. Its MarginLayoutParams top margin sets how much of the screen the panel
     * covers, and its view tree observer carries the keyboard listener.
     */
    private var mActionviewLayout: FrameLayout? = null
    private var mActionviewHeader: RelativeLayout? = null
    private var mCloseButton: Button? = null

    var closeCallback: String? = null
    /**
     * Resources of the inflated layout. setTopMargin does nothing at all while this is null.
     */
    private var mResources: Resources? = null
    /**
     * Content height in px below the header. It is the base that handleContentHeightChange diffs
     * against.
     */
    private var contentHeight = 0
    /**
     * Keyboard height seen on the last layout pass, 0 while hidden. Margin shifts are computed
     * from it, and it becomes the bottom margin in handleHeightChange and
     * adjustBottomMarginForKeyboardIfNeeded.
     */
    private var lastKnownKeyboardHeight = 0
    /**
     * Logical total height in px (header, content and bottom allowance). It is kept across
     * keyboard changes so that the top margin can be rederived as available height minus mHeight.
     */
    private var mHeight = 0

    /**
     * Runs on UPDATE_THEME and re-reads the header background, close button colour and title
     * colour from the current theme, leaving pagelet-specific tints such as the anon colours to be
     * reapplied elsewhere.
     */
    private val updateThemeCallback =
        IMessageHandlerCallback { _, _ ->
            run {
                // Update header background
                val background =
                    QThemeUtil.getThemeDrawable(context, R.attr.actionview_header_background)
                mActionviewHeader?.setBackground(background)
                // Update close button text color
                val buttonTextColor =
                    QThemeUtil.getThemeColor(context, R.attr.actionview_header_close_button_color)
                mCloseButton?.setTextColor(buttonTextColor)
                // Update title text color
                val titleTextColor =
                    QThemeUtil.getThemeColor(context, R.attr.color_text_gray_light)
                mActionviewHeader?.findViewById<View>(R.id.action_view_title)
                    .apply { (this as TextView).setTextColor(titleTextColor) }
            }
        }

    /**
     * Called on every global layout of the panel and acts only when the keyboard height has
     * changed. Example: margin 400 and a keyboard opening at 300 gives margin 100; closing it
     * again (current 0, last 300) gives 100 + 300 = 400.
     */
    private val keyboardLayoutListener  = ViewTreeObserver.OnGlobalLayoutListener {
        // With no pagelet shown there is nothing to size, and the keyboard height is not recorded
        // either.
        if (pageletCount == 0) {
            return@OnGlobalLayoutListener
        }

        val curKeyboardHeight = QUtil.getKeyboardHeight(mQba)
        if (curKeyboardHeight != lastKnownKeyboardHeight) {
            val height = actionViewLayoutHeight
            val layoutParams = mActionviewLayout?.getLayoutParams()
            val lp = if(layoutParams is ViewGroup.MarginLayoutParams) layoutParams else return@OnGlobalLayoutListener
            val currentTopMargin = lp.topMargin
            // Already full screen without edge-to-edge: only the new keyboard height is recorded
            // and the margin is left as it is.
            if (currentTopMargin == minTopMargin && !isEdgeToEdgeEnabled) {
                lastKnownKeyboardHeight = curKeyboardHeight
                return@OnGlobalLayoutListener
            }

            val topMargin = if (curKeyboardHeight == 0) {
                // The keyboard has been closed, which will cause us lose extra padding.
                // Add it back.
                currentTopMargin + lastKnownKeyboardHeight
            } else if (lastKnownKeyboardHeight == 0) {
                // The keyboard has just opened.  We also lose the bottom padding which is
                // the keyboard height.
                currentTopMargin - curKeyboardHeight
            } else if (curKeyboardHeight > lastKnownKeyboardHeight) {
                // The keyboard has grown; move the top margin up by the difference.
                currentTopMargin - (curKeyboardHeight - lastKnownKeyboardHeight)
            } else {
                // The keyboard has shrunk; move the top margin down by the difference.
                currentTopMargin + (lastKnownKeyboardHeight - curKeyboardHeight)
            }
            // Updated before handleHeightChange so the bottom margin it writes uses the new
            // keyboard height.
            lastKnownKeyboardHeight = curKeyboardHeight
            // We want to persist the logical height of the container. So when a keyboard shows
            // we need to account for the height of the keyboard, that's just looks like a
            // change of top margin.
            mHeight = height - topMargin
            handleHeightChange()
        }
    }

    init {
        isClickable = true
        containerType = ContainerType.CT_ACTIONVIEW
        // Loads the action view layout, whose content goes into the actionview_content hook.
        val qbaContext = ContextThemeWrapper(qba, QThemeUtil.getThemeId())
        val layout = FrameLayout.inflate(qbaContext, R.layout.pages_actionview, null) as? FrameLayout
        // containerLayout must be set before the content hook lookup and addView below, which both
        // read it.
        containerLayout = layout
        mActionviewLayout = containerLayout as? FrameLayout
        mContentHook = containerLayout?.findViewById(R.id.actionview_content)
        addView(containerLayout)

        mActionviewHeader = mActionviewLayout?.findViewById<LinearLayout>(R.id.actionview_wrapper)
            ?.findViewById(R.id.actionview_header)
        mCloseButton = mActionviewHeader?.findViewById(R.id.actionview_close_button_x)
        mResources = containerLayout?.resources
        QMessageBroadcaster.register(MessageDict.UPDATE_THEME, updateThemeCallback)
        // The listener is attached to the inflated layout's observer, so it fires on that layout's
        // passes.
        mActionviewLayout?.let { actionviewLayout ->
            actionviewLayout.viewTreeObserver?.addOnGlobalLayoutListener(keyboardLayoutListener)
        }
    }

    /**
     * Removes mActionviewContainer from the pages_hook frame; nothing happens if the activity has
     * no such frame.
     */
    fun removeView() {
        (mQba.findViewById(R.id.pages_hook) as FrameLayout?)?.removeView(mActionviewContainer)
    }

    /**
     * Only action view pagelets get their top margin recomputed after the base display work.
     */
    override fun runDisplayTasks(bp: BasePagelet?) {
        super.runDisplayTasks(bp)
        (bp as? ActionviewPagelet)?.also { setTopMargin(it) }
    }

    /**
     * Unlike the display and destroy hooks, this does not call super. configureLayout casts the
     * pagelet to ActionviewPagelet.
     */
    override fun runCreateTasks(bp: BasePagelet?) {
        bp?.also { configureLayout(it) }
        bp?.qbf?.also { it.webViewController?.disablePullToRefresh() }
        // The keyboard is hidden on create, and the destroy hook also hides it.
        KeyboardUtil.hideKeyboard(mQba)
    }

    /**
     * Base teardown runs first, then any open editor of the pagelet's web view is removed.
     */
    override fun runDestroyTasks(bp: BasePagelet?) {
        super.runDestroyTasks(bp)
        bp?.also { hideEditorToolbar(it) }
        KeyboardUtil.hideKeyboard(mQba)
    }

    override val container: ViewGroup? get() = mActionviewContainer

    /**
     * A new ActionviewAnimations is built on each access.
     */
    override val containerAnimations: IContainerAnimations get() = ActionviewAnimations(mQba)

    /**
     * Null when the top pagelet is not an ActionviewPagelet or it has no web view controller.
     */
    override val toastContainer: View? get() {
        val activeQwvf = (peekTopPagelet() as? ActionviewPagelet)?.qbf
        val webViewController =
            if (activeQwvf != null) activeQwvf.webViewController else null
        return webViewController?.toastContainer
    }

    /**
     * Other pagelet types are ignored. On the first transition the ask bar, right buttons and
     * title are cleared before the options are applied, so nothing from a previous pagelet stays
     * visible.
     */
    override fun reapplyContainerStateFromPagelet(bp: BasePagelet?, firstTransition: Boolean) {
        val apb = (bp as? ActionviewPagelet) ?: return
        if (firstTransition) reset(apb)
        applyContainerState(apb)
    }

    //====================================================================================
    // ActionView specific
    //====================================================================================

    override fun setTitle(ap: ActionviewPagelet?, title: String?) {
        // The title is stored on the pagelet so that later reapplies and theme changes render the
        // same text.
        ap?.title = title
        setTitle(ap, mActionviewHeader)
    }

    val isFullscreenActionView: Boolean
        get() {
            val layoutParams = mActionviewLayout?.layoutParams
            // False when the layout params are not margin params.
            return (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin == minTopMargin
        }

    //====================================================================================
    // Ui Modification
    //====================================================================================

    fun setTitle(ap: ActionviewPagelet?, actionviewHeader: RelativeLayout?) {
        // Without a pagelet title the web view's title is used. If that is null too, the method
        // returns and leaves the title view untouched.
        var title = ap?.title
        if (title == null) {
            val webViewController =
                if (ap != null) ap.qbf?.webViewController else null
            val qwv = webViewController?.webview
            title = qwv?.title ?: return
        }
        val titleTextView = actionviewHeader?.findViewById<TextView>(R.id.action_view_title)
        titleTextView?.apply {
            // An empty title hides the view instead of showing a blank line.
            if (title.isNotEmpty()) {
                setText(title)
                visibility = View.VISIBLE
            } else {
                text = ""
                visibility = View.GONE
            }
            // Only anon pagelets are recoloured here; other pagelets keep the colour the theme
            // callback set.
            if (ap?.isAnon == true) {
                val color =
                    QThemeUtil.getThemeColor(mQba, R.attr.actionview_anon_header_title_color)
                setTextColor(color)
            }
        }
        // Title width is recomputed after every text or visibility change because the right
        // buttons share the header row.
        adjustTitleWidth()
    }

    /**
     * Shows the ask bar at the bottom of the action view (showAskToolbar). Only the keys present
     * change it; its button sends askToolbarSubmit to the pagelet's page.
     */
    fun showAskToolbar(ap: ActionviewPagelet?, data: JSONObject) {
        val askBar = mActionviewLayout?.findViewById<View>(R.id.ask_bar_wrapper) ?: return
        val anonButton = askBar.findViewById<CheckBox>(R.id.inline_anon_button)
        val askButton = askBar.findViewById<Button>(R.id.ask_button)
        if (data.has("text")) askBar.findViewById<TextView>(R.id.prompt_text).text = data.optString("text")
        if (data.has("anonToggleText")) {
            anonButton.text = data.optString("anonToggleText")
            anonButton.visibility = View.VISIBLE
        }
        if (data.has("buttonText")) askButton.text = data.optString("buttonText")
        // A missing enabled key leaves the button's previous state, and a non-boolean value
        // disables it.
        if (data.has("enabled")) askButton.isEnabled = data.optBoolean("enabled", false)
        // Replaces any earlier listener. The checkbox is read at tap time, so the submitted
        // is_anonymous matches what the user ticked.
        askButton.setOnClickListener {
            val submitData = JSONObject().put("is_anonymous", anonButton.isChecked)
            ap?.webViewController?.sendMessageToJavaScript("askToolbarSubmit", submitData)
        }
        askBar.visibility = View.VISIBLE
    }

    private fun reset(avp: ActionviewPagelet) {
        // The ask bar is hidden even when the header lookup failed.
        mActionviewLayout?.findViewById<View>(R.id.ask_bar_wrapper)?.visibility = View.GONE
        if (mActionviewHeader == null) return
        resetRightButtons(avp)

        (mActionviewHeader?.findViewById(R.id.action_view_title) as TextView?)?.apply {
            text = ""
            visibility = View.GONE
        }
    }

    private fun setHeaderVisibility(visible: Boolean) {
        val state = if (visible) View.VISIBLE else View.GONE
        mActionviewHeader?.visibility = state
    }

    /**
     * Applies pageActionOptions. With no options the header shows and the buttons are left alone.
     * An empty options object, a noRightButtons key, or no text button and no non-empty icon array
     * clears the right buttons.
     */
    private fun applyContainerState(avp: ActionviewPagelet) {
        val containerUIState = avp.containerUIState
        val options = containerUIState.pageActionOptions
        setTitle(avp, mActionviewHeader)
        // The visible key wins. Its default comes from isHeaderHidden, and with no options the
        // header is visible.
        setHeaderVisibility(options?.optBoolean("visible", !avp.isHeaderHidden) ?: true)
        val rightTextButton = options?.optJSONObject("rightTextButton")
        val rightIconButtons = options?.optJSONArray("rightIconButtons")
        val buttonsExists = rightTextButton != null ||
                rightIconButtons != null && rightIconButtons.length() > 0
        val rightButtonsShouldBeCleared =
            options != null && (options.has("noRightButtons") || !buttonsExists)
        // options?.length() == 0 is false when options is null, so a null options object never
        // clears buttons.
        val clearButtons = options?.length() == 0 || rightButtonsShouldBeCleared
        if (clearButtons) {
            resetRightButtons(avp)
            adjustTitleWidth()
            return
        }
        // The elvis chain means icon buttons are applied only when there is no rightTextButton.
        rightTextButton?.also { configureRightButton(avp, it) } ?:
        rightIconButtons?.also { setRightIconButtons(avp, it) }
        adjustTitleWidth()
    }

    private fun adjustTitleWidth() {
        ActionviewHeaderUtil.adjustTitleWidth(TAG, mActionviewHeader)
    }

    /**
     * getRightButtons also retints both buttons. Fewer than two means the empty array, so a header
     * missing either button is left untouched.
     */
    private fun resetRightButtons(avp: ActionviewPagelet) {
        val rightButtons = getRightButtons(avp)
        if (rightButtons.count() < 2) return
        for (button in rightButtons) {
            button?.apply {
                visibility = View.GONE
                // Restores the default typeface because icon buttons switch these views to the
                // icon font.
                typeface = Typeface.DEFAULT
            }
        }
    }

    private fun setRightIconButton(avp: ActionviewPagelet, index: Int, jsButton: TextView, rightIconButton: JSONObject) {
        // The icon font comes from the pagelet fragment's activity and is null when that activity
        // is absent.
        val qba = avp.qbf?.activity as QBaseActivity?
        val character = rightIconButton.optString("iconChar")
        // disabled defaults to false when the key is missing.
        val disabled = rightIconButton.optBoolean("disabled")
        jsButton.apply {
            visibility = View.VISIBLE
            typeface = qba?.qIconFont
            setText(character)
            isEnabled = !disabled
            if (avp.isAnon) {
                val color =
                    QThemeUtil.getThemeColor(mQba, R.attr.actionview_anon_header_button_color)
                setTextColor(color)
            } else {
                // Non-anon buttons use the header colour state list resolved against the app
                // theme; anon buttons use a single theme colour.
                val resources = mActionviewLayout?.run { resources }
                val color =
                    resources?.let {
                        ResourcesCompat.getColorStateList(
                            it,
                            R.color.actionview_header_text,
                            ContextThemeWrapper(mQba, QThemeUtil.getThemeId()).theme
                        )
                    }
                if (color != null) {
                    setTextColor(color)
                }
            }
        }
        val qbf = avp.qbf
        val onClickListener: QOnClickListener = object : QOnClickListener {
            override fun onClick(v: View) {
                try {
                    val payload = JSONObject()
                    // index is the header slot and also the entry position in rightIconButtons, so
                    // the page can tell which icon was pressed.
                    payload.put("buttonIndex", index)
                    qbf?.sendMessageToJavaScript("rightIconButtonPressed", payload)
                } catch (e: JSONException) {
                    QLog.e(TAG, e.message, e)
                }
            }
        }
        PauseClickListenerUtil.setPauseClickListener(jsButton, onClickListener)
    }

    /**
     * The text button always takes slot 0. After resetRightButtons, slot 1 stays hidden.
     */
    private fun configureRightButton(avp: ActionviewPagelet, rightTextButton: JSONObject) {
        val rightButtons = getRightButtons(avp)
        resetRightButtons(avp)
        if (rightButtons.isEmpty()) return
        val jsButton = rightButtons[0]
        val title = rightTextButton.optString("title")
        val disabled = rightTextButton.optBoolean("disabled")
        // An empty or missing title keeps whatever text the button already has.
        if ("" != title) {
            jsButton.apply { setText(title) }
        }
        jsButton.apply { visibility = View.VISIBLE; isEnabled = !disabled }
        if (avp.isAnon) {
            val color =
                QThemeUtil.getThemeColor(mQba, R.attr.actionview_anon_header_button_color)
            jsButton.setTextColor(color)
        } else {
            val color = mActionviewLayout?.run { resources }?.let {
                ResourcesCompat.getColorStateList(
                    it, R.color.actionview_header_text, ContextThemeWrapper(
                        mQba,
                        QThemeUtil.getThemeId()
                    ).theme
                )
            }
            if (color != null) {
                jsButton.setTextColor(color)
            }
        }

        // The tap goes to activeQwvf at tap time, while icon buttons send through the qbf captured
        // from avp.
        val onClickListener: QOnClickListener = object : QOnClickListener {
            override fun onClick(v: View) {
                val qwvf = activeQwvf
                qwvf?.sendMessageToJavaScript("rightTextButtonPressed")
            }
        }
        PauseClickListenerUtil.setPauseClickListener(jsButton, onClickListener)
    }

    /**
     * Side effect: both buttons are tinted on every call, with the anon list resolved without a
     * theme. Returns both buttons or none, never one.
     */
    private fun getRightButtons(avp: ActionviewPagelet): Array<TextView> {
        val button1 =
            mActionviewHeader?.findViewById<TextView>(R.id.actionview_right_button_0)
        val button2 =
            mActionviewHeader?.findViewById<TextView>(R.id.actionview_right_button_1)
        val resources = mActionviewLayout?.run { resources }

        var colorStateList: ColorStateList? = null
        resources?.apply {
            if (avp.isAnon) {
                colorStateList =
                    ResourcesCompat.getColorStateList(this, R.color.action_view_anon_button_text, null)
            } else {
                colorStateList =
                    ResourcesCompat.getColorStateList(
                        this,
                        R.color.actionview_header_text,
                        ContextThemeWrapper(mQba, QThemeUtil.getThemeId()).theme
                    )
            }

            button1?.setTextColor(colorStateList)
            button2?.setTextColor(colorStateList)

        }

        return if (button1 != null && button2 != null) arrayOf(button1, button2) else arrayOf()
    }

    private fun setRightIconButtons(avp: ActionviewPagelet, rightIconButtons: JSONArray) {
        // Reset first so that a slot not covered by the new array stays hidden.
        resetRightButtons(avp)
        val rightButtons = getRightButtons(avp)
        val jsonArrayLength = rightIconButtons.length()
        // Entry i drives header button i and is reported back as buttonIndex i. rightButtons holds
        // two buttons or none, and entries past them are ignored. A malformed entry is logged and
        // skipped, and the others are still set.
        for (i in 0 until minOf(jsonArrayLength, rightButtons.size)) {
            try {
                val rightIconButton = rightIconButtons.getJSONObject(i)
                setRightIconButton(avp, i, rightButtons[i], rightIconButton)
            } catch (e: JSONException) {
                QLog.e(TAG, "Error with setRightIconButtons", e)
            }
        }
    }

    private fun hideEditorToolbar(bp: BasePagelet) {
        // Pagelets without a web view controller have no editor to remove.
        val webViewController = bp.webViewController ?: return
        val editorManager = webViewController.editorManager
        editorManager?.removeEditor()
    }

    /**
     * Order matters: setTopMargin may write a percent-derived height back into ap.height before
     * setupCloseListener checks it for 0.
     */
    private fun configureLayout(bp: BasePagelet) {
        val ap = bp as ActionviewPagelet
        setHeaderVisibility(!ap.isHeaderHidden)
        setTopMargin(ap)
        setupCloseListener(ap)

        // Anon pagelets get a fixed drawable; the others get the theme's action view header
        // background.
        val headerBgId = if (ap.isAnon) {
                R.drawable.action_view_anon_header_background
            } else {
                QThemeUtil.getActionviewHeaderBackgroundDrawable()
            }
        this.containerLayout?.let { layout ->
            mActionviewHeader?.setBackground(
                ResourcesCompat.getDrawable(layout.resources, headerBgId, ContextThemeWrapper(mQba, QThemeUtil.getThemeId()).theme)
            )
        }
        // This only hides the X button; the arrow button and the dismissable case are not touched
        // here.
        if (!bp.isDismissable) {
            mCloseButton?.visibility = View.GONE
        }
        // Goes through the override, which stores the title again and then renders it.
        setTitle(ap, ap.title)
    }

    // The same listener closes the actionview from the close buttons and, for containers
    // that aren't full screen, from a tap on the container itself.
    private fun setupCloseListener(ap: ActionviewPagelet) {
        // Acts only when there is an active web view fragment and the pagelet allows a background
        // tap to dismiss, and this check also applies to taps on the close buttons.
        val listener = View.OnClickListener {
            activeQwvf?.apply {
                if (ap.allowTapBackgroundToDismiss()) {
                    this.webViewController?.pagesManager?.handleBackPressed(false)
                }
            }
        }

        // The close button shows an icon glyph, so it needs the activity's icon font.
        mCloseButton?.setTypeface(mQba.qIconFont)
        if (ap.isAnon) {
            mCloseButton?.setTextColor(QThemeUtil.getThemeColor(mQba, R.attr.actionview_anon_header_button_color))
        } else {
            mCloseButton?.setTextColor(QThemeUtil.getThemeColor(mQba, R.attr.actionview_header_close_button_color))
        }
        mCloseButton?.setOnClickListener(listener)
        mActionviewHeader?.findViewById<Button>(R.id.actionview_close_button_arrow)
            ?.setOnClickListener(listener)

        // A height of 0 means full screen; only then is the container itself left without
        // the close listener.
        if (ap.height != 0) {
            setOnClickListener(listener)
        }
    }

    val closeButton: View?
        get() = mActionviewLayout?.findViewById(R.id.actionview_close_button_x)
    val closeButtonArrow: View?
        get() = mActionviewLayout?.findViewById(R.id.actionview_close_button_arrow)

    //====================================================================================
    // Height management
    //====================================================================================

    /**
     * The display height minus the bottom system bar inset when edge-to-edge is enabled,
     * otherwise minus this container's vertical position in the window.
     */
    private val actionViewLayoutHeight: Int
        get() {
            val windowHeight = mQba.resources.displayMetrics.heightPixels
            val insets =
                if (isEdgeToEdgeEnabled) {
                    mActionviewLayout?.rootWindowInsets?.getInsets(WindowInsets.Type.systemBars())
                } else {
                    null
                }
            // Example: a 2400 px display with a 48 px bottom bar gives 2352. Without edge-to-edge,
            // a container at y 120 gives 2280. If insets are not yet available, the window
            // location is used even under edge-to-edge.
            val availableHeight =
                insets?.bottom ?:
                IntArray(2).apply { this@ActionviewContainer.getLocationInWindow(this) }[1]
            return windowHeight - availableHeight
        }

    /**
     * Example: available 2000, header 150, minTopMargin 36 gives minContentHeight 1814. At 50% the
     * content is 1000, the total is 1000+150+50 = 1200, the margin is 800 and mHeight is 1200.
     */
    private fun setTopMargin(ap: ActionviewPagelet) {
        val availableHeight = actionViewLayoutHeight
        val minTopMargin = minTopMargin
        mResources?.apply {
            val headerHeight = getDimensionPixelSize(R.dimen.actionview_header_height)
            val minContentHeight = availableHeight - headerHeight - minTopMargin

            val contentHeightPx = ap.let {
                // A percentage takes priority over height. The px result is written back to
                // ap.height in dp so the pagelet reports a fixed size.
                if (it.heightPercent != 0) {
                    val tempHeightPx = (it.heightPercent.toFloat() / 100 * availableHeight).roundToInt()
                    val tempHeightDp = MetricsUtil.pxToDp(tempHeightPx)
                    it.height = tempHeightDp.roundToInt()
                    return@let tempHeightPx
                } else {
                    MetricsUtil.dpToPx(it.height.toFloat())
                }
            }

            val finalHeight: Int
            val newTopMargin: Int
            // A content height of 0 or one at least minContentHeight fills the screen. Example:
            // height 0 gives margin 36 and mHeight = min(2014, 1964) = 1964.
            if (contentHeightPx < minContentHeight && contentHeightPx != 0) {
                // If they provide a height that is less than the minimum content height then
                // re-adjust the top margin to be higher so that we get just the right height
                val newTotalHeight =
                    contentHeightPx + headerHeight + MAX_CONTAINER_BOTTOM_MARGIN
                finalHeight = contentHeightPx
                newTopMargin = availableHeight - newTotalHeight
            } else {
                // Otherwise set the top margin as normal and set the height such that it will fill
                // up the view.
                finalHeight = minContentHeight
                newTopMargin = minTopMargin
            }

            contentHeight = finalHeight
            // We need to save mHeight so that we can use it when the keyboard adjustments are applied
            mHeight = min(
                finalHeight + headerHeight + MAX_CONTAINER_BOTTOM_MARGIN,
                availableHeight - minTopMargin
            )
            val layoutParams = mActionviewLayout?.getLayoutParams()
            val lp = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else return
            // Layout params are reassigned only when the margin actually changes.
            if (newTopMargin != lp.topMargin) {
                lp.topMargin = newTopMargin
                mActionviewLayout?.setLayoutParams(lp)
            }
        }
    }

    /**
     * mHeight is clamped to the range 0 to height - minTopMargin. Example: height 2000,
     * minTopMargin 36 and mHeight 2100 give 1964, a margin of 36, and a switch to full screen.
     */
    private fun handleHeightChange() {
        val height = actionViewLayoutHeight
        mHeight = min(mHeight, height - minTopMargin)
        mHeight = max(mHeight, 0)
        val layoutParams = mActionviewLayout?.getLayoutParams()
        val lp = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else return
        // This checks the old margin. A panel already full screen only gets its keyboard bottom
        // margin updated.
        if (lp.topMargin == minTopMargin) {
            adjustBottomMarginForKeyboardIfNeeded()
            return
        }

        val topMargin = height - mHeight
        if (lp.topMargin == topMargin) {
            return
        }

        lp.topMargin = topMargin

        // We only want to apply this bottom padding in the case that the container is displayed
        // with a top margin.
        lp.bottomMargin = if (topMargin == minTopMargin) 0 else lastKnownKeyboardHeight
        if (isNotSystemLayoutFullscreen) {
            lp.bottomMargin = 0
        }
        mActionviewLayout?.setLayoutParams(lp)
        adjustBottomMarginForKeyboardIfNeeded()

        if (topMargin == minTopMargin) {
            if (mQba.shouldUseTransparentStatus()) {
                StatusBarUtil.stopDrawingBehindStatusBar(mQba)
            }
            // Our page action behavior is that setting the height to 0 sets it to full screen
            val top = peekTopPagelet() as ActionviewPagelet
            top.height = 0
            top.webViewController?.apply {
                setShouldShowDraftExitDialog(true)
                sendMessageToJavaScript("showingFullscreenActionView")
            }
        }
    }

    private val isNotSystemLayoutFullscreen: Boolean
        get() {
            val activityDecorView = mQba.window.decorView
            val systemUiVisibilityFlags = activityDecorView.systemUiVisibility
            return systemUiVisibilityFlags and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN == 0
        }

    /**
     * newContentHeight is in px. Example: contentHeight 1000, mHeight 1200 and a new height of
     * 1300 give mHeight 1500.
     */
    fun handleContentHeightChange(newContentHeight: Int) {
        // Adjust height to reflect this updated amount of content
        val diff = newContentHeight - contentHeight
        mHeight += diff
        contentHeight = newContentHeight
        (peekTopPagelet() as ActionviewPagelet).apply {
            height = MetricsUtil.pxToDp(contentHeight).roundToInt()
            // heightPercent is cleared so a later setTopMargin uses the fixed dp height instead of
            // the old percentage.
            heightPercent = 0
        }
        handleHeightChange()
    }

    private val minTopMargin: Int
        get() {
            // Example at density 3: 12 dp is 36 px, and with edge-to-edge and an 80 px top inset
            // the margin is 116. A null inset adds 0.
            var topMargin = MetricsUtil.dpToPx(MIN_CONTAINER_TOP_MARGIN)
            if (isEdgeToEdgeEnabled) {
                val topInset = CutoutUtil.getSafeInsetTop(mQba)
                topMargin += topInset ?: 0
            }
            return topMargin
        }

    private val isEdgeToEdgeEnabled: Boolean get() = EdgeToEdgeUtil.isEdgeToEdgeEnabled(mQba)

    /**
     * Only under edge-to-edge: the bottom margin follows the keyboard height, going back to 0 once
     * it closes.
     */
    private fun adjustBottomMarginForKeyboardIfNeeded() {
        if (!isEdgeToEdgeEnabled) return

        val layoutParams = mActionviewLayout?.layoutParams
        val lp = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else return
        lp.bottomMargin = lastKnownKeyboardHeight
        mActionviewLayout?.layoutParams = lp
    }

    companion object {
        private val TAG = QUtil.makeTagName(ActionviewContainer::class.java)

        const val HIDE_NAVIGATION_BAR_KEY = "hideNavigationBar"

        /**
         * Added straight to px values without dp conversion.
         */
        private const val MAX_CONTAINER_BOTTOM_MARGIN = 50
        /**
         * In dp; minTopMargin converts it to px.
         */
        private const val MIN_CONTAINER_TOP_MARGIN = 12F
    }
}
