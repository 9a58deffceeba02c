/*
 * Shows a still frame of a video, taken by getThumbnail from the URL, in either the main view or
 * the thumbnail view, reusing one cached bitmap for both.
 */
package com.Renrivo.android.slitte.components.scrollgalleryview.loader

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.Renrivo.android.slitte.ar.getThumbnail

class DefaultVideoLoader(private val url: String, mId:Int) : Fragment(mId), MediaLoader {
    private var mBitmap: Bitmap? = null

    override fun loadMedia(
        context: Context,
        imageView: ImageView,
        callback: SuccessCallback
    ) {
        loadBitmap(context)
        // Unlike loadThumbnail, this makes no success callback.
        imageView.setImageBitmap(mBitmap)
    }

    override fun loadThumbnail(
        context: Context,
        thumbnailView: ImageView,
        callback: SuccessCallback
    ) {
        loadBitmap(context)
        thumbnailView.setImageBitmap(mBitmap)
        callback.onSuccess()
    }

    override val uri: Uri
        get() = Uri.parse(url)

    private fun loadBitmap(context: Context){
        // A null result is not kept, so the next call tries getThumbnail again.
        if (mBitmap == null) {
            mBitmap = getThumbnail(context, uri)
        }
    }

    override val isImage: Boolean
        get() = false
}
