package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Takes a picture without showing the camera; the picture is returned to the callback.
 *
 * @property cameraType 1 back camera, 2 front camera; anything else uses the back camera
 */
class TakeHiddenPictureCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var cameraType = 0

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        val type = if (cameraType == 2) QRScanCall.CameraType.FRONT else QRScanCall.CameraType.BACK
        execute(type) { picture: Any? ->
            injectJavascript(callback, picture)
        }
    }
}
