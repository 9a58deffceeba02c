/*
 * Gates beacon scanning on an app-type check in SlitteApp, a stored user opt-in and two permission
 * checks, then keeps a Nearby foreground scan running that records beacon sightings and losses in
 * the shared BeaconCollector. A screen-on broadcast starts a chain of timed collection rounds on
 * the main looper; each round sends only beacons not yet handled in that chain, either to the
 * backend or, when every one is cached, straight from the response cache. Responses are dispatched
 * on worker threads to BeaconActionManager and LocalPushManager under a lock. All state lives in
 * the companion object as static flags guarded by separate lock objects, and init must succeed
 * before collection rounds have a scan feeding them, with stop undoing the scan and receiver.
 */
package com.Renrivo.android.slitte.manager.Beacon

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper

import com.Renrivo.android.interfaces.BluetoothLocationPermissionCallback
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.Renrivo.android.slitte.data.model.BeaconCollector
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.data.model.BeaconResponseCache
import com.Renrivo.android.slitte.data.model.NearbyMessagesListenerExt
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.MessageListener
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.NearbyForegroundSubscription
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.javaLogger.Log

/**
 * Collects nearby beacons and handles the actions the backend returns for them.
 */
class BeaconLocationManager {
    companion object {
        const val devMode : Boolean = false

        /**
         * Shared between the scan callbacks, which feed it sightings and losses, and
         * collectBeacons, which reads valid and new beacons from it.
         */
        val beaconCollector = BeaconCollector(15000) // ms

        private const val TAG = "BeaconLocationManager"

        /**
         * Serializes handleNetworkResponses, which runs on a fresh thread for every backend or
         * cached batch, so batches never interleave their actions.
         */
        private val syncNetworkResponses = Object()
        private val requestHandler = BeaconLocationRequestHandler()
        private val responseCache = BeaconResponseCache()
        /**
         * Replaced in every collection round; pending callbacks of the old handler are removed
         * first, so at most one round of any chain is waiting on it.
         */
        private var beaconCollectorHandler: Handler? = null
        private var beaconRangeUpdateHandler: Handler? = null
        /**
         * Keeps startNearbyForegroundScan from starting a second scan; only stop resets it.
         */
        private var isScanning: Boolean = false

        /**
         * Stores a flag that only wasCheckboxOptionManuallyDeactivated reads back; it plays no
         * part in init or isAllPermissionGranted.
         */
        fun setWasCheckboxOptionManuallyDeactivated(active: Boolean) {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_BEACON_MANUALLY_DEACTIVATED", active)
        }

        fun wasCheckboxOptionManuallyDeactivated() : Boolean {
            return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_BEACON_MANUALLY_DEACTIVATED", false)
        }

        /**
         * Returns the opt-in written by setPreference, or false when it was never written.
         */
        fun isPreferenceSet(): Boolean {
            val wasEnabled = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BEACON_LOCATIONS", false)
            return wasEnabled
        }

        /**
         * Evaluated on each access; hasLocationPermission needs only one permission of this group
         * to be granted.
         */
        val permissions: PermissionManager.PERMISSIONS
            get() = PermissionManager.PERMISSIONS.LOCATION

        fun hasLocationPermission(): Boolean {
            return permissions.hasAtLeastOnePermissionGranted()
        }

        /**
         * Reads the persisted outcome of the last requestNearbyPermission rather than checking
         * live, so a later revocation is not seen here.
         */
        fun isNearbyMessagesPermissionGranted(): Boolean {
            return wasNearbyPermissionGrantedOnce()
        }

        /**
         * Same three conditions as isCheckboxOptionActivated in a different order; any one missing
         * gives false.
         */
        fun isAllPermissionGranted(): Boolean {
            return wasNearbyPermissionGrantedOnce() && hasLocationPermission() && isPreferenceSet()
        }

        fun setPreference(enabled: Boolean) {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BEACON_LOCATIONS", enabled)
        }

        fun isCheckboxOptionActivated(): Boolean {
            return isPreferenceSet() && hasLocationPermission() && isNearbyMessagesPermissionGranted()
        }

        /**
         * Returns true only when the app check passes and all three conditions hold; repeat calls
         * neither register the receiver twice nor start a second scan, and any exception is logged
         * and reported as false.
         */
        fun init(): Boolean {
            try {
                if (!SlitteApp.isChaynsApp()) {
                    return false
                }

                if (isAllPermissionGranted()) {
                    registerScreenOnEvent()
                    startNearbyForegroundScan()
                    return true
                }
            } catch (ex: Exception) {
                Log.w(TAG, ex, "init failed")
            }
            return false
        }

        /**
         * With no SlitteActivity instance nothing is stopped and isScanning keeps its value.
         */
        fun stop() {
            if (SlitteActivity.getInstance() != null) {
                try {
                    BleManager.stopNearbyForegroundScanning(SlitteActivity.getInstance()!!)
                    unregisterScreenOnEvent()

                    if (beaconRangeUpdateHandler != null) {
                        beaconRangeUpdateHandler!!.removeCallbacksAndMessages(null)
                        beaconRangeUpdateHandler = null
                    }

                    // Cleared last so the next init can start scanning again.
                    isScanning = false
                } catch (ex: Exception) {
                    Log.w(TAG, ex, "stop failed")
                }
            }
        }

        /**
         * Subscribing with a no-op listener makes Nearby ask for consent; on success the grant is
         * persisted and true is reported only after the unsubscribe completes, while failure
         * persists false and reports false. A null activity throws here, before any callback.
         */
        fun requestNearbyPermission(activity: Activity?, callback: (Boolean) -> Unit) {
            val messagesClient = Nearby.getMessagesClient(activity!!, NearbyForegroundScanManager.bleOptions)

            // The same emptyMessageListener instance is used for unsubscribe so the two calls
            // match.
            messagesClient.subscribe(emptyMessageListener, NearbyForegroundScanManager.bleSubscribeOptions)
                .addOnSuccessListener {
                    try {
                        saveNearbyPermissionGrantedOnceSecure(true)

                        messagesClient.unsubscribe(emptyMessageListener).addOnCompleteListener {
                            callback(true)
                        }
                    } catch (ex: Exception) {
                        Log.w(TAG, ex, "error in onSuccess()")
                    }
                }
                .addOnFailureListener {
                    try {
                        saveNearbyPermissionGrantedOnceSecure(false)
                        callback(false)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        Log.w(TAG, ex, "error in onFailure()")
                    }
                }
        }

        /**
         * A null result from PermissionManager throws inside the lambda because of the non-null
         * assertion.
         */
        fun requestLocationPermission(activity: Activity?, callback: (Boolean) -> Unit) {
            PermissionManager.checkPermission(activity, this.permissions) { granted ->
                callback(granted!!)
            }
        }

        /**
         * The combined result is both saved as the opt-in and acted on, so a denial switches the
         * opt-in off and stops scanning; if setPreference throws, the callback is not called.
         */
        fun requestAllPermissions(activity: Activity?, callback: (Boolean) -> Unit) {
            requestAllPermissionsInner(activity) { granted ->
                try {
                    setPreference(granted)

                    if (granted) {
                        init()
                    }
                    else {
                        stop()
                    }

                    callback(granted)
                } catch(ex : Exception) {
                    Log.w(TAG, ex, "failed to set preference")
                }
            }
        }

        /**
         * Bluetooth and location come first; the Nearby prompt appears only after an Ok result
         * code, and every other code reports false at once.
         */
        private fun requestAllPermissionsInner(activity: Activity?, callback: (Boolean) -> Unit) {
            PermissionManager.requestBluetoothAndLocationPermissionsWithResult(activity, false, false, TextStrings.PermissionDisclosure.locationRequestMessage,
                object : BluetoothLocationPermissionCallback {
                override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                    val granted = resultCode == BluetoothLocationPermissionResultCode.Ok

                    if (granted) {
                        requestNearbyPermission(activity, callback)
                    }
                    else {
                        callback(false)
                    }
                }
            })
        }

        /**
         * SCREEN_ON is delivered only to receivers registered at runtime; registering on the
         * application context keeps the receiver alive independent of the activity, and the flag
         * under the lock prevents double registration.
         */
        private fun registerScreenOnEvent() {
            try {
                synchronized(syncRegisterScreenOnReceiver) {
                    if (receiverRegistered) {
                        return
                    }

                    val intentFilter = IntentFilter("android.intent.action.SCREEN_ON")
                    SlitteApp.getAppContext()!!.registerReceiver(screenOnReceiver, intentFilter)
                    receiverRegistered = true
                }
            } catch (ex: Exception) {
                Log.w(TAG, ex, "registerScreenOnEvent failed")
            }
        }

        /**
         * Guards both receiverRegistered and screenTurnedOn.
         */
        private val syncRegisterScreenOnReceiver = Object()
        private var receiverRegistered: Boolean = false

        private fun unregisterScreenOnEvent() {
            try {
                synchronized(syncRegisterScreenOnReceiver) {
                    if (!receiverRegistered) {
                        return
                    }
                    SlitteApp.getAppContext()!!.unregisterReceiver(screenOnReceiver)
                    receiverRegistered = false
                }
            } catch (ex: Exception) {
                Log.w(TAG, ex, "unregisterScreenOnEvent failed")
            }
        }

        /**
         * Set true by the screen-on receiver and reset to false whenever a collection round is
         * scheduled, so wasScreenTurnedOn reports a screen-on that no round has consumed yet.
         */
        private var screenTurnedOn: Boolean = false

        private fun setScreenTurnedOn(screenTurnedOn: Boolean) {
            synchronized(syncRegisterScreenOnReceiver) {
                this.screenTurnedOn = screenTurnedOn
            }
        }

        fun wasScreenTurnedOn() : Boolean {
            synchronized(syncRegisterScreenOnReceiver) {
                return this.screenTurnedOn
            }
        }

        private fun startNearbyForegroundScan() {
            if (!SlitteApp.isChaynsApp()) {
                return
            }
            // Needs a live SlitteActivity because the scan is bound to it; without one the call
            // does nothing and a later init retries.
            if (!isScanning && SlitteActivity.getInstance() != null && isAllPermissionGranted()) {
                Log.v(TAG, "startNearbyForegroundScanning")
                BleManager.startNearbyForegroundScanning(SlitteActivity.getInstance()!!, beaconReceiver)
                isScanning = true
            }
        }

        /**
         * Only Beacon-type discoveries are recorded; other types are dropped before reaching the
         * collector.
         */
        private val beaconReceiver: NearbyForegroundSubscription = object : NearbyForegroundSubscription() {
            override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type) {
                try {
                    if (type != AirdentifyBase.Type.Beacon) {
                        return
                    }

                    // Each sighting is recorded as an ENTER event with the fixed arguments shown,
                    // since this callback has no signal or distance data.
                    beaconCollector.onFoundBeacon(id, BeaconLocationRequest.Beacon.EventType.ENTER, type, -1.0, true)
                }
                catch (ex: Exception) {
                    Log.w(TAG, ex, "onAirdentifyDiscovered() error")
                }
            }

            override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
                try {
                    if (type != AirdentifyBase.Type.Beacon) {
                        return
                    }

                    // Loss goes through onLostBeaconDelayed with 5000 ms; only when its callback
                    // fires is onLostBeacon recorded.
                    beaconCollector.onLostBeaconDelayed(id, type, 5000, object : BeaconCollector.OnLostFinishedCallback {
                        override fun onLostSet(lostBeacon: BeaconLocationRequest.Beacon?) {
                            beaconCollector.onLostBeacon(id, type, true)
                        }
                    })
                }
                catch (ex: Exception) {
                    Log.w(TAG, ex, "onAirdentifyLost() error")
                }
            }

            // Signal and distance updates are ignored, so the collector sees only sightings and
            // losses.
            override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?) {
            }

            override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) {
            }

            override fun onSubscriptionExpired() {
                Log.i(TAG, "onSubscriptionExpired()")
            }
        }

        /**
         * On screen-on, three rounds 1000 ms apart are started; the null first duration makes the
         * first round wait per the collector's remaining wait time.
         */
        private val screenOnReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                setScreenTurnedOn(true)
                Log.d(TAG, "DISPLAY_ON, collect beacons...")
                collectBeacons(BeaconLocationRequest.Trigger.DISPLAY_ON, 1000, null, 3)
            }
        }

        /**
         * Each public collectBeacons call increments this; an older chain stops at its next step
         * once the ID moves on, so a new trigger supersedes any running chain.
         */
        private var currentCollectProcessId: Int = 0
        private val syncCollectProcess = Object()

        /**
         * Only whether firstCollectDurationMs is null matters: null lets the collector decide the
         * first wait, any value makes it collectIntervalMs. Note the argument order differs from
         * the private overload.
         */
        fun collectBeacons(trigger: BeaconLocationRequest.Trigger,
            collectIntervalMs: Int,
            firstCollectDurationMs: Int?,
            collectCount : Int) {
            if (!SlitteApp.isChaynsApp()) {
                return
            }
            synchronized(syncCollectProcess) {
                currentCollectProcessId++
                collectBeacons(trigger, collectIntervalMs, collectCount, firstCollectDurationMs, currentCollectProcessId, null)
            }
        }

        /**
         * Runs one round and, when rounds remain, the scheduled runnable calls this again with the
         * same processId and the beacons handled so far.
         */
        private fun collectBeacons(trigger: BeaconLocationRequest.Trigger,
            collectIntervalMs: Int,
            remainingCollectCount: Int,
            collectDurationMs: Int?,
            processId: Int,
            lastAffectedBeacons: Array<BeaconLocationRequest.Beacon>?) {

            try {
                synchronized(syncCollectProcess) {
                    if (processId != currentCollectProcessId) {
                        Log.v(TAG, "collectBeacons, process id was overriden, processId: " + processId + ", currentCollectProcessId: " + currentCollectProcessId)
                        return
                    }
                }

                Log.v(TAG, "collectBeacons... (trigger: $trigger, collectIntervalMs: $collectIntervalMs, remainingCollectCount: $remainingCollectCount, processId: $processId)")

                if (isAllPermissionGranted()) {
                    // Example for (1000, null, 3): round one waits getRemainingWaitTime(1000);
                    // rounds two and three get collectIntervalMs as duration, so each waits
                    // exactly 1000 ms.
                    val remainingWaitTime: Long = if (collectDurationMs == null) {
                        beaconCollector.getRemainingWaitTime(collectIntervalMs.toLong())
                    }
                    else collectIntervalMs.toLong()/*ms*/
                    Log.v(TAG, "remainingWaitTime for collecting beacons: $remainingWaitTime ms")

                    // Re-registers the receiver and restarts the scan if stop ran since the chain
                    // began.
                    init() // make sure every permission is checked
                    setScreenTurnedOn(false)

                    if (beaconCollectorHandler != null) {
                        beaconCollectorHandler!!.removeCallbacksAndMessages(null)
                    }

                    // Negative waits are clamped, so the round runs as soon as the main looper
                    // reaches it.
                    val remainingWaitTimeFixed = if (remainingWaitTime <= 0) 0L else remainingWaitTime

                    beaconCollectorHandler = Handler(Looper.getMainLooper())
                    beaconCollectorHandler!!.postDelayed(Runnable {
                        var affectedBeacons = lastAffectedBeacons
                        try {
                            var validBeacons = beaconCollector.getValidBeacons()

                            // Only beacons returned here are sent; they are merged into
                            // affectedBeacons, which is passed to the next round so a beacon sent
                            // once is not resent in the same chain.
                            val newBeacons = beaconCollector.getNewBeacons(lastAffectedBeacons, validBeacons)

                            if (newBeacons != null && newBeacons.isNotEmpty()) {
                                affectedBeacons = beaconCollector.addNewBeacons(lastAffectedBeacons, newBeacons)
                                Log.v(TAG, "handled beacons were updated, handled beacons: " + beaconCollector.printBeaconIds(affectedBeacons))
                                sendDetectedBeacons(newBeacons, trigger)
                            }
                            else if (validBeacons != null && validBeacons.isNotEmpty()) {
                                Log.v(TAG, "all beacons were already handled")
                            }
                            else {
                                Log.v(TAG, "no beacon found!")
                            }

                            // Count 3 schedules 2, then 1, which stops: three rounds in total,
                            // each replacing beaconCollectorHandler.
                            if (remainingCollectCount > 1) {
                                collectBeacons(trigger, collectIntervalMs, remainingCollectCount - 1, collectIntervalMs, processId, affectedBeacons)
                            }
                        }
                        catch (ex : Exception) {
                            Log.w(TAG, ex, "failed to collectBeacons")
                        }
                    }, remainingWaitTimeFixed)
                }
                else {
                    Log.w(TAG, "collectBeacons, location permission not granted")
                }
            } catch (ex: Exception) {
                Log.w(TAG, ex, "failed to collectBeacons")
            }
        }

        /**
         * If the cache holds responses for every beacon, they are handled locally; otherwise the
         * whole array goes to the backend, even beacons that are partly cached.
         */
        fun sendDetectedBeacons(newBeacons: Array<BeaconLocationRequest.Beacon>?, trigger: BeaconLocationRequest.Trigger) {
            try {
                if (newBeacons == null || newBeacons.isEmpty()) {
                    Log.d(TAG, "no beacon detected")
                    return
                }

                val cachedResponses = responseCache.checkAllBeaconsAreCached(newBeacons)

                if (cachedResponses == null) {
                    Log.v(TAG, "USE beacons (send to backend), beacons: " + beaconCollector.printBeaconIds(newBeacons))

                    val request = BeaconLocationRequest(trigger, newBeacons)
                    requestHandler.sendDetectedBeacons(request, true, object : BeaconLocationRequestHandler.Callback {
                        /**
                         * call when network request was successful
                         * @param response
                         */
                        override fun onSuccess(response: Array<BeaconLocationResponse>?) {
                            // A null response throws at the non-null assertion and is only logged,
                            // so nothing is handled; a successful response is cached before
                            // handling starts.
                            try {
                                responseCache.updateCachedResponses(response!!)
                                Thread(Runnable { handleNetworkResponses(response) }).start()
                            } catch (ex : Exception) {
                                Log.w(TAG, ex, "error in SendDetectedBeaconsCallback onSuccess")
                            }
                        }

                        /**
                         * call when network request was not successful
                         * @param message
                         */
                        override fun onError() {
                            // Failures are logged only; nothing retries, and the beacons are
                            // already in the chain's handled set.
                            try {
                                Log.w(TAG, "error in SendDetectedBeaconsCallback onError")
                            } catch (ex : Exception) {
                                Log.w(TAG, ex, "error in SendDetectedBeaconsCallback onError")
                            }
                        }
                    })
                }
                else {
                    Log.v(TAG, "USE beacons (use actions from cache), beacons: " + beaconCollector.printBeaconIds(cachedResponses))
                    Thread(Runnable { handleNetworkResponses(cachedResponses) }).start()
                }
            } catch (ex : Exception) {
                Log.w(TAG, ex, "error in sendDetectedBeacons")
            }
        }

        /**
         * LocalPushManager is pruned before each batch. Only the first OPEN_CHAYNS_LOCATION
         * response per batch is handled; every other type is handled in order. Example: [open A,
         * open B, other] handles A and other.
         */
        fun handleNetworkResponses(responses: Array<BeaconLocationResponse>) {
            try {
                synchronized(syncNetworkResponses) {
                    var handledChaynsLocation: Boolean = false
                    LocalPushManager.getInstance().removeOldEntries()

                    for (response in responses) {
                        if (response.actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value) {
                            if (!handledChaynsLocation) {
                                handledChaynsLocation = true
                                handleNetworkResponse(response)
                            }
                        }
                        else {
                            handleNetworkResponse(response)
                        }
                    }
                }
            }
            catch (ex: Exception) {
                Log.w(TAG, ex, "error in handleNetworkResponses")
            }
        }

        /**
         * Responses in the older format, whose action does not parse as ChaynsLocation, are opened
         * from the chaynsLocation field and return early, skipping the found-beacon update below.
         * The batch filter above reads actionType, while this method classifies by parsing
         * response.action.
         */
        private fun handleNetworkResponse(response: BeaconLocationResponse) {
            if (response.deprecatedActionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value && response.parseAction(ChaynsLocation::class.java) == null) {
                val chaynsLocation = response.chaynsLocation
                BeaconActionManager.openChaynsLocation(chaynsLocation)
                return
            }

            val actionType: Int = BeaconAction.getActionType(response.action)

            // Beacons reported with the CHAYNS_CALL trigger may not open a location or run a CC
            // action; other actions still run.
            if (response.trigger == BeaconLocationRequest.Trigger.CHAYNS_CALL
                && (actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value
                || actionType == BeaconAction.Type.CC_ACTION.value)) {
                Log.v(TAG, "deny open location; cause beacon was found by service!")
            }
            else {
                BeaconActionManager.handleAction(response.action, response.beaconId)
            }

            // Every non-EXIT response marks its beacon found, even when its action was suppressed
            // above.
            if (response.eventType != BeaconLocationRequest.Beacon.EventType.EXIT.value) {
                LocalPushManager.getInstance().updateBeaconFound(response.beaconId, true)
            }
        }

        /**
         * Kept in its own SharedPreferences file, separate from the keys written through
         * Preferences.
         */
        private const val sp_nearbyPermissionGranted: String = "nearbyPermissionGranted"
        private const val key_nearbyPermissionGranted: String = "keyNearbyPermissionGranted"

        fun wasNearbyPermissionGrantedOnce(): Boolean {
            val sharedPreferences = SlitteApp.getAppContext()!!.getSharedPreferences(sp_nearbyPermissionGranted, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(key_nearbyPermissionGranted, false)
        }

        /**
         * commit writes synchronously; its boolean result is ignored by the only caller.
         */
        private fun saveNearbyPermissionGrantedOnce(granted: Boolean): Boolean {
            val sharedPreferences = SlitteApp.getAppContext()!!.getSharedPreferences(sp_nearbyPermissionGranted, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean(key_nearbyPermissionGranted, granted)
            return editor.commit()
        }

        /**
         * Writes only when the stored value differs, and logs instead of throwing, so it is safe
         * to call from Task listeners.
         */
        fun saveNearbyPermissionGrantedOnceSecure(granted: Boolean) {
            try {
                val wasNearbyPermissionGrantedOnce = wasNearbyPermissionGrantedOnce()
                if (wasNearbyPermissionGrantedOnce != granted) {
                    saveNearbyPermissionGrantedOnce(granted)
                }
            } catch (ex: Exception) {
                Log.w(TAG, ex, "saveNearbyPermissionGrantedOnceSecure($granted) exception")
            }
        }

        /**
         * One instance is shared so the unsubscribe in requestNearbyPermission removes the exact
         * listener that was subscribed.
         */
        private val emptyMessageListener: MessageListener = NearbyMessagesListenerExt()
    }
}
