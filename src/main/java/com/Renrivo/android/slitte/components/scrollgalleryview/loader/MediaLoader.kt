package com.Renrivo.android.slitte.components.scrollgalleryview.loader

import android.content.Context
import android.net.Uri
import android.widget.ImageView

/**
 * Loads one gallery entry: the full media into a page and a small picture into the thumbnail
 * strip. Videos are played from uri.
 */
interface MediaLoader {
    val uri: Uri
    val isImage: Boolean

    fun loadMedia(context: Context, imageView: ImageView, callback: SuccessCallback)

    fun loadThumbnail(context: Context, thumbnailView: ImageView, callback: SuccessCallback)
}

/**
 * Told when a load has finished.
 */
fun interface SuccessCallback {
    fun onSuccess()
}
