/*
 * Shows a photo gallery full screen and hands the user's choice back to the caller. onCreate
 * inflates the layout, creates a PagesManager and finds the gallery and upload views, then wires
 * the gallery. A selection comes back as the "urls" extra with RESULT_OK, while a null selection
 * just closes the screen.
 */
package com.caldavia.android.components.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.pages.impl.PagesManager
import com.caldavia.android.view.PhotoGalleryView

class ImagePickerActivity : QBaseActivity() {
    private var photosGallery: PhotoGalleryView? = null
    private var imageUploadingView: FrameLayout? = null

    override val toastContainerStubId: Int = 0

    override val toastContainerViewId: Int = 0

    /**
     * Left empty, so container state changes have no effect on this screen.
     */
    override fun setContainerUIState(
        containerState: ContainerUIState,
        webViewController: QWebViewController
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_picker)
        pagesManager = PagesManager(this, null)
        imageUploadingView = findViewById(R.id.image_uploading_view)
        photosGallery = findViewById(R.id.pane_photos)

        setupPhotosGallery()
    }

    private fun setupPhotosGallery() {
        photosGallery?.setImageSelectedCallback { urls ->
            if (urls == null) {
                // Nothing was chosen, so the activity finishes without setResult and the caller
                // sees the default cancelled result.
                finish()
            } else {
                val data = Intent().apply {
                    putExtra("urls", urls)
                }
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
        // The callback is set before load() so that no selection can arrive unhandled.
        photosGallery?.setActivity(this)
        photosGallery?.load()
    }
}
