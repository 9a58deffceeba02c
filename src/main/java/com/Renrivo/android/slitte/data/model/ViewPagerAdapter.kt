/*
 * Builds the pages of a ViewPager image slider, where each page is a ConstraintLayout that stacks
 * an image view, an error page and a wait-cursor overlay in that order. instantiateItem creates
 * three callbacks (start, end, error) per page and hands them to loadImage, which starts an
 * asynchronous Coil request and calls back into them to show or hide the wait cursor and error
 * page. Delayed wait-cursor work goes through one main-looper Handler and is posted with a
 * per-position token, so hideWaitCursor cancels only that page's pending callbacks. The error
 * page's reload button calls loadImage again and reuses the existing image view.
 */
package com.Renrivo.android.slitte.data.model

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.IconView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest

import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.loadWaitCursor
import com.Renrivo.android.slitte.ImageSliderActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.util.TextStrings.General
import com.Renrivo.android.slitte.util.TextStrings.ImageSlider
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.renrivo.javaLogger.Log

/**
 * Page count and page content both come from sliderImageArrayList. The context must be an Activity
 * because the error views are updated through runOnUiThread, and toolbar toggling happens only
 * when that Activity is an ImageSliderActivity.
 */
class ViewPagerAdapter(private val context: Activity, private var sliderImageArrayList: ArrayList<SliderImage>) :
        PagerAdapter() {

    /**
     * A single Handler serves every page and is created on first use. Because it runs on the main
     * looper, every wait-cursor Runnable it runs may touch views directly.
     */
    private val waitCursorHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    // one stable token object per page position, so the handler can match it by reference
    private val positionTokens = HashMap<Int, Any>()

    /**
     * A position gets its token object on the first call, and later calls return that same
     * instance. For example, two calls to tokenFor(3) return one object, so
     * removeCallbacksAndMessages(tokenFor(3)) matches everything that was posted with tokenFor(3).
     */
    private fun tokenFor(position: Int): Any = positionTokens.getOrPut(position) { Any() }

    override fun getCount(): Int {
        return sliderImageArrayList.size
    }

    /**
     * The reference comparison works because instantiateItem returns the very layerContainer that
     * it adds to the pager.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view === item
    }

    /**
     * Children are added in the order image view, error page, wait cursor, and later children draw
     * above earlier ones. So the wait cursor covers the error page, and the error page covers the
     * image.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // Indexes the list directly, which relies on the pager asking only for positions below
        // getCount().
        val sliderImage = sliderImageArrayList[position]

        // layerContainer is a multi-child view for image layers like loading-layer as progressbar, imageview, ...
        val layerContainer = ConstraintLayout(context)
        // The container is added to the pager before it is returned, and destroyItem removes that
        // same view again.
        container.addView(layerContainer)
        layerContainer.setOnClickListener {
            // toggles toolbar
            if (context is ImageSliderActivity)
                context.toggleToolbar()
        }

        // error page layout
        val errorLayout: ConstraintLayout = LayoutInflater.from(context)
                .inflate(R.layout.error_layout_image_slider, layerContainer, false) as ConstraintLayout

        // load wait curser
        val waitCursorLayout = LayoutInflater.from(context)
                .inflate(R.layout.waitcursor, layerContainer, false) as ConstraintLayout
        val progessBar = waitCursorLayout.findViewById(R.id.pbSlitteActivity) as ProgressBar
        loadWaitCursor(context, progessBar)

        // handle error page
        val buttonError = errorLayout.findViewById<Button>(R.id.errorButton)
        buttonError.text = General.reload
        val errorText = errorLayout.findViewById<TextView>(R.id.errorText)
        errorText.text = ImageSlider.imageNotLoaded

        // handle wait cursor page
        val btnCancel = waitCursorLayout.findViewById<Button>(R.id.btnCancel)
        btnCancel.text = General.cancel

       // The three listeners capture this page's waitCursorLayout, errorLayout and position. The
       // start listener ignores the view it receives and calls showWaitCursor with the defaults,
       // which means a 3000 ms timeout with no text and no progress.
       val onLoadStartListener: (cdReplacementView: View) -> Unit = { _ ->
            // start wait curser
            Log.v(TAG, "onLoadStart")
            showWaitCursor(waitCursorLayout, position)
        }

        // The image view is made visible again because a failed attempt before a retry set it to
        // GONE.
        val onLoadEndListener: (cdReplacementView: View) -> Unit = { cdReplacementView: View ->
            Log.v(TAG, "onLoadEnd")
            cdReplacementView.visibility = View.VISIBLE
            // hide wait
            hideWaitCursor(waitCursorLayout, position)
            hideErrorView(errorLayout)
        }

        // Setting the image view to GONE takes it out of the layout, so only the error page shows
        // until a reload succeeds.
        val onLoadErrorListener: (cdReplacementView: View) -> Unit = { cdReplacementView: View ->
            Log.v(TAG, "onLoadError")
            // show error page
            showErrorView(errorLayout)
            cdReplacementView.visibility = View.GONE
            // hide wait
            hideWaitCursor(waitCursorLayout, position)
        }

        // The request is already enqueued when loadImage returns, and the returned view is the one
        // its callbacks will update.
        val cdReplacementView = loadImage(sliderImage, onLoadStartListener, onLoadEndListener, onLoadErrorListener)

        layerContainer.addView(cdReplacementView)
        layerContainer.addView(errorLayout)

        // init error page
        setupErrorPage(errorLayout, cdReplacementView, sliderImage, onLoadStartListener, onLoadEndListener, onLoadErrorListener)

        // The wait-cursor layout is added last so that it draws above both the image and the error
        // page.
        layerContainer.addView(waitCursorLayout)

        return layerContainer
    }

    /**
     * The cast requires the container to be a ViewPager. Only the page view is removed here.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        (container as ViewPager).removeView(item as View)
    }


    /**
     * The URL is dataUrl unless that is empty, in which case url is used. The text after the last
     * dot picks the view type: "gif" in any letter case gets a plain ImageView that Coil fills
     * directly, and anything else gets a SubsamplingScaleImageView fed with a bitmap. On retry,
     * previousCdReplacementView is reused, and the cast works because the same SliderImage selects
     * the same branch again.
     */
    private fun loadImage(
            sliderImage: SliderImage,
            onLoadStartListener: (cdReplacementView: View) -> Unit,
            onLoadEndListener: (cdReplacementView: View) -> Unit,
            onLoadErrorListener: (cdReplacementView: View) -> Unit,
            previousCdReplacementView: View? = null
    ): View {

        val preventCache = sliderImage.isPreventCache()

        // check for gif
        val url = if (TextUtils.isEmpty(sliderImage.getDataUrl())) sliderImage.getUrl() else sliderImage.getDataUrl()
        // For "a.GIF" the extension is "GIF", which matches. With no dot, lastIndexOf returns -1,
        // so substring(0) compares the whole URL. A query string after the extension, as in
        // "a.gif?x=1", gives "gif?x=1" and takes the non-gif branch.
        val isGif = url?.substring(url.lastIndexOf(".") + 1)

        if (isGif != null && isGif.equals("gif", ignoreCase = true)) {
            var cdReplacementView = previousCdReplacementView as ImageView?
            if (cdReplacementView == null) {
                cdReplacementView = ImageView(context)
            }

            // set the view size
            cdReplacementView.layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            // combination of view source and target with coil
            val cdViewSource = cdReplacementView

            val loader = Coil.imageLoader(cdViewSource.context)
            val request = ImageRequest.Builder(cdViewSource.context).data(url)
                    .target(cdViewSource)
            // When preventCache is true, both disk and memory caching are disabled, so a reload
            // fetches the image again instead of getting a cached copy.
            request.diskCachePolicy(if (preventCache) CachePolicy.DISABLED else CachePolicy.ENABLED)
            request.memoryCachePolicy(if (preventCache) CachePolicy.DISABLED else CachePolicy.ENABLED)
            // The request-level listener maps Coil's start, error and success events onto the page
            // callbacks, while the ImageView target receives the drawable itself.
            request.listener(
                    onStart = { onLoadStartListener(cdViewSource) },
                    onError = { _, _ -> onLoadErrorListener(cdViewSource) },
                    onSuccess = { _, _ -> onLoadEndListener(cdViewSource) }
            )
            loader.enqueue(request.build())
            return cdReplacementView
        } else {    //beliebiges anderes Bildformat
            var cdReplacementView = previousCdReplacementView as SubsamplingScaleImageView?
            if (cdReplacementView == null) {
                cdReplacementView = SubsamplingScaleImageView(context)
            }
            // set the view size
            cdReplacementView.layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            // load an image with coil
            val request = ImageRequest.Builder(context)
                    .allowConversionToBitmap(true)
                    .data(url)
                    .diskCachePolicy(if (preventCache) CachePolicy.DISABLED else CachePolicy.ENABLED)
                    .memoryCachePolicy(if (preventCache) CachePolicy.DISABLED else CachePolicy.ENABLED)
                    .target(
                            onStart = { onLoadStartListener(cdReplacementView) },
                            onError = { onLoadErrorListener(cdReplacementView) },
                            onSuccess = { result ->
                                cdReplacementView.setImage(ImageSource.bitmap((result as BitmapDrawable).bitmap))
                                onLoadEndListener(cdReplacementView)
                            }
                    )
                    .build()
            val imageLoader = Coil.imageLoader(context)
            imageLoader.enqueue(request)
            // This is the same toolbar toggle as the page container's click listener, but set on
            // the image view itself.
            cdReplacementView.setOnClickListener {
                // toggles toolbar
                if (context is ImageSliderActivity)
                    context.toggleToolbar()
            }
            // The view's scale and centre are reset before the zoom limit is set to 15.
            cdReplacementView.resetScaleAndCenter()
            cdReplacementView.maxScale = 15F
            return cdReplacementView
        }
    }

    /**
     * Styles the error page: the icon text is 50 dip, and the reload button gets a rounded
     * background tinted white. It also wires the reload button to retry the load with the same
     * callbacks and image view.
     */
    private fun setupErrorPage(errorLayout: ConstraintLayout, cdReplacementView: View, sliderImage: SliderImage, onLoadStartListener: (cdReplacementView: View) -> Unit, onLoadEndListener: (cdReplacementView: View) -> Unit, onLoadErrorListener: (cdReplacementView: View) -> Unit) {
        val errorImage = errorLayout.findViewById(R.id.errorIcon) as IconView
        errorImage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50f)
        val buttonError = errorLayout.findViewById(R.id.errorButton) as Button
        val errorText = errorLayout.findViewById(R.id.errorText) as TextView

        val buttonBackground: Drawable? = ContextCompat.getDrawable(context, R.drawable.rounded_corner)
        if (buttonBackground != null) {
            // SRC_ATOP with white paints every non-transparent pixel of the rounded shape white,
            // while the corners stay transparent.
            buttonBackground.setColorFilter(
                    Color.WHITE,
                    PorterDuff.Mode.SRC_ATOP)
            buttonError.background = buttonBackground
        }

        buttonError.setOnClickListener {
            // When no network is available the click does nothing. Otherwise the error text,
            // button and icon fade out with one animation instance, and then loadImage runs again.
            // Its return value is the same view that was passed in, so nothing needs to be
            // re-added.
            if (NetworkUtils.isNetworkAvailable()) {
                val animFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
                animFadeOut.interpolator = DecelerateInterpolator()
                errorText.startAnimation(animFadeOut)
                buttonError.startAnimation(animFadeOut)
                errorImage.startAnimation(animFadeOut)

                // try again
                loadImage(sliderImage, onLoadStartListener, onLoadEndListener, onLoadErrorListener, cdReplacementView)
            }
        }
    }





    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Wait Cursor
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // posts with the position as token so the callbacks of one page can be removed together
    private fun postDelayedForPosition(handler: Handler, r: Runnable, position: Int, delayMillis: Long): Boolean {
        // Only API 28 and later have postDelayed with a token, so older versions use postAtTime
        // with the same token on the uptime clock. Either way the page position's token object is
        // used, which is what lets hideWaitCursor remove just this page's callbacks.
        return if (Build.VERSION.SDK_INT >= 28) {
            handler.postDelayed(r, tokenFor(position), delayMillis)
        } else {
            // For example, a delay of 3000 at uptime 10000 runs at 13000, which is the same as
            // postDelayed because both use the uptime clock.
            handler.postAtTime(r, tokenFor(position), SystemClock.uptimeMillis() + delayMillis)
        }
    }

    /**
     * The start listener calls this with only a position. With timeout 3000 and text and progress
     * null, the text Runnable is posted for 3000 ms and shows the default message, both progress
     * views are set to GONE, and the card Runnable is also posted for 3000 ms. If the load ends
     * sooner, hideWaitCursor removes both posts, so nothing ever appears. All the work runs inside
     * wcLayout.post, which queues it ahead of any hide posted afterwards.
     */
    private fun showWaitCursor(waitCurserLayout: ConstraintLayout, position: Int, timeout: Long? = null, text: String? = null, progress: Int? = null, progressText: String? = null) {
        // there wasn't a timeout given we set it 3000
        val mTimeout = if (timeout != null) timeout else 3000L

        val wcLayout = waitCurserLayout.findViewById(R.id.rlWaitCursor) as RelativeLayout
        wcLayout.post() {
            // This is 0 whenever progress is set, so the progress update is posted without delay
            // in that case. The long animation time applies only when the cursor is hidden, the
            // timeout is positive and text is given.
            val shortAnimTime = if (wcLayout.visibility == View.VISIBLE || mTimeout <= 0 || progress != null || text == null) {
                0  // already visible change no animation
            } else {
                // show timeBar only for time out loading and if set visible after request are visible over n MS otherwise not visible over timeout wait cursor is still visible, because of timeout
                context.resources.getInteger(android.R.integer.config_longAnimTime)
            }

            // timeout handling adding WaitCursor from min card width and visible to delay position
            val showLoadingCardCallback = Runnable {
                // The card background is 230 of 255 opaque, which replaces the fainter 77 set by
                // the fade-in below.
                val loadingCardViewBackground: Drawable? = ContextCompat.getDrawable(context, R.drawable.waitcursor_card_view)

                // shift background to foreground and set opacity
                loadingCardViewBackground?.alpha = 230
                wcLayout.background = loadingCardViewBackground

                val params = wcLayout.layoutParams
                val scale = Resources.getSystem().displayMetrics.density
                // The width is converted from dp with the system density. For example, a density
                // of 2.0 gives 510 px.
                params.width = (255 * scale).toInt() // 255dp
                wcLayout.layoutParams = params

                if (wcLayout.visibility != View.VISIBLE) {
                    wcLayout.visibility = View.VISIBLE
                }
            }

            val tvWaitCursor = waitCurserLayout.findViewById<TextView>(R.id.tvWaitCursor)
            // enable text message if necessary
            val showTextCallback = Runnable {

                // Priority order: given text first, otherwise progress hides the message,
                // otherwise the default "taking longer" text is shown.
                if (text != null) {
                    tvWaitCursor.text = text
                } else if (progress != null) {
                    tvWaitCursor.visibility = View.GONE
                    return@Runnable
                } else {
                    tvWaitCursor.text = General.takingLongerThanExpected
                }
                tvWaitCursor.visibility = View.VISIBLE
            }

            // don't update same text
            if (text != tvWaitCursor.text) {
                // show a given text instantly if there is no timeout
                if (text != null && mTimeout <= 0) {
                    waitCursorHandler.post(showTextCallback)
                } else {
                    postDelayedForPosition(waitCursorHandler, showTextCallback, position, mTimeout)
                }
            }

            // handle progressBar
            val pbWaitCursor = waitCurserLayout.findViewById<ProgressBar>(R.id.pbWaitCursor)
            val tvProgress = waitCurserLayout.findViewById<TextView>(R.id.tvProgress)

            // stop progress animation
            pbWaitCursor.animate().cancel()
            // show progressBar
            val updateProgressCallback = Runnable {
                // Progress is counted in steps and stored on the bar times ten. Example: the bar
                // is at 40 (step 4) and progress 7 arrives, so the increase is 3 and the bar
                // animates from 40 to 70 in 200 ms. Progress 2 gives a negative increase and sets
                // 20 at once. Progress 4 gives no change and returns.
                if (null != pbWaitCursor && null != progress) {

                    // don't update same progress
                    if (pbWaitCursor.visibility == View.VISIBLE && progress == pbWaitCursor.progress) {
                        return@Runnable
                    }

                    val currentProgressInterval = if (pbWaitCursor.progress > 0) {
                        // immer 10 steps singe we multiply with * 10 (true/exact percent range) // not pulsating for long waiting
                        pbWaitCursor.progress / 10
                    } else 0  // currently not visible

                    val increaseOfProgressInterval = progress - currentProgressInterval
                    if (increaseOfProgressInterval == 0) {
                        return@Runnable
                    } else if (increaseOfProgressInterval < 0 || progress == 0) {
                        // set instantly
                        pbWaitCursor.setProgress(progress * 10)
                    } else {
                        val animation =
                                ValueAnimator.ofInt(pbWaitCursor.progress, progress * 10)
                        animation.addUpdateListener { anim ->
                            pbWaitCursor.setProgress((anim.animatedValue as Int))
                        }
                        animation.setDuration(200)
                        animation.start()
                    }
                }
            }


            // set progress text
            if (null != tvProgress) {
                if (progress != null && progressText != null) {
                    tvProgress.text = progressText
                    // set text instantly
                    tvProgress.visibility = View.VISIBLE
                } else {
                    tvProgress.visibility = View.GONE
                }
            }

            // handle progressbar
            if (null != pbWaitCursor) {
                if (progress == null) {
                    pbWaitCursor.visibility = View.GONE
                } else {
                    pbWaitCursor.visibility = View.VISIBLE
                    // It is posted under the page token so that hideWaitCursor can cancel it
                    // together with the other pending callbacks.
                    postDelayedForPosition(waitCursorHandler, updateProgressCallback, position, shortAnimTime.toLong())
                }
            }


            // The card appears at once for progress, or for text with no timeout. In every other
            // case it waits the full timeout.
            if (progress != null || (text != null && mTimeout <= 0)) {
                // show instantly
                waitCursorHandler.post(showLoadingCardCallback)
            } else {
                // add timeout for loading card to show only if longer than MS seen, then animate
                postDelayedForPosition(waitCursorHandler, showLoadingCardCallback, position, mTimeout)
            }


            // With a text and a positive timeout, a faint card (alpha 77) fades in right away.
            // After the timeout the card Runnable raises its opacity to 230 and sets the 255 dp
            // width.
            if (wcLayout.visibility != View.VISIBLE && mTimeout > 0 && progress == null && text != null) {
                val animFadeIn = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_in)
                val loadingCardViewBackground: Drawable? = ContextCompat.getDrawable(context, R.drawable.waitcursor_card_view)

                // shift background to foreground and set opacity
                loadingCardViewBackground?.alpha = 77
                wcLayout.background = loadingCardViewBackground
                wcLayout.visibility = View.VISIBLE
                wcLayout.animation = animFadeIn
            }
        }
    }

    /**
     * Because this work is queued with wcLayout.post, it runs after the post made by an earlier
     * showWaitCursor call. So the removal below finds that page's delayed callbacks already
     * scheduled and cancels them.
     */
    private fun hideWaitCursor(waitCurserLayout: ConstraintLayout, position: Int, disappearTimeout: Long? = null) {
        // we hide wait curser with constant delay
        val bTimeout = if (disappearTimeout != null) disappearTimeout else 200L

        val wcLayout = waitCurserLayout.findViewById(R.id.rlWaitCursor) as RelativeLayout
        wcLayout.post() {
            // remove all handle and clear to only execute last (don't remove other WaitCursors)
            waitCursorHandler.removeCallbacksAndMessages(tokenFor(position))

            // load animation, but only once until animation ends
            val hideLoadingCardCallback = Runnable {

                // only if really visible else we don't have to animate and maybe other/new layout
                if (wcLayout.visibility != View.VISIBLE) {
                    return@Runnable
                }

                wcLayout.post() {
                    val animFadeOut = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_out)
                    animFadeOut.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}

                        override fun onAnimationRepeat(animation: Animation?) {}

                        // The layout and its message are set to GONE only after the fade ends.
                        // That way the next showWaitCursor sees a hidden cursor and chooses its
                        // animation timing from that.
                        override fun onAnimationEnd(animation: Animation?) {
                            wcLayout.visibility = View.GONE
                            waitCurserLayout.findViewById<TextView>(R.id.tvWaitCursor).visibility = View.GONE
                        }
                    })
                    wcLayout.startAnimation(animFadeOut)
                }
            }

            // wait a short Time BEFORE animating so that we will not have any flickering wait cursors if loading fast
            waitCursorHandler.postDelayed(hideLoadingCardCallback, bTimeout)
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Error Handling
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private fun showErrorView(errorLayout: ConstraintLayout) {
        val errorText = errorLayout.findViewById(R.id.errorText) as TextView
        val errorImage = errorLayout.findViewById(R.id.errorIcon) as IconView
        val buttonError = errorLayout.findViewById(R.id.errorButton) as Button

        context.runOnUiThread {
            // if it was hidden
            val animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            animFadeIn.interpolator = DecelerateInterpolator()
            errorText.startAnimation(animFadeIn)
            errorImage.startAnimation(animFadeIn)
            buttonError.startAnimation(animFadeIn)
            errorLayout.alpha = 1f
            errorLayout.visibility = View.VISIBLE
            errorText.visibility = View.VISIBLE
            errorImage.visibility = View.VISIBLE
            buttonError.visibility = View.VISIBLE
        }
    }

    /**
     * This runs on every successful load. Setting alpha to 0 hides the page at once, and the
     * fade's end listener then sets the layout and its three children to GONE so they no longer
     * take space or clicks.
     */
    private fun hideErrorView(errorLayout: ConstraintLayout) {
        // set error message visibility
        val errorText = errorLayout.findViewById(R.id.errorText) as TextView
        val errorImage = errorLayout.findViewById(R.id.errorIcon) as IconView
        val buttonError = errorLayout.findViewById(R.id.errorButton) as Button

        // if error page was visible disable it
        context.runOnUiThread {
            // hide view error
            errorLayout.alpha = 0f

            val animFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
            animFadeOut.interpolator = DecelerateInterpolator()
            animFadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    errorLayout.visibility = View.GONE
                    errorText.visibility = View.GONE
                    errorImage.visibility = View.GONE
                    buttonError.visibility = View.GONE
                }
            })
            errorLayout.startAnimation(animFadeOut)
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Not Implemented
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
    }

    /**
     * Returning null means the pager saves no adapter state, which matches restoreState doing
     * nothing.
     */
    override fun saveState(): Parcelable? {
        return null
    }

    companion object {
        /**
         * This tag marks the verbose log lines written by the three load listeners.
         */
        private const val TAG = "ViewPagerAdapter"
    }
}
