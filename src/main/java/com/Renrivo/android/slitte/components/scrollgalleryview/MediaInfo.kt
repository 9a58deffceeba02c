package com.Renrivo.android.slitte.components.scrollgalleryview

import com.Renrivo.android.slitte.components.scrollgalleryview.loader.MediaLoader

/**
 * One entry of the gallery: how to load it, and an optional description.
 */
class MediaInfo(
    val loader: MediaLoader?,
    val description: String? = null
) {
    companion object {
        @JvmStatic
        fun mediaLoader(loader: MediaLoader, description: String? = null) = MediaInfo(loader, description)
    }
}
