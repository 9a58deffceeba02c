package com.Renrivo.android.slitte.components.scrollgalleryview

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.Renrivo.android.slitte.components.scrollgalleryview.builder.GallerySettings

/**
 * A swipeable gallery of pictures and videos with a strip of thumbnails below it. A tap on a
 * thumbnail shows that entry; while a video shows its controls the strip is hidden.
 */
class ScrollGalleryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Told when a video page shows or hides its media controls.
     */
    interface OnVideoClickListener {
        fun onControlsVisible()
        fun onControlsHidden()
    }

    private val viewPager = ViewPager(context).apply { id = View.generateViewId() }
    private val thumbnailContainer = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val thumbnailScrollView = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(thumbnailContainer)
    }

    private val mediaInfos = ArrayList<MediaInfo>()
    private var settings: GallerySettings? = null
    private var pagerAdapter: MediaPagerAdapter? = null

    private val videoClickListener = object : OnVideoClickListener {
        override fun onControlsVisible() {
            thumbnailScrollView.visibility = View.GONE
        }

        override fun onControlsHidden() {
            thumbnailScrollView.visibility = View.VISIBLE
        }
    }

    /** Index of the entry on screen. */
    val currentItem: Int
        get() = viewPager.currentItem

    init {
        orientation = VERTICAL
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(thumbnailScrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                scrollToThumbnail(position)
            }
        })
    }

    private fun setup(settings: GallerySettings) {
        this.settings = settings
        pagerAdapter = MediaPagerAdapter(settings).also { viewPager.adapter = it }
    }

    private fun addMedia(infos: List<MediaInfo>) {
        infos.forEach { info ->
            mediaInfos.add(info)
            addThumbnail(info)
        }
        pagerAdapter?.notifyDataSetChanged()
    }

    /** Removes the entry at position, its page and its thumbnail. */
    fun removeMedia(position: Int) {
        if (position !in mediaInfos.indices) return
        mediaInfos.removeAt(position)
        thumbnailContainer.removeViewAt(position)
        pagerAdapter?.notifyDataSetChanged()
    }

    private fun addThumbnail(info: MediaInfo) {
        val size = settings?.thumbnailSize ?: return
        val thumbnail = ImageView(context).apply {
            layoutParams = LayoutParams(size, size)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setOnClickListener { viewPager.currentItem = thumbnailContainer.indexOfChild(this) }
        }
        thumbnailContainer.addView(thumbnail)
        info.loader?.loadThumbnail(context, thumbnail) { }
    }

    private fun scrollToThumbnail(position: Int) {
        val thumbnail = thumbnailContainer.getChildAt(position) ?: return
        thumbnailScrollView.smoothScrollTo(thumbnail.left - (thumbnailScrollView.width - thumbnail.width) / 2, 0)
    }

    private inner class MediaPagerAdapter(private val settings: GallerySettings) :
        FragmentStatePagerAdapter(settings.fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = mediaInfos.size

        override fun getItem(position: Int): Fragment {
            val info = mediaInfos[position]
            return if (info.loader?.isImage == false) {
                VideoFragment().apply {
                    setMediaInfo(info)
                    setVideoClickListener(videoClickListener)
                }
            } else {
                GalleryImageFragment().apply {
                    mediaInfo = info
                    zoomEnabled = settings.isZoomEnabled
                }
            }
        }

        // pages are rebuilt after a removal, so no page keeps showing a removed entry
        override fun getItemPosition(item: Any): Int = PagerAdapter.POSITION_NONE

        // a page can't keep its media in a saved state, so a restored gallery builds its pages anew
        override fun saveState(): Parcelable? = null
    }

    class Builder internal constructor(private val view: ScrollGalleryView) {
        private var settings: GallerySettings? = null
        private val media = ArrayList<MediaInfo>()

        fun settings(settings: GallerySettings) = apply { this.settings = settings }

        fun add(infos: List<MediaInfo>) = apply { media.addAll(infos) }

        fun build(): ScrollGalleryView {
            view.setup(settings ?: throw IllegalStateException("GallerySettings missing"))
            view.addMedia(media)
            return view
        }
    }

    companion object {
        @JvmStatic
        fun from(view: ScrollGalleryView) = Builder(view)
    }
}
