package com.caldavia.android.toolbar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.caldavia.android.R
import com.caldavia.android.databinding.LightweightToolbarViewBinding
import com.caldavia.android.fragments.qwvf.JSBridge
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.managers.EditorManagerUtil
import com.caldavia.android.util.KeyboardUtil
import com.caldavia.android.util.QJSONObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * One set of editor toolbar buttons, built from the page's updateToolbar data: the buttons that
 * scroll ("buttons"), the ones that stay at the end ("stickyButtons"), and the link input that
 * replaces the scrolling buttons while the editor lists "link_input". Taps go back to the editor
 * as "click" events; a submitted link as a "linkInput" event.
 */
class QLightweightToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val binding: LightweightToolbarViewBinding
    private var jsInterface: JSBridge? = null
    private var webViewController: QWebViewController? = null

    init {
        orientation = HORIZONTAL
        binding = LightweightToolbarViewBinding.inflate(LayoutInflater.from(context), this)
        val linkInput = binding.lightweightLinkToolbar.linkInputText
        linkInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val url = QJSONObject()
                url.put("url", v.text.toString())
                EditorManagerUtil.sendEvent("linkInput", url, jsInterface)
                // Cleared so the next link starts empty; focus goes back to the page.
                linkInput.setText("")
                webViewController?.webview?.requestFocus()
                true
            } else {
                false
            }
        }
    }

    fun setJsInterface(jsInterface: JSBridge?) {
        this.jsInterface = jsInterface
    }

    fun setWebViewController(webViewController: QWebViewController) {
        this.webViewController = webViewController
    }

    /**
     * "buttonsAlign" places the scrolling buttons: "center", "right" (or "end"), else at the start.
     */
    fun parseButtonsAlign(data: JSONObject) {
        val horizontal = when (data.optString("buttonsAlign")) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right", "end" -> Gravity.END
            else -> Gravity.START
        }
        binding.scrollableButtons.gravity = horizontal or Gravity.CENTER_VERTICAL
    }

    fun parseButtons(data: JSONObject) {
        val buttons = data.optJSONArray("buttons") ?: JSONArray()
        var linkInputActive = false
        for (i in 0 until buttons.length()) {
            if (buttons.optJSONObject(i)?.optString("name") == QLightweightButtonInfo.LINK_INPUT.jsButtonName) {
                linkInputActive = true
            }
        }
        fillButtons(binding.scrollableButtons, buttons)

        val linkToolbar = binding.lightweightLinkToolbar.root
        if (linkInputActive) {
            binding.scrollView.visibility = View.GONE
            linkToolbar.visibility = View.VISIBLE
            KeyboardUtil.showKeyboard(binding.lightweightLinkToolbar.linkInputText, context)
        } else {
            linkToolbar.visibility = View.GONE
            binding.scrollView.visibility = View.VISIBLE
        }
    }

    fun parseStickyButtons(data: JSONObject) {
        fillButtons(binding.stickyButtons, data.optJSONArray("stickyButtons") ?: JSONArray())
    }

    /**
     * Each entry is {name, pressed, disabled, title}. Unknown names and the link input get no
     * button.
     */
    private fun fillButtons(container: LinearLayout, buttons: JSONArray) {
        container.removeAllViews()
        for (i in 0 until buttons.length()) {
            val button = buttons.optJSONObject(i) ?: continue
            val info = QLightweightButtonInfo.getButtonInfoByName(button.optString("name")) ?: continue
            if (info == QLightweightButtonInfo.LINK_INPUT) {
                continue
            }
            val view = createButton(info, button)
            view.isSelected = button.optBoolean("pressed", false)
            // Disabled buttons stay visible but are dimmed and take no taps.
            val disabled = button.optBoolean("disabled", false)
            view.isEnabled = !disabled
            view.alpha = if (disabled) 0.6f else 1f
            view.setOnClickListener {
                EditorManagerUtil.sendEvent("click", info.jsButtonName, jsInterface)
            }
            container.addView(view)
        }
    }

    /**
     * Buttons with a drawable show it tinted by state; the others (such as "post") show their
     * title as text.
     */
    private fun createButton(info: QLightweightButtonInfo, button: JSONObject): View {
        val width = resources.getDimensionPixelSize(R.dimen.tabbed_toolbar_button_width)
        if (info.resourceId != 0) {
            val imageButton = ImageButton(context)
            imageButton.setImageResource(info.resourceId)
            imageButton.scaleType = ImageView.ScaleType.CENTER
            imageButton.background = null
            imageButton.contentDescription = info.jsButtonName
            ImageViewCompat.setImageTintList(
                imageButton,
                ContextCompat.getColorStateList(context, R.color.editor_toolbar_icon_tint_selector)
            )
            imageButton.layoutParams = LayoutParams(width, LayoutParams.MATCH_PARENT)
            return imageButton
        }
        val textButton = Button(context)
        textButton.text = button.optString("title", info.jsButtonName)
        textButton.isAllCaps = false
        textButton.background = null
        textButton.minWidth = width
        textButton.setTextColor(ContextCompat.getColorStateList(context, R.color.editor_toolbar_button_text_color))
        textButton.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        return textButton
    }
}
