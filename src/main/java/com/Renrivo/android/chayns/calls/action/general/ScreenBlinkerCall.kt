/*
 * Forwards blinker settings to execute. Each touch result it gets back is wrapped in
 * ScreenBlinkerCallResponse and sent to the callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import android.graphics.Point
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BlinkerTouchResult

class ScreenBlinkerCall : BaseChaynsCall() {
    /**
     * callback is lateinit, so reading it here before it is set throws
     * UninitializedPropertyAccessException.
     */
    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        execute(
            enabled,
            pattern,
            count,
            color,
            { value: Any -> injectJavascript(callback, ScreenBlinkerCallResponse(value as BlinkerTouchResult)) }
        )
    }

    /**
     * Copies only the enabled flag and the nullable touch point out of the touch result.
     */
    private inner class ScreenBlinkerCallResponse(touchResult: BlinkerTouchResult) {
        private val enabled: Boolean = touchResult.isEnabled
        private val touchPoint: Point? = touchResult.touchPoint

    }

    private lateinit var callback: String
    private var enabled = false
    private var pattern: ArrayList<Int>? = null
    private var count = 0
    private var color: String? = null
}
