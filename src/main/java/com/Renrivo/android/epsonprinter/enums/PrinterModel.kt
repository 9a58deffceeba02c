/*
 * Turns a printer model name, taken from a printer address or a device name, into an Epson native
 * model number and then into a PrinterModel constant. The text before the separator is trimmed,
 * hyphens become underscores and it is uppercased, and toNativePrinterModel looks that up.
 * parseNativeModelToPrinterModel then maps the number to a constant. Both lookups throw
 * EpsonException with INVALID_PARAMETER for unknown input, so a new model must be added to the
 * enum and to both when tables.
 */
package com.renrivo.android.epsonprinter.enums

import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.printerModelSeparator
import com.renrivo.loggerInterface.LogData

/**
 * enum of printer models which are available for Epson printers
 * */
enum class PrinterModel(val value: Int) {
    /**
     * The constructor value does not match the native model number: TM_M10 has value 1 but native
     * 0, and TM_P20II has value 29 but native 30, so the two cannot be swapped.
     */
    TM_M10(1),
    TM_M30(2),
    TM_P20(3),
    TM_P60(4),
    TM_P60II(5),
    TM_P80(6),
    TM_T20(7),
    TM_T60(8),
    TM_T70(9),
    TM_T81(10),
    TM_T82(11),
    TM_T83(12),
    TM_T88(13),
    TM_T90(14),
    TM_T90KP(15),
    TM_U220(16),
    TM_U330(17),
    TM_L90(18),
    TM_H6000(19),
    TM_T83III(20),
    TM_T100(21),
    TM_M30II(22),
    TS_100(23),
    TM_M50(24),
    TM_T88VII(25),
    TM_L90LFC(26),
    EU_M30(27),
    TM_L100(28),
    TM_P20II(29),
    TM_P80II(30)
    ;

    companion object {

        /**
         * Returns the native number, not a constant. Only the text before the first separator
         * counts, so a leading "tm-m30" gives "TM_M30" and then 1. It throws if the separator is
         * missing or the name is unknown.
         */
        internal fun String.extractPrinterModelFromPrinterAddress(): Int {
            if (this.contains(printerModelSeparator)) {
                val split = this.split(printerModelSeparator)
                if (split.isNotEmpty()) {
                    val printerModelName = split[0].trim().replace("-", "_").uppercase()
                    return printerModelName.toNativePrinterModel()
                }
            }

            throw EpsonException(
                    EpsonExceptionType.INVALID_PARAMETER,
                    "printer model missing in address",
                    LogData().add("printerAddress", this))
        }

        /**
         * Goes through both lookup tables, from name to native number to constant. For
         * "TM-P80_001", "TM-P80" becomes "TM_P80", then native 5, then TM_P80.
         */
        internal fun String.extractPrinterModelFromNativeDeviceName(): PrinterModel {
            if (this.contains("_")) {
                // eg. TM-P80_001
                // returns the printermodel "TM-P80"
                val split = this.split("_")
                if (split.isNotEmpty()) {
                    val printerModelName = split[0].trim().replace("-", "_").uppercase()
                    return printerModelName.toNativePrinterModel().parseNativeModelToPrinterModel()
                }
            }

            throw EpsonException(
                EpsonExceptionType.INVALID_PARAMETER,
                "printer model missing in deviceName",
                LogData().add("deviceName", this))
        }

        // maps the Epson specific native model number to the printer model
        internal fun Int.parseNativeModelToPrinterModel(): PrinterModel =
            when (this) {
                0 -> TM_M10
                1 -> TM_M30
                2 -> TM_P20
                3 -> TM_P60
                4 -> TM_P60II
                5 -> TM_P80
                6 -> TM_T20
                7 -> TM_T60
                8 -> TM_T70
                9 -> TM_T81
                10 -> TM_T82
                11 -> TM_T83
                12 -> TM_T88
                13 -> TM_T90
                14 -> TM_T90KP
                15 -> TM_U220
                16 -> TM_U330
                17 -> TM_L90
                18 -> TM_H6000
                19 -> TM_T83III
                20 -> TM_T100
                // Native 21 has no branch, so it falls to else and throws.
                22 -> TM_M30II
                23 -> TS_100
                24 -> TM_M50
                25 -> TM_T88VII
                26 -> TM_L90LFC
                27 -> EU_M30
                28 -> TM_L100
                // Native 29 has no branch either and throws.
                30 -> TM_P20II
                31 -> TM_P80II
                else -> throw EpsonException(EpsonExceptionType.INVALID_PARAMETER,
                        "unknown printer model",
                        LogData().add("modelStr", this))
            }

        /**
         * Only exact matches succeed, so callers must normalise case and hyphens first. A name
         * such as "tm-t88" throws here.
         */
        internal fun String.toNativePrinterModel(): Int {
            return when (this) {
                "TM_L90" -> 17
                "TM_M10" -> 0
                "TM_M30" -> 1
                "TM_M50" -> 24
                "TM_P20" -> 2
                "TM_P60" -> 3
                "TM_P80" -> 5
                "TM_T20" -> 6
                "TM_T60" -> 7
                "TM_T70" -> 8
                "TM_T81" -> 9
                "TM_T82" -> 10
                "TM_T83" -> 11
                "TM_T88" -> 12
                "TM_T90" -> 13
                "TS_100" -> 23
                "TM_H6000" -> 18
                "TM_M30II" -> 22
                "TM_P20II" -> 30
                "TM_P60II" -> 4
                "TM_P80II" -> 31
                "TM_T90KP" -> 14
                "TM_L100" -> 28
                "TM_T100" -> 20
                "TM_U220" -> 15
                "TM_U330" -> 16
                "TM_L90LFC" -> 26
                "TM_T83III" -> 19
                "TM_T88VII" -> 25
                "EU_M30" -> 27
                else -> throw EpsonException(EpsonExceptionType.INVALID_PARAMETER,
                        "unknown printer model",
                        LogData().add("modelStr", this))
            }
        }
    }

    /**
     * Every constant returns PRINTER, whatever the model.
     */
    internal fun generateDeviceType(): DeviceType {
        return DeviceType.PRINTER
    }
}
