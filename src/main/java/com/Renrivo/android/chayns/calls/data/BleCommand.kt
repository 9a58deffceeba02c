package com.Renrivo.android.chayns.calls.data

/**
 * A command for a BLE setup peripheral, encoded by BleBinaryEncrypter.parseBleCommandToBinary.
 * The peripheral echoes the command id as BleResult.cmdId.
 */
class BleCommand(private val command: Int) {

    var wifiConfiguration: WifiConfiguration? = null
    var lanConfiguration: LanConfiguration? = null

    fun getCommand(): Int = command

    class WifiConfiguration(
        val security: Int,
        val ssid: String?,
        val key: String?,
        val username: String?,
        val password: String?
    )

    class LanConfiguration(
        private val activeDhcp: Boolean,
        val ipAddress: String?,
        val defaultGateway: String?,
        val dnsServer: String?,
        val subnetMask: String?
    ) {
        fun isActiveDhcp(): Boolean = activeDhcp
    }

    companion object {
        const val CMD_WIFI_SCAN = 1
        const val CMD_WIFI_CONNECT = 2
        const val CMD_SET_LAN_CONFIG = 3
    }
}
