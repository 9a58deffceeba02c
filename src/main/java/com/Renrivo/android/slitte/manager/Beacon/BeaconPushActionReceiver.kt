package com.Renrivo.android.slitte.manager.Beacon

import android.content.Intent
import com.google.gson.JsonParser
import com.renrivo.javaLogger.Log

/**
 * Runs the beacon action that a beacon's local push carries (extra "beacon_actionContent", the
 * action JSON, and "beacon_id") when the push is tapped or one of its buttons is pressed.
 */
class BeaconPushActionReceiver private constructor() {

    fun onReceive(intent: Intent?) {
        val content = intent?.getStringExtra(EXTRA_ACTION_CONTENT) ?: return
        try {
            BeaconActionManager.handleAction(JsonParser.parseString(content), intent.getStringExtra(EXTRA_BEACON_ID))
        } catch (e: Exception) {
            Log.e(TAG, e, "beacon push action failed")
        }
    }

    companion object {
        private val TAG = BeaconPushActionReceiver::class.java.simpleName

        const val EXTRA_ACTION_CONTENT = "beacon_actionContent"
        const val EXTRA_BEACON_ID = "beacon_id"

        private val INSTANCE: BeaconPushActionReceiver by lazy { BeaconPushActionReceiver() }

        @JvmStatic
        fun getInstance(): BeaconPushActionReceiver = INSTANCE
    }
}
