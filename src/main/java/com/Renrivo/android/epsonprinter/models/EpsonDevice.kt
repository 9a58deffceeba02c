/*
 * Turns a discovered Epson printer into one record with an address, a port type, a device type, a
 * model and a RawDeviceInfo snapshot. It can be built from an epos2 discovery DeviceInfo, an
 * EasySelectInfo or a Bluetooth LE ScanResult. Each factory works out every derived field in its
 * own try block. If one fails, it logs a warning and leaves that field null, so a partly filled
 * device is still returned. The printer address and the target are only worked out once a model is
 * known, because the address call needs the model.
 */
package com.renrivo.android.epsonprinter.models

import android.bluetooth.le.ScanResult
import android.content.Context
import com.epson.easyselect.EasySelectInfo
import com.epson.epos2.discovery.DeviceInfo
import com.renrivo.android.epsonprinter.enums.DeviceType
import com.renrivo.android.epsonprinter.enums.PortType
import com.renrivo.android.epsonprinter.enums.PrinterModel
import com.renrivo.android.epsonprinter.extractPrinterModel
import com.renrivo.android.epsonprinter.generatePortType
import com.renrivo.android.epsonprinter.generatePrinterAddress
import com.renrivo.android.epsonprinter.generateTarget
import com.renrivo.android.epsonprinter.parsePortType
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.android.epsonprinter.util.EpsonUtil
import com.renrivo.loggerInterface.LogData

/**
 * Every derived field is nullable because the factories store null instead of throwing when
 * parsing or generation fails.
 */
public class EpsonDevice(
    public val printerAddress: String?,
    public val portType: PortType?,
    public val deviceType: DeviceType?,
    public val model: PrinterModel?,
    public val rawDeviceInfo: RawDeviceInfo
) {
    /**
     * EpsonDevice is not a data class, so == would compare references. This method compares the
     * four derived fields with == instead, where two nulls count as equal, and hands the raw info
     * to RawDeviceInfo.isSame.
     */
    internal fun isSame(other: EpsonDevice): Boolean {
        return this.printerAddress == other.printerAddress
                && this.portType == other.portType
                && this.deviceType == other.deviceType
                && this.model == other.model
                && this.rawDeviceInfo.isSame(other.rawDeviceInfo)
    }

    public companion object {
        /**
         * Resolves to "EpsonDevice" and is the log tag for every warning the factories write.
         */
        private val TAG = EpsonDevice::class.java.simpleName

        /** ========================================= [createFromDeviceInfo] ========================================= */
        internal fun createFromDeviceInfo(deviceInfo: DeviceInfo): EpsonDevice {
            // A failure here also leaves printerAddress null, because the address step below is
            // skipped when there is no model.
            val model: PrinterModel? =
                try {
                    with(PrinterModel) { deviceInfo.getDeviceName().extractPrinterModelFromNativeDeviceName() }
                } catch (e: Exception) {
                    EpsonLog.instance?.w(
                        TAG,
                        e,
                        "failed to extractPrinterModelFromNativeDeviceName",
                        LogData().add("deviceInfo", deviceInfo)
                    )
                    null
                }
            // Parsed from the native type on its own, so it does not depend on whether the model
            // was found.
            val deviceType: DeviceType? =
                try {
                    with(DeviceType) { deviceInfo.getDeviceType().parseFromNativeType() }
                } catch (e: Exception) {
                    EpsonLog.instance?.w(
                        TAG,
                        e,
                        "failed to parseFromNativeType",
                        LogData().add("deviceInfo", deviceInfo)
                    )
                    null
                }

            // With no model, the address becomes null without any warning, since
            // generatePrinterAddress needs the model as input.
            val printerAddress: String? =
                if (model != null) {
                    try {
                        deviceInfo.generatePrinterAddress(model)
                    } catch (e: Exception) {
                        EpsonLog.instance?.w(
                            TAG,
                            e,
                            "failed to generatePrinterAddress",
                            LogData().add("deviceInfo", deviceInfo).add("model", model)
                        )
                        null
                    }
                } else null

            // The port type does not depend on the model, so it is worked out even when the model
            // is null. In that case the log payload records a null model.
            val portType: PortType? =
                try {
                    deviceInfo.generatePortType()
                } catch (e: Exception) {
                    EpsonLog.instance?.w(
                        TAG,
                        e,
                        "failed to generatePortType",
                        LogData().add("deviceInfo", deviceInfo).add("model", model)
                    )
                    null
                }

            // RawDeviceInfo.createFromDeviceInfo is not wrapped in a try, so any exception it
            // throws reaches the caller.
            return EpsonDevice(
                printerAddress = printerAddress,
                portType = portType,
                deviceType = deviceType,
                model = model,
                rawDeviceInfo = RawDeviceInfo.createFromDeviceInfo(deviceInfo)
            )
        }

        /** ========================================= [createFromEasySelectInfo] ========================================= */
        @Throws(EpsonException::class)
        internal fun createFromEasySelectInfo(easySelectInfo: EasySelectInfo): EpsonDevice {
            // one log payload shared by all failure paths
            val logData = LogData().add("easySelectInfo", easySelectInfo)

            // The model comes from the EasySelect payload itself, not from a device name.
            var model: PrinterModel? =
                try {
                    easySelectInfo.extractPrinterModel()
                } catch (e: Exception) {
                    EpsonLog.instance?.w(
                        TAG,
                        e,
                        "failed to create printer model from easySelectInfo",
                        logData
                    )
                    null
                }

            // The device type is derived from the model here. A null model gives a null type
            // through the safe call, with no warning.
            val deviceType: DeviceType? =
                try {
                    model?.generateDeviceType()
                } catch (e: Exception) {
                    EpsonLog.instance?.w(
                        TAG,
                        e,
                        "failed to create deviceType from easySelectInfo",
                        logData
                    )
                    null
                }

            // This call has no try around it, so any exception from parsing the port type stops
            // the whole factory and reaches the caller.
            val portType = easySelectInfo.parsePortType()

            // The address depends on both the model and the parsed port type.
            val printerAddress: String? =
                if (model != null) {
                    try {
                        easySelectInfo.generatePrinterAddress(model, portType)
                    } catch (e: Exception) {
                        EpsonLog.instance?.w(
                            TAG,
                            e,
                            "failed to generatePrinterAddress",
                            logData
                        )
                        null
                    }
                } else null

            // The target is gated on the model, even though generateTarget only takes the port
            // type.
            val target: String? =
                if (model != null) {
                    try {
                        easySelectInfo.generateTarget(portType)
                    } catch (e: Exception) {
                        EpsonLog.instance?.w(
                            TAG,
                            e,
                            "failed to generatePrinterAddress",
                            logData
                        )
                        null
                    }
                } else null

            // deviceName and ipAddress are always null here. The MAC is always kept, and it doubles
            // as the Bluetooth address only when the port is Bluetooth.
            val rawDeviceInfo =
                RawDeviceInfo(
                    deviceType = deviceType?.parseToNativeType(),
                    target = target,
                    deviceName = null,
                    ipAddress = null,
                    macAddress = easySelectInfo.macAddress,
                    bdAddress = if (portType == PortType.BLUETOOTH) easySelectInfo.macAddress else null
                )

            // The port type is non-null here, while the other fields may still be null.
            return EpsonDevice(
                printerAddress = printerAddress,
                portType = portType,
                deviceType = deviceType,
                model = model,
                rawDeviceInfo = rawDeviceInfo
            )
        }

        /** ========================================= [createFromScanResult] ========================================= */
        @Throws(EpsonException::class)
        internal fun createFromScanResult(context: Context, scanResult: ScanResult): EpsonDevice {
            // The permission check runs before anything on scanResult.device is read.
            with(EpsonUtil) { context.checkBluetoothPermissionsForEpsonPrinter() }
            // A null device or a null name gives a null model. Unlike createFromDeviceInfo, there
            // is no try here, so an extraction exception reaches the caller.
            val model: PrinterModel? =
                scanResult.device?.name?.let { with(PrinterModel) { it.extractPrinterModelFromNativeDeviceName() } }
            // A BLE scan result carries no type information, so it is always treated as a printer.
            val deviceType = DeviceType.PRINTER

            val printerAddress: String? =
                if (model != null) {
                    try {
                        scanResult.generatePrinterAddress(model)
                    } catch (e: Exception) {
                        EpsonLog.instance?.w(
                            TAG,
                            e,
                            "failed to generatePrinterAddress",
                            LogData().add("model", model)
                        )
                        null
                    }
                } else null

            // Fixed to Bluetooth, because a ScanResult only comes from a Bluetooth LE scan.
            val portType = PortType.BLUETOOTH

            // The target is only generated once a model is known, the same rule
            // createFromEasySelectInfo follows.
            val target: String? =
                if (model != null) {
                    try {
                        scanResult.generateTarget()
                    } catch (e: Exception) {
                        EpsonLog.instance?.w(
                            TAG,
                            e,
                            "failed to generatePrinterAddress"
                        )
                        null
                    }
                } else null

            // The device name is stored as deviceName, and the Bluetooth device address fills both
            // macAddress and bdAddress.
            val rawDeviceInfo =
                RawDeviceInfo(
                    deviceType = deviceType.parseToNativeType(),
                    target = target,
                    deviceName = scanResult.device?.name,
                    ipAddress = null,
                    macAddress = scanResult.device?.address,
                    bdAddress = scanResult.device?.address
                )

            // Here the port type and device type are always set, while the address, model and
            // target can be null.
            return EpsonDevice(
                printerAddress = printerAddress,
                portType = portType,
                deviceType = deviceType,
                model = model,
                rawDeviceInfo = rawDeviceInfo
            )
        }
    }
}
