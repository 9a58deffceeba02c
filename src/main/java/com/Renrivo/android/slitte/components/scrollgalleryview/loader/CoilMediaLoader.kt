/*
 * Loads images into views with Coil. Each call builds a request from the URI parsed once at
 * construction, shows a placeholder while loading, enqueues the request and calls back only on
 * success. Thumbnails are additionally sized to the given width and height.
 */
package com.Renrivo.android.slitte.components.scrollgalleryview.loader

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import com.Renrivo.android.slitte.R

class CoilMediaLoader(
    val src: String,
    private var thumbnailWidth: Int? = null,
    private var thumbnailHeight: Int? = null
) : MediaLoader {
    override val uri: Uri = Uri.parse(src)

    override val isImage = true

    override fun loadMedia(context: Context, imageView: ImageView, callback: SuccessCallback) {
        val uri: Uri? = uri

        val imageLoader = Coil.imageLoader(imageView.context)
        val request = ImageRequest.Builder(imageView.context)
            .data(uri)
            .target(imageView)
            .also {
                it.placeholder(R.drawable.placeholder_image)
                it.listener(onSuccess = { _, _ -> callback.onSuccess() })
            }
            .build()

        // Loading is asynchronous, so this returns before the image is set, and a failed load
        // never reaches the callback.
        imageLoader.enqueue(request)
    }

    override fun loadThumbnail(context: Context, thumbnailView: ImageView, callback: SuccessCallback) {
        val uri: Uri? = uri

        val imageLoader = Coil.imageLoader(thumbnailView.context)
        val request = ImageRequest.Builder(thumbnailView.context)
            .data(uri)
            .target(thumbnailView)
            .also {
                it.placeholder(R.drawable.placeholder_image)
                // A missing dimension falls back to 100, so width 200 with no height requests 200
                // by 100.
                it.size(
                    thumbnailWidth ?: 100,
                    thumbnailHeight ?: 100
                )
                it.listener(onSuccess = { _, _ -> callback.onSuccess() })
            }
            .build()

        imageLoader.enqueue(request)
    }
}
