/*
 * Builds and drives a bottom sheet that slides up over a parent view, made of a drag strip, an
 * optional round icon and a content area, all taken from one view binding. The nested Builder
 * creates the instance (which attaches the binding root to the parent at once), stores colours,
 * sizes, ratios and callbacks, and build() then sizes the panel, creates the SlidingTouchListener
 * that handles dragging, and applies borders, colour mode and screen size. After that, the public
 * methods open, close, hide, show, recolour, resize and animate the panel through that listener.
 * Its callback tracks the sliding state and shows the drag border only while the panel is
 * collapsed. Most view changes are queued on the main dispatcher, so they run after the calling
 * method has returned.
 */
package com.Renrivo.android.slitte.scanner.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import com.Renrivo.android.extensions.dpToPx
import com.Renrivo.android.extensions.screenHeight
import com.Renrivo.android.extensions.screenWidth
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.databinding.SlidingUpPanelLayoutBinding
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout.SlidingState.COLLAPSED
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout.SlidingState.EXPANDED
import com.example.paneltest.listener.SlidingTouchListener
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Owns the binding and every piece of panel state. The touch listener is created once, in
 * initializeActions, and stays unset until then, so each public method that needs it checks
 * whether it is initialised first.
 */
@Suppress("MemberVisibilityCanBePrivate")
class SlidingUpPanelLayout(
    private val activity: Activity,
    internal val binding: SlidingUpPanelLayoutBinding,
    parent: ViewGroup
) {
    /**
     * EXPANDED and COLLAPSED are the settled states recorded in lastFullState. The others are
     * passed through the state callback without being recorded there.
     */
    enum class SlidingState {
        UNDEFINED, COLLAPSED, USER_DRAGGING, SYSTEM_DRAGGING, EXPANDED
    }

    /**
     * Building the binding and the panel here means that creating a Builder already adds the
     * panel's root view to the parent with MATCH_PARENT size. Every setter returns the same
     * Builder so calls can be chained. Setters that only store a value must run before build(),
     * because build() reads those values when it sizes the panel and creates the touch listener.
     */
    class Builder(private val activity: Activity, parent: ViewGroup) {
        private val binding = SlidingUpPanelLayoutBinding.inflate(LayoutInflater.from(activity))
        private val slidingUpPanelLayout = SlidingUpPanelLayout(activity, binding, parent)
        /**
         * Stores a callback that build() calls last, after sizing and colouring, with the finished
         * panel as its argument.
         */
        fun updateDependentViews(updateFunction: (SlidingUpPanelLayout) -> Unit): Builder {
            slidingUpPanelLayout.updateDependentViews = updateFunction
            return this
        }

        fun setInitialColorMode(isDarkMode: Boolean): Builder {
            // The colour mode is kept as an Int: 1 means dark and 0 means light. onColorModeChange
            // and setBorder compare against these values.
            slidingUpPanelLayout.currentColorMode = if (isDarkMode) 1 else 0
            return this
        }

        fun setInitialConnectionMode(connectionAvailable: Boolean): Builder {
            // This becomes the starting value that onConnectionChanged compares against, so a
            // later call with the same value does nothing.
            slidingUpPanelLayout.hasInternet = connectionAvailable
            return this
        }

        fun setDragViewHandleColor(handleColor: Int): Builder {
            // The colour is queued on the main dispatcher, so the two handles change after build()
            // may already have returned. The same colour goes to the content-area handle and the
            // drag-strip handle.
            CoroutineScope(Dispatchers.Main).launch {
                binding.panelHandle.setCardBackgroundColor(handleColor)
                binding.dragView.draggingHandle.setCardBackgroundColor(handleColor)
            }

            return this
        }

        /**
         * The resource id is resolved inside the coroutine. If the id is bad, the exception is
         * caught and logged there, and the Builder is returned unchanged.
         */
        fun setDragViewHandleColorResource(handleColorResource: Int): Builder {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    binding.panelHandle.setCardBackgroundColor(
                        ContextCompat.getColor(
                            activity,
                            handleColorResource
                        )
                    )
                    binding.dragView.draggingHandle.setCardBackgroundColor(
                        ContextCompat.getColor(
                            activity,
                            handleColorResource
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(
                        TAG,
                        e,
                        "setDragViewHandleColorResource failed",
                        LogData().add("handleColorResource", handleColorResource)
                    )
                }
            }

            return this
        }

        /**
         * This tint is used only by startScaleLogoAnimation, and only for the duration of a pulse.
         * It is never saved as the icon's resting colour.
         */
        fun setDragViewIconActiveColor(color: Int): Builder {
            slidingUpPanelLayout.draggingIconActiveColor = color
            return this
        }

        fun setDragViewIconActiveColorResource(color: Int): Builder {
            try {
                // A bad resource id leaves the default active colour in place and the error is
                // logged.
                slidingUpPanelLayout.draggingIconActiveColor = ContextCompat.getColor(activity, color)
            } catch (e: Exception) {
                e.printStackTrace()

                Log.e(
                    TAG,
                    e,
                    "setDragViewIconActiveColorResource failed",
                    LogData().add("color", color)
                )
            }
            return this
        }

        fun setDragViewIconColor(iconColor: Int): Builder {
            // The colour is applied with MULTIPLY and then read back as a ColorFilter and saved.
            // The end of a pulse animation and a lost connection restore the icon to this saved
            // filter.
            CoroutineScope(Dispatchers.Main).launch {
                binding.roundImage.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY)

                slidingUpPanelLayout.currentDraggingIconColorFilter = binding.roundImage.colorFilter
            }

            return this
        }

        fun setDragViewIconColorResource(iconColorResource: Int): Builder {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    binding.roundImage.setColorFilter(ContextCompat.getColor(activity, iconColorResource))
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(
                        TAG,
                        e,
                        "setDragViewIconColorResource failed",
                        LogData().add("iconColorResource", iconColorResource)
                    )
                }
            }

            return this
        }

        /**
         * A null argument leaves that mode's current colour (or the default) as it is. This lets
         * callers change only the light or only the dark colour.
         */
        fun setDragViewMainColors(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            lightModeColor?.also {
                slidingUpPanelLayout.dragViewLightModeColor = it
            }
            darkModeColor?.also {
                slidingUpPanelLayout.dragViewDarkModeColor = it
            }

            return this
        }

        fun setDragViewMainColorsResource(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            try {
                lightModeColor?.also {
                    // If the light id fails to resolve, the exception skips the dark assignment
                    // too, so a bad first id leaves both colours unchanged.
                    slidingUpPanelLayout.dragViewLightModeColor = ContextCompat.getColor(activity, it)
                }
                darkModeColor?.also {
                    slidingUpPanelLayout.dragViewDarkModeColor = ContextCompat.getColor(activity, it)
                }
            } catch (e: Exception) {
                e.printStackTrace()

                Log.e(
                    TAG,
                    e,
                    "setDragViewMainColorsResource failed",
                    LogData().apply {
                        add("lightModeColor", lightModeColor)
                        add("darkModeColor", darkModeColor)
                    }
                )
            }

            return this
        }

        /**
         * These panel colours become the background of the content area when onColorModeChange
         * runs.
         */
        fun setPanelMainColors(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            lightModeColor?.also {
                slidingUpPanelLayout.panelLightModeColor = it
            }
            darkModeColor?.also {
                slidingUpPanelLayout.panelDarkModeColor = it
            }

            return this
        }

        fun setPanelMainColorsResource(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            try {
                lightModeColor?.also {
                    slidingUpPanelLayout.panelLightModeColor = ContextCompat.getColor(activity, it)
                }
                darkModeColor?.also {
                    slidingUpPanelLayout.panelDarkModeColor = ContextCompat.getColor(activity, it)
                }
            } catch (e: Exception) {
                e.printStackTrace()

                Log.e(
                    TAG,
                    e,
                    "setPanelMainColorsResource failed",
                    LogData().apply {
                        add("lightModeColor", lightModeColor)
                        add("darkModeColor", darkModeColor)
                    }
                )
            }

            return this
        }

        /**
         * The border colour is used only while the state is COLLAPSED. In every other state the
         * stroke is drawn transparent.
         */
        fun setDraggingBorderColor(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            lightModeColor?.also {
                slidingUpPanelLayout.draggingBorderLightModeColor = it
            }
            darkModeColor?.also {
                slidingUpPanelLayout.draggingBorderDarkModeColor = it
            }

            return this
        }

        fun setDraggingBorderColorResource(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            try {
                lightModeColor?.also {
                    slidingUpPanelLayout.draggingBorderLightModeColor = ContextCompat.getColor(activity, it)
                }
                darkModeColor?.also {
                    slidingUpPanelLayout.draggingBorderDarkModeColor = ContextCompat.getColor(activity, it)
                }
            } catch (e: Exception) {
                e.printStackTrace()

                Log.e(
                    TAG,
                    e,
                    "setDraggingBorderColorResource failed",
                    LogData().apply {
                        add("lightModeColor", lightModeColor)
                        add("darkModeColor", darkModeColor)
                    }
                )
            }

            return this
        }

        /**
         * navigationMargin is stored separately from the bottom margin and replaces it as the
         * margin when openSlidingPanel is called while the panel is hidden. The margin is applied
         * at once to the drag background, the tap background and the sliding view.
         */
        fun setMarginInPx(bottomMargin: Int, navigationMargin: Int): Builder {
            slidingUpPanelLayout.bottomMargin = bottomMargin
            slidingUpPanelLayout.navigationHeight = navigationMargin
            slidingUpPanelLayout.updateBottomMargin()

            return this
        }

        fun setMarginInDp(bottomMargin: Int): Builder {
            // The pixel value is stored right away, before the queued margin update below runs.
            // This matters because setPanelSize subtracts it from the screen height during
            // build().
            slidingUpPanelLayout.bottomMargin = bottomMargin.dpToPx()
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    (binding.draggableBackgroundView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                        bottomMargin.dpToPx()
                    (binding.background.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                        bottomMargin.dpToPx()
                    (binding.slidingView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                        bottomMargin.dpToPx()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(
                        TAG,
                        e,
                        "setBottomMarginInDp failed",
                        LogData().add("bottomMargin", bottomMargin)
                    )
                }
            }

            return this
        }

        fun setDraggingHeightInPx(height: Int): Builder {
            // The height is clamped to at least 45 dp in pixels. For example, 30 px on a 2x screen
            // becomes 90 px, while 200 px stays 200 px. The same height goes to the stored field
            // and to both drag views.
            val targetHeight = if (height > 45.dpToPx()) height else 45.dpToPx()
            slidingUpPanelLayout.draggingHeight = targetHeight
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    binding.draggableBackgroundView.layoutParams.height = targetHeight

                    binding.dragView.draggableView.layoutParams.height = targetHeight
                } catch (e: Exception) {
                    e.printStackTrace()

                    Log.e(
                        TAG,
                        e,
                        "setDraggingHeightInPx failed",
                        LogData().add("height", height)
                    )
                }
            }

            return this
        }

        fun setDraggingHeightInDp(height: Int): Builder {
            // The clamp is done after converting to pixels. For example, an input of 20 becomes
            // 45.dpToPx(), and an input of 60 becomes 60.dpToPx().
            val targetHeight = if (height.dpToPx() > 45.dpToPx()) height.dpToPx() else 45.dpToPx()
            slidingUpPanelLayout.draggingHeight = targetHeight
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    binding.draggableBackgroundView.layoutParams.height = targetHeight
                    binding.dragView.draggableView.layoutParams.height = targetHeight
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(
                        TAG,
                        e,
                        "setDraggingHeightInDp failed",
                        LogData().add("height", height)
                    )
                }
            }

            return this
        }

        fun setMaxPanelContentWidthInPx(maxContentSize: Int): Builder {
            // The fixed width and the width ratio exclude each other: setting one clears the
            // other. setPanelSize then uses whichever is non-null.
            slidingUpPanelLayout.maxPanelContentWidthRatio = null
            // The width can never fall below minContentSize dp. On a 2x screen, for example, 120
            // px is raised to 200 px. setPanelSize still caps the result at internalPanelMaxValue.
            slidingUpPanelLayout.maxPanelContentWidth = if (
                maxContentSize < slidingUpPanelLayout.minContentSize.dpToPx()
            ) slidingUpPanelLayout.minContentSize.dpToPx() else maxContentSize
            return this
        }

        fun setMaxPanelContentWidthInDp(maxContentSize: Int): Builder {
            slidingUpPanelLayout.maxPanelContentWidthRatio = null
            // Clamping happens in dp, before conversion. An input of 80 becomes minContentSize
            // (100) and then converts to 100.dpToPx().
            slidingUpPanelLayout.maxPanelContentWidth = (if (
                maxContentSize < slidingUpPanelLayout.minContentSize
            ) slidingUpPanelLayout.minContentSize else maxContentSize).dpToPx()
            return this
        }

        fun setMaxPanelContentWidthRatio(ratio: Float): Builder {
            slidingUpPanelLayout.maxPanelContentWidth = null
            // Out-of-range ratios are clamped. For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
            slidingUpPanelLayout.maxPanelContentWidthRatio = ratio.coerceIn(0f, 1f)
            return this
        }

        fun setMaxPanelContentHeightInPx(maxContentSize: Int): Builder {
            slidingUpPanelLayout.maxPanelContentHeightRatio = null
            slidingUpPanelLayout.maxPanelContentHeight = if (
                maxContentSize < slidingUpPanelLayout.minContentSize.dpToPx()
            ) slidingUpPanelLayout.minContentSize.dpToPx() else maxContentSize
            return this
        }

        fun setMaxPanelContentHeightInDp(maxContentSize: Int): Builder {
            slidingUpPanelLayout.maxPanelContentHeightRatio = null
            slidingUpPanelLayout.maxPanelContentHeight = (if (
                maxContentSize < slidingUpPanelLayout.minContentSize
            ) slidingUpPanelLayout.minContentSize else maxContentSize).dpToPx()
            return this
        }

        fun setMaxPanelContentHeightRatio(ratio: Float): Builder {
            slidingUpPanelLayout.maxPanelContentHeight = null
            slidingUpPanelLayout.maxPanelContentHeightRatio = ratio.coerceIn(0f, 1f)
            return this
        }

        /**
         * The pixel size is stored as given. It sets the stroke width and the top layer inset of
         * the drag drawables in setBorder and onColorModeChange.
         */
        fun setBorderSizeInPx(borderSize: Int): Builder {
            slidingUpPanelLayout.draggingBorderSize = borderSize

            return this
        }

        fun setBorderSizeInDp(borderSize: Float): Builder {
            // If a positive dp size converts to 0 px, 1 px is used instead so the border still
            // shows. Zero or negative sizes pass through unchanged.
            slidingUpPanelLayout.draggingBorderSize = if (
                borderSize > 0 && borderSize.dpToPx() == 0
            ) 1 else borderSize.dpToPx()

            return this
        }

        fun setBackgroundAlpha(alpha: Float): Builder {
            // The alpha is clamped to 0..1 and only read once, when build() creates the touch
            // listener.
            slidingUpPanelLayout.outOfBoxAlpha = alpha.coerceIn(0f, 1f)

            return this
        }

        /**
         * Both listeners are only handed to the touch listener at build(). The state listener runs
         * after the internal state bookkeeping in internalPanelStateListener.
         */
        fun setPanelHeightListener(listener: (Int) -> Unit): Builder {
            slidingUpPanelLayout.panelHeightListener = listener

            return this
        }

        fun setPanelStateListener(listener: (SlidingState) -> Unit): Builder {
            slidingUpPanelLayout.panelStateListener = listener

            return this
        }

        /**
         * checkBeforeOpen defaults to a lambda that returns true. Together with executeCheck it is
         * passed as-is to the touch listener.
         */
        fun setCheckBeforeOpen(function: () -> Boolean): Builder {
            slidingUpPanelLayout.checkBeforeOpen = function
            return this
        }

        fun setExecuteCheck(function: () -> Unit): Builder {
            slidingUpPanelLayout.executeCheck = function
            return this
        }

        /**
         * The ratio is not clamped here and is passed unchanged to the touch listener.
         */
        fun setExpandedRatio(ratio: Float): Builder {
            slidingUpPanelLayout.expandedRatio = ratio

            return this
        }

        fun isSquareSize(value: Boolean): Builder {
            slidingUpPanelLayout.isSquareSize = value

            return this
        }

        /**
         * When true, the content-area handle is shown and the drag-strip handle is hidden, the
         * content gets a small elevation, and the drag height is left out of the height comparison
         * in setPanelSize.
         */
        fun hideDraggingViewForContent(boolean: Boolean): Builder {
            slidingUpPanelLayout.hideDraggingViewForContent = boolean

            return this
        }

        /**
         * The order of these calls matters. setViews queues the initial view setup.
         * initializeActions must run before onScreenSizeChanged so that the touch listener exists
         * to receive the updated size. The init flags force the colour and size code to run even
         * when the values match the stored ones.
         */
        fun build(): SlidingUpPanelLayout {
            slidingUpPanelLayout.setViews()
            slidingUpPanelLayout.initializeActions()
            slidingUpPanelLayout.setBorder()
            slidingUpPanelLayout.onColorModeChange(slidingUpPanelLayout.currentColorMode == 1, null, true)
            slidingUpPanelLayout.onScreenSizeChanged(
                activity.resources.configuration.screenWidthDp.dpToPx(),
                activity.resources.configuration.screenHeightDp.dpToPx(),
                init = true
            )

            slidingUpPanelLayout.updateDependentViews?.invoke(slidingUpPanelLayout)

            return slidingUpPanelLayout
        }
    }

    /**
     * Assigned only in initializeActions. Every public method checks isInitialized before using
     * it, because calls can arrive before build().
     */
    private lateinit var touchListener: SlidingTouchListener
    private var isHide = false
        set(value) {
            if (::touchListener.isInitialized) {
                touchListener.isHide = value
            }
            field = value
        }

    /**
     * Each of these lookups expects the binding's backgrounds to be layer lists that contain
     * GradientDrawable layers with these ids. If one is missing or has a different type, the cast
     * fails and so does construction.
     */
    private val draggingBorderShape =
        (binding.dragView.draggableView.background as LayerDrawable).findDrawableByLayerId(
            R.id.draggable_border
        ) as GradientDrawable
    private val draggingContentShape =
        (binding.dragView.draggableView.background as LayerDrawable).findDrawableByLayerId(
            R.id.draggable_content
        ) as GradientDrawable
    private val topCircleBackgroundLayerDrawable =
        binding.dragView.draggingTopCircleBackground.background as LayerDrawable
    private val topCircleBackgroundBorderShape =
        topCircleBackgroundLayerDrawable.findDrawableByLayerId(
            R.id.dragging_circle_border
        ) as GradientDrawable
    private val topCircleBackgroundContentShape =
        topCircleBackgroundLayerDrawable.findDrawableByLayerId(
            R.id.dragging_circle_content
        ) as GradientDrawable
    private val topCircleLayerDrawable = binding.dragView.draggingTopCircle.background as LayerDrawable
    private val topCircleContentShape =
        topCircleLayerDrawable.findDrawableByLayerId(
            R.id.dragging_circle_content
        ) as GradientDrawable
    private val topCircleBorderShape =
        topCircleLayerDrawable.findDrawableByLayerId(
            R.id.dragging_circle_border
        ) as GradientDrawable
    private val draggingBackgroundDrawable = binding.draggableBackgroundView.background as LayerDrawable
    private val draggingBackgroundBorderShape =
        draggingBackgroundDrawable.findDrawableByLayerId(
            R.id.draggable_border
        ) as GradientDrawable
    private val draggingBackgroundContentShape =
        draggingBackgroundDrawable.findDrawableByLayerId(
            R.id.draggable_content
        ) as GradientDrawable
    private val draggingDrawable = (binding.dragView.draggableView.background as LayerDrawable)

    /**
     * The coroutine behind the current icon pulse, or null. The scale animators check whether it
     * is active, so they stop moving the icon once the pulse has been cancelled.
     */
    private var scaleJob: Job? = null
    private var updateDependentViews: ((SlidingUpPanelLayout) -> Unit)? = null

    private var dragViewLightModeColor = "#FFFFFF".toColorInt()
    private var dragViewDarkModeColor = "#272727".toColorInt()
    private var panelLightModeColor = "#FFFFFF".toColorInt()
    private var panelDarkModeColor = "#272727".toColorInt()
    private var draggingBorderLightModeColor = "#000000".toColorInt()
    private var draggingBorderDarkModeColor = "#000000".toColorInt()

    private var draggingIconActiveColor = "#0d61b5".toColorInt()
    internal var currentDraggingIconColorFilter: ColorFilter? = null

    /**
     * 0 for light, 1 for dark. It starts as light until setInitialColorMode or onColorModeChange
     * changes it.
     */
    private var currentColorMode = 0

    var hideDraggingViewForContent = true
        private set
    private var expandedRatio = .75f
    /**
     * The last known screen size, which onScreenSizeChanged uses to ignore repeated calls with the
     * same dimensions.
     */
    private var currentScreenWidth = activity.screenWidth
    private var currentScreenHeight = activity.screenHeight
    private var hasInternet = true
    /**
     * Upper bound in pixels for both panel dimensions in setPanelSize. It also sets the size
     * threshold for a large screen there.
     */
    private val internalPanelMaxValue = 460.dpToPx()
    /**
     * This minimum is in dp, and every use converts it with dpToPx.
     */
    private var minContentSize = 100
    var currentSlidingState = SlidingState.UNDEFINED
        private set
    private var isSquareSize = false
    private var navigationHeight = 0
    private var maxPanelContentHeight: Int? = null
    private var maxPanelContentHeightRatio: Float? = null
    private var maxPanelContentWidth: Int? = null
    private var maxPanelContentWidthRatio: Float? = null
    /**
     * A placeholder width and height in pixels until setPanelSize replaces them. This pair is what
     * the touch listener receives as the content size.
     */
    private var layoutSize = Pair(
        first = 500.dpToPx(),
        second = 500.dpToPx()
    )
    private var bottomMargin = 0
    /**
     * The default is half a dp, or 1 px on screens where that converts to 0.
     */
    private var draggingBorderSize = if (0.5.dpToPx() != 0) 0.5.dpToPx() else 1
    private var outOfBoxAlpha = .8f
    private var panelHeightListener: ((Int) -> Unit)? = null
    private var panelStateListener: ((SlidingState) -> Unit)? = null
    private var executeCheck: (() -> Unit)? = null
    internal var draggingIconHeight = 70.dpToPx()
    var draggingHeight = 45.dpToPx()
        private set
    /**
     * Updated only to COLLAPSED or EXPANDED by internalPanelStateListener, so it keeps the last
     * settled state while a drag is in progress.
     */
    var lastFullState = SlidingState.COLLAPSED

    /**
     * Length of one half-pulse in milliseconds. Each pulse step in startScaleLogoAnimation waits
     * this long plus 10 ms.
     */
    private var scaleDuration: Long = 700

    /**
     * Grows the icon container from 100% to 115%, using the same value for X and Y. Updates are
     * dropped when no pulse job is active, so an animator cancelled late cannot leave the icon
     * scaled.
     */
    private val logoScaleAnimationLarge = ValueAnimator.ofFloat(1.00f, 1.15f).apply {
        duration = scaleDuration
        addUpdateListener {
            if (scaleJob?.isActive != true) {
                return@addUpdateListener
            }

            (it.animatedValue as? Float)?.let { scaleX ->
                binding.roundImageContainer.scaleX = scaleX
                binding.roundImageContainer.scaleY = scaleX
            }
        }
    }
    /**
     * The reverse step, from 115% back to 100%, with the same guard on the pulse job.
     */
    private val logoScaleAnimationNormal = ValueAnimator.ofFloat(1.15f, 1.00f).apply {
        duration = scaleDuration
        addUpdateListener {
            if (scaleJob?.isActive != true) {
                return@addUpdateListener
            }

            (it.animatedValue as? Float)?.let { scaleX ->
                binding.roundImageContainer.scaleX = scaleX
                binding.roundImageContainer.scaleY = scaleX
            }
        }
    }

    /**
     * Handed to the touch listener as its state callback. A repeated state is ignored. For a new
     * state it sets the border strokes to the mode's border colour when COLLAPSED and to
     * transparent otherwise, records settled states in lastFullState, stores the state and then
     * notifies the user listener.
     */
    private val internalPanelStateListener: (SlidingState) -> Unit = { state: SlidingState ->
        if (state != currentSlidingState) {
            val color = if (state == COLLAPSED) {
                if (currentColorMode == 1) {
                    draggingBorderDarkModeColor
                } else {
                    draggingBorderLightModeColor
                }
            } else {
                Color.TRANSPARENT
            }
            CoroutineScope(Dispatchers.Main).launch {
                draggingBackgroundBorderShape.setStroke(draggingBorderSize, color)
                draggingBorderShape.setStroke(draggingBorderSize, color)
                topCircleBorderShape.setStroke(getBorderSize(), color)
            }

            if (state == COLLAPSED || state == EXPANDED) {
                lastFullState = state
            }

            currentSlidingState = state
            panelStateListener?.invoke(currentSlidingState)
        }
    }
    /**
     * Defaults to allowing every open. The Builder can replace it before build().
     */
    private var checkBeforeOpen: () -> Boolean = { true }

    init {
        // Runs when the Builder creates the instance, so the panel is in the view tree before any
        // setter or build() has been called.
        parent.addView(binding.root, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    fun onColorModeChange(isDarkMode: Boolean, valueAnimator: ValueAnimator? = null) {
        // The public entry point always passes init = false, so a call with the current mode only
        // starts the given animator.
        onColorModeChange(isDarkMode, valueAnimator, false)
    }

    fun onConnectionChanged(connectionAvailable: Boolean) {
        // Repeated reports of the same connection state are ignored.
        if (hasInternet == connectionAvailable) {
            return
        }

        hasInternet = connectionAvailable
        if (!connectionAvailable) {
            // Losing the connection stops any running pulse and puts the saved icon colour back.
            scaleJob?.cancel()
            scaleJob = null

            currentDraggingIconColorFilter?.let {
                binding.roundImage.colorFilter = it
            }
        }
    }

    fun onScreenSizeChanged(width: Int, height: Int) {
        // Public entry point that skips the work when the size has not changed.
        onScreenSizeChanged(width, height, false)
    }

    fun hide() {
        // Calling it again while already hidden does nothing. Setting isHide also updates the
        // touch listener through the property's setter.
        if (isHide) {
            return
        }

        isHide = true
        CoroutineScope(Dispatchers.Main).launch {
            // Turns off clicks on both drag surfaces, then asks the touch listener to close the
            // panel.
            binding.dragView.draggableView.isClickable = false
            binding.draggableBackgroundView.isClickable = false

            if (::touchListener.isInitialized) {
                touchListener.callClosePanel()
            }
        }
    }

    fun show() {
        // This only makes the drag surfaces clickable again. It does not open the panel.
        if (!isHide) {
            return
        }

        isHide = false
        CoroutineScope(Dispatchers.Main).launch {
            binding.dragView.draggableView.isClickable = true
            binding.draggableBackgroundView.isClickable = true
        }
    }

    /**
     * Before build(), this only calls show(). Otherwise the container is placed at startPos, or at
     * bottomMargin plus the listener's collapsed height when startPos is null. It is then made
     * visible, and its translationY is animated to endPos over the given duration.
     */
    fun animate(animationDuration: Long, startPos: Float? = null, endPos: Float = 0F) {
        if (!::touchListener.isInitialized) {
            show()
            return
        }

        val slidingViewY = startPos ?: (
                bottomMargin.toFloat() + touchListener.collapsedHeight
                )

        CoroutineScope(Dispatchers.Main).launch {
            binding.slidingViewContainer.y = slidingViewY
            binding.slidingViewContainer.visibility = VISIBLE

            ObjectAnimator.ofFloat(binding.slidingViewContainer, "translationY", endPos).apply {
                duration = animationDuration
                start()
            }
        }
    }

    /**
     * Like animate, but returns the animator without starting it, so the caller can start it or
     * combine it with others. Before build() it sets translationY to endPos, calls show(), logs a
     * warning and returns null.
     */
    fun getAnimate(startPos: Float? = null, endPos: Float = 0F): ObjectAnimator? {
        if (!::touchListener.isInitialized) {
            CoroutineScope(Dispatchers.Main).launch {
                binding.slidingViewContainer.translationY = endPos
            }

            show()

            Log.w(TAG, "Slider can not animate. Not initialized.")

            return null
        }

        val slidingViewY = startPos ?: (
                bottomMargin.toFloat() + touchListener.collapsedHeight
                )

        CoroutineScope(Dispatchers.Main).launch {
            binding.slidingViewContainer.y = slidingViewY
            binding.slidingViewContainer.visibility = VISIBLE
        }

        return ObjectAnimator.ofFloat(binding.slidingViewContainer, "translationY", endPos).apply {
            addListener(object : AnimatorListenerAdapter() {
                // On end or cancel, translationY is set to endPos, so the container finishes at
                // the target even when the animation is stopped early.
                override fun onAnimationEnd(animation: Animator) {
                    binding.slidingViewContainer.translationY = endPos
                }

                override fun onAnimationCancel(animation: Animator) {
                    binding.slidingViewContainer.translationY = endPos
                }
            })
        }
    }

    /**
     * When the panel is hidden, the margin used is navigationHeight instead of bottomMargin.
     * allowPointer is cleared before the listener is asked to open the panel.
     */
    fun openSlidingPanel() {
        if (!::touchListener.isInitialized) {
            Log.e(
                TAG,
                Exception("Not yet ready to call"),
                "openSlidingPanel. Missing touchListener"
            )
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            binding.dragView.draggableView.isClickable = true
            binding.draggableBackgroundView.isClickable = true
        }

        updateBottomMargin(if (isHide) navigationHeight else bottomMargin)
        touchListener.allowPointer = false
        touchListener.callOpenPanel()
    }

    fun closeSlidingPanel() {
        if (!::touchListener.isInitialized) {
            Log.e(
                TAG,
                Exception("Not yet ready to call"),
                "closeSlidingPanel. Missing touchListener"
            )
            return
        }

        // The drag surfaces are made unclickable only when the panel is hidden. Closing a visible
        // panel leaves them clickable so it can be dragged again.
        if (isHide) {
            CoroutineScope(Dispatchers.Main).launch {
                binding.dragView.draggableView.isClickable = false
                binding.draggableBackgroundView.isClickable = false
            }
        }

        // The default bottomMargin is restored here, undoing the navigationHeight margin that
        // openSlidingPanel may have applied.
        updateBottomMargin()
        touchListener.allowPointer = false
        touchListener.callClosePanel()
    }

    /**
     * Each null argument leaves that part of the icon unchanged. With saveColor = false the tint
     * is temporary, which is how the pulse applies its active colour while keeping the saved
     * resting filter for later restoration.
     */
    fun setDragViewIcon(
        drawableResource: Int?,
        offset: Int?,
        color: Int? = null,
        spacing: Int = 0,
        saveColor: Boolean = true
    ) {
        if (!::touchListener.isInitialized) {
            Log.e(
                TAG,
                Exception("Not yet ready to call"),
                "setDragViewIcon. Missing touchListener"
            )
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            drawableResource?.let { resource ->
                binding.roundImage.setImageResource(resource)
                binding.roundImage.setPadding(spacing, spacing, spacing, spacing)
                binding.roundImage.visibility = VISIBLE
            }

            color?.let { iconColor ->
                binding.roundImage.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY)
                if (saveColor) {
                    currentDraggingIconColorFilter = binding.roundImage.colorFilter
                }
            }

            offset?.let {
                binding.roundImageContainer.translationY = it.toFloat()
            }
        }
    }

    /**
     * Returns -1 before build(). Otherwise it is the sliding view's height minus the collapsed
     * height, falling back to layoutSize.second when that is negative. For example, a view of 0 px
     * with a collapsed height of 90 px gives layoutSize.second.
     */
    fun getPanelExpandedHeight(): Int {
        if (!::touchListener.isInitialized) {
            return -1
        }

        val value = binding.slidingView.height - touchListener.collapsedHeight
        return if (value < 0) layoutSize.second else value
    }

    /**
     * The view is added on the main dispatcher with MATCH_PARENT in both directions.
     */
    fun addPanelView(view: View) {
        CoroutineScope(Dispatchers.Main).launch {
            binding.panelContent.addView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    /**
     * Any earlier pulse is cancelled first. A new pulse starts only when the panel is COLLAPSED
     * and a connection is available, and otherwise the call just stops the animation.
     */
    fun startScaleLogoAnimation(clickCallback: () -> Unit) {
        scaleJob?.cancel()
        scaleJob = null

        if (currentSlidingState == COLLAPSED && hasInternet) {
            // After 200 ms this coroutine tints the icon with the active colour, but only if the
            // pulse job is still active. It can check this because scaleJob is assigned just
            // below, before the delay finishes.
            CoroutineScope(Dispatchers.Main).launch {
                logoScaleAnimationLarge.cancel()
                logoScaleAnimationNormal.cancel()

                delay(200)
                if (scaleJob?.isActive != true) {
                    return@launch
                }
                setDragViewIcon(
                    drawableResource = null,
                    offset = null,
                    color = draggingIconActiveColor,
                    spacing = 0,
                    saveColor = false
                )
            }

            // Makes the icon clickable and runs three grow-and-shrink cycles, waiting 710 ms after
            // each step, which is about 4.3 s in total. A click runs the callback and cancels this
            // job.
            scaleJob = CoroutineScope(Dispatchers.Main).launch {
                val scaleDelay: Long = scaleDuration + 10
                binding.roundImage.isClickable = true
                binding.roundImage.setOnClickListener {
                    clickCallback.invoke()

                    this.cancel()
                }

                repeat(3) {
                    logoScaleAnimationLarge.start()
                    delay(scaleDelay)
                    // Each wait is followed by a cancellation check, so a cancel stops the loop at
                    // the next step and does not start another animator.
                    ensureActive()

                    logoScaleAnimationNormal.start()
                    delay(scaleDelay)
                    ensureActive()
                }
            }.also { job ->
                job.invokeOnCompletion { cause ->
                    if (cause == null) {
                        Log.i("DetectQrEvent", "Permanent Mode ignored")
                    }

                    currentDraggingIconColorFilter?.let {
                        binding.roundImage.colorFilter = it
                    }

                    binding.roundImageContainer.scaleX = 1f
                    binding.roundImageContainer.scaleY = 1f
                    binding.roundImage.setOnClickListener { }
                    binding.roundImage.isClickable = false
                    binding.roundImageContainer.invalidate()
                }
            }
        }
    }

    /**
     * Cancelling triggers the pulse job's completion handler, which resets the icon.
     */
    fun cancelScaleLogoAnimation() {
        scaleJob?.cancel()
        scaleJob = null
    }

    /**
     * After setPanelSize the width is at most internalPanelMaxValue, so this can only be true on
     * screens no wider than that limit.
     */
    fun isScannerFullWidth(): Boolean {
        return layoutSize.first >= activity.screenWidth
    }

    /**
     * Applies the margin to the drag background, the tap background and the sliding view. If any
     * of them lacks margin layout params, the cast throws, and the error is caught and logged.
     */
    private fun updateBottomMargin(margin: Int = bottomMargin) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                (binding.draggableBackgroundView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = margin
                (binding.background.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = margin
                (binding.slidingView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = margin
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    TAG,
                    e,
                    "setBottomMarginInPx failed",
                    LogData().add("bottomMargin", margin)
                )
            }
        }
    }

    private fun initializeActions() {
        // Returns early once the listener exists, so a second call cannot replace the listener or
        // its touch handlers.
        if (::touchListener.isInitialized) {
            return
        }

        // Must run before the listener is created, because layoutSize is one of its constructor
        // arguments.
        setPanelSize()

        touchListener = SlidingTouchListener(
            activity,
            binding,
            layoutSize,
            draggingHeight,
            bottomMargin,
            navigationHeight,
            draggingBorderSize,
            outOfBoxAlpha,
            expandedRatio,
            panelHeightListener,
            internalPanelStateListener,
            hideDraggingViewForContent,
            checkBeforeOpen,
            executeCheck
        )
        // One listener handles touches on both the drag strip and the drag background.
        binding.dragView.draggableView.setOnTouchListener(touchListener)
        // The flag is compared with false, so a null value counts as enabled.
        binding.dragView.draggableView.isClickable = SlitteApp.isEnableSlidingQrScanner != false
        // A tap on the area outside the panel goes to the listener and resets the margin to
        // bottomMargin.
        binding.background.setOnClickListener {
            touchListener.outOfBoxClick()
            updateBottomMargin()
        }
        binding.draggableBackgroundView.setOnTouchListener(touchListener)
        binding.draggableBackgroundView.isClickable = SlitteApp.isEnableSlidingQrScanner != false
    }

    private fun setPanelSize() {
        // Computes the panel's pixel size from the screen size minus the bottom margin. On large
        // or short screens the height ratio is 0.75, unless a width ratio of at least 0.75 was
        // set. Both dimensions are raised to at least minContentSize dp and capped at
        // internalPanelMaxValue, and square or wide-limited layouts narrow the width.
        var height = activity.screenHeight - bottomMargin
        var width = activity.screenWidth
        val extraHeight = 80.dpToPx()

        val isScreenLarge = (
                height >= internalPanelMaxValue
                        && width >= internalPanelMaxValue
                )
        val isLimitedScreen = (height <= 400.dpToPx())
        // Example, taking 1 dp as 1 px: a 1080 x 2000 screen with no ratios counts as large, so
        // the height ratio is 0.75 and the scaled size is 1080 x 1500. Both are capped at 460, and
        // the result is 460 x 460.
        val viewWidthLimit = 0.75f.takeIf { (isScreenLarge || isLimitedScreen) && (maxPanelContentWidthRatio ?: 0F) < 0.75f }

        val contentHeightLimit = height * (viewWidthLimit ?: maxPanelContentHeightRatio ?: 1F)
        if (extraHeight + height < contentHeightLimit.toInt()) {
            height += extraHeight
        }

        val widthRatio = maxPanelContentWidthRatio ?: 1F
        val heightRatio = viewWidthLimit ?: maxPanelContentHeightRatio ?: 1F
        val scaledWidth = (width * widthRatio).toInt()
        val scaledHeight = (height * heightRatio).toInt()
        val heightCompress =
            if (scaledHeight < minContentSize.dpToPx()) minContentSize.dpToPx() else scaledHeight
        val widthCompress =
            if (scaledWidth < minContentSize.dpToPx()) minContentSize.dpToPx() else scaledWidth
        val widthLimit = min(maxPanelContentWidth ?: widthCompress, internalPanelMaxValue)
        val heightLimit = min(maxPanelContentHeight ?: heightCompress, internalPanelMaxValue)

        if (widthLimit < width) {
            width = widthLimit
        }

        // The height is only reduced to the limit when that limit, plus the drag height when the
        // drag view stays visible, fits in the available height.
        if ((if (hideDraggingViewForContent) 0 else draggingHeight) + heightLimit < height) {
            height = heightLimit
        }

        val squareSize = if (width < height) width else height

        // Square mode uses the shorter side for both dimensions. Otherwise, on large or short
        // screens, a width greater than the height is reduced to the height.
        if (isSquareSize) {
            width = squareSize
        } else if (width > height && (isLimitedScreen || isScreenLarge)) {
            width = height
        }

        layoutSize = Pair(first = width, second = if (isSquareSize) squareSize else height)
    }

    /**
     * @param init boolean flag indicating if the method is called during initialization
     */
    private fun onColorModeChange(isDarkMode: Boolean, valueAnimator: ValueAnimator? = null, init: Boolean = false) {
        // If the mode is unchanged and this is not the first call, only the caller's animator is
        // started, so its animation still runs without recolouring anything.
        if ((if (isDarkMode) 1 else 0) == currentColorMode
            && !init
        ) {
            if (valueAnimator != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    valueAnimator.start()
                }
            }

            return
        }

        currentColorMode = if (isDarkMode) 1 else 0
        val dragViewColor = if (isDarkMode) dragViewDarkModeColor else dragViewLightModeColor
        val panelColor = if (isDarkMode) panelDarkModeColor else panelLightModeColor
        // The border is visible only in COLLAPSED, matching internalPanelStateListener.
        val draggingBorderColor = if (currentSlidingState == COLLAPSED) {
            if (isDarkMode) {
                draggingBorderDarkModeColor
            } else {
                draggingBorderLightModeColor
            }
        } else Color.TRANSPARENT

        ContextCompat.getDrawable(activity, R.drawable.sliding_icon_background)?.apply {
            setColorFilter(PorterDuffColorFilter(dragViewColor, PorterDuff.Mode.SRC_ATOP))
        }

        CoroutineScope(Dispatchers.Main).launch {
            draggingBackgroundBorderShape.setStroke(draggingBorderSize, draggingBorderColor)
            draggingBorderShape.setStroke(draggingBorderSize, draggingBorderColor)

            if (valueAnimator != null) {
                // The animation always runs from the other mode's drag colour to the new one. It
                // fades all four drag content shapes together, and the caller's animator is played
                // alongside it using the navigation animation duration from resources.
                val startColor = if (isDarkMode) dragViewLightModeColor else dragViewDarkModeColor

                ValueAnimator.ofObject(ArgbEvaluator(), startColor, dragViewColor).apply {
                    addUpdateListener { v ->
                        draggingBackgroundContentShape.setColor(v.animatedValue as Int)
                        draggingContentShape.setColor(v.animatedValue as Int)
                        topCircleContentShape.setColor(v.animatedValue as Int)
                        topCircleBackgroundContentShape.setColor(v.animatedValue as Int)
                    }
                }.also { colorAnimation ->
                    val animatorSet = AnimatorSet()
                    animatorSet.playTogether(arrayListOf<Animator>(colorAnimation, valueAnimator))
                    animatorSet.duration =
                        activity.resources.getInteger(R.integer.navigation_animation_duration).toLong()
                    animatorSet.start()
                }
            } else {
                draggingBackgroundContentShape.setColor(dragViewColor)
                draggingContentShape.setColor(dragViewColor)
                topCircleContentShape.setColor(dragViewColor)
                topCircleBackgroundContentShape.setColor(dragViewColor)
            }

            // The circle's stroke uses getBorderSize, while the two drag strip drawables above use
            // draggingBorderSize directly.
            topCircleBorderShape.setStroke(getBorderSize(), draggingBorderColor)

            binding.panelContent.setBackgroundColor(panelColor)
        }
    }

    private fun setBorder() {
        try {
            val borderSize = getBorderSize()

            CoroutineScope(Dispatchers.Main).launch {
                // The content layer at index 1 is inset by the border size on the left, top and
                // right, and not at the bottom, so the border shows around the top of the circle.
                // The drag strip drawables are inset only at the top, by draggingBorderSize.
                topCircleLayerDrawable.setLayerInset(1, borderSize, borderSize, borderSize, 0)
                topCircleBorderShape.setStroke(borderSize, if (currentSlidingState == COLLAPSED) {
                    if (currentColorMode == 0) {
                        draggingBorderLightModeColor
                    } else {
                        draggingBorderDarkModeColor
                    }
                } else {
                    Color.TRANSPARENT
                })
                topCircleBackgroundLayerDrawable.setLayerInset(1, borderSize, borderSize, borderSize, 0)
                topCircleBackgroundBorderShape.setStroke(borderSize, Color.TRANSPARENT)
                draggingBackgroundDrawable.setLayerInset(1, 0, draggingBorderSize, 0, 0)
                draggingDrawable.setLayerInset(1, 0, draggingBorderSize, 0, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()

            Log.e(
                TAG,
                e,
                "setBorder failed"
            )
        }
    }

    private fun getBorderSize(): Int {
        // On API 23 and below the circle border is one pixel wider than draggingBorderSize. On
        // later versions it is the same.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            draggingBorderSize + 1
        } else {
            draggingBorderSize
        }
    }

    private fun setViews() {
        // Queued on the main dispatcher. It reads hideDraggingViewForContent when the coroutine
        // runs, so it sees the value set on the Builder.
        CoroutineScope(Dispatchers.Main).launch {
            // Set the initial Y-position of the slidingViewContainer
            binding.slidingViewContainer.y = 900.dpToPx().toFloat()

            // Apply elevation to the panelContent if hideDraggingViewForContent is true
            binding.panelContent.elevation = if (hideDraggingViewForContent) 2.dpToPx().toFloat() else 0F
            binding.panelContent.isClickable = false
            binding.panelContent.requestLayout()

            // Show the panelHandle based on the hideDraggingViewForContent flag
            binding.panelHandle.visibility = if (hideDraggingViewForContent) VISIBLE else GONE
            binding.panelHandle.requestLayout()

            // Show the draggingHandle based on the hideDraggingViewForContent flag
            binding.dragView.draggingHandle.visibility = if (hideDraggingViewForContent) GONE else VISIBLE
            binding.dragView.draggingHandle.requestLayout()

            // Hide the round image initially
            binding.roundImage.visibility = GONE
        }
    }

    private fun onScreenSizeChanged(width: Int, height: Int, init: Boolean = false) {
        // A repeated size is ignored unless init is set. build() passes init so the first size is
        // always applied.
        if (currentScreenHeight == height && currentScreenWidth == width && !init) {
            return
        }

        currentScreenHeight = height
        currentScreenWidth = width

        // Recomputes layoutSize and sends it, with the new height, to the touch listener if one
        // exists. Before build(), only the panel size is updated.
        setPanelSize()
        if (::touchListener.isInitialized) {
            touchListener.updateContentSize(layoutSize, currentScreenHeight)
        }
    }

    companion object {
        private const val TAG = "SlidingUpPanelLayout"
    }
}
