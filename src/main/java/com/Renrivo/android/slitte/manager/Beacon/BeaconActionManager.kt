/*
 * Routes a beacon's JSON action to one of four handlers by comparing its type against
 * BeaconAction.Type values and parsing it into the matching model class. Each handler skips a null
 * model and hands the work to that model's own method. Local pushes also pass through
 * LocalPushManager, which decides whether the beacon was away long enough and whether an equal
 * push is already showing.
 */
package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.Renrivo.android.slitte.data.model.BeaconAction.LocalPush
import com.Renrivo.android.slitte.data.model.BeaconAction.RequestUrl
import com.google.gson.JsonElement
import com.renrivo.javaLogger.Log

object BeaconActionManager {

    private val TAG: String = BeaconActionManager::class.java.simpleName

    private val syncBeaconPush = Any()

    fun handleAction(action: JsonElement?, beaconId: String?) {
        // An unrecognised type matches no branch; it is only logged at debug level and no action
        // runs.
        val actionType = BeaconAction.getActionType(action)
        if (actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value) {
            openChaynsLocation(BeaconAction.parseAction(action, ChaynsLocation::class.java))
        } else if (actionType == BeaconAction.Type.REQUEST_URL.value) {
            requestUrl(BeaconAction.parseAction(action, RequestUrl::class.java), beaconId)
        } else if (actionType == BeaconAction.Type.LOCAL_PUSH.value) {
            showLocalPush(BeaconAction.parseAction(action, LocalPush::class.java), beaconId)
        } else if (actionType == BeaconAction.Type.CC_ACTION.value) {
            executeCCAction(BeaconAction.parseAction(action, CCAction::class.java))
        } else {
            Log.d(TAG, "Invalid BeaconAction(" + BeaconAction.getActionType(action) + ") returned for beacon: " + beaconId)
        }
    }

    fun openChaynsLocation(chaynsLocation: ChaynsLocation?) {
        if (chaynsLocation != null) {
            chaynsLocation.openIfPossible()
        }
    }

    fun requestUrl(request: RequestUrl?, beaconId: String?) {
        if (request != null) {
            request.execute(beaconId)
        }
    }

    fun showLocalPush(localPush: LocalPush?, beaconId: String?) {
        if (localPush != null) {
            // Holding a private lock makes the check, show and record steps of one showLocalPush
            // call run without another call interleaving, so two calls cannot both find no
            // displayed push and both show one.
            synchronized(syncBeaconPush) {
                // The beacon id is attached before the duplicate lookup and before the push is
                // stored.
                localPush.mapBeaconId(beaconId)

                // Only show the push if the beacon was lost for the minimum duration before.
                if (LocalPushManager.getInstance().beaconWasLostForMinDuration(beaconId)) {
                    val oldLocalPush = LocalPushManager.getInstance().isAlreadyDisplayed(localPush)
                    // When an equal push is already displayed, the new push is given the old
                    // pushId through overrideDisplayedPush instead of being shown as a separate
                    // push.
                    if (oldLocalPush != null) {
                        localPush.overrideDisplayedPush(oldLocalPush.pushId)
                    } else {
                        localPush.show()
                    }
                    // Recorded whether it was shown or overrode an old one, but only once the
                    // lost-duration check has passed.
                    LocalPushManager.getInstance().addLocalPush(localPush)
                }
            }
        }
    }

    fun executeCCAction(ccAction: CCAction?) {
        if (ccAction != null) {
            ccAction.executeCC()
        }
    }
}
