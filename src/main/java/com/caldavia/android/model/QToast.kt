package com.caldavia.android.model

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.TextView
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.managers.QToastManager
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.util.AnimationProvider
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import org.json.JSONObject
import java.util.Locale

/**
 * QToast stands for a screen-width bar with a message and an optional action button
 */
class QToast {
    companion object {
        private const val ELEVATION = 2f
        private val TAG = QUtil.makeTagName(QToast::class.java)
    }

    val isPersistent: Boolean
    /**
     * Container for the toast bar views
     */
    private var mContainer: View?
    private val mText: String
    private val mStyle: String
    private val mDurationMS: Int
    private val mWebViewController: QWebViewController

    private var mAction: JSONObject?
    private var isHidden = false

    /**
     * Build from the JSON data of the toast
     * @param data The toast payload
     */
    constructor(data: JSONObject, webViewController: QWebViewController) {
        mText = data.optString("message")
        // Any style other than "error" gets the success colour.
        mStyle = data.optString("style", "success")
        mDurationMS = data.optInt("duration", 3000)
        isPersistent = data.optBoolean("persistent", false)
        mAction = data.optJSONObject("action")
        mWebViewController = webViewController
        mContainer = mWebViewController.qBaseActivity?.pagesManager?.toastContainer
    }

    /**
     * Create a new QToast from an old one, but with a new container and web view controller
     * @param oldToast The old toast to steal the style, text, etc from
     * @param container The new view container to use
     * @param webViewInterface The new web view controller to use
     */
    constructor(oldToast: QToast, container: View?, webViewInterface: QWebViewController) {
        mText = oldToast.mText
        mStyle = oldToast.mStyle
        mDurationMS = oldToast.mDurationMS
        mAction = oldToast.mAction
        // A toast rebuilt for a new container is never persistent.
        isPersistent = false
        mWebViewController = webViewInterface
        mContainer = container
    }

    override fun toString(): String {
        return "Style: $mStyle, Duration: $mDurationMS, Persistent: $isPersistent, Text: $mText"
    }

    private fun styleContainer() {
        val container = mContainer ?: return
        val text: TextView = container.findViewById(R.id.toast_text)
        text.text = mText
        val btn: Button = container.findViewById(R.id.toast_button)
        val action = mAction
        if (action != null) {
            var clickableView: View? = container
            // Without a title the button shows a chevron, flipped for right-to-left layouts, and
            // the whole bar is clickable.
            var btnText = if (QUtil.isRTL(mWebViewController.activity?.resources)) "\u276e" else "\u276f"
            // The views may be reused, so a listener left by an earlier toast is cleared.
            btn.setOnClickListener(null)
            if (action.has("title")) {
                // With a title only the button reacts to clicks.
                clickableView = btn
                container.setOnClickListener(null)
                btnText = action.optString("title").uppercase(Locale.getDefault())
            }
            btn.text = btnText
            btn.visibility = View.VISIBLE
            clickableView?.let {
                it.setOnClickListener {
                    hide()
                    QMessageBroadcaster.handle(
                        MessageDict.getMessageFromName(
                            action.optString("messageName")), action.optJSONObject("data"), mWebViewController)
                }
            }
        } else {
            btn.visibility = View.GONE
            // Consuming every touch stops taps from reaching views under the bar.
            container.setOnTouchListener { v, event ->
                v.performClick()
                true
            }
            // The container may be reused, so a click listener left by an earlier toast with an
            // action is cleared.
            container.setOnClickListener(null)
        }
        // style the container
        val backgroundColor =
                if (mStyle == "error") {
                    R.attr.toast_bg_color_failure
                } else {
                    R.attr.toast_bg_color_success
                }
        text.setTextColor(QThemeUtil.getThemeColor(container.context, R.attr.color_text_white))
        container.setBackgroundColor(
                QThemeUtil.getThemeColor(container.context, backgroundColor))
    }

    /**
     * Style the container and slide the toast bar in
     */
    fun show() {
        styleContainer()
        val container = mContainer ?: return
        // Slides up from one bar height below its resting place.
        TranslateAnimation(
                0f, 0f, container.resources.getDimension(R.dimen.toast_bar_min_height),
                0f
        ).apply {
            duration = AnimationProvider.getToastDurationMs()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    container.visibility = View.VISIBLE
                    container.elevation = ELEVATION
                }

                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
            container.bringToFront()
            container.startAnimation(this)
        }
        // Queue up the removal of the bar after the duration of the message
        QHandler(TAG).postDelayed(object : QRunnable(TAG) {
            override fun tryRun() {
                dismiss()
            }
        }, mDurationMS.toLong())
    }

    private fun hide() {
        isHidden = true
        mContainer?.visibility = View.GONE
        QToastManager.getToastManager()?.toastHidden()
    }

    fun dismiss() {
        // Guards against a second slide-out after a tap or an earlier dismiss.
        if (isHidden) return
        isHidden = true
        mContainer?.apply {
            TranslateAnimation(
                    0f, 0f, 0f,
                    resources.getDimension(R.dimen.toast_bar_min_height)).apply {
                duration = AnimationProvider.getToastDurationMs()
                startAnimation(this)
            }
        }

        // Waits for the slide-out animation before hiding. The negative elevation keeps the idle
        // container below other views.
        QHandler(TAG).postDelayed(object : QRunnable(TAG) {
            override fun tryRun() {
                hide()
                mContainer?.elevation = -ELEVATION
            }
        }, AnimationProvider.getToastDurationMs())
    }
}
