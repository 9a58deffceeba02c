/*
 * Forwards each value from execute's callback, unchanged, to the page's required callback name.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class DeviceStateCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(
        callback
    )

    override fun call() {
        execute { injectJavascript(callback, it) }
    }

    /**
     * Holds six memory, swap and CPU figures as private fields without accessors.
     */
    class DeviceStateInfo (
        private val memTotal : Float,
        private val memFree : Float,
        private val memCached : Float,
        private val swapTotal: Float,
        private val swapFree: Float,
        private val cpuUsage : Float,
    ){
        /**
         * Returns this same instance, not a copy.
         */
        val deviceStateInfo: DeviceStateInfo
            get() = this
    }
}
