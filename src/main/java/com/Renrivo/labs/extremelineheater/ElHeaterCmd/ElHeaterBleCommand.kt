/*
 * Shared base and constants for the heater's BLE commands: three-letter ASCII prefixes that tag
 * each request and its reply, the device service UUID, and helpers used when building set
 * requests. Subclasses such as ElHeaterBleReadCommand carry a characteristic UUID and raw bytes,
 * and match replies against these prefixes.
 */
package com.renrivo.labs.extremelineheater.ElHeaterCmd

import android.os.ParcelUuid

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import kotlin.math.abs
import kotlin.math.floor

/**
 * Both fields are mutable, and data holds the raw bytes exchanged on characteristicUuid.
 */
abstract class ElHeaterBleCommand(
    var characteristicUuid: ParcelUuid,
    var data: ByteArray
) : BleReadCommand() {

    companion object {
        private val TAG = BaseUtil.createTag(ElHeaterBleCommand::class.java)

        const val powerTimeLimitMinutes = 0xFFFF
        const val requiredPasswordLength = 4

        const val getSerialNumberCmdPrefix = "CFG"
        const val getFirmwareVersionCmdPrefix = "GAV"

        const val setHeatLevelCmdPrefix = "SHL"
        const val getHeatLevelCmdPrefix = "GHL"
        const val getTempSensorCmdPrefix = "GTS"

        const val setAntiFreezeTmpCmdPrefix = "STA"
        const val getAntiFreezeTempCmdPrefix = "GTA"

        const val setMaxRoomTempCmdPrefix = "STM"
        const val getMaxRoomTempCmdPrefix = "GTM"

        const val setMaxPowerTimeCmdPrefix = "SMT"
        const val getMaxPowerTimeCmdPrefix = "GMT"

        const val getValidatePasswordCmdPrefix = "RPW"
        const val getChangePasswordCmdPrefix = "SPW"

        const val setTimeModeActivatedCmdPrefix = "STI"

        val serviceUuidDevice: ParcelUuid? = ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

        fun getHalfDegreesValueSigned(tempValue:String):Int{
           return getHalfDegreesValueSigned(tempValue.toDouble())
        }

        /**
         * Encodes a temperature as a count of half degrees, rounded toward zero, with 128 added
         * for negatives. For example, -3.7 gives floor(7.4) = 7, then 7 + 128 = 135, and 21.3
         * gives 42.
         */
        fun getHalfDegreesValueSigned(tempValue:Double):Int{
            val tempInHalfDegrees = floor(abs(tempValue)/0.5) * 0.5* 2
            if(tempValue < 0){
                return tempInHalfDegrees.toInt() + 128
            }else{
                return tempInHalfDegrees.toInt()
            }
        }

        /**
         * A null or negative value both mean read only, while any non-null stringValue means a
         * set.
         */
        fun isReadAntiFreezeValueAction(currentAction: DeviceAction): Boolean {
            return currentAction.stringValue == null && (currentAction.value == null || currentAction.value!! < 0) //Just read the anti-freeze value, don't set it again
        }
    }
}
