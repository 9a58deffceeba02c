package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Starts or stops a camera preview behind the transparent page that scans barcodes. Each code
 * found is returned to the callback.
 *
 * @property enabled Starts the preview if true, stops it otherwise
 * @property codeType Ordinal of QRScanCall.CodeType
 * @property codeFormats Ordinals of QRScanCall.BarcodeFormat; empty means all
 * @property geoLocation Adds the current location to each result
 * @property useFrontCamera Uses the front camera instead of the back one
 */
class TransparencyBarcodeScanCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var enabled = true
    private var codeType = QRScanCall.CodeType.ALL.ordinal
    private var codeFormats = IntArray(0)
    private var geoLocation = false
    private var useFrontCamera = false

    private fun parseCodeType(): QRScanCall.CodeType? =
        QRScanCall.CodeType.values().firstOrNull { it.ordinal == codeType }

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute(enabled, parseCodeType(), codeFormats, geoLocation, useFrontCamera) { result: Any? ->
            injectJavascript(callback, result)
        }
    }

    /**
     * @property status Ordinal of QRScanCall.ResultStatus
     */
    class TransparencyBarcodeScanResponse(
        val barcode: String?,
        val geoLocation: RequestGeoLocationCall.GeoLocation?,
        val status: Int
    )
}
