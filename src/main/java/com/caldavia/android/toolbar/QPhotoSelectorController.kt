/*
 * Drives the horizontal photo strip in the editor toolbar. Construction inflates the strip from
 * its stub, routes tile taps to camera capture, the picker activity or direct insertion through
 * the JS bridge, and subscribes to theme updates. updateData then slides the strip in after a
 * short delay or slides it out, using the visible flag to ignore repeated states. remove() drops
 * the subscription and hides the strip at once.
 */
package com.caldavia.android.toolbar

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.JSBridge
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.toolbar.gallery.PhotoPreviewRecyclerAdapter
import com.caldavia.android.util.ImageUtil
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QRunnable
import org.json.JSONObject

class QPhotoSelectorController(controller: QWebViewController, private val jsBridge: JSBridge) {
    private val photoSelectorPreview: RecyclerView?
    private var visible = false
    /**
     * True only while a hide animation runs; another hide request in that time starts no second
     * animation.
     */
    private var isAnimating = false
    /**
     * Bound to the main looper so the delayed show runs on the UI thread.
     */
    var handler: Handler
    private val updateThemeCallback: IMessageHandlerCallback

    init {
        handler = QHandler(TAG, Looper.getMainLooper())
        // If the stub is absent or already inflated, findViewById returns null and all adapter
        // setup is skipped.
        val stub = controller.editorToolbarView?.findViewById<ViewStub?>(R.id.stub_image_scroller)
        if (stub != null) {
            val recyclerView = stub.inflate() as RecyclerView
            val callback = object : PhotoPreviewRecyclerAdapter.ImageSelectedChangedCallback {
                override fun onImageSelected(uri: String) {
                    // The camera and gallery tiles report reserved values instead of an image URI
                    when (uri) {
                        "choose_app_image_blue" -> {
                            ImageUtil.captureImage(controller.qBaseActivity, object : ImageUtil.ImageReadyCallback {
                                override fun onImageReady(path: String) {
                                    ImageUtil.insertImage(arrayOf(path), jsBridge, controller)
                                }
                            })
                        }
                        "gallery_image" -> {
                            ImageUtil.openImagePickerActivityAndInsertIntoDom(controller, jsBridge)
                        }
                        else -> {
                            ImageUtil.insertImage(arrayOf<String>(uri), jsBridge, controller)
                        }
                    }
                }
            }

            val adapter = PhotoPreviewRecyclerAdapter(callback)
            // Without a context the adapter is neither initialised nor attached, so the strip
            // stays empty.
            controller.context?.let {
                adapter.init(it)
                recyclerView.layoutManager = LinearLayoutManager(it, LinearLayoutManager.HORIZONTAL, false)
                recyclerView.adapter = adapter
            }
        }

        photoSelectorPreview = controller.editorToolbarView?.findViewById(R.id.photo_selector_preview)
        // Seeds the flag from the view's current state, so the first updateData acts only when the
        // requested state differs.
        visible = photoSelectorPreview?.visibility == View.VISIBLE
        // A theme change makes the adapter bind every row again.
        updateThemeCallback = IMessageHandlerCallback { _, _ ->
            photoSelectorPreview?.adapter?.notifyDataSetChanged()
        }
        QMessageBroadcaster.register(MessageDict.UPDATE_THEME, updateThemeCallback)
    }

    fun updateData(data: JSONObject) {
        // A missing "visible" key reads as false, so such data hides the strip.
        val visibleNew = data.optBoolean("visible")
        if (visible == visibleNew) {
            return
        }
        visible = visibleNew
        // Cancels a pending show, so a hide that arrives within 200 ms of a show request keeps the
        // strip from appearing.
        handler.removeCallbacks(visibleRunnable)
        if (visible) {
            // Example: a show request posts the runnable for 200 ms later, and the slide-in then
            // takes another 200 ms, so the strip is fully in place about 400 ms after the call.
            handler.postDelayed(visibleRunnable, VISIBLE_DELAY.toLong())
        } else {
            if (!isAnimating) {
                // Slides the strip from its place down by its own full height (Y goes from 0 to 1
                // relative to itself).
                val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f)
                animation.duration = VISIBLE_DELAY.toLong()
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        isAnimating = true
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        isAnimating = false
                        // GONE is set only once the slide ends; setting it earlier would cut the
                        // animation short.
                        photoSelectorPreview?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                photoSelectorPreview?.startAnimation(animation)
            }
        }
    }

    /**
     * Called when the page's controller is destroyed: hides at once with no animation, and stops
     * following theme changes.
     */
    fun remove() {
        QMessageBroadcaster.remove(MessageDict.UPDATE_THEME, updateThemeCallback)
        handler.removeCallbacks(visibleRunnable)
        photoSelectorPreview?.visibility = View.GONE
        visible = false
    }

    /**
     * Slides the strip up from one full height below into place, and makes it visible at once so
     * the slide can be seen.
     */
    private val visibleRunnable = object : QRunnable(TAG) {
        override fun tryRun() {
            val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f)
            animation.duration = VISIBLE_DELAY.toLong()

            photoSelectorPreview?.startAnimation(animation)

            photoSelectorPreview?.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Milliseconds, used both as the delay before a show and as the length of each slide.
         */
        private const val VISIBLE_DELAY = 200
        val TAG = QPhotoSelectorController::class.java.simpleName
    }
}
