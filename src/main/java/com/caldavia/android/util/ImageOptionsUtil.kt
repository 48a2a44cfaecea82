/*
 * Builds the list of image actions offered to the user (pick from gallery, take a photo, remove),
 * keeping pick and capture only when some installed app can handle them, and shows that list in
 * the web view's popover menu. getImageOptions returns the filtered labels together with all three
 * label strings. Callers can then match a chosen label by its text, since its position depends on
 * which options were dropped. When nothing can handle images, a toast is shown instead.
 */
package com.caldavia.android.util

import android.content.Intent
import android.provider.MediaStore
import android.widget.Toast
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.managers.QPopoverMenuManager

object ImageOptionsUtil {

    data class ImageOptions (
        val options: ArrayList<String>,
        val stringImagePickNoun: String,
        val stringImageCapture: String,
        val stringImageDelete: String
    )

    fun getImageOptions(activity: QBaseActivity, allowRemoveImage: Boolean) : ImageOptions {
        val resources = activity.resources
        val options = arrayListOf<String>()
        val stringImagePickNoun = resources.getString(R.string.image_pick_NOUN)
        val stringImageCapture = resources.getString(R.string.image_capture)
        val stringImageDelete = resources.getString(R.string.image_delete)
        /**
         * The pick option is added only if some activity can serve the image-select intent.
         */
        if (QUtil.canServiceIntent(ImageUtil.imageSelectIntent(), activity)) {
            options.add(stringImagePickNoun)
        }

        /**
         * The same check applies to the camera: with no activity for ACTION_IMAGE_CAPTURE, the
         * capture option is left out.
         */
        if (QUtil.canServiceIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), activity)) {
            options.add(stringImageCapture)
        }

        /**
         * Delete is appended last, so when present it is the final index: 2 with all three
         * options, or 0 when neither intent can be served.
         */
        if (allowRemoveImage) {
            options.add(stringImageDelete)
        }
        return ImageOptions(options, stringImagePickNoun, stringImageCapture, stringImageDelete)
    }

    fun showCantHandlerImageToast(activity: QBaseActivity) {
        val toastMessage = activity.getString(R.string.no_image_intents)
        // The toast is shown on the application context; the activity is used only to look up the
        // message string.
        Toast.makeText(Quora.context, toastMessage, Toast.LENGTH_SHORT).show()
    }

    fun showPopover(activity: QBaseActivity, webviewController: QWebViewController, options: ArrayList<String>, destructiveButtonIndex: Int, listener: QPopoverMenuManager.ButtonClickedListener) {
        // Without resources, or if any link in the pagesManager chain is null, no menu is shown
        // and nothing is reported.
        val resources = activity.resources ?: return
        webviewController.pagesManager?.getPopoverMenuManager()?.show(options.toTypedArray(), resources.getString(R.string.image_dialog_title), destructiveButtonIndex, listener)
    }
}
