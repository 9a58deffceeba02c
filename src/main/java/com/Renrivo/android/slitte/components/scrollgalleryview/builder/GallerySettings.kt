package com.Renrivo.android.slitte.components.scrollgalleryview.builder

import androidx.fragment.app.FragmentManager

/**
 * How a ScrollGalleryView shows its media: the fragment manager of the pages, the thumbnail size
 * in pixels and whether pictures can be zoomed.
 */
class GallerySettings private constructor(
    val fragmentManager: FragmentManager,
    val thumbnailSize: Int,
    val isZoomEnabled: Boolean
) {

    class Builder internal constructor(private val fragmentManager: FragmentManager) {
        private var thumbnailSize = DEFAULT_THUMBNAIL_SIZE
        private var zoomEnabled = false

        fun thumbnailSize(size: Int) = apply { thumbnailSize = size }

        fun enableZoom(enabled: Boolean) = apply { zoomEnabled = enabled }

        fun build() = GallerySettings(fragmentManager, thumbnailSize, zoomEnabled)
    }

    companion object {
        private const val DEFAULT_THUMBNAIL_SIZE = 100

        @JvmStatic
        fun from(fragmentManager: FragmentManager) = Builder(fragmentManager)
    }
}
