/*
 * Bridges the web page's NFC calls to the device: each handler first checks that the device
 * supports NFC, then either switches NFC on by posting OnNFCEvent(true) on the EventBus and
 * registers a web view callback, or switches it off and drops the recognition hooks. Results reach
 * the page only through those registered callbacks, never as a direct return value. isNFCEnabled
 * combines the compatibility check with the adapter's own state. initFactory exposes the public
 * handlers keyed by integer id.
 */
package com.Renrivo.android.slitte.web.call

import android.nfc.NfcAdapter
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.NFCScanCardRecognitionCall.NFCRecognitionModel
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import kotlin.reflect.KFunction

class ChaynsNFCFactory(
    private val webView: IChaynsWebView
) : ChaynsCallFactory {

    fun handleSetPersonDataCallback(
        enabled: Boolean,
        callback: (String) -> Unit
    ) {
        // On a device without NFC support the call does nothing and the callback is never invoked.
        if (isNFCAvailable()) {
            if (enabled) {
                enableNFC()
            } else {
                disableNFC()
            }
        }
    }

    fun handleSetRfidNfcCallBack(
        enabled: Boolean,
        cardTypes: IntArray,
        callback: (String) -> Unit
    ) {
        // Enabling posts the NFC event first and only then installs the RFID callback; disabling
        // goes through disableNFC.
        if (isNFCAvailable()) {
            if (enabled) {
                enableNFC()
                // Enable RFID scanner option
                scanNFCRfid(callback, cardTypes)
            } else {
                disableNFC()
            }
        }
    }

    fun handleNfcScanCardRecognitionCall(
        enabled: Boolean,
        vibrate: Boolean,
        interval: Int,
        silentJSCallback: String?,
        callback: (NFCRecognitionModel?) -> Unit
    ) {
        // Returns without touching the callback, so the page gets no answer on a device without
        // NFC support.
        if (!isNFCAvailable()) {
            return
        }
        if (enabled) {
            enableNFC()
            // Replaces any earlier recognition setup: the interval, vibrate flag, silent callback
            // and recognition callback are all set anew.
            registerNFCRecognition(interval, vibrate, silentJSCallback, callback)
        } else {
            disableNFC()
        }
    }

    fun getIsNfcEnabledCall(): Boolean{
        return isNFCEnabled()
    }

    // Scan for an RFID tag and return the result via given callback
    private fun scanNFCRfid(callback: (String) -> Unit, cardTypes: IntArray) {
        // The delivered value is cast to String, so a value of any other type makes the cast throw
        // ClassCastException.
        webView.setCallback(ChaynsWebViewCallback.NFC_RFID) { value -> callback(value as String) }
    }

    private fun enableNFC() {
        EventBus.getInstance().post(OnNFCEvent(true))
    }

    /**
     * Clears the silent disconnect callback and the recognition callback, so a later recognition
     * call must register them again.
     */
    private fun disableNFC() {
        // Disable NFC event bus
        EventBus.getInstance().post(OnNFCEvent(false))

        // Remove silent disconnect callbacks
        webView.setNFCSilentDisconnectCallback(null)
        // Remove recognition callback
        webView.removeCallback(ChaynsWebViewCallback.NFC_RECOGNITION)
    }

    private fun registerNFCRecognition(
        interval: Int,
        vibrate: Boolean,
        silentJSCallback: String?,
        callback: (NFCRecognitionModel?) -> Unit
    ) {
        // Clear the NDEF push message of the activity
        try {
            // getDefaultAdapter returns null when the device has no NFC hardware, and the safe
            // call then skips clearing; any exception is printed and registration still goes on.
            NfcAdapter.getDefaultAdapter(webView.getActivity())
                ?.setNdefPushMessage(null, webView.getActivity())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        webView.apply {
            setNFCRecognitionInterval(interval)
            setNFCRecognitionVibrate(vibrate)
            setNFCSilentDisconnectCallback(silentJSCallback)
            // A value that is not an OnNFCCardRecognitionEvent reaches the page as null; otherwise
            // its rfid and connection state are copied into the model.
            setCallback(ChaynsWebViewCallback.NFC_RECOGNITION) { value ->
                if (value !is OnNFCCardRecognitionEvent) {
                    callback(null)
                } else {
                    callback(NFCRecognitionModel(value.rfid, value.isConnected))
                }
            }
        }
    }

    fun checkNfcEnabled(): Boolean {
        return isNFCEnabled()
    }

    private fun isNFCEnabled(): Boolean {
        return if (isNFCAvailable()) {
            // Both checks are needed: the device may support NFC, but the adapter can be null or
            // switched off in settings, and either gives false.
            val nfcAdapter = NfcAdapter.getDefaultAdapter(webView.getActivity())
            nfcAdapter != null && nfcAdapter.isEnabled
        } else {
            false
        }
    }

    private fun isNFCAvailable(): Boolean {
        // The !! throws NullPointerException if the app context is not yet set.
        return StaticMethods.isNFCCompatible(SlitteApp.getAppContext()!!)
    }

    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
            37 to ::handleSetPersonDataCallback,
            38 to ::handleSetRfidNfcCallBack,
            93 to ::handleNfcScanCardRecognitionCall,
            118 to ::getIsNfcEnabledCall
        )
    }
}
