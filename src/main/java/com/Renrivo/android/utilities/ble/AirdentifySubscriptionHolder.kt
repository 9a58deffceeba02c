package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.android.utilities.ble.models.isType

/**
 * A subscription with its type filter: only devices whose type matches the filter are passed on.
 * Equal when subscription and filter are equal.
 */
data class AirdentifySubscriptionHolder(val subscription: AirdentifySubscription, val typeFilter: Int) {

    fun onAirdentifyDiscovered(id: String, rssi: Int, type: AirdentifyBase.Type) {
        if (type.isType(typeFilter)) subscription.onAirdentifyDiscovered(id, rssi, type)
    }

    fun onAirdentifyUpdated(id: String, rssi: Int, type: AirdentifyBase.Type, batteryPercent: Int?) {
        if (type.isType(typeFilter)) subscription.onAirdentifyUpdated(id, rssi, type, batteryPercent)
    }

    fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
        if (type.isType(typeFilter)) subscription.onAirdentifyLost(id, type)
    }

    fun onAirdentifyListUpdated(airdentifys: Array<Airdentify>) {
        val filtered = airdentifys.filter { it.type.isType(typeFilter) }
        if (filtered.isNotEmpty()) subscription.onAirdentifyListUpdated(filtered.toTypedArray())
    }

    fun onError(message: String, bluetoothState: Boolean, permissionState: Boolean) {
        subscription.onError(message, bluetoothState, permissionState)
    }
}
