/*
 * Turns a broadcast's INTENT_EXTRA_TABID into a tab selection: an id equal to the app's configured
 * integer resource makes the activity select the smart client one second later on the main thread,
 * and any other id becomes an OnSelectTapEvent.
 */
package com.Renrivo.android.slitte.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnSelectTapEvent

public class UnityIntentBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        var extras = intent.getExtras()
        val tabId = extras?.getInt("INTENT_EXTRA_TABID")
        if (tabId == SlitteApp.appContext?.resources?.getInteger(R.integer.david3_tappid)) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.postDelayed(Runnable {
                SlitteActivity.getInstance()?.selectSmartClient(false, null)               },1000)

        } else {
            // With no extras and a loaded app context, tabId is null and the !! throws here.
            SlitteActivity.getInstance()?.onSelectTabEvent(OnSelectTapEvent(tabId!!,null, OnSelectTapEvent.TapEventType.TAPPID,false, false, false))
        }

    }

}
