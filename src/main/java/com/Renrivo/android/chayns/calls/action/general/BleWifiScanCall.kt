/*
 * Sends the enabled flag and setup key through execute and relays each value it reports back to
 * the callback. A BleResult becomes a full response with access point, WLAN MAC address and
 * result, while a plain Int becomes a status-only response.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BleAccessPoint
import com.Renrivo.android.chayns.calls.data.BleResult

class BleWifiScanCall : BaseChaynsCall() {

    enum class ScanStatus(val value: Int) {
        SCANNING(0x00),
        FINISHED(0x01),
        SERVEROFF(0x02),
        NODEVICE(0x03)
    }

    /**
     * Nullable and not among the required parameters, so it can still be null when handed to
     * injectJavascript.
     */
    private var callback: String? = null

    private var enabled: Boolean = false
    private var setupKey: String? = null

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(enabled)
    }

    override fun call() {
        execute(
            enabled,
            setupKey
        ) {
            // This is a when statement with no else branch, so a value that is neither a BleResult
            // nor an Int sends nothing.
            when (it) {
                is BleResult -> injectJavascript(callback, BleWifiScanCallResponse(it))
                is Int -> injectJavascript(callback, BleWifiScanStatusCallResponse(it))
            }
        }
    }

    private data class BleWifiScanStatusCallResponse(val wifiScanStatus: Int)

    inner class BleWifiScanCallResponse(result: BleResult) {
        private val accessPoint: BleAccessPoint = result.accessPoint
        private val wlanMacAddress = result.wlanMacAddress
        private val wifiScanStatus = result.result
    }
}
