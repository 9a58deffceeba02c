/*
 * Exposes a FRAGMENT_TAG constant and a companion launch entry point that takes an activity, AR
 * models, a position type and value, a debug flag and gesture settings.
 */
package com.Renrivo.android.slitte.ar

import com.Renrivo.android.chayns.calls.action.general.OpenARViewCall
import com.Renrivo.android.slitte.BaseFragmentActivity

class ImageTrackingFragment {
    companion object {
        const val FRAGMENT_TAG = "-12"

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
