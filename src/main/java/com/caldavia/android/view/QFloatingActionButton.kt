/*
 * Shows a floating action button built as a ViewSwitcher over two ExtendedFloatingActionButton
 * children. It fades the button in and out, slides its bottom margin, and restyles it with icon,
 * colors, text and a click action taken from JSON button data. That data comes either by key
 * through QFloatingActionButtonManager or from a SET_FLOATING_ACTION_BUTTON message, whose handler
 * is registered at construction and removed by destroy. An icon loads asynchronously as an SVG.
 * When the button is collapsed and the data has no text, the icon goes to the hidden child and the
 * switcher flips to it; otherwise the visible child is updated in place.
 */
package com.caldavia.android.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ViewSwitcher
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.QFloatingActionButtonManager
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.util.ImageUtil
import com.caldavia.android.util.MetricsUtil
import com.caldavia.android.util.QColor
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.Theme
import org.json.JSONObject

class QFloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ViewSwitcher(context, attrs) {
    /**
     * Last icon URL handed to the loader; a repeat of it only refreshes colors and text, and a
     * failed load resets it to null so the same URL is fetched again next time.
     */
    private var currentIconUrl: String? = null
    private var showAnim: ObjectAnimator? = null
    private var hideAnim: ObjectAnimator? = null
    private var transitionAnim: ValueAnimator? = null
    /**
     * Target margin from the latest updateMargin call, reapplied when a fade-out ends; it starts
     * at the no-tabs margin.
     */
    private var lastUpdatedBottomMargin = resources.getDimension(R.dimen.fab_margin_bottom_no_tabs).toInt()

    /**
     * The target is recorded before the equality check, so hide still uses it even when no change
     * is needed here.
     */
    fun updateMargin(dimenRes: Int) {
        val toMarginBottom = resources.getDimension(dimenRes).toInt()
        val params = layoutParams as ViewGroup.MarginLayoutParams
        val fromMarginBottom = params.bottomMargin
        lastUpdatedBottomMargin = toMarginBottom
        if (fromMarginBottom == toMarginBottom) {
            return
        }

        // A button that is not visible jumps straight to the new margin, since animating it would
        // not be seen.
        if (visibility != View.VISIBLE) {
            setBottomMargin(toMarginBottom)
            return
        }

        // A transition that is still running is cancelled so two animators never write the margin
        // at once; for example, 16 to 72 px then steps through the ints over 225 ms.
        transitionAnim?.cancel()
        transitionAnim = ValueAnimator.ofInt(fromMarginBottom, toMarginBottom).apply {
            duration = 225
        }
        transitionAnim?.let {
            it.addUpdateListener {
                val value = it.animatedValue as Int
                setBottomMargin(value)
            }
            it.start()
        }
    }

    /**
     * Writing layoutParams back triggers a new layout, so the changed margin takes effect.
     */
    private fun setBottomMargin(value: Int) {
        val params = layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = value
        layoutParams = params
    }

    /**
     * Cancels a pending fade-out and fades up from the current alpha, so a half-faded button
     * resumes from where it is; visibility is set at once so the fade can be seen.
     */
    fun show() {
        hideAnim?.cancel()
        if (alpha != 1f) {
            showAnim = ObjectAnimator.ofFloat(this, "alpha", alpha, 1f)
            showAnim?.apply {
                duration = 225
                start()
            }
        }
        visibility = View.VISIBLE
    }

    /**
     * Fades out from the current alpha over 225 ms; if alpha is already 0, nothing runs and
     * visibility is left as it is.
     */
    fun hide() {
        showAnim?.cancel()
        // An earlier fade-out is dropped without its end listener, so it cannot set GONE later.
        hideAnim?.removeAllListeners()
        hideAnim?.cancel()
        if (alpha != 0f) {
            hideAnim = ObjectAnimator.ofFloat(this, "alpha", alpha, 0f)
            hideAnim?.apply {
                duration = 225
                start()
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) { /* not applicable */ }
                    // After the fade the view is hidden and the last requested margin is applied,
                    // so the next show starts at the right offset.
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.GONE
                        setBottomMargin(lastUpdatedBottomMargin)
                    }
                    override fun onAnimationCancel(animation: Animator) { /* not applicable */ }
                    override fun onAnimationStart(animation: Animator) { /* not applicable */ }
                })
            }
        }
    }

    fun destroy() {
        QMessageBroadcaster.remove(MessageDict.SET_FLOATING_ACTION_BUTTON, setFABCallback)
    }

    /**
     * Sets alpha directly; exactly 0 makes the view GONE and any other value makes it VISIBLE.
     */
    fun updateAlpha(fraction: Float) {
        alpha = fraction
        visibility = if (alpha == 0f) View.GONE else View.VISIBLE
    }

    /**
     * Maps the page URL to its key, applies the data stored for it and resets the margin to the
     * no-tabs value.
     */
    fun hideOrUpdate(url: String) {
        val key = QFloatingActionButtonManager.getKey(url)
        updateButton(key)
        updateMargin(R.dimen.fab_margin_bottom_no_tabs)
    }

    fun updateButton(key: String) {
        val data = QFloatingActionButtonManager.getData(key)
        // The ask button ignores the visible flag: it keeps its current visibility and only gets
        // its icon and click handler.
        if (key == "askFloatingButton") {
            updateIcon(key)
            updateOnClickListener(key)
        } else {
            // Missing data or a missing flag both count as hidden.
            val visible = data?.optBoolean("visible") ?: false
            updateVisibility(visible)
            if (visible) {
                updateIcon(key)
                updateOnClickListener(key)
            }
        }
    }

    fun updateButton(data: JSONObject) {
        // Unlike the key path, a missing "visible" field throws a JSONException here.
        val visible = data.getBoolean("visible")
        updateVisibility(visible)
        if (visible) {
            updateIcon(data)
            updateOnClickListener(data)
        }
    }

    // shows or hides the button, also reversing a running show/hide animation
    private fun updateVisibility(visible: Boolean) {
        if (visible) {
            // A running fade-out counts as hiding, so it is reversed even while visibility is
            // still VISIBLE.
            if (visibility != View.VISIBLE || hideAnim?.isRunning == true) {
                show()
            }
        } else {
            if (visibility == View.VISIBLE || showAnim?.isRunning == true) {
                hide()
            }
        }
    }

    private fun updateIcon(key: String) {
        // The ask button rotates counterclockwise and every other key rotates clockwise; the icon
        // itself changes only when the manager holds data for the key.
        if (key == "askFloatingButton") {
            setInAnimation(context, R.anim.rotate_counterclockwise_fade_in)
            setOutAnimation(context, R.anim.rotate_counterclockwise_fade_out)
        } else {
            setInAnimation(context, R.anim.rotate_clockwise_fade_in)
            setOutAnimation(context, R.anim.rotate_clockwise_fade_out)
        }

        if (QFloatingActionButtonManager.getData(key) != null) {
            doUpdateIcon(QFloatingActionButtonManager.getData(key)!!)
        }
    }

    /**
     * Ignores messages from controllers of other contexts. For a QuoraActivity, "visible" becomes
     * true only if both the message and the activity allow it, and that value is written back into
     * the message object.
     */
    private val setFABCallback = IMessageHandlerCallback { data, controller ->
        if (controller.context != context) {
            return@IMessageHandlerCallback
        }
        val cached = data.optBoolean("cached")

        if (controller.context is QuoraActivity) {
            val visible = if (data.optBoolean("visible")) {
                (controller.context as QuoraActivity).shouldShowFloatingActionButton()
            } else {
                false
            }
            data.put("visible", visible)
        }

        val url = controller.url
        // Cached data is stored only when the controller has a URL, under that URL's key, so a
        // later hideOrUpdate for the page reuses it.
        if (cached && url != null) {
            // store the data for this page so later lookups by key use it
            val key = QFloatingActionButtonManager.getKey(url)
            QFloatingActionButtonManager.updateData(key, data)
        }

        updateButton(data)
    }

    /**
     * Initializers and init blocks run in textual order, so this block must come after
     * setFABCallback; if it came before, the property would still be null when registered.
     */
    init {
        QMessageBroadcaster.register(MessageDict.SET_FLOATING_ACTION_BUTTON, setFABCallback)
    }

    private fun updateOnClickListener(key: String) {
        // The ask button sends the click message with no data; other keys send their stored data.
        if (key == "askFloatingButton") {
            setOnClickListener {
                QMessageBroadcaster.handle(MessageDict.FLOATING_ACTION_BUTTON_ON_CLICK)
            }
        } else {
            updateOnClickListener(QFloatingActionButtonManager.getData(key))
        }
    }

    private fun updateOnClickListener(data: JSONObject?) {
        // With no data, any click listener already set stays in place.
        if (data == null) {
            return
        }
        setOnClickListener {
            QMessageBroadcaster.handle(MessageDict.FLOATING_ACTION_BUTTON_ON_CLICK, data)
        }
    }

    fun onClickCallback(data: JSONObject, webviewController: QWebViewController) {
        val action = data.optJSONObject("action")
        // An action object takes precedence over callbackId; if neither is present, the click does
        // nothing.
        if (action != null) { // dispatch the message named in the action
            val messageName = action.optString("messageName")

            QMessageBroadcaster.handle(MessageDict.getMessageFromName(messageName), action.optJSONObject("data"), webviewController)
        } else if (data.has("callbackId")) {
            webviewController.invokeJavaScriptCallback(data.getString("callbackId"))
        }
    }

    private fun updateIcon(data: JSONObject) {
        // Message-driven updates always rotate clockwise.
        setInAnimation(context, R.anim.rotate_clockwise_fade_in)
        setOutAnimation(context, R.anim.rotate_clockwise_fade_out)

        doUpdateIcon(data)
    }

    private fun doUpdateIcon(data: JSONObject) {
        val iconUrl = QFloatingActionButtonManager.getIconUrl(data, context)
        val currentView = (currentView as ExtendedFloatingActionButton)
        // The same icon URL skips the reload and only restyles the visible child.
        if (currentIconUrl == iconUrl) {
            updateColor(currentView, data)
            updateText(currentView, data)
            return
        }
        currentIconUrl = iconUrl

        val nextView = (nextView as ExtendedFloatingActionButton)
        // If the views are laid out and measured, let ViewSwitcher animate the icon switch.
        // Otherwise, do not animate the switch.
        if (nextView.width == 0 || nextView.height == 0) {
            // Clearing the animations lasts only until the next updateIcon sets them again.
            setInAnimation(null)
            setOutAnimation(null)
        }

        // currentView and nextView are captured now, so the callback styles these children even if
        // the switcher flips before the load completes.
        ImageUtil.loadSvgUrlIntoTarget(context, iconUrl, ICON_SIZE, ICON_SIZE, object: ImageUtil.AsyncImageLoadCallback {
                    override fun onResourceReady(resource: Drawable) {
                        var drawable = resource
                        if (drawable is PictureDrawable) {
                            // draw the SVG picture into a bitmap
                            val bmp = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bmp)
                            canvas.drawPicture(drawable.picture, Rect(0, 0, ICON_SIZE, ICON_SIZE))
                            drawable = BitmapDrawable(Quora.resources, bmp)
                        }
                        // An extended button, or data with text, keeps the visible child and swaps
                        // its icon in place; a collapsed button with no text flips to the hidden
                        // child.
                        if (currentView.isExtended || !TextUtils.isEmpty(QFloatingActionButtonManager.getText(data))) {
                            currentView.icon = drawable
                            updateColor(currentView, data)
                            updateText(currentView, data)
                            updateIconGravity(data)
                        } else {
                            nextView.icon = drawable
                            showNext(data)
                        }
                    }

                    override fun onLoadFailed(e: Exception?) {
                        currentView.setIconResource(R.drawable.ic_plus)
                        // Clears the URL only if no newer icon was requested in the meantime, so
                        // an old failure cannot force a newer icon to reload.
                        if (currentIconUrl == iconUrl) {
                            currentIconUrl = null
                        }
                        updateColor(currentView, data)
                        updateText(currentView, data)
                    }
                })
    }

    // in rtl layouts without text the icon goes to the end, otherwise to the start
    internal fun updateIconGravity(data:JSONObject) {
        val iconGravity = if (QUtil.isRTL(context.resources) && TextUtils.isEmpty(QFloatingActionButtonManager.getText(data))) MaterialButton.ICON_GRAVITY_END else MaterialButton.ICON_GRAVITY_START
        (currentView as ExtendedFloatingActionButton).setIconGravity(iconGravity)
    }

    /**
     * After the flip, the formerly hidden child is the current one and receives the colors, text
     * and gravity.
     */
    internal fun showNext(data:JSONObject) {
        showNext()
        val currentView = (currentView as ExtendedFloatingActionButton)
        updateColor(currentView, data)
        updateText(currentView, data)
        updateIconGravity(data)
    }

    internal fun updateColor(view: ExtendedFloatingActionButton, data:JSONObject) {
        // Both colors are looked up for the active theme's name; the foreground color tints the
        // icon and the text.
        val bgColorHex = QFloatingActionButtonManager.getBackgroundColor(data, Theme.name(QThemeUtil.getTheme()))
        val fgColorHex = QFloatingActionButtonManager.getForegroundColor(data, Theme.name(QThemeUtil.getTheme()))
        val bgColor = QColor.parseColor(bgColorHex)
        val fgColor = QColor.parseColor(fgColorHex)
        view.setBackgroundColor(bgColor)
        view.iconTint = ColorStateList.valueOf(fgColor)
        view.setTextColor(fgColor)
    }
    
    internal fun updateText(view: ExtendedFloatingActionButton, data:JSONObject) {
        val text = QFloatingActionButtonManager.getText(data)
        // With empty text, an extended button shrinks first and its label is cleared in
        // onShrunken, so the text stays visible while it collapses; an already collapsed button is
        // left alone.
        if (TextUtils.isEmpty(text)) {
            if (view.isExtended) {
                // change the text only once the button has shrunk
                view.shrink(object: ExtendedFloatingActionButton.OnChangedCallback() {
                    override fun onShrunken(extendedFab: ExtendedFloatingActionButton?) {
                        super.onShrunken(extendedFab)
                        view.text = text
                    }
                })
            }
        } else {
            // Non-empty text is set before extending, so the button expands to fit the new label.
            view.text = text
            if (!view.isExtended) {
                view.extend()
            }
        }
    }
}

// standard icon size 24 x 24 dp
val ICON_SIZE = MetricsUtil.dpToPx(24.0f)
