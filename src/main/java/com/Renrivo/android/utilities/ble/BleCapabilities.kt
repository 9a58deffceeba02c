package com.renrivo.android.utilities.ble

/**
 * What the BleManager can advertise; flags combine as a bit mask.
 */
enum class BleCapabilities(val flag: Int) {
    ADVERTISE_PERSON_ID_IBEACON(1)
}

fun hasCapability(capability: BleCapabilities, flags: Int): Boolean = (flags and capability.flag) != 0
