/*
 * Registers for orientation updates, passing interval and ongoing to execute and injecting every
 * result into callback. OrientationInfo turns two Orientation values into the numeric codes sent
 * alongside a Gyroscope reading.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.Gyroscope

class OrientationListenerCall : BaseChaynsCall() {

    private lateinit var callback: String
    private var ongoing: Boolean = false
    /**
     * If the caller sets neither field, execute receives interval 0 and ongoing false.
     */
    private var interval: Int = 0

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf<Any?>(callback)
    }

    override fun call() {
        execute(interval, ongoing, { result: Any? ->
            injectJavascript(callback, result)
        })
    }

    class OrientationInfo(var gravity: Gyroscope, orientationEnum: Orientation, screenOrientationEnum: Orientation) {

        val orientation: Int
        val screenOrientation: Int

        /**
         * Only the numeric codes are stored; for example, LANDSCAPE and PORTRAIT give orientation
         * 2 and screenOrientation 1.
         */
        init {
            orientation = orientationEnum.value
            screenOrientation = screenOrientationEnum.value
        }
    }

    enum class Orientation(val value: Int) {
        PORTRAIT(1), LANDSCAPE(2), REVERSE_PORTRAIT(3), REVERSE_LANDSCAPE(4);

    }

}
