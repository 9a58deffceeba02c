package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.Message
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.helper.crypto.Scramble

import java.nio.ByteBuffer

/**
 * Id, os and type of an iBeacon reported by Nearby, worked out as the Kontakt scanner path of
 * BleManager does: persons by their unscrambled person id, beacons as major:minor.
 */
class NearbyBeaconId(val id: String, val os: String, val type: AirdentifyBase.Type) {
    companion object {
        /**
         * Null for messages that are no iBeacon or carry an unknown proximity UUID.
         */
        @JvmStatic
        fun parse(message: Message?): NearbyBeaconId? {
            if (message == null || message.type != Message.MESSAGE_TYPE_I_BEACON_ID) return null
            return parse(message.content)
        }

        /**
         * content: proximity UUID (16 bytes), major and minor (2 bytes each).
         */
        @JvmStatic
        fun parse(content: ByteArray?): NearbyBeaconId? {
            if (content == null || content.size < 20) return null
            val buffer = ByteBuffer.wrap(content, 0, 20)
            val uuid = java.util.UUID(buffer.long, buffer.long)
            val major = buffer.short.toInt() and 0xFFFF
            val minor = buffer.short.toInt() and 0xFFFF
            return when (uuid) {
                UUIDs.chaynsBeaconProximityUUID ->
                    NearbyBeaconId(BleManager.formatDeviceId(major, minor), BleManager.OS_KONTAKT_IO, AirdentifyBase.Type.Beacon)
                UUIDs.airdentifyPersonIdBeaconProximityUUID_iOS ->
                    NearbyBeaconId(Scramble.unscramblePersonId(major, minor), BleManager.OS_IOS, AirdentifyBase.Type.Person)
                UUIDs.airdentifyPersonIdBeaconProximityUUID_android ->
                    NearbyBeaconId(Scramble.unscramblePersonId(major, minor), BleManager.OS_ANDROID, AirdentifyBase.Type.Person)
                else -> null
            }
        }
    }
}
