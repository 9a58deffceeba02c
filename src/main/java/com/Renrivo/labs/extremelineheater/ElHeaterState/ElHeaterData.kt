/*
 * Holds the heater state decoded from BLE read responses and checks whether a response satisfied
 * the action that caused it. update casts each read command to ElHeaterBleReadCommand and tries
 * the parse functions in a fixed order. It stores the matching value group into the private-set
 * properties and hands sensor payloads to the shared ElHeaterTempSensor. checkIfExpectedDataWasSet
 * reads back those same properties for read actions, so its read checks pass only after update has
 * processed a matching response. For writes it asks the read command for the device's
 * acknowledgement and turns a refusal into a DeviceException.
 */
package com.renrivo.labs.extremelineheater.ElHeaterState

import android.bluetooth.le.ScanRecord

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleReadCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum.ElHeaterActionType

class ElHeaterData: DeviceData() {
    companion object {
        private val TAG = BaseUtil.createTag(ElHeaterData::class.java)
    }

    /**
     * return true if anything changed.
     */
    override fun update(readCmd: BleReadCommand): Boolean {
        //Parse values from characteristic which was received by BLE
        val cmd = readCmd as ElHeaterBleReadCommand
        // Remembered so that a heat level arriving without a heat mode still reports a change at
        // the end, after the other parsers have had their turn.
        var heatLevelReceived = false

        cmd.parseHeatLevel()?.let { parsedHeatLevel ->
            LogUtil.d(TAG, "received HEAT level: $parsedHeatLevel")
            heatLevel = parsedHeatLevel
            heatLevelReceived = true

            // Heat mode is only looked at when a heat level was parsed, and with both present the
            // method returns at once, skipping the remaining parsers.
            cmd.parseHeatMode()?.let{ parsedHeatMode ->
                LogUtil.d(TAG, "received HEAT mode: $parsedHeatMode")
                heatMode = parsedHeatMode.numVal
                return true
            }
        }

        // From here on, each parser that matches stores its value and returns true, so one
        // response updates at most one of the groups below, in this order of priority.
        cmd.parseMaxHeatTime()?.let { parsedMaxHeatTime ->
            LogUtil.d(TAG, "received MAX HEAT TIME: $parsedMaxHeatTime")
            maxHeatTime = parsedMaxHeatTime
            return true
        }

        cmd.parseSerialNumber()?.let { parsedSerialNumber ->
            LogUtil.d(TAG, "received serialNumber: $parsedSerialNumber")
            serialNumber = parsedSerialNumber
            return true
        }

        cmd.parseFirmwareVersion()?.let { parsedFirmwareVersion ->
            LogUtil.d(TAG, "received firmware-version: $parsedFirmwareVersion")
            firmwareVersion = parsedFirmwareVersion
            return true
        }

        // Raw 255 means anti-freeze is off, and both fields are reset so a stale temperature is
        // not kept. Any other raw value marks it active and is converted with parseRawHexTemp.
        cmd.parseAntiFreezeRawTemp()?.let { antiFreezeRawTemp ->
            LogUtil.d(TAG,"received raw antiFreezeTemp: $antiFreezeRawTemp")
            if (antiFreezeRawTemp == 255) {
                antiFreezeActivated = false
                antiFreezeTemp = null
            } else {
                antiFreezeActivated = true
                antiFreezeTemp = cmd.parseRawHexTemp(antiFreezeRawTemp)
                LogUtil.d(TAG,"parsed antiFreezeTemp: " + antiFreezeTemp)
            }
            return true
        }

        cmd.parseMaxRoomRawTemp()?.let { maxRoomRawTemp ->
            LogUtil.d(TAG,"received raw max room temp: $maxRoomRawTemp")
            maxRoomTemp = cmd.parseRawHexTemp(maxRoomRawTemp)
            LogUtil.d(TAG,"parsed maxRoomTemp: " + maxRoomTemp)
            return true
        }

        // Sensor data is tried last; ElHeaterTempSensor.update returns false when the command
        // carries none, which leaves the result to heatLevelReceived.
        if (tempSensor.update(cmd)) return true

        return heatLevelReceived
    }

    override fun updateByScanRecord(scanRecord: ByteArray?, scanRecordObj: ScanRecord?, mac: String?) {
        //No data is parsed from the advertisement packet
    }

    /**
     * @return if parsing of response was successful
     */
    @Throws(DeviceException::class)
    fun checkIfExpectedDataWasSet(action: DeviceAction, actionType: ElHeaterActionType, readCmd: ElHeaterBleReadCommand): Boolean {
        // Each branch decides what proves the action finished. Reads pass once the matching
        // property is non-null. Writes either compare the stored value, as for HEAT_LEVEL, or use
        // the acknowledgement from readCmd: null falls through to false, false throws and true
        // returns true.
        val actionTypeCode = actionType.getNumVal()
        val actionValue = action.value
        if (actionTypeCode == ElHeaterActionType.HEAT_LEVEL) {
            if (actionType.isReadAction(action)) {
                return heatLevel != null
            } else {
                // A write counts as done only when the device echoes the requested level; for
                // example, setting 3 succeeds only once update has stored heatLevel 3.
                return (actionValue != null) && (actionValue == heatLevel)
            }

        } else if(actionTypeCode == ElHeaterActionType.VALIDATE_PASSWORD) {
            // A rejection raises INVALID_PASSWORD, while the other write branches raise
            // INVALID_PARAMETER.
            readCmd.isPasswordValidated()?.let {
                if (!it) {
                    throw DeviceException(
                        ProgressErrorType.INVALID_PASSWORD,
                        "invalid password provided."
                    )
                }
                return true
            }
        } else if(actionTypeCode == ElHeaterActionType.CHANGE_PASSWORD) {
            readCmd.isChangePasswordOk()?.let {
                if (!it) {
                    throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid new-password provided.")
                }
                return true
            }
        } else if((actionTypeCode == ElHeaterActionType.MAX_HEAT_TIME)) {
            if (actionType.isReadAction(action)) {
                return maxHeatTime != null
            } else {
                readCmd.isSetMaxTimeOk()?.let {
                    if (!it) {
                        throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid heat-time provided.")
                    }
                    return true
                }
            }
        } else if((actionTypeCode == ElHeaterActionType.GET_FIRMWARE_VERSION)) {
            return (firmwareVersion) != null
        } else if((actionTypeCode == ElHeaterActionType.GET_SERIAL_NUMBER)) {
            return (serialNumber != null)
        } else if((actionTypeCode == ElHeaterActionType.ANTI_FREEZE)) {
            // ANTI_FREEZE uses ElHeaterBleCommand's own read test rather than isReadAction. A read
            // passes once either field is set, because a deactivated state leaves antiFreezeTemp
            // null but antiFreezeActivated false.
            if (ElHeaterBleCommand.isReadAntiFreezeValueAction(action)) {
                return antiFreezeTemp != null || antiFreezeActivated != null
            } else {
                // An actionValue of 1 is passed to the acknowledgement check as true; any other
                // value, including null, is passed as false.
                readCmd.isSetAntiFreezeTempOk(actionValue == 1)?.let {
                    if (!it) {
                        throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid antiFreezeTemperature provided.")
                    }
                    return true
                }
            }
        } else if((actionTypeCode == ElHeaterActionType.MAX_ROOM_TEMP)) {
            if (actionType.isReadAction(action)) {
                return maxRoomTemp != null
            } else {
                readCmd.isSetMaxRoomTempOk()?.let {
                    if (!it) {
                        throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid maxRoomTemperature provided.")
                    }
                    return true
                }
            }
        } else if((actionTypeCode == ElHeaterActionType.GET_TEMP_SENSOR_DATA)) {
            // Sensor data counts as received once connected is set, which
            // ElHeaterTempSensor.update does for every sensor payload, even one with invalid
            // readings.
            return (tempSensor.connected != null)
        } else if((actionTypeCode == ElHeaterActionType.DEACTIVATE_TEMP_SENSOR)) {
            readCmd.isDeactivatedTempSensorOk()?.let {
                if (!it) {
                    throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid value provided.")
                }
                return true
            }
        } else if((actionTypeCode == ElHeaterActionType.TIME_MODE_ACTIVATION)) {
            readCmd.isSetTimeModeOk()?.let {
                if (!it) {
                    throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid value provided.")
                }
                return true
            }
        }
        // Reached when a write acknowledgement was null or the action code matches no branch.
        return false
    }

    /**
     * These properties are written only by update, and null means no response carrying that value
     * has been seen yet.
     */
    var heatLevel: Int? = null
        private set
    /**
     * numeric value of the parsed HeatMode
     */
    var heatMode: Int? = null
        private set
    var maxHeatTime: Int? = null
        private set
    /**
     * Both anti-freeze fields change together in update; when deactivated, antiFreezeTemp is null
     * and antiFreezeActivated is false.
     */
    var antiFreezeTemp: Double? = null
        private set
    var antiFreezeActivated: Boolean? = null
        private set

    var maxRoomTemp: Double? = null
        private set

    var firmwareVersion: String? = null
        private set
    var serialNumber: String? = null
        private set

    /**
     * Created once for the object's lifetime; update mutates it in place, so callers holding a
     * reference see new readings.
     */
    val tempSensor = ElHeaterTempSensor()
}
