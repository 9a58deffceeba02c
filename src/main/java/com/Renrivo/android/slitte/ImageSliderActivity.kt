package com.Renrivo.android.slitte

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.Renrivo.android.slitte.data.model.SliderImage
import com.Renrivo.android.slitte.data.model.ViewPagerAdapter
import com.renrivo.javaLogger.Log

/**
 * Shows pictures full screen, one per page (extra "images", a list of SliderImage, starting at
 * "startIndex"). The bar with title and counter and the description are toggled by a tap.
 */
class ImageSliderActivity : AppCompatActivity() {

    private lateinit var toolbar: View
    private lateinit var tvTitle: TextView
    private lateinit var tvCounter: TextView
    private lateinit var tvDescription: TextView

    private var images: ArrayList<SliderImage> = ArrayList()
    private var isToolbarVisible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider)

        toolbar = findViewById(R.id.llImageSliderToolbar)
        tvTitle = findViewById(R.id.tvImageSliderTitle)
        tvCounter = findViewById(R.id.tvImageSliderCounter)
        tvDescription = findViewById(R.id.tvImageSliderDescription)
        findViewById<View>(R.id.ivImageSliderClose).setOnClickListener { finish() }

        images = readImages()
        if (images.isEmpty()) {
            Log.w(TAG, "no images to show")
            finish()
            return
        }
        val startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0).coerceIn(0, images.size - 1)

        val viewPager = findViewById<ViewPager>(R.id.vpImageSlider)
        viewPager.adapter = ViewPagerAdapter(this, images)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showInfo(position)
            }
        })
        viewPager.currentItem = startIndex
        showInfo(startIndex)
    }

    private fun readImages(): ArrayList<SliderImage> {
        val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(EXTRA_IMAGES, SliderImage::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra(EXTRA_IMAGES)
        }
        return list ?: ArrayList()
    }

    private fun showInfo(position: Int) {
        val image = images.getOrNull(position) ?: return
        tvTitle.text = image.title ?: ""
        tvCounter.text = if (images.size > 1) "${position + 1} / ${images.size}" else ""
        tvDescription.text = image.description ?: ""
        tvDescription.visibility = if (isToolbarVisible && !image.description.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Shows or hides the bar and the description, e.g. on a tap on the picture.
     */
    fun toggleToolbar() {
        isToolbarVisible = !isToolbarVisible
        toolbar.animate().cancel()
        if (isToolbarVisible) {
            toolbar.visibility = View.VISIBLE
            toolbar.alpha = 0f
            toolbar.animate().alpha(1f).setDuration(ANIMATION_DURATION).start()
        } else {
            toolbar.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction {
                if (!isToolbarVisible) toolbar.visibility = View.GONE
            }.start()
        }
        val description = tvDescription.text
        tvDescription.visibility = if (isToolbarVisible && !description.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private val TAG = ImageSliderActivity::class.java.simpleName
        private const val ANIMATION_DURATION = 200L

        const val EXTRA_IMAGES = "images"
        const val EXTRA_START_INDEX = "startIndex"
    }
}
