/*
 * Describes a Bluetooth discovery run with a scan duration, filtered by port type and device type.
 * It converts that filter into the Epson SDK FilterOption.
 */
package com.renrivo.android.epsonprinter.command

import com.epson.epos2.discovery.FilterOption
import com.renrivo.android.epsonprinter.enums.DeviceType
import com.renrivo.android.epsonprinter.enums.PortType
import com.renrivo.android.epsonprinter.interfaces.DiscoveryCallback

/**
 * Both filters default to ALL. The queue size defaults to 5 and the enqueue timeout to 15000 ms.
 */
class StartBluetoothDiscoveryCommand(
    val portType: PortType = PortType.ALL,
    val deviceType: DeviceType = DeviceType.ALL,
    val scanDurationMs: Int,
    stopDiscoveryAfterDeviceFound: Boolean,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 15000,
    callback: DiscoveryCallback,
) : StartDiscoveryCommand("StartBluetoothDiscoveryCommand", scanDurationMs, stopDiscoveryAfterDeviceFound, maxSizeCommandQueue, enqueueTimeoutMs, callback) {

    /**
     * Builds a new FilterOption on each call and maps both enums through parseToNativeType.
     */
    internal fun parseToNativeFilterOption(): FilterOption = FilterOption().apply {
        setPortType(portType.parseToNativeType())
        // no specific printer model enum available, so pass 0 to filter for all available printers
        setDeviceModel(0)
        setDeviceType(deviceType.parseToNativeType())
    }
}
