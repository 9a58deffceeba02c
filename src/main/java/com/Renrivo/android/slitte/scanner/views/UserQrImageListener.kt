/*
 * Reports the outcome of the Coil request for the user's QR image to CameraPreview: failures are
 * logged and handed to userQRImageFailed, while starts and cancels are ignored.
 */
package com.Renrivo.android.slitte.scanner.views

import coil.request.ImageRequest
import coil.request.ImageResult

import com.renrivo.javaLogger.Log

internal class UserQrImageListener(
    private val preview: CameraPreview,
    private val userToken: String
) :
    ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}
    override fun onError(request: ImageRequest, throwable: Throwable) {
        println("Failed ImageRequest for user qr image")
        Log.e(CameraPreview.TAG, throwable, "requestUserQRImage failed loading image")
        preview.userQRImageFailed()
    }

    /**
     * Only a successful load records the token and clears resetUserImage.
     */
    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
        preview.resetUserImage = false
        preview.savedUserToken = userToken
    }
}
