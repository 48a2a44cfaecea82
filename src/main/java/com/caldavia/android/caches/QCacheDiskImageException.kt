package com.caldavia.android.caches

/**
 * Exception thrown by QCacheDiskImage.
 *
 * @param message Exception error message
 */
class QCacheDiskImageException(message: String?) : Exception(message)
