/*
 * Turns a DeviceAction into the raw bytes written to the heater's BLE write characteristic.
 * getWriteCommand picks an encoder from the action type. For heat level, max heat time and max
 * room temperature, the action type's isReadAction chooses between a read request and a set
 * request. Each payload starts with a three-letter ASCII prefix, and set requests append value
 * bytes after it. Parameters are checked before encoding, and bad input throws DeviceException
 * with INVALID_PARAMETER, or ACTION_NOT_SUPPORTED for unknown types. The companion keeps no
 * mutable state, only constants.
 */
package com.renrivo.labs.extremelineheater.ElHeaterCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType.ACTION_NOT_SUPPORTED
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType.INVALID_PARAMETER
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum.ElHeaterActionType
import com.renrivo.labs.extremelineheater.ElHeaterModule

class ElHeaterBleWriteCommand(characteristicUuid: ParcelUuid, rawData: ByteArray) : ElHeaterBleCommand(characteristicUuid, rawData) {
    companion object {
        private val TAG = BaseUtil.createTag(ElHeaterModule::class.java)
        /**
         * Every command built by getWriteCommand targets this one characteristic, whether it reads
         * or sets a value.
         */
        val writeCharacteristicDevice: ParcelUuid = ParcelUuid.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")

        /**
         * Room temperature bounds for setMaxRoomTempCmd, inclusive at both ends and compared
         * against the parsed float.
         */
        const val minRoomTemp = 15
        const val maxRoomTemp = 30
        /**
         * Anti-freeze bounds for setAntiFreezeTempCmd, inclusive, so "-5" and "8" pass while "8.5"
         * is rejected.
         */
        const val minAntiFreezeTemp = -5
        const val maxAntiFreezeTemp = 8
        /**
         * An ANTI_FREEZE action whose value equals this sets a temperature, and any other non-null
         * value deactivates anti-freeze.
         */
        const val typeAntiFreezeActivate = 1

        fun getWriteCommand(currentAction: DeviceAction, actionType: ElHeaterActionType) : ElHeaterBleWriteCommand
        {
            // isGetCmd is read only by the HEAT_LEVEL, MAX_HEAT_TIME and MAX_ROOM_TEMP branches,
            // and ANTI_FREEZE uses its own read check below.
            val isGetCmd = actionType!!.isReadAction(currentAction)

            var rawData : ByteArray
            when(currentAction.type)
            {
                // heat level
                ElHeaterActionType.HEAT_LEVEL -> {
                    rawData = if(isGetCmd) {
                        getHeatLevelCmd()
                    }
                    else {
                        setHeatLevelCmd(currentAction.value)
                    }
                }
                ElHeaterActionType.VALIDATE_PASSWORD -> {
                    rawData = getValidatePasswordCmd(currentAction.stringValue)
                }
                ElHeaterActionType.CHANGE_PASSWORD -> {
                    rawData = changePasswordCmd(currentAction.stringValue)
                }
                ElHeaterActionType.MAX_HEAT_TIME -> {
                    rawData = if(isGetCmd) {
                        getMaxPowerTimeCmd()
                    }
                    else {
                        setMaxPowerTimeCmd(currentAction.value)
                    }
                }
                ElHeaterActionType.ANTI_FREEZE -> {
                    // The read test comes from ElHeaterBleCommand rather than isGetCmd, so this
                    // branch decides between reading and writing by that method alone.
                    if(ElHeaterBleCommand.isReadAntiFreezeValueAction(currentAction))
                    {
                        rawData = getAntiFreezeInfoCmd()
                    }
                    else
                    {
                        // The null check must come before the comparison below, otherwise a
                        // missing value would fall into the deactivate branch.
                        if (currentAction.value == null)
                        {
                            throw DeviceException(INVALID_PARAMETER, "action.value is missing for ANTI_FREEZE command")
                        }

                        // With value 1 the temperature comes from stringValue, while for example
                        // value 0 sends the STA deactivation byte 0xFF.
                        rawData =
                            if(currentAction.value == typeAntiFreezeActivate){
                                setAntiFreezeTempCmd(currentAction.stringValue)
                            }
                            else{
                                deactivateAntiFreezeCmd()
                            }
                    }
                }
                ElHeaterActionType.MAX_ROOM_TEMP -> {
                    rawData = if(isGetCmd) {
                        getMaxRoomTempCmd()
                    }
                    else {
                        setMaxRoomTempCmd(currentAction.stringValue)
                    }
                }
                ElHeaterActionType.DEACTIVATE_TEMP_SENSOR -> {
                    rawData = deactivateTempSensor()
                }
                ElHeaterActionType.TIME_MODE_ACTIVATION -> {
                    if (currentAction.value == null)
                    {
                        throw DeviceException(INVALID_PARAMETER, "action.value is missing for TIME_MODE_ACTIVATION command")
                    }
                    // Only the value 1 activates time mode, and any other non-null value, such as
                    // 0, sends the deactivation flag.
                    rawData = setTimeModeActivatedCmd(currentAction.value == 1)
                }
                ElHeaterActionType.GET_SERIAL_NUMBER -> {
                    rawData = getSerialNumberCmd()
                }
                ElHeaterActionType.GET_FIRMWARE_VERSION -> {
                    rawData = getFirmwareVersionCmd()
                }
                ElHeaterActionType.GET_TEMP_SENSOR_DATA -> {
                    rawData = getTempSensorCmd()
                }
                else -> {
                    // Action types without a branch here, including any added to
                    // ElHeaterActionType later, end up in this exception.
                    throw DeviceException(ACTION_NOT_SUPPORTED, "elHeater, action "+currentAction.type+ " is not supported")
                }
            }

            return ElHeaterBleWriteCommand(writeCharacteristicDevice, rawData)
        }

        /**
         * A bare three-byte prefix with no value, like the other get commands below.
         */
        private fun getHeatLevelCmd() : ByteArray
        {
            val prefix = "GHL"
            val headerValue = prefix.toByteArray()
            return headerValue
        }

        /**
         * Maps the UI levels 0 to 3 onto the device values 0, 8, 32 and 56, and a null level or
         * any other number throws. For example, level 2 gives "SHL" followed by 0x20, four bytes
         * in all.
         */
        private fun setHeatLevelCmd(level: Int?) : ByteArray
        {
            val rawLevel : Int

            when(level)
            {
                0 ->
                {
                    rawLevel = 0
                }
                1 ->
                {
                    rawLevel = 8
                }
                2 ->
                {
                    rawLevel = 32
                }
                3 ->
                {
                    rawLevel = 56
                }
                else ->
                {
                    throw DeviceException(INVALID_PARAMETER, "invalid temp level: "+level)
                }
            }

            val prefix = "SHL"
            val headerValue = prefix.toByteArray()
            val value = byteArrayOf(
                headerValue[0], headerValue[1], headerValue[2],
                rawLevel.toByte()
            )
            return value
        }

        /**
         * Accepts 0 to 65535 minutes and builds six bytes: "SMT", a length byte of 2, then the two
         * minute bytes, so 90 minutes and 0 minutes both encode without error.
         */
        private fun setMaxPowerTimeCmd(minutes: Int?) : ByteArray
        {
            if(minutes == null || minutes < 0)
                throw DeviceException(INVALID_PARAMETER, "invalid max power time: "+minutes)

            if(minutes > 0xFFFF)
                throw DeviceException(INVALID_PARAMETER, "max power time too big: ("+minutes+" > "+0xFFFF+")")

            // The two bytes are placed in the order splitShort returns them, and nothing here
            // reorders them.
            val splitMinutes = BaseUtil.splitShort(minutes)

            val prefix = "SMT"
            val headerValue = prefix.toByteArray()
            val value = byteArrayOf(
                headerValue[0], headerValue[1], headerValue[2], // prefix SMT -> set max time
                2, // 2 bytes
                splitMinutes[0], splitMinutes[1] // minutes -> 2 bytes -> we have a maximum of 65'535 minutes
            )
            return value
        }

        private fun getMaxPowerTimeCmd() : ByteArray
        {
            val prefix = "GMT"
            val value = prefix.toByteArray()
            return value
        }

        private fun getAntiFreezeInfoCmd() : ByteArray
        {
            val prefix = "GTA"
            val value = prefix.toByteArray()
            return value
        }

        private fun getSerialNumberCmd() : ByteArray
        {
            // The serial number is read with the "CFG" prefix rather than a G-prefixed one, so the
            // prefix does not follow the action name.
            val prefix = "CFG"
            val value = prefix.toByteArray()
            return value
        }

        private fun getFirmwareVersionCmd() : ByteArray
        {
            val prefix = "GAV"
            val value = prefix.toByteArray()
            return value
        }

        private fun getTempSensorCmd() : ByteArray
        {
            val prefix = "GTS"
            val value = prefix.toByteArray()
            return value
        }

        private fun getMaxRoomTempCmd() : ByteArray
        {
            val prefix = "GTM"
            val headerValue = prefix.toByteArray()
            return headerValue
        }

        private fun setTimeModeActivatedCmd(activated: Boolean) : ByteArray
        {
            // true sends 0x01 and false sends 0xFF in the last byte of the six-byte payload.
            var value = if(activated) 0x01.toByte() else 0xFF.toByte()

            val prefix = "STI" // SET TIME MODE
            val headerValue = prefix.toByteArray()

            // Layout is "STI", then the fixed bytes 0x1C and 0x00, then the activation flag.
            return byteArrayOf(
                headerValue[0], headerValue[1], headerValue[2],
                0x1C.toByte(),
                0x0.toByte(),
                value
            )
        }

        private fun deactivateAntiFreezeCmd() : ByteArray
        {
            // Deactivation reuses the STA set format and sends the byte 0xFF in place of a
            // half-degree count.
            return innerSetAntiFreezeTempCmd(0xFF)
        }

        private fun setAntiFreezeTempCmd(temperature: String?) : ByteArray
        {
            if(temperature == null || temperature.toDoubleOrNull() == null)
            {
                throw DeviceException(INVALID_PARAMETER, "setAntiFreezeTempCmd, invalid temperature: "+temperature)
            }

            val asFloat = temperature.toFloat()
            if(asFloat < minAntiFreezeTemp || asFloat > maxAntiFreezeTemp)
            {
                throw DeviceException(INVALID_PARAMETER, "setAntiFreezeTempCmd, temperature ("+temperature+") not in valid range")
            }

            // The count returned by getHalfDegreesValueSigned is narrowed to one byte in
            // innerSetAntiFreezeTempCmd.
            return innerSetAntiFreezeTempCmd(getHalfDegreesValueSigned(temperature))
        }

        /**
         * Shared by the set and deactivate paths, so both produce the same four-byte "STA" layout.
         */
        private fun innerSetAntiFreezeTempCmd(halfDegreeCount: Int) : ByteArray
        {
            val prefix = "STA"
            val headerValue = prefix.toByteArray()

            // toByte keeps only the low 8 bits of the count, so a negative count is sent in two's
            // complement.
            return byteArrayOf(
                headerValue[0], headerValue[1], headerValue[2],
                halfDegreeCount.toByte()
            )
        }

        private fun deactivateTempSensor(): ByteArray
        {
            // Turning off the temperature sensor is encoded as a max-room-temp write of 0xFF,
            // using the same "STM" layout as setMaxRoomTempCmd.
            return innerSetMaxRoomTempCmd(0xFF)
        }

        private fun setMaxRoomTempCmd(temperature: String?) : ByteArray
        {
            // The same parse check as setAntiFreezeTempCmd: null or unparsable text throws before
            // conversion.
            if(temperature == null || temperature.toDoubleOrNull() == null)
            {
                throw DeviceException(INVALID_PARAMETER, "setMaxRoomTempCmd, invalid temperature: "+temperature)
            }

            val asFloat = temperature.toFloat()
            // For example, "15" and "30" pass, while "14.5" and "30.5" throw.
            if(asFloat < minRoomTemp || asFloat > maxRoomTemp)
            {
                throw DeviceException(INVALID_PARAMETER, "setMaxRoomTempCmd, temperature ("+temperature+") not in valid range")
            }

            return innerSetMaxRoomTempCmd(getHalfDegreesValueSigned(temperature))
        }

        /**
         * Four bytes: "STM" followed by the low byte of the half-degree count.
         */
        private fun innerSetMaxRoomTempCmd(halfDegreeCount: Int) : ByteArray
        {
            val prefix = "STM"
            val headerValue = prefix.toByteArray()

            return byteArrayOf(
                headerValue[0], headerValue[1], headerValue[2],
                halfDegreeCount.toByte()
            )
        }

        /**
         * Requires exactly four characters. The payload is "RPW", a length byte of 4, then the
         * password's bytes, so a four-character ASCII password gives eight bytes.
         */
        private fun getValidatePasswordCmd(currentPw: String?) : ByteArray
        {
            if(currentPw == null)
            {
                throw DeviceException(INVALID_PARAMETER, "password missing")
            }

            if(currentPw!!.length != 4)
            {
                throw DeviceException(INVALID_PARAMETER, "invalid password length: "+currentPw!!.length)
            }

            // The '0' is only a placeholder that gives the array a fourth slot for the length
            // byte.
            val prefix = "RPW0" // last byte is replaced by the password length
            val value = prefix.toByteArray()

            // Overwrites the placeholder with the character count, which is always 4 once the
            // check above has passed.
            value[3] = currentPw!!.length.toByte()

            // concatenate header with password string
            return value + currentPw.toByteArray()
        }

        /**
         * Same layout and checks as getValidatePasswordCmd, but with the "SPW" prefix, and it
         * carries the new password.
         */
        private fun changePasswordCmd(newPw: String?) : ByteArray
        {
            if(newPw == null)
            {
                throw DeviceException(INVALID_PARAMETER, "password missing")
            }

            if(newPw!!.length != 4)
            {
                throw DeviceException(INVALID_PARAMETER, "invalid password length: "+newPw.length)
            }

            // As in the validate command, the trailing '0' only reserves the length byte.
            val prefix = "SPW0" // last byte is replaced by the password length
            val value = prefix.toByteArray()

            value[3] = newPw.length.toByte()

            // concatenate header with password string
            return value + newPw.toByteArray()
        }
    }
}
