package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.ScreencastCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.web.ChaynsLocationWebView

/**
 * Screen recording of a page (screencast call). Keeps the site view's web view whose page is
 * recorded while a site view is shown. Recording the screen needs the device's screen capture,
 * which this host does not have: a start is answered FAILED_START_RECORDING, a stop
 * NOT_RECORDING.
 */
class ChaynsScreenRecordingFactory private constructor() {

    /** The web view of the site view shown now; null when none is shown. */
    private var currentChaynsLocationWebview: ChaynsLocationWebView? = null

    fun setCurrentChaynsLocationWebview(webView: ChaynsLocationWebView?) {
        currentChaynsLocationWebview = webView
    }

    fun screencastCall(activity: SlitteActivity, callback: Callback<ScreencastCall.Result>, recording: Boolean, saveInGallery: Boolean, microphoneEnabled: Boolean, uploadUrl: String, formParameterName: String?) {
        val status = if (recording) ScreencastCall.Result.Status.FAILED_START_RECORDING else ScreencastCall.Result.Status.NOT_RECORDING
        activity.runOnUiThread { callback.callback(ScreencastCall.Result(status, if (recording) "screen capture is not available" else null)) }
    }

    companion object {
        private val instance = ChaynsScreenRecordingFactory()

        @JvmStatic
        fun getInstance(): ChaynsScreenRecordingFactory = instance
    }
}
