/*
 * Fills the editor's lightweight toolbar, a ViewSwitcher of toolbar views, from JSON sent by the
 * web editor. Construction finds the container through the web view controller, then either
 * inflates the stub or reuses a toolbar that is already inflated. updateToolbar fills one child
 * with the bridge, the controller and the parsed buttons, then sets visibility, and it flips
 * children only for a new animated payload. The lifecycle methods just show or hide the switcher.
 */
package com.caldavia.android.toolbar

import android.content.Context
import android.view.View
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ViewSwitcher
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.JSBridge
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.util.QThemeUtil
import org.json.JSONObject

public class QLightweightToolbarController(private val webviewController: QWebViewController) :
    QToolbarController {

    private val rootToolbarContainer: View?
    private val rootToolbarView: ViewSwitcher?

    // Used to detect duplicate animation calls.
    private var previousData: String? = null

    /**
     * Stays null until setJsInterface runs, and updateToolbar hands over whatever is held, so any
     * earlier update gives the toolbar views a null bridge.
     */
    private var jsInterface: JSBridge? = null

    init {
        rootToolbarContainer = this.webviewController.getEditorToolbarView()
        val toolbarStub =
            rootToolbarContainer?.findViewById<ViewStub>(R.id.stub_lightweight_toolbar)
        // A ViewStub leaves the layout once it is inflated, so a later lookup finds no stub and
        // falls back to the toolbar by id. Only that first inflation gets the themed background.
        rootToolbarView = if (toolbarStub != null) {
            val toolbar = toolbarStub.inflate() as ViewSwitcher
            val context = rootToolbarContainer?.context
            if (context != null) {
                toolbar.background =
                    QThemeUtil.getThemeDrawable(context, R.attr.editor_toolbar_background)
            }
            toolbar
        } else {
            rootToolbarContainer?.findViewById(R.id.richeditor_lightweight_toolbar)
        }
    }

    override fun setup() {
        // empty here
    }

    override fun onResume() {
        if (rootToolbarView != null) {
            rootToolbarView.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        if (rootToolbarView != null) {
            rootToolbarView.visibility = View.GONE
        }
    }

    override fun updateToolbar(data: JSONObject) {
        val hasAnimation = data.has("animation")
        val container = rootToolbarContainer ?: return
        val context = container.context ?: return
        // When "animation" is present, the hidden next child is filled and then revealed by
        // showNext; without it, the shown child is updated in place. If the picked child is not a
        // QLightweightToolbarView, nothing changes, not even previousData.
        val animateToolbar = if (hasAnimation && rootToolbarView?.nextView is QLightweightToolbarView) {
            rootToolbarView.nextView as QLightweightToolbarView
        } else if (!hasAnimation && rootToolbarView?.currentView is QLightweightToolbarView) {
            rootToolbarView.currentView as QLightweightToolbarView
        } else {
            return
        }
        animateToolbar.setJsInterface(jsInterface)
        animateToolbar.setWebViewController(webviewController)
        animateToolbar.parseButtonsAlign(data)
        animateToolbar.parseButtons(data)
        animateToolbar.parseStickyButtons(data)
        // A missing "visible" key counts as true; false hides both the switcher and its container.
        val visible = data.optBoolean("visible", true)
        rootToolbarView?.visibility = if (visible) View.VISIBLE else View.GONE
        container.visibility = if (visible) View.VISIBLE else View.GONE

        // The whole JSON text is the key, so sending the same animated payload twice refills the
        // next child but does not flip again.
        val key = data.toString()
        if (hasAnimation && previousData != key) {
            animate(data, context)
        }
        previousData = key
    }

    private fun animate(data: JSONObject, context: Context) {
        var inAnimation: Animation? = null
        var outAnimation: Animation? = null
        // Only "up" and "down" load animations. Any other value leaves both null, so showNext
        // switches with no animation and also clears animations left from an earlier call.
        val animationType = data.optString("animation")
        when (animationType) {
            "up" -> {
                inAnimation = AnimationUtils.loadAnimation(context, R.anim.enter_bottom)
                outAnimation = AnimationUtils.loadAnimation(context, R.anim.exit_top)
            }

            "down" -> {
                inAnimation = AnimationUtils.loadAnimation(context, R.anim.enter_top)
                outAnimation = AnimationUtils.loadAnimation(context, R.anim.exit_bottom)
            }
        }
        rootToolbarView?.inAnimation = inAnimation
        rootToolbarView?.outAnimation = outAnimation
        rootToolbarView?.showNext()
    }

    override fun remove() {
        if (rootToolbarView != null) {
            rootToolbarView.visibility = View.GONE
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun setJsInterface(jsInterface: JSBridge) {
        this.jsInterface = jsInterface
    }
}
