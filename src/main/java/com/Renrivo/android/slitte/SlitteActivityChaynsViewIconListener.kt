/*
 * Receives Coil image request events for icon loading; start, success and cancel are deliberately
 * ignored, and only failures are written to the debug log under the activity's tag.
 */
package com.Renrivo.android.slitte

import coil.request.ImageRequest
import coil.request.ImageResult

import com.renrivo.javaLogger.Log

/**
 * Handle events form the icon loading
 */
class SlitteActivityChaynsViewIconListener : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {
        // noop
    }

    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
        // noop
    }

    override fun onCancel(request: ImageRequest) {
        // noop
    }

    override fun onError(request: ImageRequest, throwable: Throwable) {
        Log.d(SlitteActivity.TAG, throwable)
    }
}
