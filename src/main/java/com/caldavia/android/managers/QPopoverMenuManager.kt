/*
 * Shows a bottom menu sheet of buttons over the activity, built from a JSON description, and
 * reports the chosen button index either to a native listener or as an "actionSheetDismissed"
 * message to a weakly held web view controller. The constructor inflates the sheet from its stub,
 * wires tap-to-cancel handlers and registers for theme updates. A show call fills the button list
 * through createViews, then slides the sheet in while the main content is pulled back. close runs
 * closePreProcess, then an animated or immediate teardown, then closePostProcess. isShowing makes
 * repeated show or close calls do nothing.
 */
package com.caldavia.android.managers

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.pages.impl.animation.listeners.AvCloseAnimationAL
import com.caldavia.android.pages.impl.animation.listeners.AvStartAnimationAL
import com.caldavia.android.pages.impl.animation.utils.Interpolators
import com.caldavia.android.pages.impl.containers.RootContainer
import com.caldavia.android.util.ActionviewHeaderUtil
import com.caldavia.android.util.AnimationProvider
import com.caldavia.android.util.EdgeToEdgeUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.StatusBarUtil

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance serves one activity; its view fields all point into the layout inflated from the
 * menu sheet stub.
 */
class QPopoverMenuManager(activity: QBaseActivity) {
    /**
     * Receives the zero-based index of the tapped button, at most once per listener, because the
     * click handler clears the field before calling it.
     */
    interface ButtonClickedListener {
        fun onButtonClicked(index: Int)
    }

    private val qba: QBaseActivity

    /**
     * Full-screen overlay behind the sheet; a tap on it counts as a cancel.
     */
    private val rootView: ViewGroup
    /**
     * The sheet itself, which slides in from and out to the bottom.
     */
    private val containerView: View
    private val actionviewHeader: View
    private val buttonList: ViewGroup
    /**
     * The activity's main content, pulled back on show and pushed forward on close.
     */
    private val activityWrapperView: View
    private val updateThemeCallback: IMessageHandlerCallback

    var isShowing = false
        private set
    /**
     * Set only when a non-null controller is passed in, and cleared after a reply is sent to it,
     * so a controller gets one reply per setting.
     */
    private var webViewControllerWeakReference: WeakReference<QWebViewController>? = null
    private var buttonClickedListener: ButtonClickedListener? = null
    /**
     * Index reported when the menu is dismissed without choosing a button; -1 until the first
     * show, then recomputed by createViews.
     */
    private var cancelButtonIndex = -1

    init {
        this.qba = activity
        // A tap outside the sheet or on the close button reports cancelButtonIndex through cancel,
        // then hides the menu.
        val clickToCloseListener = View.OnClickListener {
            cancel()
            close()
        }

        // Lazy inflate the menu sheet layout
        val stub = qba.findViewById<ViewStub>(R.id.pages_menusheet_stub)
        // The stub must be inflated before the lookups below, since those views exist only in the
        // inflated layout.
        QUtil.inflateViewStub(stub)

        rootView = qba.findViewById(R.id.pages_menusheet_layout)
        EdgeToEdgeUtil.applyWindowInsetsPadding(rootView, qba)
        containerView = qba.findViewById(R.id.menusheet_wrapper)
        actionviewHeader = containerView.findViewById(R.id.actionview_header)
        buttonList = rootView.findViewById(R.id.menu_sheet_button_list)
        val closeButton: Button = rootView.findViewById(R.id.actionview_close_button_x)
        activityWrapperView = qba.findViewById(R.id.main_content)

        // Setup the listener to hide the popover if someone clicks anywhere besides the action view.
        closeButton.setTypeface(QBaseActivity.getQIconFont(qba))
        closeButton.setOnClickListener(clickToCloseListener)
        rootView.setOnClickListener(clickToCloseListener)
        actionviewHeader.setOnClickListener {
            // This Listener captures clicks so they don't propagate down to the root view.
        }

        // Re-applies the theme colors and backgrounds when the theme changes
        updateThemeCallback = IMessageHandlerCallback { callbackType, message ->
            var backgroundHexColor = QThemeUtil.getThemeColor(qba, R.attr.color_bg_overlay_dark)
            rootView.setBackgroundColor(backgroundHexColor)
            backgroundHexColor = QThemeUtil.getThemeColor(qba, R.attr.color_bg_white)
            buttonList.setBackgroundColor(backgroundHexColor)
            // If the theme has no header background, the callback returns here, so only the
            // overlay and list backgrounds change; the header, close button, title and items keep
            // their old colors.
            var backgroundDrawable: Drawable? = QThemeUtil.getThemeDrawable(qba, R.attr.actionview_header_background) ?: return@IMessageHandlerCallback
            actionviewHeader.background = backgroundDrawable
            val drawableId = QThemeUtil.getThemeColor(qba, R.attr.actionview_header_close_button_color)
            actionviewHeader.findViewById<Button>(R.id.actionview_close_button_x)?.setTextColor(drawableId)
            val textColor = QThemeUtil.getThemeColor(qba, R.attr.color_text_gray_light)
            val titleLabel = actionviewHeader.findViewById<TextView>(R.id.action_view_title)
            titleLabel?.setTextColor(textColor)
            val childCount = buttonList.childCount
            // A drawable is fetched anew for each item; if the theme gives none, the loop stops
            // and the remaining items keep their old look.
            for (i in 0 until childCount) {
                val viewGroup = buttonList.getChildAt(i)
                backgroundDrawable = QThemeUtil.getThemeDrawable(qba, R.attr.menusheet_item_background)
                if (backgroundDrawable != null) {
                    val linearLayout = viewGroup.findViewById<View>(R.id.menusheet_item)
                    linearLayout?.background = backgroundDrawable
                } else {
                    break
                }
                val color = QThemeUtil.getThemeColor(qba, R.attr.menusheet_item_text_color)
                val label = viewGroup.findViewById<TextView>(R.id.popover_menu_item_title)
                label?.setTextColor(color)
            }
        }
        QMessageBroadcaster.register(
            MessageDict.UPDATE_THEME,
            updateThemeCallback
        )
    }

    /**
     * Returns true when the press was consumed: an open menu is cancelled and closed. False lets
     * the caller handle back.
     */
    fun onBackPressed() : Boolean {
        if (isShowing) {
            cancel()
            close()
            return true
        }
        return false
    }

    /**
     * With a web controller set, sends it cancelButtonIndex and drops the reference; otherwise
     * drops the native listener without calling it, so that listener never learns of the
     * cancellation.
     */
    private fun cancel() {
        if (webViewControllerWeakReference != null) {
            // If the controller has been collected, nothing is sent and the reference is left in
            // place.
            val webViewController = webViewControllerWeakReference!!.get() ?: return
            val data = JSONObject()
            try {
                data.put("buttonIndex", cancelButtonIndex)
            } catch (e: JSONException) {
                QLog.e(TAG, "failed to make popover menu response")
            }
            webViewController.sendMessageToJavaScript(
                QPopoverMenuManager.Companion.ACTION_SHEET_MESSAGE,
                data
            )
            webViewControllerWeakReference = null
        } else {
            buttonClickedListener = null
        }
    }

    /**
     * Ignores a call while the menu is open, so the current buttons are not rebuilt.
     */
    private fun show(data: JSONObject) {
        if (isShowing) {
            return
        }
        isShowing = true
        // Removes items left from an earlier show before the new ones are added.
        buttonList.removeAllViews()
        createViews(data)

        rootView.visibility = View.VISIBLE
        rootView.bringToFront()

        val actionviewHeaderBackground =
            QThemeUtil.getActionviewHeaderBackgroundDrawable()
        actionviewHeader.background = ResourcesCompat.getDrawable(
            containerView.resources, actionviewHeaderBackground, null
        )

        val bottomEnterAnimation =
            qba.resources.getAnimation(R.anim.enter_bottom)
        bottomEnterAnimation.close()
        val animation = AnimationUtils.loadAnimation(qba, R.anim.enter_bottom)
        // While the root container is active with a transparent status bar, content stops drawing
        // behind the status bar during the menu; closePreProcess undoes this under the same
        // condition.
        if (qba!!.shouldUseTransparentStatus()) {
            val m = qba.pagesManager
            if (m != null && m.activeContainer is RootContainer) {
                StatusBarUtil.stopDrawingBehindStatusBar(qba)
            }
        }

        // The overlay fades from transparent to the theme's dark overlay color while the sheet
        // slides up and the main content pulls back; all three use the same 250 ms base duration.
        val backgroundAnimation = ValueAnimator.ofObject(
            ArgbEvaluator(),
            Color.TRANSPARENT,
            QThemeUtil.getThemeColor(qba, R.attr.color_bg_overlay_dark)
        )
        backgroundAnimation.addUpdateListener { animation -> (animation.animatedValue as? Int)?.let { rootView.setBackgroundColor(it) } }
        backgroundAnimation.duration = AnimationProvider.durationMs(250)
        animation.duration = AnimationProvider.durationMs(250)
        // fillAfter keeps the main content in its pulled-back state until the close animation or
        // clearAnimation releases it.
        val showMainContentAnim = getShowMainContentAnim(qba)
        backgroundAnimation.start()
        containerView.startAnimation(animation)
        activityWrapperView.startAnimation(showMainContentAnim)
        AvStartAnimationAL.setShownStatusBarColor(qba)
        (activityWrapperView.parent as? ViewGroup)?.setBackgroundColor(Color.BLACK)
        ActionviewHeaderUtil.adjustTitleWidth(TAG, containerView)
    }

    /**
     * The inflater is cloned into a wrapper with the current theme so item layouts resolve that
     * theme's attributes; without an inflater no items are built.
     */
    private fun createViews(data: JSONObject) {
        var inflater =
            qba.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        val themeId = QThemeUtil.getThemeId()
        val contextThemeWrapper = ContextThemeWrapper(qba, themeId)
        inflater = inflater.cloneInContext(contextThemeWrapper)
        val title = data.optString("title", "")
        val titleLabel = containerView.findViewById<TextView>(R.id.action_view_title)
        titleLabel?.text = title
        val titleView = containerView.findViewById<View>(R.id.action_view_title)
        titleView?.visibility = View.VISIBLE
        val titlesArray = data.optJSONArray("buttonTitles") ?: JSONArray()
        val destructiveButtonIndex = data.optInt("destructiveButtonIndex", -1)
        // Defaults to the number of titles, one past the last button: for titles ["Edit","Delete"]
        // it is 2, distinct from the button indices 0 and 1. The array overload of show never sets
        // this key, so there it is always the count.
        cancelButtonIndex = data.optInt("cancelButtonIndex", titlesArray.length())
        val length = titlesArray.length()
        for (i in 0 until length) {
            val title = titlesArray.optString(i, "")
            val v = inflater.inflate(R.layout.pages_menusheet_item, buttonList, false)
            val textView = v.findViewById<TextView>(R.id.popover_menu_item_title)
            textView?.text = title
            // The default of -1 matches no item, so no item is colored red.
            if (i == destructiveButtonIndex && textView != null) {
                textView.setTextColor(QThemeUtil.getThemeColor(qba, R.attr.color_text_red_error))
            }
            // The menu closes before the index is reported. A native listener takes precedence
            // over the web controller, and clearing the field before the call lets a listener
            // installed by a show() made inside onButtonClicked survive.
            v.setOnClickListener {
                close()
                if (buttonClickedListener != null) {
                    val tempListener =
                        buttonClickedListener
                    buttonClickedListener = null
                    tempListener!!.onButtonClicked(i)
                } else {
                    if (webViewControllerWeakReference != null) {
                        // If the controller has been collected, nothing is reported and the
                        // reference stays.
                        val webViewController = webViewControllerWeakReference!!.get() ?: return@setOnClickListener
                        val data = JSONObject()
                        try {
                            data.put("buttonIndex", i)
                        } catch (e: JSONException) {
                            QLog.e(TAG, "failed to make popover menu response")
                        }
                        webViewController.sendMessageToJavaScript(
                            QPopoverMenuManager.Companion.ACTION_SHEET_MESSAGE,
                            data
                        )
                        webViewControllerWeakReference = null
                    }
                }
            }
            buttonList.addView(v)
        }
    }

    /**
     * Builds the JSON shape createViews reads. A null title removes the key, so an empty title is
     * shown. The listener is stored only when no menu is open, so a call while showing changes
     * nothing.
     */
    fun show(
        buttonTitles: Array<String>,
        title: String?,
        destructiveButtonIndex: Int,
        listener: ButtonClickedListener?
    ) {
        try {
            val buttons = JSONArray()
            for (buttonTitle in buttonTitles) {
                buttons.put(buttonTitle)
            }
            val menuBlob = JSONObject()
            menuBlob.put("buttonTitles", buttons)
            menuBlob.put("destructiveButtonIndex", destructiveButtonIndex)
            menuBlob.put("title", title)
            if (!isShowing) {
                buttonClickedListener = listener
            }
            show(menuBlob)
        } catch (e: JSONException) {
            QLog.e(TAG, e.message, e)
        }
    }

    /**
     * The controller reference is replaced even while a menu is open, so that menu's reply goes to
     * the new controller; a null controller keeps the previous one, and null data sets the
     * reference without showing anything.
     */
    fun show(data: JSONObject?, webViewController: QWebViewController?) {
        if (webViewController != null) {
            webViewControllerWeakReference = WeakReference(webViewController)
        }
        if (data != null) {
            show(data)
        }
    }

    /**
     * Marks the menu closed first and stops any running sheet animation, such as an unfinished
     * enter slide.
     */
    fun closePreProcess() {
        isShowing = false
        containerView.clearAnimation()
        if (qba?.shouldUseTransparentStatus() == true) {
            val pagesManager = qba?.pagesManager
            if (pagesManager != null && pagesManager.activeContainer is RootContainer) {
                StatusBarUtil.drawBehindStatusBar(qba)
            }
        }
    }

    /**
     * Does nothing if no menu is open. close itself sends no reply; taps and back call cancel
     * before it.
     */
    fun close(animated: Boolean = true) {
        if (!isShowing) {
            return
        }
        closePreProcess()
        if (!animated) {
            closeNonAnimated()
        } else {
            closeAnimated()
        }
        closePostProcess()
    }

    /**
     * Clearing the main content animation drops its fillAfter pull-back state immediately.
     */
    private fun closeNonAnimated() {
        removeViews()
        activityWrapperView.clearAnimation()
        setParentBackground()
    }

    private fun removeViews() {
        rootView.visibility = View.GONE
        buttonList.removeAllViews()
    }

    private fun setParentBackground() {
        (activityWrapperView.parent as? ViewGroup)?.background = null
    }

    /**
     * The sheet views are hidden and the items removed only when the exit slide ends, and the
     * parent's black background is cleared only when the push-forward ends; closePostProcess runs
     * right after this starts them.
     */
    private fun closeAnimated() {
        val popoverExitAnimation = AnimationUtils.loadAnimation(qba, R.anim.exit_bottom)
        popoverExitAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // nothing to do
            }

            override fun onAnimationEnd(animation: Animation) {
                removeViews()
            }

            override fun onAnimationRepeat(animation: Animation) {
                // nothing to do
            }
        })
        val backgroundAnimation = ValueAnimator.ofObject(
            ArgbEvaluator(),
            QThemeUtil.getThemeColor(qba, R.attr.color_bg_overlay_dark),
            Color.TRANSPARENT
        )
        backgroundAnimation.addUpdateListener { animation ->
            val value = animation.animatedValue
            (value as? Int)?.let {
                rootView.setBackgroundColor(it)
            }
        }
        backgroundAnimation.duration = AnimationProvider.durationMs(250)
        popoverExitAnimation.duration = AnimationProvider.durationMs(250)
        val mainContentAnim = getCloseMainContentAnim(qba)
        mainContentAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // nothing to do
            }

            override fun onAnimationEnd(animation: Animation) {
                setParentBackground()
            }

            override fun onAnimationRepeat(animation: Animation) {
                // nothing to do
            }
        })

        backgroundAnimation.start()
        containerView.startAnimation(popoverExitAnimation)
        activityWrapperView.startAnimation(mainContentAnim)
    }

    fun closePostProcess() {
        AvCloseAnimationAL.setClosedStatusBarColor(qba)
    }

    companion object {
        private val TAG: String = QPopoverMenuManager::class.java.simpleName
        private const val ACTION_SHEET_MESSAGE = "actionSheetDismissed"
        /**
         * fillAfter keeps the main content at the animation's end state after it finishes.
         */
        private fun getShowMainContentAnim(context: Context) : Animation {
            val anim: Animation =
                AnimationUtils.loadAnimation(context, R.anim.pull_back)
            anim.fillAfter = true
            anim.interpolator = Interpolators.avAddInterpolator
            return anim
        }

        private fun getCloseMainContentAnim(context: Context) : Animation {
            val anim: Animation = AnimationUtils.loadAnimation(
                context,
                R.anim.push_forward
            )
            anim.fillAfter = true
            anim.interpolator = Interpolators.avAddInterpolator
            return anim
        }
    }
}
