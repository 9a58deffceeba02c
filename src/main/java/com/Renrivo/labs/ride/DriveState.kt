package com.renrivo.labs.ride

/** The cart's drive direction: bit 0 of the drive byte is forward, bit 1 reverse. */
enum class DriveState {
    NEUTRAL, FORWARD, REVERSE;

    companion object {
        @JvmStatic
        fun fromBits(low: Boolean, high: Boolean): DriveState = when {
            low && !high -> FORWARD
            high && !low -> REVERSE
            else -> NEUTRAL
        }
    }
}
