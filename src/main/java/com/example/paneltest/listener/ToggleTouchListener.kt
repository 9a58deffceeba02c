/*
 * Drives a segmented toggle in which a button slides over a container split into toggleItemSize
 * equal slots, follows the finger while dragged and snaps to a slot on release. Slot width is the
 * container width divided by toggleItemSize, so updateToggleItemSize must be called first; until
 * then the width is 0 and updatePosition does nothing. onTouch records the down point and slot,
 * moves the button only if the drag starts on the selected slot, and on release animates to the
 * slot under the finger and reports it through onPositionSelected. updatePosition animates
 * position changes made from code.
 */
package com.example.paneltest.listener

import android.view.MotionEvent
import android.view.View
import com.Renrivo.android.slitte.databinding.ScannerViewBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

class ToggleTouchListener(
    internal val binding: ScannerViewBinding,
    private val onPositionSelected: (Int) -> Unit
) :
    View.OnTouchListener {

    private var containerWidth: Int = 0
    private var buttonX: Float = 0f
    private var initPos: Float = 0f
    private var moved: Boolean = false
    /**
     * Set on each down event; move and up events are ignored until one has arrived.
     */
    var allowPointer: Boolean = false
    var oldViewPosition: Int = 0
    /**
     * The setter saves the previous value in oldViewPosition, which updatePosition reads to choose
     * its delay.
     */
    var currentViewPosition: Int = 0
        set(value) {
            oldViewPosition = field
            field = value
        }
    private var toggleItemSize: Int = 0
    /**
     * The slot under the finger at touch down, -1 until the first down event.
     */
    private var clickedPosition: Int = -1
    private var startTime: Long = 0

    companion object {
        private const val animationDuration = 100L
    }

    fun updateToggleItemSize(size: Int) {
        toggleItemSize = size
    }

    /**
     * Moves the button to position times slot width: slot 2 in a 300 px container of 3 slots goes
     * to x 200. isInit or a negative previous position skips the 100 ms start delay.
     */
    fun updatePosition(position: Int, isInit: Boolean = false) {
        val itemWidth = getItemWidth()
        // A width of 0 means the container is unmeasured or has no slots; the call is dropped and
        // currentViewPosition stays unchanged.
        if (itemWidth == 0f) return
        val newPosition = position * itemWidth
        currentViewPosition = position
        val startDelay = if (isInit || oldViewPosition < 0) 0L else animationDuration
        // Launched on the Main dispatcher because the view animation has to start on the UI
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            delay(startDelay)
            binding.scannerViewOverlay.toggleSwitch.toggleButton.animate().x(newPosition)
                .setDuration(animationDuration).start()
        }
    }

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                allowPointer = true
                // Cancelling the running animation lets the drag start from the button's real x,
                // which is captured in buttonX next.
                binding.scannerViewOverlay.toggleSwitch.toggleButton.animate().cancel()
                startTime = System.currentTimeMillis()
                containerWidth = binding.scannerViewOverlay.toggleSwitch.toggleSwitchContainer.width
                buttonX = binding.scannerViewOverlay.toggleSwitch.toggleButton.x
                initPos = event.rawX
                moved = false
                // Needs initPos set first, since the slot is derived from it.
                setDownClickedPosition()
            }

            MotionEvent.ACTION_MOVE -> {
                if (!allowPointer)
                    return false

                // A drag is followed only when the finger went down on the currently selected
                // slot; otherwise move events are ignored.
                if (currentViewPosition < 0)
                    return false
                if (clickedPosition != currentViewPosition)
                    return false
                binding.scannerViewOverlay.toggleSwitch.toggleButton.x = getMoveX(event.rawX)
                binding.scannerViewOverlay.toggleSwitch.toggleButton.requestLayout()
            }

            MotionEvent.ACTION_UP -> {
                if (!allowPointer)
                    return false

                // The release slot comes from the raw screen x measured from the background's left
                // edge.
                val toggleSelectedPosition = getUpPosition(event.rawX)
                val posNew = toggleSelectedPosition * getItemWidth()
                binding.scannerViewOverlay.toggleSwitch.toggleButton.animate().x(posNew)
                    .setDuration(animationDuration).start()

                // A selection is reported for a tap (less than 20 px of travel, or released within
                // 150 ms) or for a change of slot. A slow drag that ends back on the same slot
                // reports nothing.
                if (!moved || currentViewPosition != toggleSelectedPosition || isClicked()) {
                    currentViewPosition = toggleSelectedPosition
                    onPositionSelected.invoke(toggleSelectedPosition)
                }
                // Every event returns false, so this listener never consumes the touch.
                return false
            }
        }
        return false
    }


    /**
     * A tap is a press released within 150 ms of the down event.
     */
    private fun isClicked(): Boolean {
        val time = System.currentTimeMillis()
        return (time - startTime) <= 150
    }

    private fun setDownClickedPosition() {
        // With 100 px slots, rawX 250 rounds 2.5 up to 3, and subtracting 1 gives slot 2. The
        // result is then clamped to 0..toggleItemSize-1.
        var position = (initPos / getItemWidth()).roundToInt() - 1
        position = if (position < 0) {
            0
        } else if (position >= toggleItemSize) {
            toggleItemSize - 1
        } else {
            position
        }
        clickedPosition = position
    }

    private fun getMoveX(currentX: Float): Float {
        // Mark as moved once the pointer has travelled at least 20 pixels
        val moveX = currentX - initPos
        var newX = buttonX + moveX
        // Once set, moved stays true until the next down event resets it.
        if (abs(moveX) >= 20f) {
            moved = true
        }
        // newX is clamped to 0..container width minus one slot, so the button stays on the track:
        // a 300 px container with 3 slots has a maximum x of 200.
        val max = containerWidth - getItemWidth()
        if (newX > max) {
            newX = max
        } else if (newX < 0) {
            newX = 0f
        }
        return newX
    }

    /**
     * The slot is the offset divided by slot width, truncated and clamped: an offset of 250 with
     * 100 px slots gives 2. A zero slot width or an offset of exactly 0 gives slot 0.
     */
    private fun getUpPosition(currentX: Float): Int {
        val startX = getStartX()
        val pos = currentX - startX
        if (getItemWidth() <= 0f || pos == 0f) {
            return 0
        }
        val position = (pos / getItemWidth()).toInt()
        return if (position >= toggleItemSize) {
            toggleItemSize - 1
        } else {
            if (position >= 0) {
                position
            } else {
                0
            }
        }
    }

    private fun getItemWidth(): Float {
        // Re-reads the container width on every call and refreshes the field that getMoveX uses
        // for its upper bound.
        containerWidth = binding.scannerViewOverlay.toggleSwitch.toggleSwitchContainer.width
        if (containerWidth == 0 || toggleItemSize == 0) {
            return 0f
        }
        return containerWidth.toFloat() / toggleItemSize
    }

    /**
     * The background's left edge in screen coordinates, matching the raw x values from
     * MotionEvent.
     */
    private fun getStartX(): Int {
        val location = IntArray(2)
        binding.scannerViewOverlay.toggleSwitch.toggleBackground.getLocationOnScreen(location)
        return location[0]
    }
}
