package com.renrivo.android.utilities.ble

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener

/**
 * Started by Nearby through the PendingIntent of the background scan; passes the found messages
 * to the receiver of the current subscription.
 */
class NearbyBeaconService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            Nearby.getMessagesClient(this).handleIntent(intent, object : MessageListener() {
                override fun onFound(message: Message?) {
                    val data = Bundle()
                    data.putByteArray(NearbySubscriptionReceiver.EXTRA_CONTENT, message?.content)
                    receiver?.send(NearbySubscriptionReceiver.RESULT_FOUND, data)
                }
            })
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        @JvmStatic
        var receiver: NearbySubscriptionReceiver? = null
    }
}
