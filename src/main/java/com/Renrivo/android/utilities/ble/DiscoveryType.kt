package com.renrivo.android.utilities.ble

/**
 * What happened to a device in one scan pass.
 */
enum class DiscoveryType {
    Discovered,
    SignalChanged,
    Lost
}
