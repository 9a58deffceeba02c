package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Turns the recognition of NFC cards on or off. Every card put on or taken off the reader is
 * returned to the callback.
 *
 * @property enabled Turns the recognition on if true, off otherwise
 * @property vibrate Vibrates on each recognition
 * @property interval Time in ms between two checks of the card
 * @property silentJSCallback Script run when the card is taken off
 */
class NFCScanCardRecognitionCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var enabled = false
    private var vibrate = false
    private var interval = 0
    private var silentJSCallback: String? = null

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute(enabled, vibrate, interval, silentJSCallback) { model: NFCRecognitionModel? ->
            injectJavascript(callback, model)
        }
    }

    /**
     * @property rfid Id of the card
     * @property connected True while the card is on the reader
     */
    data class NFCRecognitionModel(
        val rfid: String,
        val connected: Boolean
    )
}
