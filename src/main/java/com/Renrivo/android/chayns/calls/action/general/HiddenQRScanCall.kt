/*
 * Turns the integer cameraType into a QRScanCall camera type and passes it to the base execute
 * with the enabled flag. Each scanned string is then wrapped as qrCode and injected into the named
 * callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class HiddenQRScanCall : BaseChaynsCall() {

    private lateinit var callback: String
    private var cameraType: Int = 0
    private var enabled: Boolean = false

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        // Only 2 selects the front camera; 1, the default 0 and any other value select BACK.
        val type: QRScanCall.CameraType = when (cameraType) {
            1 -> QRScanCall.CameraType.BACK
            2 -> QRScanCall.CameraType.FRONT
            else -> QRScanCall.CameraType.BACK
        }
        execute(enabled, type, { value: String ->
                injectJavascript(callback, HiddenQRScanCallResponse(value))
            })
    }

    private data class HiddenQRScanCallResponse(val qrCode: String)
}
