/*
 * A FrameLayout that shows the device's images in a grid, or a cover with a permission button
 * until image read access is granted. load() checks the permission and either builds the grid at
 * once or waits for the cover button's permission request to succeed. createPhotosGallery reads
 * mActivity when it runs, so setActivity is needed before load for the adapter and layout manager
 * to get it. In select-with-limit mode images are also grouped by MediaStore bucket, and a spinner
 * switches the adapter between all images and one bucket. Selections, including a null for cancel,
 * go to mCallback, and UPDATE_THEME messages recolour the cover and grid.
 */
package com.caldavia.android.view

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.model.RequestCodes
import com.caldavia.android.toolbar.gallery.Folder
import com.caldavia.android.toolbar.gallery.GalleryRecyclerAdapter
import com.caldavia.android.util.ImageUtil
import com.caldavia.android.util.PermissionUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil

/**
 * View that shows the device's photos in a grid, optionally grouped by folder.
 */
class PhotoGalleryView : FrameLayout {

    /**
     * Receives every selection from the grid, albums picker and buttons; while null, selections
     * are dropped.
     */
    internal var mCallback: ImageSelectedCallback? = null
    private var mActivity: QBaseActivity? = null
    private var galleryRecycler: RecyclerView? = null
    private var galleryAdapter: GalleryRecyclerAdapter? = null
    private var mCoverButtonClickListener: View.OnClickListener? = null
    
    /**
     * Image URI strings, newest first, with a placeholder name at index 0 ahead of the MediaStore
     * entries.
     */
    private val uris: MutableList<String> = ArrayList()
    /**
     * Spinner labels whose positions match spinner positions: in limit mode index 0 is the
     * whole-gallery label, then bucket names in first-seen order.
     */
    private val folders: MutableList<String> = ArrayList()
    /**
     * Bucket name to Folder, filled only in limit mode and read by the spinner listener.
     */
    var folderMap: MutableMap<String, Folder> = HashMap()

    /**
     * Set only in limit mode; enabled only while at least one image is selected.
     */
    private var addButton: View? = null

    /**
     * Runs on each UPDATE_THEME message and re-reads the theme attributes, so the cover and grid
     * colours follow a theme change without re-inflating.
     */
    private val updateThemeCallback = IMessageHandlerCallback { _, _ ->
        // Update cover view
        val coverBackgroundTint = QThemeUtil.getThemeColor(context, R.attr.editor_toolbar_cover_bg_color)
        getView(R.id.photos_cover).setBackgroundColor(coverBackgroundTint)

        // Update grid view
        val gridBackgroundTint = QThemeUtil.getThemeColor(context, R.attr.photos_grid_bg)
        getView(R.id.photos_grid).setBackgroundColor(gridBackgroundTint)
        val gridImageTint = QThemeUtil.getThemeColor(context, R.attr.photos_grid_item_bg)
        val gridImageView = getView(R.id.photos_grid_image) as ImageView
        gridImageView.setColorFilter(gridImageTint)

        val coverTextTint = QThemeUtil.getThemeColor(context, R.attr.editor_toolbar_cover_text_color)
        val coverTitle = getView(R.id.photos_cover_title) as TextView
        coverTitle.setTextColor(coverTextTint)
        val coverSubtitle = getView(R.id.photos_cover_subtitle) as TextView
        coverSubtitle.setTextColor(coverTextTint)
    }

    private var hideAlbumButton = false
    private var selectWithLimit = false

    /**
     * Interface for classes that are returning clicks on Gallery view.
     */
    fun interface ImageSelectedCallback {
        /**
         * Called when image has been selected from gallery.
         * @param uris uris of selected images
         */
        fun onImageSelected(uris: Array<String>?)
    }

    /**
     * Used from code: both mode flags keep their default false, so the album button shows and no
     * folder spinner is built.
     */
    constructor(context: Context) : super(context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.
                photos_gallery_view, this, true)
        QMessageBroadcaster.register(MessageDict.UPDATE_THEME, updateThemeCallback)
    }

    /**
     * Used from XML: the two booleans are read by index 0 and 1 of the styleable before the layout
     * is inflated.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.PhotoGalleryView,
                0, 0)
        try {
            hideAlbumButton = a.getBoolean(0, false)
            selectWithLimit = a.getBoolean(1, false)
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle()
        }
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.
                photos_gallery_view, this, true)
        QMessageBroadcaster.register(MessageDict.UPDATE_THEME, updateThemeCallback)
    }

    fun load() {
        setupPhotosGallery()
    }

    fun setActivity(activity: QBaseActivity?) {
        mActivity = activity
    }

    fun setImageSelectedCallback(callback: ImageSelectedCallback?) {
        mCallback = callback
    }

    fun addCoverButtonClickListener(listener: View.OnClickListener?) {
        mCoverButtonClickListener = listener
    }

    /**
     * The albums button gets its listener in both branches, so it works whether or not the grid is
     * built yet.
     */
    private fun setupPhotosGallery() {
        if (ActivityCompat.checkSelfPermission(context, PermissionUtil.getImagePermission()) ==
                PackageManager.PERMISSION_GRANTED) {
            createPhotosGallery()
        } else {
            // Forwards the click to the listener from addCoverButtonClickListener first, then, if
            // an activity is set, requests permission; grant builds the grid, denial shows a toast
            // with two strings joined by a newline.
            getView(R.id.photos_cover_button).setOnClickListener { v ->
                if (mCoverButtonClickListener != null) {
                    mCoverButtonClickListener!!.onClick(v)
                }
                if (mActivity == null) {
                    return@setOnClickListener
                }
                PermissionUtil.requestSinglePermission(mActivity!!, PermissionUtil.getImagePermission(),
                        RequestCodes.STORAGE_PERM_REQUEST,
                        object : PermissionUtil.PermissionGrantedCallback {
                            override fun onGrantedPermission(granted: Boolean) {
                                if (granted) {
                                    createPhotosGallery()
                                } else {
                                    QUtil.safeToast(java.lang.String.format("%s\n%s",
                                            resources.getString(R.string.editor_gallery_storage_permission_required),
                                            resources.getString(R.string.editor_gallery_use_device_settings)))
                                }
                            }
                        })
            }
        }
        // Opens the phone picker through ImageUtil and wraps its single URI in a one-element array
        // for the callback.
        getView(R.id.albums_button).setOnClickListener {
            if (mActivity == null) {
                return@setOnClickListener
            }
            ImageUtil.selectPhoneImage(mActivity!!, object : ImageUtil.ImageReadyCallback {
                override fun onImageReady(uri: String) {
                    if (mCallback != null) {
                        mCallback!!.onImageSelected(arrayOf(uri))
                    }
                }
            })
        }
    }

    /**
     * Hides the cover, shows the grid, loads the image lists, then builds the adapter; the lists
     * are filled before the spinner adapter and setImages receive them.
     */
    internal fun createPhotosGallery() {
        getView(R.id.photos_cover).visibility = View.GONE
        getView(R.id.photos_grid).visibility = View.VISIBLE

        if (!hideAlbumButton) {
            getView(R.id.albums_button).visibility = View.VISIBLE
        }

        initDeviceImages()

        galleryAdapter = GalleryRecyclerAdapter(object : GalleryRecyclerAdapter.ImageSelectedChangedCallback {
            override fun onImageSelected(uris: Array<String>?) {
                mCallback?.onImageSelected(uris)
            }

            // For example a count of 3 enables the add button and a count of 0 disables it.
            override fun onImageSelectionChanged(number: Int) {
                if (addButton != null) {
                    addButton?.isEnabled = number != 0
                }
            }
        })
        galleryAdapter!!.init(mActivity, selectWithLimit)
        // Limit mode: the header shows, add sends the adapter's selected images, cancel sends
        // null, and the spinner picks which images the grid shows.
        if (selectWithLimit) {
            getView(R.id.multiple_selection_header).visibility = View.VISIBLE
            addButton = findViewById(R.id.gallery_view_button_add)
            addButton?.setOnClickListener {
                val images = galleryAdapter?.getSelectedImages()
                if (mCallback != null) {
                    mCallback!!.onImageSelected(images)
                }
            }
            findViewById<View>(R.id.gallery_view_button_cancel).setOnClickListener {
                if (mCallback != null) {
                    mCallback!!.onImageSelected(null)
                }
            }
            val folderView = findViewById(R.id.gallery_view_button_folder) as Spinner
            val spinnerAdapter = ArrayAdapter(context, R.layout.gallery_spinner_item,
                    R.id.spinner_item_text, folders)
            spinnerAdapter.setDropDownViewResource(R.layout.gallery_spinner_dropdown_item)
            folderView.adapter = spinnerAdapter
            folderView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, folderId: Int, id: Long) {
                    // Position 0 is the whole-gallery entry and shows all uris; other in-range
                    // positions show one bucket, e.g. with folders ["Gallery", "Camera",
                    // "Screenshots"] position 2 shows folderMap["Screenshots"]'s images;
                    // out-of-range positions change nothing.
                    if (folderId == 0) {
                        galleryAdapter?.setImages(uris)
                    } else if (folderId > 0 && folderId < folders.size) {
                        // A name with no Folder entry falls back to an empty list, which empties
                        // the grid.
                        val localUris = folderMap[folders[folderId]]?.images ?: emptyList<String>()
                        galleryAdapter?.setImages(localUris)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        } else {
            // Without limit mode there is no spinner and the grid always shows every URI.
            galleryAdapter?.setImages(uris)
        }

        galleryRecycler = getView(R.id.photos_grid) as RecyclerView
        // Column count comes from a resource integer.
        val count = resources.getInteger(R.integer.photos_gallery_columns)
        galleryRecycler!!.layoutManager = GridLayoutManager(mActivity, count, GridLayoutManager.VERTICAL, false)
        galleryRecycler!!.adapter = galleryAdapter
    }

    /**
     * Queries MediaStore for each image's ID and bucket name, newest first by DATE_ADDED, and
     * appends to uris, folders and folderMap.
     */
    private fun initDeviceImages() {

        // The placeholder name depends on the mode; the same name is also passed to each new
        // Folder.
        val firstColumn =
                if (selectWithLimit) {
            "choose_app_image_blue"
        } else {
            "choose_app_image_gray"
        }
        // add default placeholder
        uris.add(firstColumn)
        // Added before the query so the whole-gallery label sits at index 0, matching the
        // spinner's position-0 case.
        if (selectWithLimit) {
            folders.add(context.getString(R.string.editor_gallery))
        }

        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // Rows are visited by position; column indexes 0 and 1 follow the projection order
                // of ID then bucket name.
                for (i in 0 until cursor.count) {
                    cursor.moveToPosition(i)
                    // An _ID of 42 becomes the external images content URI with "/42" appended.
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(0)).toString()
                    uris.add(uri)
                    if (selectWithLimit) {
                        val folder = cursor.getString(1)
                        // The first image of a bucket creates its Folder and spinner entry, so
                        // buckets are listed in order of their newest image; later images are only
                        // appended.
                        if (!folderMap.containsKey(folder)) {
                            folderMap[folder] = Folder(folder, firstColumn)
                            folders.add(folder)
                        }
                        folderMap[folder]?.addImage(uri)
                    }
                }
            } catch (e: Exception) {
                QLog.e(TAG, e)
            } finally {
                cursor.close()
            }
        }
    }

    private fun getView(id: Int): View {
        return findViewById(id)
    }

    companion object {
        /**
         * Log tag passed to QLog when the MediaStore read fails.
         */
        private val TAG = QUtil.makeTagName(PhotoGalleryView::class.java)
    }
}
