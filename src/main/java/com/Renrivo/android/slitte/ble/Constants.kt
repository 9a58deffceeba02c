/*
 * Fixed values for the BLE code: a version string, service and characteristic UUIDs, the
 * door-opening command text, millisecond intervals and timeouts, and the maximum log queue size.
 */
package com.Renrivo.android.slitte.ble

internal object Constants {
    internal const val VERSION = "1.0.4"

    internal const val BLE_SERVICE_UUID: String = "00357a37-4567-6324-8076-00805f9344fb"

    internal const val BLE_SCAN_WIFI_CHARACTERISTIC : String = "86c86302-fc10-1399-df43-fceb24618252"

    internal const val BLE_CMD_OPEN_DOOR = "OPEN_DOOR"
    internal const val MIN_DISTANCE_SENDCMD_OPENDOOR_MS = 5000 //In Millisekunden

    internal const val LOGGING_INTERVAL_MS = 20000
    internal const val SEND_LOGS_TIMEOUT_MS = 10000
    internal const val HEARTBEAT_INTERVALL_MS = 60000

    internal const val MAX_SIZE_LOG_QUEUE = 100
}
