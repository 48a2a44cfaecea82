/*
 * Shows a grid of image uris in a RecyclerView, where position 0 always uses the app-chooser
 * layout and tapping the item whose uri equals CHOOSE_APP_IMAGE starts an image capture. The call
 * init(activity, selectWithLimit) sets the activity, the selection mode and the shared chooser
 * key. Then setImages swaps the list under the adapter lock, starts a thread that fills the
 * ImageLoader caches for the first screens, and redraws. Each ImageViewHolder passes its uri to
 * its own ImageLoader and paints an overlay from selectedImages and limitReached. In limited mode,
 * taps toggle selection up to MAX_IMAGE_SELECTION and report the count; otherwise a tap reports
 * its one uri at once.
 */
package com.caldavia.android.toolbar.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.util.ImageUtil
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.ScreenUtil
import kotlin.math.roundToInt

/**
 * Adapter to display user device's photos for the gallery screen
 */

class GalleryRecyclerAdapter(
    callback: ImageSelectedChangedCallback
) : RecyclerView.Adapter<GalleryRecyclerAdapter.ImageViewHolder>() {

    /**
     * Replaced as a whole by setImages and never mutated here, so the preload thread can walk a
     * snapshot of the old reference while a new list is installed.
     */
    private var uris: List<String> = ArrayList()
    internal val mCallback: ImageSelectedChangedCallback = callback
    /**
     * Stays null until init; while null the column count is 0, so nothing is preloaded and a
     * chooser tap does nothing.
     */
    private var mActivity: QBaseActivity? = null
    /**
     * Only filled in limited mode; being a set, a uri can be selected once, and its size is what
     * the limit check compares against.
     */
    private val selectedImages = mutableSetOf<String>()
    private var selectWithLimit = false
    /**
     * True once the selection reaches MAX_IMAGE_SELECTION; unselected items then get the disabled
     * overlay, and taps on them and on the chooser are ignored.
     */
    private var limitReached = false

    enum class ItemViewType {
        IMAGE_APP_CHOOSER, IMAGE_PHOTO
    }

    /**
     * The first method receives a single tapped uri or a newly captured file; the second receives
     * the selection count after each toggle in limited mode.
     */
    interface ImageSelectedChangedCallback {
        fun onImageSelected(uris: Array<String>?)
        fun onImageSelectionChanged(number: Int)
    }

    /**
     * Re-creates the ImageLoader companion caches each time an adapter is constructed.
     */
    init {
        ImageLoader.init()
    }

    /**
     * Returns null rather than an empty array when nothing is chosen; the array keeps the set's
     * insertion order.
     */
    fun getSelectedImages(): Array<String>? {
        return if (selectedImages.size == 0) null else selectedImages.toTypedArray()
    }

    fun init(activity: QBaseActivity?, selectWithLimit: Boolean) {
        mActivity = activity
        this.selectWithLimit = selectWithLimit
        // Written to a companion field, so every adapter shares it and the last init call wins;
        // the preload thread and click handling both read it.
        CHOOSE_APP_IMAGE = if (selectWithLimit) "choose_app_image_blue" else "choose_app_image_gray"
    }

    fun setImages(uris: List<String>) {
        synchronized(this) {
            this.uris = uris
        }

        preloadThumbnails()

        notifyDataSetChanged()
    }

    private fun preloadThumbnails() {
        object : Thread() {
            override fun run() {
                // If init was never called, the key is null and the thread ends without loading
                // anything.
                val chooseAppImage = CHOOSE_APP_IMAGE ?: return

                // Load the choose image first
                if (!ImageLoader.isInCache(chooseAppImage)) {
                    val thumbnail = QThumbnailUtils.createThumbnail(chooseAppImage)
                    ImageLoader.addImageToCaches(chooseAppImage, thumbnail)
                }

                // A snapshot of uris taken under the adapter lock keeps setImages from replacing
                // the list while this loop walks it.
                val uris = synchronized(this@GalleryRecyclerAdapter) { this@GalleryRecyclerAdapter.uris }
                kotlin.run {
                    // For example, with 3 columns this is 3 * 3 * 3 = 27 items, about three
                    // screens of three rows each; with no activity it is 0.
                    val touchStart =
                        PRELOAD_PAGES_COUNT * PRELOAD_ROWS_COUNT * getGalleryColumns()
                    // There may be less photos than the touch target, so cap at the size of array
                    val count =
                        if (uris.size < touchStart) uris.size else touchStart

                    // Starts at 1, leaving out position 0, which is bound to the chooser layout;
                    // the chooser image was loaded separately above. With count 27 this loads
                    // indices 1 to 26.
                    for (i in 1 until count) {
                        val uri = uris.getOrNull(i) ?: break
                        if (!ImageLoader.isInCache(uri)) {
                            val thumbnail = QThumbnailUtils.createThumbnail(uri)
                            ImageLoader.addImageToCaches(uri, thumbnail)
                        }
                    }
                }
            }
        }.start()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val layoutId = if (viewType == ItemViewType.IMAGE_APP_CHOOSER.ordinal)
            R.layout.photos_grid_app_chooser else R.layout.photos_grid_item

        val v = LayoutInflater.from(parent.context)
            .inflate(layoutId, parent, false) as SquareRelativeLayout
        return ImageViewHolder(v)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bindData(position)
    }

    override fun getItemCount(): Int {
        return uris.size
    }

    /**
     * Only the first position is the chooser; all others are photos.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ItemViewType.IMAGE_APP_CHOOSER.ordinal
        else ItemViewType.IMAGE_PHOTO.ordinal
    }

    private fun getGalleryColumns(): Int {
        return mActivity?.resources?.getInteger(R.integer.photos_gallery_columns) ?: 0
    }

    /**
     * ViewHolder containing the specific view to be displayed
     *
     * @param container View representing a photo or app chooser
     */
    inner class ImageViewHolder(container: View) : RecyclerView.ViewHolder(container) {
        private var imageLoader: ImageLoader
        private var mView: ImageView
        var uri: String? = null
        var overlay: View
        private val checkmark: View

        /**
         * Margins are applied once, when the holder is created, not on each bind.
         */
        init {
            mView = container.findViewById(R.id.photos_grid_image) as ImageView
            overlay = container.findViewById(R.id.photos_grid_image_overlay)
            checkmark = container.findViewById(R.id.checkmark_icon)

            setMargins(mView)
            setMargins(overlay)
            setMargins(checkmark)

            // Each holder owns one loader, so binding a recycled holder to a new uri makes any
            // result still pending for its old uri stale.
            imageLoader = ImageLoader(mView)
        }

        /** Assigns current bound data to this ViewHolder */
        fun bindData(position: Int) {
            val currentImage = uris[position]
            uri = currentImage
            imageLoader.load(currentImage)

            // There are three states. A selected item shows the selected overlay with the
            // checkmark. At the limit, an unselected item shows only the disabled overlay.
            // Otherwise both are hidden.
            if (selectedImages.contains(uri)) {
                overlay.setBackgroundColor(
                    QThemeUtil.getThemeColor(overlay.context, R.attr.selected_overlay)
                )
                overlay.visibility = View.VISIBLE
                checkmark.visibility = View.VISIBLE
            } else if (limitReached) {
                overlay.setBackgroundColor(
                    QThemeUtil.getThemeColor(overlay.context, R.attr.disabled_overlay)
                )
                overlay.visibility = View.VISIBLE
                checkmark.visibility = View.GONE
            } else {
                overlay.visibility = View.GONE
                checkmark.visibility = View.GONE
            }

            val adapter = this@GalleryRecyclerAdapter
            val holder = this
            // The listener reads holder.uri when clicked, but notifyItemChanged below uses the
            // position captured at bind time.
            mView.setOnClickListener {
                // A chooser tap reports the captured file straight through onImageSelected, even
                // in limited mode, without adding it to selectedImages.
                if (CHOOSE_APP_IMAGE == holder.uri && !adapter.limitReached) {
                    if (adapter.mActivity != null) {
                        ImageUtil.captureImage(
                            adapter.mActivity!!,
                            object : ImageUtil.ImageReadyCallback {
                                override fun onImageReady(newFile: String) {
                                    adapter.mCallback.onImageSelected(arrayOf(newFile))
                                }
                            }
                        )
                    }
                } else if (adapter.selectWithLimit) {
                    if (adapter.selectedImages.contains(holder.uri)) {
                        holder.uri?.let { adapter.selectedImages.remove(it) }
                    } else if (adapter.limitReached) {
                        // At the limit, a tap on an unselected item does nothing and sends no
                        // callback.
                        return@setOnClickListener
                    } else {
                        holder.uri?.let { adapter.selectedImages.add(it) }
                    }

                    // For example, with 9 selected, adding a tenth gives 10 >= 10, so newLimit
                    // becomes true. That differs from the old false, so every item is redrawn with
                    // the disabled overlay. Removing one brings the count back to 9 and flips it
                    // again.
                    val newLimit = adapter.selectedImages.size >= MAX_IMAGE_SELECTION
                    // Redraw every item when the limit state flips,
                    // otherwise just update the potentially selected/deselected item
                    if (adapter.limitReached != newLimit) {
                        adapter.notifyDataSetChanged()
                    } else {
                        adapter.notifyItemChanged(position)
                    }
                    // Set after the notify calls; those only schedule rebinds for a later layout
                    // pass, which then reads this new value.
                    adapter.limitReached = newLimit

                    adapter.mCallback.onImageSelectionChanged(adapter.selectedImages.size)
                } else {
                    // Non-limited mode reports the tapped uri at once, or an empty array if the
                    // holder has no uri.
                    adapter.mCallback.onImageSelected(
                        if (holder.uri != null) arrayOf(holder.uri!!) else arrayOf()
                    )
                }
            }
        }
    }

    companion object {
        var CHOOSE_APP_IMAGE: String? = null
        private const val PRELOAD_ROWS_COUNT = 3
        private const val PRELOAD_PAGES_COUNT = 3
        /**
         * The margin is 1% of the shorter screen side, rounded once when the companion loads; on a
         * 1080x1920 screen, 10.8 rounds to 11 px on every side.
         */
        private val IMAGE_MARGIN = (0.01f * Math.min(
            ScreenUtil.getScreenHeight(),
            ScreenUtil.getScreenWidth()
        )).roundToInt()

        /**
         * Assumes each view sits in a RelativeLayout; any other layout params make the cast throw.
         */
        private fun setMargins(view: View) {
            val lp = view.layoutParams as RelativeLayout.LayoutParams
            view.layoutParams = QUtil.setMargins(
                lp,
                IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN
            )
        }

        private const val MAX_IMAGE_SELECTION = 10
    }
}
