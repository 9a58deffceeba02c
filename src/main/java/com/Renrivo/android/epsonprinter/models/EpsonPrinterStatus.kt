/*
 * Turns one ePOS2 PrinterStatusInfo snapshot into nullable Kotlin flags and typed enums, then lets
 * callers turn that snapshot into an exception. The init block maps each raw integer: known codes
 * become a value, -3 becomes null, and any other code becomes null after a logUnknownEnum call
 * naming the property. A null PrinterStatusInfo leaves every field null. checkPrintSuccess reads
 * only the parsed fields, so it can run any time after construction, and it throws for the first
 * matching fault in a fixed order.
 */
package com.renrivo.android.epsonprinter.models

import com.epson.epos2.printer.PrinterStatusInfo
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.util.EpsonLog.Companion.logUnknownEnum
import com.renrivo.loggerInterface.LogData

class EpsonPrinterStatus(printerStatusInfo: PrinterStatusInfo?) {

    /**
     * Each field is set once in init; null means either unreported or unrecognised, so callers
     * must not read null as false.
     */
    val connected: Boolean?
    val online: Boolean?
    val coverOpen: Boolean?
    val paperStatus: PaperStatus?
    val paperFeed: Boolean?
    val feedButtonPressed: Boolean?
    val drawerStatus: DrawerStatus?
    val errorStatus: PrinterErrorStatus?
    val autoRecoverError: AutoRecoverError?
    val buzzerActivated: Boolean?
    val powerSupplyConnected: Boolean?
    val batteryLevel: Int?
    val waitingForPaperRemoval: Boolean?
    val voltageErrorStatus: VoltageErrorStatus?

    init {
        // Kotlin needs every val assigned on both branches, which is why the else branch below
        // repeats all fourteen fields.
        if (printerStatusInfo != null) {
            connected = parseStatusToBoolean(printerStatusInfo.connection, "connected")
            online = parseStatusToBoolean(printerStatusInfo.online, "online")
            coverOpen = parseStatusToBoolean(printerStatusInfo.coverOpen, "coverOpen")
            // Example: raw 1 gives NEAR_END, raw -3 gives null silently, raw 7 gives null and logs
            // "paper" with 7.
            paperStatus = when (printerStatusInfo.paper) {
                0 -> PaperStatus.OK
                1 -> PaperStatus.NEAR_END
                2 -> PaperStatus.EMPTY
                -3 -> null
                else -> null.also {
                    logUnknownEnum("paper", printerStatusInfo.paper)
                }
            }
            paperFeed = parseStatusToBoolean(printerStatusInfo.paperFeed, "paperFeed")
            feedButtonPressed = when (printerStatusInfo.panelSwitch) {
                1 -> true
                0 -> false
                -3 -> null
                else -> null.also {
                    logUnknownEnum("panelSwitch", printerStatusInfo.panelSwitch)
                }
            }
            drawerStatus = when (printerStatusInfo.drawer) {
                0 -> DrawerStatus.HIGH
                1 -> DrawerStatus.LOW
                -3 -> null
                else -> null.also {
                    logUnknownEnum("drawer", printerStatusInfo.drawer)
                }
            }
            errorStatus = when (printerStatusInfo.errorStatus) {
                0 -> PrinterErrorStatus.OK
                1 -> PrinterErrorStatus.MECHANICAL_ERR
                2 -> PrinterErrorStatus.AUTOCUTTER_ERR
                3  -> PrinterErrorStatus.UNRECOVER_ERR
                4  -> PrinterErrorStatus.AUTORECOVER_ERR
                -3  -> null
                else -> null.also {
                    logUnknownEnum("errorStatus", printerStatusInfo.errorStatus)
                }
            }
            autoRecoverError = when (printerStatusInfo.autoRecoverError) {
                0 -> AutoRecoverError.HEAD_OVERHEAT
                1 -> AutoRecoverError.MOTOR_OVERHEAT
                2 -> AutoRecoverError.BATTERY_OVERHEAT
                3 -> AutoRecoverError.WRONG_PAPER
                4 -> AutoRecoverError.COVER_OPEN
                -3 -> null
                else -> null.also {
                    logUnknownEnum("autoRecoverError", printerStatusInfo.autoRecoverError)
                }
            }
            buzzerActivated = parseStatusToBoolean(printerStatusInfo.buzzer, "buzzer")
            powerSupplyConnected = parseStatusToBoolean(printerStatusInfo.adapter, "adapter")
            // Parsing is delegated because values above 6 are handled differently from other
            // unknown codes, unlike the plain when blocks here.
            batteryLevel = parseRawBatteryLevel(printerStatusInfo.batteryLevel)
            waitingForPaperRemoval = when (printerStatusInfo.removalWaiting) {
                0 -> true
                1 -> false
                -3 -> null
                else -> null.also {
                    logUnknownEnum("removalWaiting", printerStatusInfo.removalWaiting)
                }
            }
            voltageErrorStatus = when (printerStatusInfo.unrecoverError) {
                0 -> VoltageErrorStatus.HIGH_VOLTAGE_ERR
                1 -> VoltageErrorStatus.LOW_VOLTAGE_ERR
                -3 -> null
                else -> null.also {
                    logUnknownEnum("unrecoverError", printerStatusInfo.unrecoverError)
                }
            }
        } else {
            // With no SDK status every field is unknown, so checkPrintSuccess throws nothing for
            // such an object.
            connected = null
            online = null
            coverOpen = null
            paperStatus = null
            paperFeed = null
            feedButtonPressed = null
            drawerStatus = null
            errorStatus = null
            autoRecoverError = null
            buzzerActivated = null
            powerSupplyConnected = null
            batteryLevel = null
            waitingForPaperRemoval = null
            voltageErrorStatus = null
        }
    }


    /**
     * The enum value fields are not read by init, which matches raw codes with literals, so
     * changing a value here does not change parsing.
     */
    enum class PaperStatus(val value: Int) {
        OK(0),
        NEAR_END(1),
        EMPTY(2)
    }

    enum class DrawerStatus(val value: Int) {
        HIGH(0),
        LOW(1)
    }

    enum class PrinterErrorStatus(val value: Int) {
        OK(0),
        MECHANICAL_ERR(1),
        AUTOCUTTER_ERR(2),
        UNRECOVER_ERR(3),
        AUTORECOVER_ERR(4),
    }

    enum class AutoRecoverError(val value: Int) {
        HEAD_OVERHEAT(0),
        MOTOR_OVERHEAT(1),
        BATTERY_OVERHEAT(2),
        WRONG_PAPER(3),
        COVER_OPEN(4)
    }

    enum class VoltageErrorStatus(val value: Int) {
        HIGH_VOLTAGE_ERR(0),
        LOW_VOLTAGE_ERR(1),
    }


    /**
     * Throws for the first fault it finds and returns normally otherwise; fields that are null
     * never trigger a throw.
     */
    @Throws(EpsonException::class)
    fun checkPrintSuccess() {
        // The whole status object goes into LogData so the exception carries every parsed field,
        // not just the one that failed.
        val data = LogData()
        data.add("status", this)

        // Comparing with == true keeps null from throwing. If the cover is open and the paper is
        // also empty, COVER_IS_OPEN wins because it is checked first.
        if (this.coverOpen == true) {
            throw EpsonException(EpsonExceptionType.COVER_IS_OPEN, data)
        }
        if (this.paperStatus == PaperStatus.EMPTY) {
            throw EpsonException(EpsonExceptionType.PAPER_MISSING, data)
        }
        if (this.errorStatus == PrinterErrorStatus.MECHANICAL_ERR) {
            throw EpsonException(EpsonExceptionType.MECHANICAL_ERROR, data)
        }

        // The else branch covers null, so a status without a voltage report passes.
        when (this.voltageErrorStatus) {
            VoltageErrorStatus.LOW_VOLTAGE_ERR -> throw EpsonException(EpsonExceptionType.LOW_VOLTAGE_ERR, data)
            VoltageErrorStatus.HIGH_VOLTAGE_ERR -> throw EpsonException(EpsonExceptionType.HIGH_VOLTAGE_ERR, data)
            else -> {}
        }

        when (this.autoRecoverError) {
            AutoRecoverError.BATTERY_OVERHEAT -> throw EpsonException(EpsonExceptionType.BATTERY_OVERHEAT, data)
            AutoRecoverError.MOTOR_OVERHEAT -> throw EpsonException(EpsonExceptionType.MOTOR_OVERHEAT, data)
            AutoRecoverError.HEAD_OVERHEAT -> throw EpsonException(EpsonExceptionType.HEAD_OVERHEAT, data)
            AutoRecoverError.WRONG_PAPER -> throw EpsonException(EpsonExceptionType.WRONG_PAPER, data)
            // This raw auto-recover state reports the same exception type as the coverOpen check
            // above.
            AutoRecoverError.COVER_OPEN -> throw EpsonException(EpsonExceptionType.COVER_IS_OPEN, data)
            else -> {}
        }

        // Connection is checked last, so an offline printer with a known fault reports that fault
        // rather than CONNECTION_ERROR; null for either flag passes.
        if (this.connected == false || this.online == false) {
            throw EpsonException(EpsonExceptionType.CONNECTION_ERROR, "checkReadyForPrinting, printer is offline", data)
        }
    }

    // -3 marks a status the printer did not report
    private fun parseStatusToBoolean(value: Int, propName: String): Boolean? {
        // Example: parseStatusToBoolean(1, "buzzer") gives true, while 5 gives null and logs
        // "buzzer" with 5.
        return when (value) {
            1 -> true
            0 -> false
            -3 -> null
            else -> null.also {
                logUnknownEnum(propName, value)
            }
        }
    }

    /**
     * Levels 0 through 6 are returned unchanged; null and -3 give null without logging.
     */
    private fun parseRawBatteryLevel(rawBatLevel: Int?): Int? {
        return when (rawBatLevel) {
            null, -3 -> null
            6 -> 6
            5 -> 5
            4 -> 4
            3 -> 3
            2 -> 2
            1 -> 1
            0 -> 0
            else -> null.also {
                // The return inside also leaves the function, so the null from also is never used:
                // 9 logs and returns 6, while -1 logs and returns null.
                logUnknownEnum("rawBatLevel", rawBatLevel)
                // values above the highest level are capped at 6
                return if (rawBatLevel!! > 6) 6 else null
            }
        }
    }

}
