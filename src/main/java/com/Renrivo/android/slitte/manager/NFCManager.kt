package com.Renrivo.android.slitte.manager

import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import com.Renrivo.android.nfc.NFCReader
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback

/**
 * Reads the id (RFID) of an NFC tag from the system's tag intent and hands it to the pages of
 * the main screen and the web screen that asked for it (their NFC_RFID callback).
 */
object NFCManager {
    private val reader = NFCReader()

    /** The tag id as hex; null for an intent without a tag. With vibrate the device buzzes once. */
    @JvmStatic
    fun getRFID(intent: Intent, vibrate: Boolean): String? {
        val rfid = reader.getDataFromIntent(intent)
        if (rfid != null && vibrate) {
            val vibrator = SlitteApp.appContext?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        return rfid
    }

    @JvmStatic
    fun onRFIDCallback(rfid: String) {
        // the main screen's pages and the page of the web screen
        val fragments = SlitteActivity.instance?.navigationManager?.getAllFragments().orEmpty() + WebActivity.instance?.nfcPage
        for (fragment in fragments) {
            val webView = (fragment as? NewURLFragment)?.webView?.chaynsWebView ?: continue
            if (webView.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                webView.getCallback(ChaynsWebViewCallback.NFC_RFID).callback(rfid)
            }
        }
    }
}
