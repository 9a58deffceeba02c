package com.example.paneltest.listener

import android.app.Activity
import android.app.Application
import android.view.MotionEvent
import android.view.View
import com.Renrivo.android.slitte.databinding.ScannerViewBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Taps on the scanner's mode switch, laid out from the app's scanner_view layout. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ToggleTouchListenerTest {

    @Test
    fun aTapSelectsTheItemUnderTheFingerAndPastTheEndTheLastItem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = ScannerViewBinding.inflate(activity.layoutInflater)
        // 364 px minus the switch's 32 px margins on each side leaves a 300 px switch from x = 32.
        binding.root.measure(
            View.MeasureSpec.makeMeasureSpec(364, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        binding.root.layout(0, 0, 364, 600)
        val selected = mutableListOf<Int>()
        val listener = ToggleTouchListener(binding) { selected += it }
        listener.updateToggleItemSize(3)

        // 100 px per item: 250 px into the switch is the third item, 50 px the first one.
        tap(listener, 32f + 250f)
        tap(listener, 32f + 50f)
        tap(listener, 32f + 420f)

        assertEquals(listOf(2, 0, 2), selected)
        assertEquals(2, listener.currentViewPosition)
    }

    private fun tap(listener: ToggleTouchListener, x: Float) {
        val down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, 10f, 0)
        val up = MotionEvent.obtain(0L, 10L, MotionEvent.ACTION_UP, x, 10f, 0)
        listener.onTouch(null, down)
        listener.onTouch(null, up)
    }
}
