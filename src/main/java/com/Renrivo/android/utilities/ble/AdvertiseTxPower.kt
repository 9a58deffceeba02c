package com.renrivo.android.utilities.ble

/**
 * Transmit power of the person advertising, from lowest to highest.
 */
enum class AdvertiseTxPower {
    UltraLow,
    Low,
    Medium,
    High
}
