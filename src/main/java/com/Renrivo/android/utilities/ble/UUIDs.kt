package com.renrivo.android.utilities.ble

import java.util.UUID

/**
 * iBeacon proximity UUIDs the scanners look for: the chayns beacons and the person ids that the
 * apps advertise (one UUID per platform).
 */
object UUIDs {
    @JvmStatic
    val chaynsBeaconProximityUUID: UUID = UUID.fromString("5e1a0c3d-8f2b-4c6e-9a71-0b3d2c4e6f80")

    @JvmStatic
    val airdentifyPersonIdBeaconProximityUUID_iOS: UUID = UUID.fromString("5e1a0c3d-8f2b-4c6e-9a71-0b3d2c4e6f81")

    @JvmStatic
    val airdentifyPersonIdBeaconProximityUUID_android: UUID = UUID.fromString("5e1a0c3d-8f2b-4c6e-9a71-0b3d2c4e6f82")
}
