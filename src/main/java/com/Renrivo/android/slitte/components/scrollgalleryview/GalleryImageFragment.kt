package com.Renrivo.android.slitte.components.scrollgalleryview

import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment

/**
 * A picture page of the gallery. With zoom, pinching scales the picture (1x to 5x), dragging
 * moves it and a double tap resets it.
 */
class GalleryImageFragment : Fragment() {

    var mediaInfo: MediaInfo? = null
    var zoomEnabled = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val imageView = ImageView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        mediaInfo?.loader?.loadMedia(requireContext(), imageView) { }
        if (zoomEnabled) enableZoom(imageView)
        return imageView
    }

    private fun enableZoom(imageView: ImageView) {
        val scaleDetector = ScaleGestureDetector(requireContext(), object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scale = (imageView.scaleX * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
                imageView.scaleX = scale
                imageView.scaleY = scale
                if (scale == MIN_SCALE) {
                    imageView.translationX = 0f
                    imageView.translationY = 0f
                }
                return true
            }
        })
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (imageView.scaleX <= MIN_SCALE) return false
                imageView.translationX -= distanceX
                imageView.translationY -= distanceY
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                imageView.animate().scaleX(MIN_SCALE).scaleY(MIN_SCALE).translationX(0f).translationY(0f).start()
                return true
            }
        })
        imageView.setOnTouchListener { view, event ->
            scaleDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            // a zoomed picture keeps the touch, so the pager does not swipe while moving it
            view.parent?.requestDisallowInterceptTouchEvent(imageView.scaleX > MIN_SCALE)
            true
        }
    }

    companion object {
        private const val MIN_SCALE = 1f
        private const val MAX_SCALE = 5f
    }
}
