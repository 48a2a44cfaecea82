package com.caldavia.android.toolbar.gallery

/**
 * Represents a container for resource Uris for a particular directory
 *
 * @param name Name of this folder
 * @param uri Uri for an image contained in this folder
 */
class Folder(
    private val name: String,
    uri: String
) {
    private val uris: ArrayList<String> = ArrayList()

    init {
        uris.add(uri)
    }

    fun addImage(uri: String) {
        uris.add(uri)
    }

    /**
     * Returns the backing list itself, so images added later through addImage show up here.
     */
    val images: List<String>
        get() = uris
}
