package com.renrivo.labs.ride

import java.util.UUID

/**
 * The ride cart's services and characteristics. The cart's own UUIDs are not in the sources: those
 * below are this build's own (the battery service, its level and the notification descriptor are
 * the Bluetooth standard ones), so a real cart is not recognised.
 */
object UUIDs {
    private fun ride(n: Int): UUID = UUID.fromString(String.format("5a1d%04x-7c3e-4b8a-9f21-3d6e0c4b7a90", n))

    val bleRideSvcTelemetry: UUID = ride(0x0100)
    val bleRideChrOdo: UUID = ride(0x0101)
    val bleRideChrSpeed: UUID = ride(0x0102)
    val bleRideChrPower: UUID = ride(0x0103)
    val bleRideChrIndicators: UUID = ride(0x0104)
    val bleRideChrDrive: UUID = ride(0x0105)
    val bleRideChrAux: UUID = ride(0x0106)
    val bleRideChrBatVoltage: UUID = ride(0x0107)
    val bleRideChrUnlock: UUID = ride(0x0108)

    /** Served by the app in the cart (RideServerService); an app outside forwards its actions there. */
    val bleRideServerService: UUID = ride(0x0200)

    /** Advertised by the cart's motor and battery controllers. */
    val bleRideAdvMelex378: UUID = ride(0x0378)
    val bleRideAdvMelex378Bat: UUID = ride(0x0379)

    val bleBatteryService: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    val bleBatteryChrPercentage: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    val bleClientCharacteristicConfigUUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
