/*
 * An IntentService that, for each intent, takes an NFC intent passed in as a parcelable extra and
 * reads its RFID through NFCManager. It then connects to the tag and posts
 * OnNFCCardRecognitionEvent on the EventBus twice: once with the state right after connecting, and
 * once with false after the connection drops or fails. The connection is polled by sleeping on the
 * worker thread, so later intents wait until the current tag is gone. NdefFormatable is tried
 * first and Ndef only as a fallback, so each tag uses at most one technology.
 */
package com.Renrivo.android.slitte.service

import android.app.IntentService
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.manager.NFCManager
import com.Renrivo.android.slitte.utils.events.EventBus

class NFCRecognitionCheckService : IntentService("NFCRecognitionCheckService") {
    companion object {
        const val INTENT_EXTRA_NFC_DATA = "INTENT_EXTRA_NFC_DATA"
        const val INTENT_EXTRA_VIBRATE = "INTENT_EXTRA_VIBRATE"
        const val INTENT_EXTRA_INTERVAL = "INTENT_EXTRA_INTERVAL"
    }

    override fun onHandleIntent(intent: Intent?) {
        // An intent without the wrapped NFC intent is ignored without posting anything.
        if (intent == null || !intent.hasExtra(INTENT_EXTRA_NFC_DATA)) {
            return
        }

        val data = intent.getParcelableExtra<Intent?>(INTENT_EXTRA_NFC_DATA) ?: return

        // If the extra is absent, vibrate stays true, which matches the getBooleanExtra default
        // anyway.
        val vibrateExist = intent.hasExtra(INTENT_EXTRA_VIBRATE)
        var vibrate = true
        if (vibrateExist) {
            vibrate = intent.getBooleanExtra(INTENT_EXTRA_VIBRATE, true)
        }

        // Poll interval in milliseconds, defaulting to 200 when absent; at 200 the connection is
        // checked about five times per second.
        val interval: Int =
            if (intent.hasExtra(INTENT_EXTRA_INTERVAL)) intent.getIntExtra(INTENT_EXTRA_INTERVAL, 200) else 200

        var rfid: String?

        try {
            // Any failure while reading the RFID ends handling before any event is posted.
            rfid = NFCManager.getRFID(data, vibrate)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Without a Tag extra the RFID has been read, but no event is posted.
        val tag = data.getParcelableExtra<Tag?>(NfcAdapter.EXTRA_TAG) ?: return

        val formatable = NdefFormatable.get(tag)
        if (formatable != null) {
            try {
                formatable.connect()
                // The first event reports isConnected as it stands immediately after connect.
                EventBus.getInstance()
                    .post(OnNFCCardRecognitionEvent(rfid!!, formatable.isConnected))

                // Blocks until the card is removed or the connection is lost. An interrupted sleep
                // is only logged, and polling continues.
                while (formatable.isConnected) {
                    try {
                        Thread.sleep(interval.toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }

                EventBus.getInstance().post(OnNFCCardRecognitionEvent(rfid, false))
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure after the RFID was read still posts a false event, so subscribers
                // see the card as gone.
                EventBus.getInstance().post(OnNFCCardRecognitionEvent(rfid!!, false))
            } finally {
                try {
                    // close runs on every path, and its own failure is only logged.
                    formatable.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return
        }

        // Reached only for tags that are not NdefFormatable; it follows the same connect, poll and
        // close sequence.
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            try {
                ndef.connect()
                EventBus.getInstance().post(OnNFCCardRecognitionEvent(rfid!!, ndef.isConnected))

                while (ndef.isConnected) {
                    try {
                        Thread.sleep(interval.toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }

                EventBus.getInstance().post(OnNFCCardRecognitionEvent(rfid, false))
            } catch (e: Exception) {
                e.printStackTrace()
                EventBus.getInstance().post(OnNFCCardRecognitionEvent(rfid!!, false))
            } finally {
                try {
                    ndef.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return
        }
    }
}
