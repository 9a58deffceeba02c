package com.Renrivo.android.slitte

import android.content.Intent

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.service.GreenPassService

class SlitteActivityForegroundCallback(private val activity: SlitteActivity) : Callback<Boolean> {

    override fun callback(isForeground: Boolean) {
        // The flag is always stored, but the service only starts when in foreground.
        SlitteApp.setAppForeground(isForeground)
        if (isForeground) {
            val serviceIntent = Intent(activity, GreenPassService::class.java)
            activity.startService(serviceIntent)
        }
    }
}
