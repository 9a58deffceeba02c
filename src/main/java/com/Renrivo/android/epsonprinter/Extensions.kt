/*
 * Builds and parses printer address strings of the form MODEL:TARGET, where TARGET starts with a
 * port prefix. These strings come from Epson discovery DeviceInfo, EasySelectInfo and BLE
 * ScanResult objects. An address made by a generate function can be read back by
 * getPortTypeFromPrinterAddress and extractTargetPrinterAddress. List helpers look up handlers by
 * address, copy device lists and test membership with isSame. Invalid input raises either
 * EpsonException with INVALID_PARAMETER or a plain Exception, depending on the function.
 */
package com.renrivo.android.epsonprinter

import android.bluetooth.le.ScanResult
import com.epson.easyselect.EasySelectInfo
import com.epson.epos2.discovery.DeviceInfo
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.enums.PortType
import com.renrivo.android.epsonprinter.enums.PrinterModel
import com.renrivo.android.epsonprinter.models.EpsonDevice
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.models.RawDeviceInfo
import com.renrivo.android.epsonprinter.printer.EpsonPrinterHandler
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.loggerInterface.LogData
import java.util.Locale

/**
 * Only the first separator divides the model from the target. The target can hold more colons, as
 * in "TM_M30:BT:00:11:22:33:44:55".
 */
internal val printerModelSeparator = ":"

/**
 * Returns the first handler whose address matches exactly, case-sensitively, or null.
 */
internal fun ArrayList<EpsonPrinterHandler>.getPrinterHandler(address: String): EpsonPrinterHandler? {
    for (printerHandler in this) {
        if (printerHandler.address == address) {
            return printerHandler
        }
    }
    return null
}

@JvmSynthetic
internal fun String?.getPortTypeFromPrinterAddress(): PortType {
    if (this != null && this.contains(printerModelSeparator)) {
        val parts = this.split(printerModelSeparator)
        if (parts.size > 1) {
            return getPortTypeOfTargetAddress(parts[1].trimStart())
        }
    }

    throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "no port type in printer address", LogData().add("printerAddress", this))
}

@JvmSynthetic
internal fun String.extractTargetPrinterAddress(): String {
    if (!this.contains(printerModelSeparator) || (this.split(printerModelSeparator).size <= 1)) {
        throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "target-address missing in printer address", LogData().add("printerAddress", this))
    }

    // Cuts at the first colon only, so "TM_M30:BT:00:11:22:33:44:55" yields
    // "BT:00:11:22:33:44:55".
    return this.substringAfter(":")
}

@JvmSynthetic
internal fun DeviceInfo.generatePrinterAddress(model: PrinterModel): String {
    val targetAddress = this.target

    if ((targetAddress == null) || targetAddress.isEmpty()) {
        throw Exception("generatePrinterAddress failed, target is null or empty, target: $targetAddress")
    }

    // Locale.ROOT keeps the uppercasing the same under any device locale, so equal inputs give
    // equal addresses.
    return "${model.toString().uppercase(Locale.ROOT)}:${targetAddress.uppercase(Locale.ROOT)}"
}

@JvmSynthetic
internal fun DeviceInfo.generatePortType(): PortType {
    val targetAddress = this.target

    if ((targetAddress == null) || targetAddress.isEmpty()) {
        throw Exception("generatePortType failed, target is null or empty, target: $targetAddress")
    }

    return getPortTypeOfTargetAddress(targetAddress.trimStart())
}

@JvmSynthetic
private fun getPortTypeOfTargetAddress(targetAddress: String): PortType {
    if (targetAddress.startsWith(prefix = "BT", ignoreCase = true)) {
        return PortType.BLUETOOTH
    }

    if (targetAddress.startsWith(prefix = "TCP", ignoreCase = true)) {
        return PortType.TCP
    }

    if (targetAddress.startsWith(prefix = "USB", ignoreCase = true)) {
        return PortType.USB
    }

    throw Exception("unknown portType in targetAddress: $targetAddress")
}

@JvmSynthetic
internal fun EasySelectInfo.extractPrinterModel(): PrinterModel {
    if (this.printerName.isNullOrEmpty()) {
        throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "extractPrinterModel failed; printerName is null or empty", LogData().add("deviceName", this))
    }

    // For example, " TM-m30 " becomes "TM_M30" before the PrinterModel companion converts it to a
    // native model and back to a PrinterModel.
    val readableModelName = this.printerName.trim().replace("-", "_").uppercase(Locale.ROOT)
    return with(PrinterModel) { readableModelName.toNativePrinterModel().parseNativeModelToPrinterModel() }
}

@JvmSynthetic
internal fun EasySelectInfo.parsePortType(): PortType {
    // Type 0 maps to TCP and 1 to Bluetooth. Any other value is logged and then rejected.
    return when (this.deviceType) {
        0 -> PortType.TCP
        1 -> PortType.BLUETOOTH
        else -> {
            EpsonLog.logUnknownEnum("EasySelectDeviceType", this.deviceType)
            throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "unknown deviceType of EasySelectInfo", LogData().add("deviceType", this.deviceType))
        }
    }
}

@JvmSynthetic
internal fun EasySelectInfo.generatePrinterAddress(model: PrinterModel, portType: PortType): String {
    val target = this.generateTarget(portType)
    return "${model.toString().uppercase(Locale.ROOT)}:$target"
}

@JvmSynthetic
internal fun EasySelectInfo.generateTarget(portType: PortType): String {
    val macAddress = this.macAddress

    if ((macAddress == null) || macAddress.isEmpty()) {
        throw Exception("generateTarget failed, macAddress is null or empty, macAddress: $macAddress")
    }

    val upperMacAddr = macAddress.uppercase(Locale.ROOT)
    // The target is the port's short form, a colon and the uppercased MAC address.
    // generatePrinterAddress puts the uppercased model and another colon in front of it.
    val short = "${portType.toShortFormForTargetAddress()}:$upperMacAddr"
    return short
}

@JvmSynthetic
internal fun ScanResult.generatePrinterAddress(model: PrinterModel): String {
    val target = this.generateTarget()
    return "${model.toString().uppercase(Locale.ROOT)}:$target"
}

@JvmSynthetic
internal fun ScanResult.generateTarget(): String {
    val address = this.device?.address

    if ((address == null) || address.isEmpty()) {
        throw Exception("generateTarget failed, address is null or empty, address: $address")
    }

    val upperAddress = this.device?.address?.uppercase(Locale.ROOT)
    val short = "${PortType.BLUETOOTH.toShortFormForTargetAddress()}:$upperAddress"
    return short
}

/**
 * Builds a new EpsonDevice and a new RawDeviceInfo for each entry. Adding to or removing from the
 * returned list leaves the source list unchanged.
 */
internal fun ArrayList<EpsonDevice>.cloneDevices(): ArrayList<EpsonDevice> {
    val clones = arrayListOf<EpsonDevice>()

    this.forEach { device ->
        clones.add(
            EpsonDevice(
            printerAddress = device.printerAddress,
            portType = device.portType,
            deviceType = device.deviceType,
            model = device.model,
            rawDeviceInfo = RawDeviceInfo(
                deviceType = device.rawDeviceInfo.getDeviceType(),
                target = device.rawDeviceInfo.getTarget(),
                deviceName = device.rawDeviceInfo.getDeviceName(),
                ipAddress = device.rawDeviceInfo.getIpAddress(),
                macAddress = device.rawDeviceInfo.getMacAddress(),
                bdAddress = device.rawDeviceInfo.getBdAddress(),
            )
        ))
    }

    return clones
}

/**
 * Matches with isSame, not equals, and stops at the first hit. An empty list gives false.
 */
internal fun ArrayList<EpsonDevice>.containsDevice(epsonDevice: EpsonDevice): Boolean {
    this.forEach { device ->
        if (device.isSame(epsonDevice)) {
           return true
        }
    }

    return false
}
