package com.caldavia.android.toolbar.gallery

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.caldavia.android.databinding.PhotosPreviewItemBinding
import com.caldavia.android.util.PermissionUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

/**
 * Adapter for the editor's strip of photos: a camera tile, a tile that opens the full gallery,
 * then the device's most recent photos.
 */
class PhotoPreviewRecyclerAdapter(
    private val callback: ImageSelectedChangedCallback
) : RecyclerView.Adapter<PhotoPreviewRecyclerAdapter.PreviewViewHolder>() {

    private val uris = ArrayList<String>()

    interface ImageSelectedChangedCallback {
        /**
         * uri is a photo's content URI, or CAMERA_TILE or GALLERY_TILE for the two first tiles.
         */
        fun onImageSelected(uri: String)
    }

    /**
     * The thumbnail caches are shared with the gallery screen.
     */
    init {
        ImageLoader.init()
    }

    /**
     * Fills the strip. Without permission to read the device's images, only the two tiles show.
     */
    fun init(context: Context) {
        uris.clear()
        uris.add(CAMERA_TILE)
        uris.add(GALLERY_TILE)
        if (ContextCompat.checkSelfPermission(context, PermissionUtil.getImagePermission())
            == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                context.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media._ID),
                    null,
                    null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC"
                )?.use { cursor ->
                    while (cursor.moveToNext() && uris.size < MAX_PHOTOS + 2) {
                        uris.add(
                            ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                cursor.getLong(0)
                            ).toString()
                        )
                    }
                }
            } catch (e: Exception) {
                // The photos read before the failure stay in the strip.
                QLog.e(TAG, e)
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
        val binding = PhotosPreviewItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PreviewViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
        holder.bindData(uris[position])
    }

    override fun getItemCount(): Int {
        return uris.size
    }

    inner class PreviewViewHolder(binding: PhotosPreviewItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private val imageView = binding.photosImage
        private val imageLoader = ImageLoader(imageView)

        fun bindData(uri: String) {
            imageLoader.load(uri)
            imageView.setOnClickListener {
                callback.onImageSelected(uri)
            }
        }
    }

    companion object {
        private val TAG = QUtil.makeTagName(PhotoPreviewRecyclerAdapter::class.java)

        const val CAMERA_TILE = "choose_app_image_blue"
        const val GALLERY_TILE = "gallery_image"

        private const val MAX_PHOTOS = 20
    }
}
