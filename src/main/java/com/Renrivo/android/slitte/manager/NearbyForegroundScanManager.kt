package com.Renrivo.android.slitte.manager

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.Renrivo.android.slitte.data.model.NearbyMessagesListenerExt
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageFilter
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.nearby.messages.MessagesOptions
import com.google.android.gms.nearby.messages.NearbyPermissions
import com.google.android.gms.nearby.messages.Strategy
import com.google.android.gms.nearby.messages.SubscribeCallback
import com.google.android.gms.nearby.messages.SubscribeOptions
import com.renrivo.android.utilities.ble.NearbyBeaconId
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.javaLogger.Log

/**
 * Nearby (BLE) subscription for chayns beacons with a time window, as used by the beacon search
 * service. Only the searched beacon ids are reported; a failed subscription counts as a denied
 * Nearby permission.
 */
class NearbyForegroundScanManager(
    private val context: Context,
    private val nearbyCallback: NearbyCallback,
    private val permissionDeniedCallback: NearbyPermissionDeniedCallback
) {
    interface NearbyCallback {
        fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type)
        fun onAirdentifyLost(id: String, type: AirdentifyBase.Type)
        fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?)
        fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?)
        fun onSubscriptionExpired()
    }

    interface NearbyPermissionDeniedCallback {
        fun onPermissionDenied()
    }

    private val sync = Any()
    private val handler = Handler(Looper.getMainLooper())
    private var messageListener: MessageListener? = null
    private var searchedIds: Set<String> = emptySet()
    // ids reported found and not lost since; kept across subscriptions
    private val foundIds = HashSet<String>()

    private val filteringCallback = object : NearbyCallback {
        override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type) {
            if (!isSearched(id)) return
            synchronized(sync) { foundIds.add(id) }
            nearbyCallback.onAirdentifyDiscovered(id, os, type)
        }

        override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
            if (!isSearched(id)) return
            synchronized(sync) { foundIds.remove(id) }
            nearbyCallback.onAirdentifyLost(id, type)
        }

        override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?) {
            if (isSearched(id)) nearbyCallback.onBleSignalChanged(id, type, bleSignal)
        }

        override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) {
            if (isSearched(id)) nearbyCallback.onDistanceChanged(id, type, distance)
        }

        override fun onSubscriptionExpired() {
            nearbyCallback.onSubscriptionExpired()
        }
    }

    private fun isSearched(id: String): Boolean = synchronized(sync) { searchedIds.isEmpty() || searchedIds.contains(id) }

    /**
     * Subscribes for beaconIds (all chayns beacons if empty) from startTime to endTime (ms since
     * epoch; an endTime not after startTime means no end), replacing an earlier subscription. With
     * notifyFoundAgain false, beacons found by the earlier subscription and not lost are not
     * reported as discovered again. Returns false without the needed permissions.
     */
    fun subscribe(beaconIds: List<String>, startTime: Long, endTime: Long, notifyFoundAgain: Boolean): Boolean {
        if (!neccessaryPermissions.hasAtLeastOnePermissionGranted(context)) {
            permissionDeniedCallback.onPermissionDenied()
            return false
        }
        unsubscribe()
        val knownIds: Set<String>
        synchronized(sync) {
            searchedIds = beaconIds.toSet()
            if (notifyFoundAgain) foundIds.clear()
            knownIds = HashSet(foundIds)
        }
        val listener = object : NearbyMessagesListenerExt(filteringCallback) {
            override fun onFound(message: Message?) {
                val id = NearbyBeaconId.parse(message)?.id
                // still present from the earlier subscription: already reported
                if (id != null && knownIds.contains(id) && synchronized(sync) { foundIds.contains(id) }) return
                super.onFound(message)
            }
        }
        val start = Runnable { startSubscription(listener) }
        synchronized(sync) { messageListener = listener }
        val now = System.currentTimeMillis()
        handler.postDelayed(start, (startTime - now).coerceAtLeast(0))
        if (endTime > startTime) {
            handler.postDelayed({
                Log.i(TAG, "search time is over")
                if (synchronized(sync) { messageListener === listener }) {
                    unsubscribe()
                    nearbyCallback.onSubscriptionExpired()
                }
            }, (endTime - now).coerceAtLeast(0))
        }
        return true
    }

    private fun startSubscription(listener: MessageListener) {
        if (synchronized(sync) { messageListener !== listener }) return
        val options = SubscribeOptions.Builder()
            .setStrategy(Strategy.BLE_ONLY)
            .setFilter(beaconFilter)
            .setCallback(object : SubscribeCallback() {
                override fun onExpired() {
                    filteringCallback.onSubscriptionExpired()
                }
            })
            .build()
        Nearby.getMessagesClient(context).subscribe(listener, options)
            .addOnFailureListener { e ->
                Log.w(TAG, e, "subscribe failed")
                synchronized(sync) { if (messageListener === listener) messageListener = null }
                permissionDeniedCallback.onPermissionDenied()
            }
    }

    fun unsubscribe() {
        handler.removeCallbacksAndMessages(null)
        val listener = synchronized(sync) { messageListener.also { messageListener = null } } ?: return
        Nearby.getMessagesClient(context).unsubscribe(listener)
    }

    companion object {
        private const val TAG = "NearbyForegroundScanManager"

        val neccessaryPermissions: PermissionManager.PERMISSIONS
            get() = PermissionManager.PERMISSIONS.LOCATION

        private val beaconFilter: MessageFilter
            get() = MessageFilter.Builder()
                .includeIBeaconIds(UUIDs.chaynsBeaconProximityUUID, null, null)
                .build()

        val bleOptions: MessagesOptions
            get() = MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build()

        val bleSubscribeOptions: SubscribeOptions
            get() = SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(beaconFilter)
                .build()
    }
}
