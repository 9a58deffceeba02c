package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * <pre>
 * Überprüft, ob ein externer QR-Scanner angeschlossen ist.
 *
 * @param callback Name der Callback Funktion, welche zurückgibt, ob der externe QR-Scanner angeschlossen ist.
 * </pre>
 */
class GetQrScanConnectionCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        // The result is forwarded to the callback as is, without wrapping it in a response object.
        execute({ value: Any? -> injectJavascript(callback, value) })
    }

    data class ExternalQRScannerConnectedResponse(val connected: Boolean)
}
