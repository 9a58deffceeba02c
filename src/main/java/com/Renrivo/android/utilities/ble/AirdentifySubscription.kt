package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase

/**
 * Receives the devices found by BleManager's scanner.
 */
interface AirdentifySubscription {
    fun onAirdentifyDiscovered(id: String, rssi: Int, type: AirdentifyBase.Type)

    fun onAirdentifyUpdated(id: String, rssi: Int, type: AirdentifyBase.Type, batteryPercent: Int?)

    fun onAirdentifyLost(id: String, type: AirdentifyBase.Type)

    /**
     * All changes of one scan pass at once.
     */
    fun onAirdentifyListUpdated(airdentifys: Array<Airdentify>)

    fun onError(message: String, bluetoothState: Boolean, permissionState: Boolean)
}
