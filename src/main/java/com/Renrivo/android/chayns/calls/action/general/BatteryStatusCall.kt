/*
 * Reads the battery status through execute and passes the result to the JavaScript callback.
 * BatteryInfo is the shape of that result, with the plug type text turned into an enum.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns an object with information about the current battery status.
 */
class BatteryStatusCall : BaseChaynsCall() {

    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(callback)
    }

    override fun call() {
        execute({ result: Any? ->
            injectJavascript(callback, result)
        })
    }

    class BatteryInfo(
        plugType: String,
        private val voltage: Float,
        private val temperature: Float,
        private val level: Int,
        private val scale: Int,
        private val chargingEnabled: Boolean,
        private val current: Float,
        private val status: String,
    ) {
        /**
         * Matching ignores case, so "usb" gives USB and "Wireless" gives WIRELESS; any other text
         * gives NONE.
         */
        private var plugType: PlugType = when {
            plugType.equals("USB", true) -> PlugType.USB
            plugType.equals("AC", true) -> PlugType.AC
            plugType.equals("WIRELESS", true) -> PlugType.WIRELESS
            else -> PlugType.NONE
        }

        /**
         * Returns this same instance, not a copy.
         */
        val batteryInfo: BatteryInfo
            get() = this

        private enum class PlugType {
            USB, AC, WIRELESS, NONE
        }
    }
}
