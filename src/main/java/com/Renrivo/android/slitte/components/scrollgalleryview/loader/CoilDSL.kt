package com.Renrivo.android.slitte.components.scrollgalleryview.loader

import com.Renrivo.android.slitte.components.scrollgalleryview.MediaInfo

/**
 * Builds gallery entries: pictures loaded with Coil, videos with a frame of the video as
 * thumbnail.
 */
object CoilDSL {

    @JvmStatic
    fun image(url: String): MediaInfo = MediaInfo.mediaLoader(CoilMediaLoader(url))

    @JvmStatic
    fun video(url: String, placeholderViewId: Int): MediaInfo =
        MediaInfo.mediaLoader(DefaultVideoLoader(url, placeholderViewId))
}
