/*
 * Drives a bottom sliding panel, moving binding.slidingView between a collapsed y and an expanded
 * y in response to touches and to programmatic open and close calls. Every secondary visual
 * (background dim, round icon alpha, handle alpha, top circle position, dragging background
 * height) is derived from the resulting panel height by the calculate helpers. onTouch records the
 * start point on ACTION_DOWN, makes the panel follow the finger on ACTION_MOVE, and on ACTION_UP
 * either hands off to a height check or settles the state. callOpenPanel, callClosePanel and
 * outOfBoxClick launch one animator per visual element, each kept in its own field so a later
 * request can cancel it, with durations scaled by how far the panel already is from its target.
 * Every state change goes through updateInternalSlidingState, and SYSTEM_DRAGGING, set while the
 * position animation runs, makes touches pass through untouched.
 */
package com.example.paneltest.listener

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import androidx.core.view.isVisible
import com.Renrivo.android.extensions.dpToPx
import com.Renrivo.android.extensions.orientationMode
import com.Renrivo.android.extensions.screenHeight
import com.Renrivo.android.extensions.screenWidth
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.databinding.SlidingUpPanelLayoutBinding
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout.SlidingState
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Attached as the touch listener of the dragging area; layoutSize.second is the full panel height,
 * collapsedHeight the visible part when closed, and checkBeforeOpen gates opening while
 * executeCheck runs when that gate refuses.
 */
class SlidingTouchListener(
    private val activity: Activity,
    internal val binding: SlidingUpPanelLayoutBinding,
    private var layoutSize: Pair<Int, Int>,
    private var draggingHeight: Int,
    private var bottomMargin: Int,
    private var navigationHeight: Int,
    private var borderSize: Int,
    private var outOfBoxAlpha: Float,
    private var expandedRatio: Float,
    internal var panelHeightListener: ((Int) -> Unit)? = null,
    private val panelStateListener: (SlidingUpPanelLayout.SlidingState) -> Unit,
    private var hideDraggingViewForContent: Boolean,
    private val checkBeforeOpen: () -> Boolean,
    private var executeCheck: (() -> Unit)?
) : View.OnTouchListener {

    /**
     * Holds the last MotionEvent action handled (DOWN, MOVE or UP); ACTION_UP uses it to tell a
     * tap from a drag, and the animations reset it to ACTION_UP.
     */
    private var lastState = 0
    /**
     * Scales the full panel height by expandedRatio, e.g. a layoutSize.second of 1000 with a ratio
     * of 0.5 gives 500.
     */
    internal fun getExpandedOffset(): Int {
        return (layoutSize.second * expandedRatio).toInt()
    }

    /**
     * Computed once at construction from draggingHeight and the top container's layout params, so
     * later changes to those params do not change it.
     */
    val collapsedHeight = calculateCollapsesHeight()

    /**
     * Set on ACTION_DOWN; move and up events are ignored until then.
     */
    var allowPointer = false

    /**
     * Holds slidingView's y at ACTION_DOWN; ACTION_MOVE offsets it by the finger travel, and the
     * tap path of ACTION_UP derives the height from it.
     */
    private var initHeight = 0f
    /**
     * Raw screen y of the finger at ACTION_DOWN, the reference point for the finger travel in
     * ACTION_MOVE.
     */
    private var initPos = 0f
    private var clickTimeStart = 0L
    private var clickTimeEnd = 0L
    /**
     * A press counts as a click when down and up are at most 250 ms apart, e.g. 180 ms is a click
     * and 300 ms is not.
     */
    private fun isClicked() = clickTimeEnd - clickTimeStart <= 250
    /**
     * Result of checkBeforeOpen; it is only refreshed on ACTION_DOWN while collapsed or in
     * callOpenPanel, so in the other states it keeps the last answer.
     */
    private var isChecked = false

    /** Layout params of the sliding view */
    private val params: ViewGroup.LayoutParams = binding.slidingView.layoutParams
    /**
     * Starts as UNDEFINED and is set to COLLAPSED at the end of init, before any touch can arrive.
     */
    private var internalSlidingState = SlidingState.UNDEFINED
    var isInit: Boolean = SlitteApp.isEnableSlidingQrScanner() != false
    private var treeObserverJob: Job? = null
    /**
     * Gap in pixels between the round image container and the panel, used when placing the
     * container in init.
     */
    private val iconSpacing = 2.dpToPx()
    /**
     * Chooses the bottom offset in calculateExpandedY: navigationHeight when true, bottomMargin
     * otherwise.
     */
    var isHide: Boolean = false
    /**
     * The -1 values can never match a real screen size, so the first global layout pass always
     * starts the tree observer job.
     */
    private var lastScreenHeight = -1
    private var lastScreenWidth = -1
    private var lastScreenOrientation = -1
    /**
     * One animator field per visual element lets the matching cancel function stop the running one
     * before a new one is built.
     */
    private var currentIconAlphaAnimation: ValueAnimator? = null
    private var currentHandleAnimation: ValueAnimator? = null
    private var currentBackgroundAnimation: ValueAnimator? = null
    private var currentDraggingBackgroundAnimation: ValueAnimator? = null
    private var currentTopCircleAnimation: ValueAnimator? = null
    /**
     * Main-looper handler used for the delayed or posted top circle snaps;
     * cancelTopCircleAnimation clears all of its pending callbacks.
     */
    private val currentTopCircleAnimationHandler = Handler(Looper.getMainLooper())
    private var currentIconAnimationJob: Job? = null
    /**
     * Both durations are full-travel values that getAnimationDurationPercent shortens according to
     * the current panel offset.
     */
    private var backgroundAnimationDuration = 250L
    private var animationDuration = 250L

    init {
        // Global layout fires often, so the guard below skips work unless the screen height, width
        // or orientation changed since the last run.
        binding.slidingViewContainer.viewTreeObserver.addOnGlobalLayoutListener {
            if (lastScreenHeight == activity.screenHeight && lastScreenWidth == activity.screenWidth && lastScreenOrientation == activity.orientationMode)
                return@addOnGlobalLayoutListener
            // Cancels the previous observer job so only one runs at a time after repeated size
            // changes.
            treeObserverJob?.cancel()
            lastScreenHeight = activity.screenHeight
            lastScreenWidth = activity.screenWidth
            lastScreenOrientation = activity.orientationMode
            treeObserverJob = CoroutineScope(Dispatchers.Main).launch {
                observeTreeChange(this@SlidingTouchListener)
            }
            isInit = true
        }

        // Runs on the main thread because it changes layout params and view positions.
        CoroutineScope(Dispatchers.Main).launch {
            params.height = collapsedHeight
            (binding.panelContent.layoutParams as? MarginLayoutParams)?.let {
                // Pushes the content down by the panel's overhang (top container, border and, when
                // shown, the dragging view).
                it.topMargin = getPanelOverSize()
            }
            binding.panelContent.requestLayout()
            // A y of 0 means the container is still unplaced, so it is lifted above its parent by
            // the bottom margin and the dragging area minus the draggable view's minimum height
            // and the spacing; otherwise it is placed from the screen height downward.
            if (binding.roundImageContainer.y == 0f) {
                binding.roundImageContainer.y =
                    -1 * (bottomMargin + draggingHeight - binding.dragView.draggableView.minimumHeight - iconSpacing).toFloat()
            } else {
                binding.roundImageContainer.y =
                    activity.screenHeight - bottomMargin - draggingHeight - collapsedHeight - iconSpacing.toFloat()
            }
            binding.roundImageContainer.visibility = View.VISIBLE
            binding.dragView.draggingTopCircle.visibility = View.VISIBLE
            binding.dragView.draggingTopCircleBackground.visibility = View.VISIBLE
            binding.dragView.draggableView.visibility = View.VISIBLE

            // Only when the dragging view is hidden for the content does the content get its own
            // listener, because then the content itself covers the dragging area.
            if(hideDraggingViewForContent) {
                binding.panelContent.setOnTouchListener { _, event ->
                    if(internalSlidingState == SlidingState.SYSTEM_DRAGGING) {
                        return@setOnTouchListener false
                    }
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        val location = IntArray(2)
                        binding.slidingViewContainer.getLocationOnScreen(location)
                        // The cutoff is the expanded y plus collapsedHeight in screen coordinates;
                        // a press above it makes the content non-clickable, so the touch is not
                        // taken by the content.
                        val y = calculateExpandedY() + collapsedHeight + location[1]
                        if (event.rawY < y) {
                            binding.panelContent.isClickable = false
                        }
                    }
                    // Returns false so the content never consumes the event and this panel
                    // listener can still see it.
                    return@setOnTouchListener false
                }
            }
        }
        // Also notifies panelStateListener once with COLLAPSED during construction.
        updateInternalSlidingState(SlidingState.COLLAPSED)
    }

    /**
     * Every path of this method returns false, so touches are never consumed and the view
     * underneath still receives them.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        // The gate is asked only when a press starts while collapsed; presses in other states
        // reuse the stored answer.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && internalSlidingState == SlidingState.COLLAPSED) {
            isChecked = checkBeforeOpen()
        }
        if (!isChecked) {
            // A refused gesture still lets executeCheck run once, on release.
            if (event.actionMasked == MotionEvent.ACTION_UP) executeCheck?.invoke()
            return false
        }

        if(internalSlidingState == SlidingState.SYSTEM_DRAGGING) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Later MOVE and UP events are processed only after this flag is set by a press.
                allowPointer = true
                clickTimeStart = System.currentTimeMillis()
                initHeight = binding.slidingView.y
                initPos = event.rawY
                lastState = MotionEvent.ACTION_DOWN
            }
            MotionEvent.ACTION_UP -> {
                if (!allowPointer) {
                    return false
                }
                clickTimeEnd = System.currentTimeMillis()

                binding.roundImage.invalidate()


                // Height is measured from the collapsed y: at collapsed y 1780, view y 1500 and
                // collapsedHeight 100 the current height is 1780 - 1500 + 100 = 380.
                val defaultSlidingViewY = calculateCollapsedY().toFloat()

                val currentHeight = (defaultSlidingViewY - binding.slidingView.y + collapsedHeight).roundToInt()

                // A tap, or a release not preceded by a move, decides from the height at press
                // time rather than the current one and leaves the outcome to
                // checkPanelStateByHeight with isClicked true.
                if (lastState != MotionEvent.ACTION_MOVE || isClicked()) {
                    val calcHeight = defaultSlidingViewY - initHeight + collapsedHeight
                    checkPanelStateByHeight(calcHeight.roundToInt(), true)
                    lastState = MotionEvent.ACTION_UP
                    return false
                }

                // At or beyond the full height the panel is already open, so only the state and
                // content visibility are set, without animation.
                if (currentHeight >= layoutSize.second) {
                    lastState = MotionEvent.ACTION_UP
                    updateInternalSlidingState(SlidingState.EXPANDED)
                    binding.panelContent.isClickable = true
                    binding.panelContent.alpha = 1f
                    return false
                }
                // At or below the collapsed height the panel is already closed, so the content is
                // hidden and disabled.
                if (currentHeight <= collapsedHeight) {
                    lastState = MotionEvent.ACTION_UP
                    updateInternalSlidingState(SlidingState.COLLAPSED)
                    binding.panelContent.isClickable = false
                    binding.panelContent.alpha = 0f
                    return false
                }
                // Any height in between is handed to checkPanelStateByHeight as a drag release.
                checkPanelStateByHeight(currentHeight, false)
                lastState = MotionEvent.ACTION_UP
            }
            MotionEvent.ACTION_MOVE -> {
                if (!allowPointer) {
                    return false
                }

                // Both limits are recomputed on each move because they depend on live view and
                // container sizes.
                val collapsedSlidingViewY = calculateCollapsedY()

                val expandedSlidingViewY = calculateExpandedY()

                // The panel follows the finger: with initHeight 1780, initPos 1900 and rawY 1700
                // the new y is 1780 - 200 = 1580, then it is clamped between the expanded y and
                // the collapsed y.
                val newY = initHeight - (initPos - event.rawY)
                var slidingViewY =
                    if (newY < expandedSlidingViewY) {
                        expandedSlidingViewY.toFloat()
                    } else {
                        if (newY > collapsedSlidingViewY) {
                            collapsedSlidingViewY.toFloat()
                        } else {
                            newY
                        }
                    }

                // An unchanged position means nothing to redraw, and it also skips the
                // USER_DRAGGING notification.
                if (binding.slidingView.y == slidingViewY) return false

                // Same height formula as on release, but on the clamped y, so it ranges from
                // collapsedHeight up to collapsedHeight plus the travel distance.
                val currentHeight = collapsedSlidingViewY - slidingViewY + collapsedHeight

                // Guards roundToInt, which throws on NaN.
                if (currentHeight.isNaN()) return false
                val currentHeightRounded = currentHeight.roundToInt()

                // Called on every effective move, so panelStateListener receives USER_DRAGGING
                // repeatedly during a drag.
                updateInternalSlidingState(SlidingState.USER_DRAGGING)
                /**
                 * BACKGROUND PANEL
                 * Shrinks while expanding. As big as draggingHeight when collapsed.
                 */
                val draggableBackgroundViewHeight = if (currentHeightRounded > collapsedHeight) {
                    calculateBackgroundPanelHeight(currentHeightRounded)
                } else {
                    draggingHeight
                }

                /**
                 * BACKGROUND AND ROUNDIMAGE
                 * The background gets more visible while sliding up, the icon fades out.
                 */
                val roundImageAlpha = calculateBackgroundAlpha(currentHeightRounded)
                val iconAlpha = calculateIconAlpha(currentHeightRounded)


                /**
                 * DRAGGING TOP CIRCLE
                 * Rolls from above to position y = 0 while collapsing.
                 */
                val draggingTopCircleY = calculateTopCircleY(currentHeightRounded)

                /**
                 * DRAGGING VIEW
                 * Gets more visible while expanding.
                 */
                val draggingViewAlpha = calculateHandleAlpha(currentHeightRounded)


                // The content is shown and clickable as soon as the panel leaves the collapsed y,
                // and hidden at exactly collapsed.
                if (slidingViewY >= collapsedSlidingViewY) {
                    binding.panelContent.isClickable = false
                    binding.panelContent.alpha = 0f
                } else {
                    binding.panelContent.isClickable = true
                    binding.panelContent.alpha = 1f
                }

                binding.slidingView.y = slidingViewY
                // Keeps the content offset below the overhang regardless of how far the panel
                // moved.
                binding.panelContent.y = getPanelOverSize().toFloat()
                // Reports only the extra height above the collapsed state, e.g. 380 - 100 = 280.
                panelHeightListener?.invoke(currentHeight.roundToInt() - collapsedHeight)

                binding.slidingView.requestLayout()

                binding.draggableBackgroundView.layoutParams?.height = draggableBackgroundViewHeight
                binding.draggableBackgroundView.requestLayout()


                // The background is hidden at zero alpha so it stops drawing and receiving
                // touches, and shown again only when needed to avoid redundant visibility changes.
                if(roundImageAlpha <= 0) {
                    binding.background.isVisible = false
                } else if(!binding.background.isVisible) {
                    binding.background.isVisible = true
                }
                binding.background.alpha = roundImageAlpha
                binding.background.requestLayout()

                binding.roundImage.alpha = iconAlpha


                // The icon stays hidden whenever the application-level check returns false,
                // whatever its alpha.
                if(iconAlpha <= 0f || !SlitteApp.isChaynsApp()) {
                    binding.roundImage.isVisible = false
                } else if(!binding.roundImage.isVisible) {
                    binding.roundImage.isVisible = true
                }
                binding.roundImage.requestLayout()

                binding.dragView.draggingTopCircle.y = draggingTopCircleY
                binding.dragView.draggingTopCircle.visibility = View.VISIBLE
                binding.dragView.draggingTopCircle.requestLayout()
                binding.dragView.draggingTopCircleBackground.y = draggingTopCircleY
                binding.dragView.draggingTopCircleBackground.visibility = View.VISIBLE
                binding.dragView.draggingTopCircleBackground.requestLayout()

                // Alpha and visibility go to the dragging handle normally, or to the panel handle
                // when the dragging view is hidden for the content.
                if(!hideDraggingViewForContent) {
                    binding.dragView.draggingHandle.alpha = draggingViewAlpha
                } else {
                    binding.panelHandle.alpha = draggingViewAlpha
                }
                if(draggingViewAlpha <= 0f) {
                    if(!hideDraggingViewForContent) {
                        binding.dragView.draggingHandle.isVisible = false
                    } else {
                        binding.panelHandle.isVisible = false
                    }
                } else if (hideDraggingViewForContent) {
                    if(!binding.panelHandle.isVisible) {
                        binding.panelHandle.isVisible = true
                    }
                } else if(!binding.dragView.draggingHandle.isVisible) {
                    binding.dragView.draggingHandle.isVisible = true
                }
                // Marks the gesture as a drag so the following ACTION_UP takes the drag branch
                // unless the press was short enough to be a click.
                lastState = MotionEvent.ACTION_MOVE
            }
        }
        return false
    }


    /**
     * layoutSize - total size of sliding view
     */
    fun updateContentSize(size: Pair<Int, Int>, realScreenHeight: Int = 0) {
        // With the default of 0 the call does nothing, so callers must pass the real screen height
        // to apply a size.
        if (realScreenHeight == 0) return

        // Stores the full panel height including the overhang, e.g. content height 800 with an
        // overhang of 100 gives 900; calculate helpers and ACTION_UP use this value.
        layoutSize = Pair(size.first, size.second + getPanelOverSize())

        CoroutineScope(Dispatchers.Main).launch {
            if (isInit) {
                // Once initialised the view is moved far below the screen.
                binding.slidingView.y = 999999f
            }

            // params is the sliding view's own layout params object, so writing height here
            // changes that view's height on the next layout.
            params.height = layoutSize.second

            binding.panelContent.layoutParams.width = layoutSize.first
            binding.panelContent.requestLayout()

            binding.dragView.draggableView.layoutParams.width = layoutSize.first
            binding.dragView.draggableView.requestLayout()
        }
    }


    /**
     * Only an expanded panel reacts; the click closes it with the same set of animations as
     * callClosePanel but from the current height.
     */
    fun outOfBoxClick() {
        if (internalSlidingState != SlidingState.EXPANDED) return

        CoroutineScope(Dispatchers.IO).launch {
            // The collapsedHeight terms cancel, so this is screenHeight - bottomMargin - y, e.g.
            // 2000 - 20 - 1100 = 880.
            val currentSlidingViewY = (activity.screenHeight.toFloat() - collapsedHeight - bottomMargin - binding.slidingView.y + collapsedHeight).roundToInt()

            animateBackgroundOut(currentSlidingViewY)
            // isOutOfBoxClick true keeps lastState unchanged when the panel finishes collapsing.
            animatePanelDown(true)
            /**
             * Animation for dragging background view
             */
            animateDraggingBackgroundIn(currentSlidingViewY)

            animateIconAlphaIn(currentSlidingViewY)
            animateIconIn()

            animateTopCircleIn(currentSlidingViewY)

            animateHandledOut(currentSlidingViewY)

        }
    }


    fun callOpenPanel() {
        // Opening is refused, and executeCheck runs, when the gate returns false.
        isChecked = checkBeforeOpen()
        if (!isChecked) {
            executeCheck?.invoke()
            return
        }
        // Each animate call builds its animator here and posts the start to the main thread
        // itself.
        CoroutineScope(Dispatchers.IO).launch {

            cancelAllAnimations()

            // Same height formula as outOfBoxClick but measured from the container height instead
            // of the screen height.
            val currentSlidingViewY =
                (binding.slidingViewContainer.height.toFloat() - collapsedHeight - bottomMargin - binding.slidingView.y + collapsedHeight).roundToInt()

            animateBackgroundIn(currentSlidingViewY)

            animateDraggingBackgroundOut(currentSlidingViewY)
            animatePanelUp()
            animateIconAlphaOut(currentSlidingViewY)
            animateIconOut()

            animateTopCircleOut(currentSlidingViewY)

            animateHandledIn(currentSlidingViewY)
        }
    }

    /**
     * Starts every element from its collapsed-height value (0 here) instead of the current height;
     * isTreeObserver makes animatePanelDown take its non-animated branch.
     */
    fun callClosePanel(isTreeObserver: Boolean = false) {

        cancelAllAnimations()

        CoroutineScope(Dispatchers.IO).launch {
            animateBackgroundOut(0)

            animateDraggingBackgroundIn(0)
            animatePanelDown(isTreeObserver = isTreeObserver)
            animateIconAlphaIn(0)
            animateIconIn()

            // Passing collapsedHeight makes calculateTopCircleY start from 0, so the circle ends
            // at its resting position.
            animateTopCircleIn(collapsedHeight)

            animateHandledOut(0)
        }
    }

    /**
     * Overhang above the panel content, e.g. top container 60 + border 2 + dragging height 40 =
     * 102, or 62 when the dragging view is hidden for the content.
     */
    private fun getPanelOverSize(): Int {
        return getDraggingOnTopSize() + borderSize + if (hideDraggingViewForContent) 0 else draggingHeight
    }

    /**
     * Runs the shared checkPanelStateBody on an IO coroutine with this listener as its receiver
     * object.
     */
    private fun checkPanelStateByHeight(height: Int, isClicked: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            checkPanelStateBody(isClicked, height, this@SlidingTouchListener)
        }
    }

    /**
     * The listener is notified on every call, even when the state does not change.
     */
    private fun updateInternalSlidingState(state: SlidingState) {
        internalSlidingState = state
        panelStateListener(state)
    }


    /**
     * Does nothing while a fade is running or when the icon is already fully visible; otherwise
     * fades from the alpha matching the given height up to 1.
     */
    internal fun animateIconAlphaIn(height: Int) {
        if (currentIconAlphaAnimation?.isRunning == true) return
        cancelIconAlphaAnimation()
        val heightAlpha = calculateIconAlpha(height)
        if (binding.roundImage.alpha == 1f) return
        currentIconAlphaAnimation = ValueAnimator.ofFloat(heightAlpha, 1f).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Float)?.let {
                    binding.roundImage.alpha = it
                    binding.roundImage.requestLayout()
                }
            }
        }
        // Animators must start on a looper thread, so the start is posted to the main thread; the
        // duration shrinks the closer the panel already is to collapsed.
        CoroutineScope(Dispatchers.Main).launch {
            currentIconAlphaAnimation?.setDuration(
                getAnimationDurationPercent(animationDuration)
            )?.start()
        }
    }


    /**
     * Mirror of animateIconAlphaIn: fades toward 0, is skipped when already invisible, and uses
     * the upward duration scaling.
     */
    internal fun animateIconAlphaOut(height: Int) {
        if (currentIconAlphaAnimation?.isRunning == true) return
        cancelIconAlphaAnimation()
        val heightAlpha = calculateIconAlpha(height)
        if (binding.roundImage.alpha == 0f) return
        currentIconAlphaAnimation = ValueAnimator.ofFloat(heightAlpha, 0f).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Float)?.let {
                    binding.roundImage.alpha = it
                    binding.roundImage.requestLayout()
                }
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            currentIconAlphaAnimation?.setDuration(
                getAnimationDurationPercent(animationDuration, isAnimationUp = true)
            )?.start()
        }
    }

    /**
     * A start y at or past the top container size means the circle is fully out, so instead of
     * animating it is snapped to 0 after the scaled duration.
     */
    internal fun animateTopCircleIn(height: Int) {
        cancelTopCircleAnimation()
        val topCircleY = calculateTopCircleY(height)
        if (topCircleY >= getDraggingOnTopSize()) {
            currentTopCircleAnimationHandler.postDelayed({
                binding.dragView.draggingTopCircle.y = 0f
                binding.dragView.draggingTopCircle.visibility = View.VISIBLE
                binding.dragView.draggingTopCircle.requestLayout()

                binding.dragView.draggingTopCircleBackground.y = 0f
                binding.dragView.draggingTopCircleBackground.visibility = View.VISIBLE
                binding.dragView.draggingTopCircleBackground.requestLayout()
            }, getAnimationDurationPercent(animationDuration))
            return
        }
        // Otherwise it slides from the computed y to 0 and is made visible once it reaches 0.
        currentTopCircleAnimation = ValueAnimator.ofFloat(topCircleY, 0f).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Float)?.let { y ->
                    binding.dragView.draggingTopCircle.y = y
                    binding.dragView.draggingTopCircleBackground.y = y
                    if (y == 0f) {
                        binding.dragView.draggingTopCircle.visibility = View.VISIBLE
                        binding.dragView.draggingTopCircleBackground.visibility = View.VISIBLE
                    }
                    binding.dragView.draggingTopCircle.requestLayout()
                    binding.dragView.draggingTopCircleBackground.requestLayout()
                }
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            currentTopCircleAnimation?.setDuration(
                getAnimationDurationPercent(animationDuration)
            )?.start()
        }
    }

    /**
     * Hides the circle: a start y below the top container size snaps it straight to that size and
     * GONE; otherwise it animates there and is set GONE on arrival.
     */
    internal fun animateTopCircleOut(height: Int) {
        animateTopCircleIn(height)
        cancelTopCircleAnimation()
        val topCircleY = calculateTopCircleY(height)
        if (topCircleY < getDraggingOnTopSize()) {
            currentTopCircleAnimationHandler.post {
                binding.dragView.draggingTopCircle.y = getDraggingOnTopSize().toFloat()
                binding.dragView.draggingTopCircle.visibility = View.GONE
                binding.dragView.draggingTopCircle.requestLayout()

                binding.dragView.draggingTopCircleBackground.y = getDraggingOnTopSize().toFloat()
                binding.dragView.draggingTopCircleBackground.visibility = View.GONE
                binding.dragView.draggingTopCircleBackground.requestLayout()
            }
            return
        }
        currentTopCircleAnimation = ValueAnimator.ofFloat(topCircleY, getDraggingOnTopSize().toFloat()).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Float)?.let { y ->
                    if (y == getDraggingOnTopSize().toFloat()) {
                        binding.dragView.draggingTopCircle.visibility = View.GONE
                        binding.dragView.draggingTopCircleBackground.visibility = View.GONE
                    }
                    binding.dragView.draggingTopCircle.y = y
                    binding.dragView.draggingTopCircle.requestLayout()
                    binding.dragView.draggingTopCircleBackground.y = y
                    binding.dragView.draggingTopCircleBackground.requestLayout()
                }
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            currentTopCircleAnimation?.setDuration(
                getAnimationDurationPercent(animationDuration, isAnimationUp = true)
            )?.start()
        }
    }

    /**
     * Only shown when the application-level check passes; the icon appears after the scaled
     * duration and is redrawn 200 ms later.
     */
    internal fun animateIconIn() {
        if (!SlitteApp.isChaynsApp()) return
        cancelIconAnimation()
        currentIconAnimationJob = CoroutineScope(Dispatchers.Main).launch {
            delay(getAnimationDurationPercent(animationDuration))
            binding.roundImage.visibility = View.VISIBLE
            delay(200)
            binding.roundImage.invalidate()
        }
    }

    /**
     * Hides the icon immediately and redraws it after 200 ms; the job is stored so a later In or
     * Out can cancel it.
     */
    internal fun animateIconOut() {
        cancelIconAnimation()
        currentIconAnimationJob = CoroutineScope(Dispatchers.Main).launch {
            binding.roundImage.visibility = View.GONE
            delay(200)
            binding.roundImage.invalidate()
        }
    }

    /**
     * Grows the dragging background from the height matching the current panel height back to
     * draggingHeight, e.g. from 20 to 40.
     */
    internal fun animateDraggingBackgroundIn(
        height: Int
    ) {
        if (currentDraggingBackgroundAnimation?.isRunning == true) return
        cancelDraggingBackgroundAnimation()
        val draggingBackgroundHeight = calculateBackgroundPanelHeight(height)
        currentDraggingBackgroundAnimation = ValueAnimator.ofInt(draggingBackgroundHeight, draggingHeight).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Int)?.let {
                    binding.draggableBackgroundView.layoutParams?.height = it
                    binding.draggableBackgroundView.requestLayout()
                }
            }
            addListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(p0: Animator) {
                    // If the view already has its final height when the animation starts, it is
                    // relaid out and the animation stopped.
                    if (binding.draggableBackgroundView.height == draggingHeight) {
                        binding.draggableBackgroundView.requestLayout()
                        cancelDraggingBackgroundAnimation()
                    }
                }

                override fun onAnimationEnd(p0: Animator) {
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationRepeat(p0: Animator) {
                }
            })
        }

        CoroutineScope(Dispatchers.Main).launch {
            currentDraggingBackgroundAnimation?.setDuration(
                getAnimationDurationPercent(animationDuration)
            )?.start()
        }
    }

    /**
     * Shrinks the dragging background to 0 with the upward duration scaling, stopping early if it
     * is already 0.
     */
    internal fun animateDraggingBackgroundOut(
        height: Int
    ) {
        if (currentDraggingBackgroundAnimation?.isRunning == true) return
        cancelDraggingBackgroundAnimation()
        val draggingBackgroundHeight = calculateBackgroundPanelHeight(height)
        currentDraggingBackgroundAnimation = ValueAnimator.ofInt(draggingBackgroundHeight, 0).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Int)?.let {
                    binding.draggableBackgroundView.layoutParams?.height = it
                    binding.draggableBackgroundView.requestLayout()
                }
            }
            addListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(p0: Animator) {
                    if (binding.draggableBackgroundView.height == 0) {
                        binding.draggableBackgroundView.requestLayout()
                        cancelDraggingBackgroundAnimation()
                    }
                }

                override fun onAnimationEnd(p0: Animator) {
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationRepeat(p0: Animator) {
                }
            })
        }

        CoroutineScope(Dispatchers.Main).launch {
            currentDraggingBackgroundAnimation?.setDuration(
                getAnimationDurationPercent(animationDuration, isAnimationUp = true)
            )?.start()
        }
    }

    /**
     * Fades the active handle in to 1, making it visible as soon as the value exceeds 0; skipped
     * when both handles are already fully opaque.
     */
    internal fun animateHandledIn(
        height: Int
    ) {
        if (currentHandleAnimation?.isRunning == true) return
        cancelHandleAnimation()
        val heightAlpha = calculateHandleAlpha(height)
        if (binding.dragView.draggingHandle.alpha == 1f && binding.panelHandle.alpha == 1f) return
        currentHandleAnimation = ValueAnimator.ofFloat(heightAlpha, 1f).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Float)?.let {
                    if(it > 0f) {
                        if (hideDraggingViewForContent) {
                            if (!binding.panelHandle.isVisible) {
                                binding.panelHandle.isVisible = true
                            }
                        } else {
                            if (!binding.dragView.draggingHandle.isVisible) {
                                binding.dragView.draggingHandle.isVisible = true
                            }
                        }
                    }

                    if(!hideDraggingViewForContent) {
                        binding.dragView.draggingHandle.alpha = it
                        binding.dragView.draggingHandle.requestLayout()
                    } else {
                        binding.panelHandle.alpha = it
                        binding.panelHandle.requestLayout()
                    }

                }
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            currentHandleAnimation?.setDuration(
                getAnimationDurationPercent(animationDuration, isAnimationUp = true)
            )?.start()
        }
    }

    /**
     * Fades the active handle out to 0 and hides it once the value reaches 0; skipped when both
     * handles are already transparent.
     */
    internal fun animateHandledOut(
        height: Int
    ) {
        if (currentHandleAnimation?.isRunning == true) return
        cancelHandleAnimation()
        val heightAlpha = calculateHandleAlpha(height)
        if (binding.dragView.draggingHandle.alpha == 0f && binding.panelHandle.alpha == 0f) return
        currentHandleAnimation = ValueAnimator.ofFloat(heightAlpha, 0f).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Float)?.let {
                    if (it <= 0f) {
                        if (!hideDraggingViewForContent) {
                            binding.dragView.draggingHandle.isVisible = false
                        } else {
                            binding.panelHandle.isVisible = false
                        }
                    }
                    if(!hideDraggingViewForContent) {
                        binding.dragView.draggingHandle.alpha = it
                        binding.dragView.draggingHandle.requestLayout()
                    } else {
                        binding.panelHandle.alpha = it
                        binding.panelHandle.requestLayout()
                    }
                }
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            currentHandleAnimation?.setDuration(
                getAnimationDurationPercent(animationDuration)
            )?.start()
        }
    }

    /**
     * Dims the background up to outOfBoxAlpha, not to 1; skipped when the start alpha already
     * equals that cap.
     */
    internal fun animateBackgroundIn(
        height: Int
    ) {
        if (currentBackgroundAnimation?.isRunning == true) return
        cancelBackgroundAnimation()
        val heightAlpha = calculateBackgroundAlpha(height)
        if (heightAlpha == outOfBoxAlpha) return
        currentBackgroundAnimation = ValueAnimator.ofFloat(heightAlpha, outOfBoxAlpha).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Float)?.let {
                    if(it > 0 && !binding.background.isVisible)
                        binding.background.isVisible = true

                    binding.background.alpha = it
                    binding.background.requestLayout()
                }
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            currentBackgroundAnimation?.setDuration(
                getAnimationDurationPercent(backgroundAnimationDuration, isAnimationUp = true)
            )?.start()
        }
    }

    /**
     * Fades the background to 0 and hides it at the end; skipped when the background alpha is
     * already 0, whatever the computed start alpha.
     */
    internal fun animateBackgroundOut(
        height: Int
    ) {
        if(currentBackgroundAnimation?.isRunning == true) return
        cancelBackgroundAnimation()
        val heightAlpha = calculateBackgroundAlpha(height)
        if (binding.background.alpha == 0f) return
        currentBackgroundAnimation = ValueAnimator.ofFloat(heightAlpha, 0f).apply {
            addUpdateListener { valueAnimator ->
                (valueAnimator.animatedValue as? Float)?.let {
                    if(it <= 0f) {
                        binding.background.isVisible = false
                    }
                    binding.background.alpha = it
                    binding.background.requestLayout()
                }
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            currentBackgroundAnimation?.setDuration(
                getAnimationDurationPercent(backgroundAnimationDuration)
            )?.start()
        }
    }


    /**
     * Already at the expanded y means no animation: the content is enabled, the full travel is
     * reported and the state becomes EXPANDED.
     */
    internal fun animatePanelUp() {
        cancelPositionAnimation()
        val collapsedSlidingViewY = calculateCollapsedY()

        val expandedSlidingViewY = calculateExpandedY()
        val heightDiff = collapsedSlidingViewY - expandedSlidingViewY
        if (binding.slidingView.y == expandedSlidingViewY.toFloat()) {
            CoroutineScope(Dispatchers.Main).launch {
                binding.panelContent.isClickable = true
                binding.panelContent.alpha = 1f
                delay(200)
                binding.panelContent.invalidate()
            }

            panelHeightListener?.invoke(heightDiff)

            updateInternalSlidingState(SlidingState.EXPANDED)
            return
        }

        // Distance already covered from the collapsed y, used below to report only heights beyond
        // where the panel started.
        val valueDiff = collapsedSlidingViewY.toFloat() - binding.slidingView.y
        CoroutineScope(Dispatchers.Main).launch {
            binding.slidingView.animate().y(expandedSlidingViewY.toFloat()).setDuration(
                getAnimationDurationPercent(animationDuration, isAnimationUp = true)
            ).setUpdateListener {
                // The ViewPropertyAnimator update listener receives a fraction from 0 to 1, not a
                // position.
                val value = it.animatedValue as? Float ?: return@setUpdateListener
                if (value <= 0f) return@setUpdateListener
                // Travel at this fraction, e.g. 1000 travel at 0.5 gives 500; with 300 already
                // covered, 0.2 (200) is not reported and 0.5 (500) is.
                val newHeightDiffValue = (heightDiff * value).toInt()

                /**
                 * Update panel height listener.
                 * Only when the started height is less than the new height, which means that the panel is getting bigger.
                 */
                if (valueDiff < newHeightDiffValue) {
                    panelHeightListener?.invoke(newHeightDiffValue)
                }
                if (value > 0f) {
                    binding.panelContent.isClickable = true
                    binding.panelContent.alpha = 1f

                    binding.panelContent.requestLayout()
                }
                // Only the final frame sets EXPANDED; every earlier frame sets SYSTEM_DRAGGING,
                // which makes onTouch ignore input.
                if (value == 1f) {
                    updateInternalSlidingState(SlidingState.EXPANDED)
                    lastState = MotionEvent.ACTION_UP
                } else {
                    updateInternalSlidingState(SlidingState.SYSTEM_DRAGGING)
                }
            }.start()
        }
    }

    /**
     * Animates to the collapsed y unless already there or called from the tree observer, in which
     * case the state is set directly and animatePanelDownEnd finishes the job.
     */
    private fun animatePanelDown(isOutOfBoxClick: Boolean = false, isTreeObserver: Boolean = false) {
        cancelPositionAnimation()
        val defaultSlidingViewY = calculateCollapsedY()

        val heightDiff = defaultSlidingViewY - calculateExpandedY()
        if (binding.slidingView.y != defaultSlidingViewY.toFloat() && !isTreeObserver) {
            val valueDiff = defaultSlidingViewY.toFloat() - binding.slidingView.y
            CoroutineScope(Dispatchers.Main).launch {
                binding.slidingView.animate().y(defaultSlidingViewY.toFloat()).setDuration(
                    getAnimationDurationPercent(if(isTreeObserver) 0L else animationDuration)
                ).setUpdateListener {
                    val value = it.animatedValue as? Float ?: return@setUpdateListener
                    val realValue = 1 - value
                    // Remaining height as the panel goes down, e.g. 1000 travel at fraction 0.5
                    // leaves 500; with 600 covered at start this is reported, while values above
                    // 600 are not.
                    val newHeightDiffValue = (heightDiff * realValue).toInt()

                    /**
                     * Update panel height listener.
                     * Only when the started height is greater than the new height, which means that the panel is getting smaller.
                     */
                    if (valueDiff > newHeightDiffValue) {
                        panelHeightListener?.invoke(newHeightDiffValue)
                    }
                    // A remaining height of exactly 0 is the last frame: the content is hidden and
                    // disabled and the state becomes COLLAPSED.
                    if (realValue == 0f) {
                        binding.panelContent.isClickable = false
                        binding.panelContent.alpha = 0f
                        binding.panelContent.requestLayout()
                        updateInternalSlidingState(SlidingState.COLLAPSED)
                        if (!isOutOfBoxClick) {
                            lastState = MotionEvent.ACTION_UP
                        }
                    } else {
                        updateInternalSlidingState(SlidingState.SYSTEM_DRAGGING)
                    }
                }.start()
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                updateInternalSlidingState(SlidingState.COLLAPSED)

                if (!isOutOfBoxClick) {
                    lastState = MotionEvent.ACTION_UP
                }
                animatePanelDownEnd(isTreeObserver, this@SlidingTouchListener, defaultSlidingViewY)
            }
        }
    }

    private fun cancelPositionAnimation() {
        CoroutineScope(Dispatchers.Main).launch {
            // Both the legacy view Animation and the ViewPropertyAnimator are stopped, since
            // positions are moved with the latter.
            binding.slidingView.animation?.cancel()
            binding.slidingView.animate().cancel()
        }
    }

    private fun cancelBackgroundAnimation() {
        CoroutineScope(Dispatchers.Main).launch {
            // Listeners are removed before cancel so the cancelled animator delivers no further
            // callbacks.
            currentBackgroundAnimation?.removeAllListeners()
            currentBackgroundAnimation?.cancel()
        }
    }

    private fun cancelDraggingBackgroundAnimation() {
        CoroutineScope(Dispatchers.Main).launch {
            currentDraggingBackgroundAnimation?.removeAllListeners()
            currentDraggingBackgroundAnimation?.cancel()
        }
    }

    private fun cancelHandleAnimation() {
        CoroutineScope(Dispatchers.Main).launch {
            currentHandleAnimation?.removeAllListeners()
            currentHandleAnimation?.cancel()
        }
    }

    private fun cancelIconAlphaAnimation() {
        CoroutineScope(Dispatchers.Main).launch {
            currentIconAlphaAnimation?.removeAllListeners()
            currentIconAlphaAnimation?.cancel()
        }
    }

    private fun cancelTopCircleAnimation() {
        // Drops any pending snap posted by animateTopCircleIn or animateTopCircleOut.
        currentTopCircleAnimationHandler.removeCallbacksAndMessages(null)

        // The animator is captured now so the posted cancel targets this one, not one assigned to
        // the field afterwards.
        val animation = currentTopCircleAnimation
        CoroutineScope(Dispatchers.Main).launch {
            animation?.removeAllListeners()
            animation?.cancel()
        }
    }

    private fun cancelIconAnimation() {
        currentIconAnimationJob?.cancel()
    }

    /**
     * The top circle animation is not included here; the top circle functions cancel it
     * themselves.
     */
    private fun cancelAllAnimations() {
        cancelIconAnimation()
        cancelIconAlphaAnimation()
        cancelHandleAnimation()
        cancelDraggingBackgroundAnimation()
        cancelBackgroundAnimation()
        cancelPositionAnimation()
    }

    /**
     * returns an adjusted duration regarding to the current offset
     * @param duration - default duration that should be adjusted
     */
    private fun getAnimationDurationPercent(duration: Long, isAnimationUp: Boolean = false): Long {
        // Duration is scaled by the fraction of travel already covered: with collapsed y 1500,
        // expanded y 500 and view y 1250 the fraction is 0.25, giving 62 ms down or 187 ms up from
        // 250.
        val collapsedSlidingViewY = calculateCollapsedY()

        val expandedSlidingViewY = calculateExpandedY()
        val heightDiff = collapsedSlidingViewY - expandedSlidingViewY
        // Unmeasured or inverted layouts fall back to the full duration.
        if (collapsedSlidingViewY <= 0 || expandedSlidingViewY <= 0 || heightDiff <= 0) return duration
        val slideOffsetPercentage: Float = (collapsedSlidingViewY - binding.slidingView.y) / heightDiff
        // A view below the collapsed y gives a negative fraction, so the full duration is used.
        if (slideOffsetPercentage < 0f) return duration
        val newDuration = ((if (isAnimationUp) 1 - slideOffsetPercentage else slideOffsetPercentage) * duration).toLong()
        if (newDuration < 0) return duration
        return newDuration
    }


    /**
     * Dragging background height falls linearly as the panel opens: collapsedHeight 100, full
     * height 600, draggingHeight 40 and height 350 give 1 - 250/500 = 0.5, so 20.
     */
    private fun calculateBackgroundPanelHeight(height: Int): Int {
        var currentHeightPercentage = 1 - (height - collapsedHeight).toFloat() / (layoutSize.second - collapsedHeight)
        // Clamped to 0..1 so heights outside the collapsed-to-full range give 0 or draggingHeight.
        if (currentHeightPercentage < 0f) currentHeightPercentage = 0f
        else if (currentHeightPercentage > 1) currentHeightPercentage = 1f

        return (draggingHeight * currentHeightPercentage).toInt()
    }

    /**
     * Height above collapsed, capped at border plus top container size, e.g. height 130 with
     * collapsedHeight 100 gives 30, and a cap of 62 limits anything larger.
     */
    private fun calculateTopCircleY(height: Int): Float {
        val zeroPoint = height - collapsedHeight
        val maxPoint = borderSize + getDraggingOnTopSize()
        return (if (zeroPoint > maxPoint)
            maxPoint
        else
            zeroPoint).toFloat()
    }

    /**
     * Icon fades over the first top-container-height of travel: with a size of 60, height 130
     * gives 1 - 30/60 = 0.5, clamped to 0..1.
     */
    private fun calculateIconAlpha(height: Int): Float {
        var heightAlphaUnclean = 1 - (height.toFloat() - collapsedHeight) / getDraggingOnTopSize()
        if (heightAlphaUnclean > 1) {
            heightAlphaUnclean = 1f
        }
        return if (heightAlphaUnclean < 0) {
            0f
        } else {
            heightAlphaUnclean
        }
    }

    /**
     * Handle alpha is the fraction of the way from collapsed to full height, e.g. 350 of a
     * 100..600 range gives 0.5; at or below collapsed it is 0.
     */
    private fun calculateHandleAlpha(height: Int): Float {
        var heightAlphaUnclean = if (height > collapsedHeight) (height - collapsedHeight).toFloat() / (layoutSize.second - collapsedHeight) else 0f
        if (heightAlphaUnclean > 1) {
            heightAlphaUnclean = 1f
        }
        return if (heightAlphaUnclean < 0) {
            0f
        } else {
            heightAlphaUnclean
        }
    }

    /**
     * Same fraction as the handle alpha but capped at outOfBoxAlpha, e.g. 0.5 becomes 0.4 when the
     * cap is 0.4.
     */
    private fun calculateBackgroundAlpha(height: Int): Float {
        var heightAlphaUnclean = if (height > collapsedHeight) (height - collapsedHeight).toFloat() / (layoutSize.second - collapsedHeight) else 0f
        if (heightAlphaUnclean > outOfBoxAlpha) {
            heightAlphaUnclean = outOfBoxAlpha
        }
        return if (heightAlphaUnclean < 0) {
            0f
        } else {
            heightAlphaUnclean
        }
    }

    internal fun calculateCollapsedY(): Int {
        val containerLocation = IntArray(2)
        binding.slidingViewContainer.getLocationOnScreen(containerLocation)
        // Anything the container does not cover is treated as navigation height, e.g. screen 2000
        // and container 1900 give 100; on API 23 and below one more pixel is added.
        var navHeight = activity.screenHeight - binding.slidingViewContainer.height
        if(Build.VERSION.SDK_INT <= 23) {
            navHeight++
        }
        // With bottomMargin 20, draggingHeight 40 and a top container of 60: 2000 - 20 - 40 - 60 -
        // 100 = 1780.
        return activity.screenHeight - bottomMargin - draggingHeight - getDraggingOnTopSize() - navHeight
    }

    private fun calculateExpandedY(): Int {
        // Panel's bottom edge sits above the bottom offset, e.g. container 1900, panel 800 and
        // bottomMargin 20 give 1080.
        return binding.slidingViewContainer.height - binding.slidingView.height - if (isHide) navigationHeight else bottomMargin
    }

    /**
     * Height plus bottom margin of the top container; the cast requires its layout params to be
     * MarginLayoutParams or it throws ClassCastException.
     */
    private fun getDraggingOnTopSize(): Int {
        return binding.dragView.draggingTopContainer.layoutParams.height +
            (binding.dragView.draggingTopContainer.layoutParams as MarginLayoutParams).bottomMargin
    }

    /**
     * Visible part when closed, e.g. draggingHeight 40 plus a top container of 60 gives 100.
     */
    private fun calculateCollapsesHeight(): Int {
        return draggingHeight + getDraggingOnTopSize()
    }
}
