/*
 * Receives messages and log lines from Unity through the UnityMessaging callbacks and offers two
 * launch entry points, one taking raw JSON and one taking AR models with position and gesture
 * settings; every body here is empty, so each call returns with no effect.
 */
package com.Renrivo.android.slitte.unity

import com.Renrivo.android.chayns.calls.action.general.OpenARViewCall
import com.Renrivo.android.slitte.BaseFragmentActivity

class ChaynsUnityPlayerActivity : UnityMessaging {
    override fun onUnityMessage (message: String) {
    }

    override fun onUnityLog (message: String) {
    }

    companion object {
        fun launch (activity: BaseFragmentActivity, jsonData: String) {
        }

        fun launch(
            activity: BaseFragmentActivity,
            models: List<OpenARViewCall.Model>,
            positionType: Int,
            positionValue: OpenARViewCall.PositionValue,
            useDebug: Boolean,
            gestureSettings: OpenARViewCall.GestureSettings
        ) {
        }
    }
}
