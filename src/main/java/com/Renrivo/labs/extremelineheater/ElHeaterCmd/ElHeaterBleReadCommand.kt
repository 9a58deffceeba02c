/*
 * Parses one raw reply from the heater. The bytes are decoded once into strData, and each parse or
 * is...Ok method searches that string for its own command prefix and returns null when the reply
 * belongs to another command. Values are read either as ASCII digits at fixed offsets or as raw
 * bytes after the prefix. The set-command checks share isCommandOk, which turns a prefix followed
 * by NO or OK into false or true.
 */
package com.renrivo.labs.extremelineheater.ElHeaterCmd

import android.os.ParcelUuid

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.extremelineheater.ElHeaterState.HeatMode

class ElHeaterBleReadCommand(characteristicUuid: ParcelUuid, rawData: ByteArray):ElHeaterBleCommand(characteristicUuid, rawData) {
    companion object{
        private val TAG = BaseUtil.createTag(ElHeaterBleReadCommand::class.java)

        const val maxRoomTemperatureValueNotSet = 0xFF
        const val antiFreezeValueNotSet = 0xFF

        private const val autoHeatModeChar = 'A'
        private const val normalHeatModeChar = 'H'
        private const val antiFreezeHeatModeChar = 'F'

        /**
         * parseHeatLevel scans these in this order, H then F then A.
         */
        val heatLevelModeChars = arrayOf(normalHeatModeChar, antiFreezeHeatModeChar, autoHeatModeChar)

        val receiveCharacteristicDevice = ParcelUuid.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

        val notifyCharacteristics: ArrayList<ParcelUuid> = arrayListOf(receiveCharacteristicDevice)
        /**
         * Ends the serial number in parseSerialNumber.
         */
        const val eofChar: Byte = 0x04;
    }

    /**
     * Decoded as UTF-8. Bytes that aren't valid UTF-8 change length, so char offsets in strData
     * and byte offsets in data can differ.
     */
    private val strData = String(data)

    /**
     * Looks anywhere in the reply for a mode char followed by a three-digit code: 000→0, 068→1,
     * 086→2, 100→3. For example, "H086" gives 2, and any other digits give null.
     */
    fun parseHeatLevel(): Int?{
        heatLevelModeChars.forEach { char ->
            if(strData.contains("${char}000"))return 0
            if(strData.contains("${char}068"))return 1
            if(strData.contains("${char}086"))return 2
            if(strData.contains("${char}100"))return 3
        }
        return null
    }

    /**
     * The mode comes from the first char, and only when a known level pattern is present. For
     * example, "A100" gives Auto, but "A050" gives null.
     */
    fun parseHeatMode(): HeatMode? {
        val currHeatLevel = parseHeatLevel() ?: return null

        return when (strData[0]) {
            autoHeatModeChar -> HeatMode.Auto
            antiFreezeHeatModeChar -> HeatMode.AntiFreeze
            normalHeatModeChar -> HeatMode.Normal
            else -> null
        }
    }

    fun parseMaxHeatTime(): Int?{
        if(!strData.contains(getMaxPowerTimeCmdPrefix)) return null

        if(data.size < 6) return null

        // Bytes 5 and 4 are passed to BaseUtil.getSInt, and byte 3 is skipped.
        val rawValue = BaseUtil.getSInt(data[5], data[4])

        return rawValue
    }

    fun parseSerialNumber(): String? {
        if(!strData.contains(getSerialNumberCmdPrefix)) return null
        var serialNumber = ""
        var cmdCounter = 0
        // Skips the first three chars as the prefix, then collects chars up to EOT or the end. For
        // example, "CFGAB12" + EOT gives "AB12".
        strData.forEach { char ->
            if(cmdCounter < 3){
                cmdCounter ++;
            }else{
                if(char.code.toByte() == eofChar)return serialNumber
                serialNumber += char
            }
        }
        return serialNumber
    }

    fun parseFirmwareVersion(): String?{
        if(!strData.contains(getFirmwareVersionCmdPrefix)) return null

        // Everything after the prefix is kept, including any trailing EOT.
        return strData.substring(3)
    }

    fun parseAntiFreezeRawTemp(): Int? {
        if(!strData.contains(getAntiFreezeTempCmdPrefix)) return null

        try {
            if (data.size > 3) {
                // Formatting as two hex digits and reparsing turns the signed byte into 0..255.
                // For example, byte -121 becomes "87", which is 135, and parseRawHexTemp turns
                // that into -3.5.
                val hexValue = String.format("%02x", data[3])
                return hexValue.toInt(16)
            }
        }catch (e: Exception){
            LogUtil.w(TAG, e, "parseAntiFreezeRawTemp failed")
        }
        return null
    }

    fun parseMaxRoomRawTemp(): Int? {
        if(!strData.contains(getMaxRoomTempCmdPrefix)) return null
        try{
            if(data.size > 3) {
                // Same unsigned byte conversion as parseAntiFreezeRawTemp.
                val hexValue = String.format("%02x", data[3])
                return hexValue.toInt(16)
            }
        }catch (e:Exception){
            LogUtil.w(TAG, e, "getTempMaxCmdPrefix failed")
        }

        return null
    }

    fun isTempSensorData():Boolean{
        return strData.contains(getTempSensorCmdPrefix)
    }

    fun parseTempSensorMacAddress(): String? {
        if(!isTempSensorData()) return null
        if(strData.length < 18) return null

        // The MAC is the last six raw bytes as uppercase hex. All-FF or all-zero means no sensor
        // and yields null.
        val macBytesFromLast = data.takeLast(6).toByteArray()
        val mac = toMacString(macBytesFromLast)

        if(mac.equals("FF:FF:FF:FF:FF:FF", true) || mac.equals("00:00:00:00:00:00", true)) return null

        return mac
    }

    fun parseTempSensorTemperature(): Double? {
        if(!isTempSensorData()) return null
        if(strData.length < 8) return null

        // Chars 4..7 hold the temperature as ASCII text, such as "21.5". Non-numeric text gives
        // null.
        return strData.substring(4, 8).toDoubleOrNull()
    }

    fun parseTempSensorBatVal(): Int? {
        if(!isTempSensorData()) return null
        if(strData.length < 4) return null

        // A raw signed byte, so values above 0x7F come out negative.
        return data[3].toInt()
    }

    fun parseTempSensorRoomHumidity(): Double? {
        if(!isTempSensorData()) return null
        if(strData.length < 12) return null

        // Chars 8..11 hold humidity as ASCII text.
        return strData.substring(8, 12).toDoubleOrNull()
    }

    fun isPasswordValidated(): Boolean? {
        return isCommandOk(getValidatePasswordCmdPrefix)
    }

    fun isChangePasswordOk(): Boolean? {
        return isCommandOk(getChangePasswordCmdPrefix)
    }

    fun isSetMaxTimeOk(): Boolean? {
        return isCommandOk(setMaxPowerTimeCmdPrefix)
    }

    fun isSetAntiFreezeTempOk(antiFreezeActivated: Boolean): Boolean? {
        val commandOk = isCommandOk(setAntiFreezeTmpCmdPrefix)
        // A null result is passed through, and OK gives true.
        if(commandOk == null || commandOk || antiFreezeActivated){
            return commandOk
        }else{
            //A NO answer counts as success while anti-freeze is not activated
            return true
        }
    }

    /**
     * Inverse of getHalfDegreesValueSigned: bit 0x80 is the sign and the rest counts half degrees.
     * For example, 135 gives 7, which is -3.5, and 43 gives 21.5.
     */
    fun parseRawHexTemp(rawHexTemp: Int): Double{
        val isNegativeTemp = rawHexTemp >= 0x80
        val degreesHalfDegreesRest = if(isNegativeTemp)rawHexTemp - 0x80 else rawHexTemp
        val signedValue =  if(isNegativeTemp) -(degreesHalfDegreesRest * 0.5) else degreesHalfDegreesRest * 0.5
        return signedValue
    }

    fun isSetMaxRoomTempOk(): Boolean? {
        return isCommandOk(setMaxRoomTempCmdPrefix)
    }

    fun isDeactivatedTempSensorOk(): Boolean? {
        // A deactivation reply is checked under the set max room temp prefix.
        return isSetMaxRoomTempOk()
    }

    fun isSetTimeModeOk(): Boolean? {
        // Three bytes or fewer give false, not null.
        if(data.size <= 3)return false

        var counter = 0
        val modeNameBytes = arrayListOf<Byte>()
        // Drops the byte at index 3 and decodes the rest. For example, "STI", one byte, then "OK"
        // gives "STIOK", which is true.
        data.forEach { byte ->
            if(counter != 3) {
                modeNameBytes.add(byte)
            }
            counter++
        }

        val modeName = modeNameBytes.toByteArray().decodeToString()
        return isCommandOk(setTimeModeActivatedCmdPrefix, modeName)
    }

    private fun toMacString(byteArray: ByteArray): String {
        return byteArray.joinToString(":") { byte ->
            String.format("%02x", byte).uppercase()
        }
    }

    private fun isCommandOk(requiredCmdPrefix: String):Boolean?{
        return isCommandOk(requiredCmdPrefix, strData)
    }

    private fun isCommandOk(requiredCmdPrefix: String, receivedStr:String):Boolean?{
        // NO is tested first, so a string containing both reads as false. Matches may occur
        // anywhere in the string.
        if(receivedStr.contains("${requiredCmdPrefix}NO")){
            //For example SHLNO / SMTNO / SPWNO
            return false
        }else if(receivedStr.contains("${requiredCmdPrefix}OK")){
            //For example SHLOK / SMTOK / SPWOK
            return true
        }else {
            return null
        }
    }
}
