/*
 * Configures a code scan, passes it to execute and injects whatever data execute returns into the
 * JavaScript callback. Camera and code type are kept as enum ordinals and turned back into enum
 * constants by parseCameraType and parseCodeType just before the call, so execute receives null if
 * an ordinal matches no constant. QRScanCallResponse holds a scan result with its status, optional
 * geolocation and result type, the last stored as an ordinal.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class QRScanCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var searchFieldHint: String? = null
    private var dialogTitle: String? = null
    private var dialogSubtitle: String? = null
    private var ccAnimation = false
    private var geoLocation = false
    private var cancel = false
    private var showInput = false
    /**
     * Stored as an ordinal, so AUTO here is 0; parseCameraType maps it back, and reordering
     * CameraType would change which camera a given ordinal selects.
     */
    private val cameraType = CameraType.AUTO.ordinal
    private val timeout = -1
    private val codeType = CodeType.QR.ordinal
    private val enableFlashToggle = true
    private val enableCameraSwitch = true
    private val codeFormats = IntArray(0)
    /**
     * Searches the CameraType constants one by one for the one whose ordinal equals cameraType;
     * for example 0 yields AUTO, and any value outside 0..2 yields null.
     */
    private fun parseCameraType(): CameraType? {
        for (type in CameraType.values()) {
            if (type.ordinal == cameraType) return type
        }
        return null
    }

    /**
     * Same lookup for CodeType; with the default QR the ordinal 0 maps back to QR.
     */
    private fun parseCodeType(): CodeType? {
        for (type in CodeType.values()) {
            if (type.ordinal == codeType) return type
        }
        return null
    }

    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(callback)
    }

    override fun call() {
        execute(
            parseCameraType(), { data: Any? ->
                injectJavascript(
                    callback,
                    data
                )
            },
            timeout, cancel, enableFlashToggle, enableCameraSwitch, dialogTitle, dialogSubtitle, ccAnimation, geoLocation, showInput, searchFieldHint, parseCodeType(), codeFormats)
    }

    enum class CameraType {
        AUTO,
        BACK,
        FRONT
    }

    enum class ResultType {
        SCAN,
        TYPE
    }

    enum class ResultStatus {
        RESULT,
        CANCEL,
        TIMEOUT,
        BACK,
        FAILED,
        ALREADY_OPENED,
        PERMISSION_NOT_GRANTED,
        EXTERNAL_SCANNER_MISSING
    }

    enum class CodeType {
        QR,
        BARCODE,
        ALL
    }

    enum class BarcodeFormat {
        CODE_128,
        CODE_39,
        CODE_93,
        CODABAR,
        EAN_13,
        EAN_8,
        ITF,
        UPC_A,
        UPC_E,
        QR_CODE,
        AZTEC,
        DATA_MATRIX,
        PDF417
    }

    class QRScanCallResponse {

        /**
         * Defaults to the ordinal of SCAN, which is 0; only the second constructor and
         * setResultType change it.
         */
        private var resultType = ResultType.SCAN.ordinal
        private var qrCode: String? = null
        private var geoLocation: RequestGeoLocationCall.GeoLocation? = null
        private var status = 0
        private var addJSONParam: Any? = null

        constructor(_qrCode: String?, _geoLocation: RequestGeoLocationCall.GeoLocation?, _status: Int) {
            qrCode = _qrCode
            geoLocation = _geoLocation
            status = _status
        }

        constructor(_qrCode: String?, _geoLocation: RequestGeoLocationCall.GeoLocation?, _status: Int, _resultType: ResultType) {
            qrCode = _qrCode
            geoLocation = _geoLocation
            status = _status
            resultType = _resultType.ordinal
        }

        /**
         * Unlike the other two constructors, this one fills addJSONParam, which otherwise stays
         * null.
         */
        constructor(_qrCode: String?, _geoLocation: RequestGeoLocationCall.GeoLocation?, _status: Int, _addJSONParam: Any?) {
            qrCode = _qrCode
            geoLocation = _geoLocation
            status = _status
            addJSONParam = _addJSONParam
        }

        fun setResultType(resultType: ResultType) {
            this.resultType = resultType.ordinal
        }
    }
}
