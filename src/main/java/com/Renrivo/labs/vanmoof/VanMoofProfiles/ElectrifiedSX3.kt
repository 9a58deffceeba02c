/*
 * Describes one bike model to a shared BLE layer: which service and characteristic UUIDs to scan
 * for and subscribe to, how to build read and write commands for each bike setting, and how to
 * parse a response back into a VanMoofData object. Every command builder returns a new command
 * object filled from the constants in the companion object, so the class keeps no mutable state of
 * its own. Setting commands check the requested value against an allowed set and encode it as a
 * single byte, or throw DeviceException when it is outside that set. Responses flow into
 * updateBikeData, which picks a branch by the characteristic that produced the response and writes
 * the matching field of the caller's VanMoofData.
 */
package com.renrivo.labs.vanmoof.VanMoofProfiles

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleReadCommand
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleWriteCommand
import com.renrivo.labs.vanmoof.VanMoofResponse.ShiftingPoints
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofBleResponse
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData
import com.renrivo.labs.vanmoof.VanMoofUtil

/**
 * Overrides the VanMoofBikeProfile hooks for this model; every method either returns a constant,
 * builds a fresh command or fills the VanMoofData it is given.
 */
@Suppress("MemberVisibilityCanBePrivate")
class ElectrifiedSX3 : VanMoofBikeProfile() {

    /**
     * Holds the UUID strings, sizes and the scan filter list, shared by all instances of the
     * profile.
     */
    companion object{
        /**
         * Log tag used by the warning and verbose messages in the translate and update methods.
         */
        private val TAG = BaseUtil.createTag(ElectrifiedSX3::class.java)

        /**
         * Characteristic UUID strings are used both to address writes and reads and, through
         * isSameCharacteristic, to route responses in updateBikeData, so changing one affects both
         * directions.
         */
        const val CHARACTERISTIC_ALARM_MODE = "6acc5524-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_ALARM_STATE = "6acc5523-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BACKUP_CODE = "6acc5503-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BATTERY_FIRMWARE_VERSION = "6acc5550-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BELL_SOUND = "6acc5f574-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BIKE_FIRMWARE_VERSION = "6acc554a-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BIKE_MESSAGE = "6acc5505-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BLE_CHIP_FIRMWARE_VERSION = "6acc554b-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_BUTTON_STATES = "6acc5568-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_CHALLENGE = "6acc5501-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_CLOCK = "6acc5567-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_CONTROLLER_FIRMWARE_VERSION = "6acc554c-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_DISTANCE = "6acc5531-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_ERRORS = "6acc5563-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_E_SHIFTER_FIRMWARE_VERSION = "6acc554f-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_E_SHIFTER_GEAR = "6acc5536-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_E_SHIFTER_MODE = "6acc5538-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_E_SHIFTIG_POINTS = "6acc5537-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_FIRMWARE_BLOCK = "6acc5512-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_FIRMWARE_METADATA = "6acc5511-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_GSM_FIRMWARE_VERSION = "6acc554e-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_KEY_INDEX = "6acc5502-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_LIGHT_MODE = "6acc5581-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_LOCK_STATE = "6acc5521-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_LOG_BLOCK = "6acc55c3-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_LOG_MODE = "6acc55c1-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_LOG_SIZE = "6acc55c2-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_MODULE_BATTERY_LEVEL = "6acc5543-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_MODULE_BATTERY_STATE = "6acc5544-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_MODULE_MODE = "6acc5561-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_MODULE_STATE = "6acc5562-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_MOTOR_BATTERY_LEVEL = "6acc5541-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_MOTOR_BATTERY_STATE = "6acc5542-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_PCBA_HARDWARE_VERSION = "6acc554d-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_PLAY_SOUND = "6acc5571-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_POWER_LEVEL = "6acc5534-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_SOUND_VOLUME = "6acc5572-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_SPEED = "6acc5532-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_SPEED_LIMIT = "6acc5535-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_UNIT_SYSTEM = "6acc5533-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_UNLOCK_REQUEST = "6acc5522-e631-4069-944d-b8ca7598ad50"
        const val CHARACTERISTIC_WHEEL_SIZE = "6acc5564-e631-4069-944d-b8ca7598ad50"

        /**
         * Returned unchanged by getPasscodeLength.
         */
        const val PASSCODE_LENGTH = 6
        /**
         * Returned unchanged by getRequestMtuSize.
         */
        const val REQUEST_MTU_SIZE = 251

        /**
         * Used only by the first scan filter, the one that requires the UUID to be present in the
         * advertisement itself.
         */
        const val SERVICE_ADVERTISEMENT = "6ACC5540-E631-4069-944D-B8CA7598AD50"
        const val SERVICE_BIKE_INFO = "6acc5540-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_BIKE_STATE = "6acc5560-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_DEFENCE = "6acc5520-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_FIRMWARE = "6acc5510-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_LIGHT = "6acc5580-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_MAINTENANCE = "6acc55c0-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_MOVEMENT = "6acc5530-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_SECURITY = "6acc5500-e631-4069-944d-b8ca7598ad50"
        const val SERVICE_SOUND = "6acc5570-e631-4069-944d-b8ca7598ad50"

        /**
         * Five filters, all marked required: the first matches on the advertised service UUID, the
         * other four match services not carried in the advertisement and list the characteristics
         * to enable notifications on, which getSetNotificationDataList flattens.
         */
        private val bleScanFilterList = listOf(
            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_ADVERTISEMENT))
                .setServiceUuidInAdvertisementIncluded(true)
                .setRequired(true)
                .build(),

            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_DEFENCE))
                .setServiceUuidInAdvertisementIncluded(false)
                .setRequired(true)
                .setEnableNotifyCharacteristicUuidList(listOf(
                    ParcelUuid.fromString(CHARACTERISTIC_LOCK_STATE),
                    ParcelUuid.fromString(CHARACTERISTIC_ALARM_STATE),
                    ParcelUuid.fromString(CHARACTERISTIC_ALARM_MODE)
                ))
                .build(),

            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_MOVEMENT))
                .setServiceUuidInAdvertisementIncluded(false)
                .setRequired(true)
                .setEnableNotifyCharacteristicUuidList(listOf(
                    ParcelUuid.fromString(CHARACTERISTIC_POWER_LEVEL),
                    ParcelUuid.fromString(CHARACTERISTIC_SPEED_LIMIT),
                    ParcelUuid.fromString(CHARACTERISTIC_E_SHIFTIG_POINTS),
                    ParcelUuid.fromString(CHARACTERISTIC_E_SHIFTER_MODE)
                ))
                .build(),

            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_LIGHT))
                .setServiceUuidInAdvertisementIncluded(false)
                .setRequired(true)
                .setEnableNotifyCharacteristicUuidList(listOf(
                    ParcelUuid.fromString(CHARACTERISTIC_LIGHT_MODE)
                ))
                .build(),

            BleScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_BIKE_STATE))
                .setServiceUuidInAdvertisementIncluded(false)
                .setRequired(true)
                .setEnableNotifyCharacteristicUuidList(listOf(
                    ParcelUuid.fromString(CHARACTERISTIC_MODULE_STATE)
                ))
                .build()
        )
    }

    /**
     * Returns the same shared list on every call, not a copy.
     */
    override fun getBleScanFilterList(): List<BleScanFilter> {
        return bleScanFilterList
    }

    /**
     * Flattens the filters into one notification request per listed characteristic, keeping filter
     * order, then characteristic order.
     */
    override fun getSetNotificationDataList(): List<SetNotificationData> {
        val result = mutableListOf<SetNotificationData>()
        for(bleScanFilter in bleScanFilterList){
            // The four filters that set a list give 3 + 4 + 1 + 1 = 9 entries, each paired with
            // its own filter's service UUID.
            bleScanFilter.enableNotifyCharacteristicUuidList.forEach{
                // The third argument is true for every entry, so this list only enables
                // notifications.
                result.add(SetNotificationData(bleScanFilter.serviceUuid, it,true))
            }
        }
        return result
    }

    /**
     * Length of the passcode expected by the shared layer for this model.
     */
    override fun getPasscodeLength(): Int {
        return PASSCODE_LENGTH
    }

    /**
     * MTU size the shared layer should request for this model.
     */
    override fun getRequestMtuSize(): Int {
        return REQUEST_MTU_SIZE
    }

    /**
     * Converts a raw lock byte into the shared lock value, 0 for unlocked and 1 for locked;
     * unknown values log a warning and return null.
     */
    override fun translateLockStateBack(receivedLockState: Int): Int? {
        return when (receivedLockState) {
            // Both 0x00 and 0x02 count as unlocked; getChangeLockStateCommand writes 2 for an
            // unlock, so a read after that unlock yields 0.
            0x00, 0x02 -> 0 // unlock
            0x01 -> 1 // lock
            else -> {
                LogUtil.w(TAG, "translateLockStateBack, invalid lockstate ($receivedLockState) received")
                null
            }
        }
    }

    /**
     * Accepts only raw light modes 0, 1 and 2 and returns them unchanged; anything else logs and
     * returns null.
     */
    override fun translateLightModeBack(receivedLightMode: Int): Int? {
        return when (receivedLightMode) {
            0x00 -> 0
            0x01 -> 1
            0x02 -> 2
            else -> {
                LogUtil.w(TAG, "translateLightModeBack, invalid modelLightMode ($receivedLightMode) received")
                null
            }
        }
    }

    /**
     * Passes power levels 0 to 5 through unchanged and returns null with a warning for any other
     * value.
     */
    override fun translatePowerLevelBack(receivedPowerLevel: Int): Int? {
        return when (receivedPowerLevel) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            5 -> 5
            else -> {
                LogUtil.w(TAG, "translatePowerLevelBack, invalid powerLevel ($receivedPowerLevel) received")
                null
            }
        }
    }

    /// *****************
    /// ** commands / **
    /// *****************
    /** security commands **/

    override fun getAuthorizeCommand(deviceCommand: DeviceCommand): VanMoofBleWriteCommand{
        // Writes an empty payload to the key index characteristic; this is the only write here
        // whose last positional flag is true, and the deviceCommand argument is not read.
        return VanMoofBleWriteCommand(
            SERVICE_SECURITY,
            CHARACTERISTIC_KEY_INDEX,
            byteArrayOf(),
            true,
            true,
            null,
            true
        )
    }

    /**
     * Reads the challenge characteristic; unlike the other reads here, the third argument is
     * false, and the bytes that come back are stored whole as data.challengeCode by
     * updateBikeData.
     */
    override fun getChallengeCodeCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_SECURITY,
            CHARACTERISTIC_CHALLENGE,
            false
        )
    }

    @Throws(DeviceException::class)
    override fun getChangeLockStateCommand(lockState: Int): VanMoofBleWriteCommand{
        // Maps the shared lock value to the byte written: 0 (unlock) becomes 2 and 1 (lock) stays
        // 1, for example lockState 0 sends byteArrayOf(2); other values throw before any command
        // is built.
        val sx3LockState = when(lockState){
            0 -> 2
            1 -> 1
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid lockType for bike SX3, lockState: $lockState")
        }
        // One-byte payload to the defence service; the four trailing arguments are the same as in
        // most write builders in this class.
        return VanMoofBleWriteCommand(
            SERVICE_DEFENCE,
            CHARACTERISTIC_LOCK_STATE,
            byteArrayOf(sx3LockState.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Read of the lock state, which is also one of the characteristics subscribed through the
     * defence scan filter.
     */
    override fun getLockStateCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_DEFENCE,
            CHARACTERISTIC_LOCK_STATE,
            true
        )
    }

    /**
     * Read of the module state; updateBikeData turns any byte outside 0..9 into 0xFF.
     */
    override fun getModuleStateCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_BIKE_STATE,
            CHARACTERISTIC_MODULE_STATE,
            true
        )
    }

    /**
     * Read of the module mode, stored as the raw first byte in data.moduleMode.
     */
    override fun getModuleModeCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_BIKE_STATE,
            CHARACTERISTIC_MODULE_MODE,
            true
        )
    }
    /** setting profile commands **/

    @Throws(DeviceException::class)
    override fun getChangeLightModeCommand(lightMode: Int): VanMoofBleWriteCommand{
        // Only modes 0, 1 and 2 are accepted and sent unchanged, the same set
        // translateLightModeBack accepts on the way back.
        val sx3lightMode = when(lightMode){
            0 -> 0
            1 -> 1
            2 -> 2
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid lockType for bike SX3, lightMode: $lightMode")
        }
        // The light mode is written as one byte to the light service.
        return VanMoofBleWriteCommand(
            SERVICE_LIGHT,
            CHARACTERISTIC_LIGHT_MODE,
            byteArrayOf(sx3lightMode.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Read of the light mode; updateBikeData stores the raw byte without calling
     * translateLightModeBack.
     */
    override fun getLightModeCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_LIGHT,
            CHARACTERISTIC_LIGHT_MODE,
            true
        )
    }

    /**
     * Builds a power level write for levels 0 to 5.
     */
    @Throws(DeviceException::class)
    override fun getChangePowerLevelCommand(powerLevel: Int): VanMoofBleWriteCommand{
        // Passes 0..5 through unchanged and rejects everything else, mirroring
        // translatePowerLevelBack.
        val sx3powerLevel = when(powerLevel){
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            5 -> 5
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid powerLevel for bike SX3, powerLevel: $powerLevel")
        }
        // One-byte payload to the power level characteristic in the movement service.
        return VanMoofBleWriteCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_POWER_LEVEL,
            byteArrayOf(sx3powerLevel.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Builds a region type write to the speed limit characteristic.
     */
    @Throws(DeviceException::class)
    override fun getChangeRegionTypeCommand(regionType: Int): VanMoofBleWriteCommand{
        // Region types 0, 1 and 2 are sent as themselves; 255 is mapped to -1, and -1.toByte() is
        // the byte 0xFF, the same bit pattern 255 has.
        val sx3regionType = when(regionType){
            0 -> 0
            1 -> 1
            2 -> 2
            255 -> -1
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid regionType for bike SX3 received, regionType: $regionType")
        }
        // Writes the region byte to the speed limit characteristic, which getRegionTypeCommand
        // reads back.
        return VanMoofBleWriteCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_SPEED_LIMIT,
            byteArrayOf(sx3regionType.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Sends six bytes in this order: upTwo, upThree, upFour, downOne, downTwo, downThree; the
     * values are not range-checked here.
     */
    override fun getChangeShiftingPointsCommand(points: ShiftingPoints): VanMoofBleWriteCommand{
        // updateBikeData rebuilds ShiftingPoints from the first six bytes of a response, passed
        // positionally in the same order.
        return VanMoofBleWriteCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_E_SHIFTIG_POINTS,
            byteArrayOf(points.upTwo, points.upThree, points.upFour, points.downOne, points.downTwo, points.downThree),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Builds a shifting mode write.
     */
    @Throws(DeviceException::class)
    override fun getChangeShiftingModeCommand(shiftingMode: Int): VanMoofBleWriteCommand{
        // Only shifting modes 0 and 1 are allowed; for example 2 throws DeviceException with
        // INVALID_PARAMETER.
        val sx3ShiftingMode = when(shiftingMode){
            0 -> 0
            1 -> 1
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid shiftingMode for bike SX3, shiftingMode: $shiftingMode")
        }
        return VanMoofBleWriteCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_E_SHIFTER_MODE,
            byteArrayOf(sx3ShiftingMode.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Builds an alarm state write for values 0 to 4.
     */
    @Throws(DeviceException::class)
    override fun getChangeAlarmStateCommand(alarmState: Int): VanMoofBleWriteCommand{
        // Values 0..4 are sent as they are; anything else, including negatives, throws before a
        // command is built.
        val sx3AlarmState = when(alarmState){
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid alarmState for bike SX3, alarmState: $alarmState")
        }
        return VanMoofBleWriteCommand(
            SERVICE_DEFENCE,
            CHARACTERISTIC_ALARM_STATE,
            byteArrayOf(sx3AlarmState.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Builds a module state write for values 0 to 9.
     */
    @Throws(DeviceException::class)
    override fun getChangeModuleStateCommand(moduleState: Int): VanMoofBleWriteCommand{
        // The allowed range 0..9 is the same range updateBikeData keeps when it parses the module
        // state; other values throw here.
        val sx3ModuleState = when(moduleState){
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            5 -> 5
            6 -> 6
            7 -> 7
            8 -> 8
            9 -> 9
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid moduleState for bike SX3, moduleState: $moduleState")
        }
        return VanMoofBleWriteCommand(
            SERVICE_BIKE_STATE,
            CHARACTERISTIC_MODULE_STATE,
            byteArrayOf(sx3ModuleState.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Read of the alarm state; the response byte is stored raw in data.alarmState.
     */
    override fun getAlarmStateCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_DEFENCE,
            CHARACTERISTIC_ALARM_STATE,
            true
        )
    }

    /**
     * Builds an alarm mode write for values 0 to 2.
     */
    @Throws(DeviceException::class)
    override fun getChangeAlarmModeCommand(alarmMode: Int): VanMoofBleWriteCommand{
        // Values 0, 1 and 2 are passed through; anything else throws INVALID_PARAMETER.
        val sx3AlarmMode = when(alarmMode){
            0 -> 0
            1 -> 1
            2 -> 2
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid alarmMode for bike SX3, alarmMode: $alarmMode")
        }
        return VanMoofBleWriteCommand(
            SERVICE_DEFENCE,
            CHARACTERISTIC_ALARM_MODE,
            byteArrayOf(sx3AlarmMode.toByte()),
            true,
            true,
            null,
            false
        )
    }

    /**
     * Read of the alarm mode, which is also one of the characteristics subscribed through the
     * defence scan filter.
     */
    override fun getAlarmModeCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_DEFENCE,
            CHARACTERISTIC_ALARM_MODE,
            true
        )
    }

    /** read data commands **/
    override fun getButtonStateCommand(): VanMoofBleReadCommand{
        // Read of the button states; updateBikeData needs at least two bytes before it updates
        // bellButtonPressed.
        return VanMoofBleReadCommand(
            SERVICE_BIKE_STATE,
            CHARACTERISTIC_BUTTON_STATES,
            true
        )
    }

    /**
     * Read of the power level; the response is stored raw, not passed through
     * translatePowerLevelBack.
     */
    override fun getPowerLevelCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_POWER_LEVEL,
            true
        )
    }

    /**
     * The region type is read from the speed limit characteristic, the same one
     * getChangeRegionTypeCommand writes.
     */
    override fun getRegionTypeCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_SPEED_LIMIT,
            true
        )
    }

    /**
     * Read of the six shifting point bytes.
     */
    override fun getShiftingPointsCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_E_SHIFTIG_POINTS,
            true
        )
    }

    /**
     * Read of the shifting mode.
     */
    override fun getShiftingModeCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_E_SHIFTER_MODE,
            true
        )
    }

    /**
     * Reads the motor battery level from the bike info service; updateBikeData keeps it only when
     * it is 0..100.
     */
    override fun getMotorBatteryValueCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_BIKE_INFO,
            CHARACTERISTIC_MOTOR_BATTERY_LEVEL,
            true
        )
    }

    /**
     * Read of the motor battery state, stored as the raw first byte.
     */
    override fun getMotorBatteryStateCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_BIKE_INFO,
            CHARACTERISTIC_MOTOR_BATTERY_STATE,
            true
        )
    }

    /**
     * Reads the module battery level; updateBikeData accepts it only within 0..100.
     */
    override fun getModuleBatteryValueCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_BIKE_INFO,
            CHARACTERISTIC_MODULE_BATTERY_LEVEL,
            true
        )
    }

    /**
     * Read of the module battery state, stored as the raw first byte.
     */
    override fun getModuleBatteryStateCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_BIKE_INFO,
            CHARACTERISTIC_MODULE_BATTERY_STATE,
            true
        )
    }

    /**
     * Read of the distance, which updateBikeData converts with VanMoofUtil.toIntLittleEndian over
     * the whole payload.
     */
    override fun getDistanceCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_MOVEMENT,
            CHARACTERISTIC_DISTANCE,
            true
        )
    }

    /**
     * Read of the bike firmware version, which updateBikeData turns into a trimmed text.
     */
    override fun getBikeFirmwareVersionCommand(): VanMoofBleReadCommand{
        return VanMoofBleReadCommand(
            SERVICE_BIKE_INFO,
            CHARACTERISTIC_BIKE_FIRMWARE_VERSION,
            true
        )
    }

    /** parse and update data of bike **/
    override fun updateBikeData(data: VanMoofData, bleResponse: VanMoofBleResponse): Boolean{
        // Returns true when a field of data was updated from this response and false otherwise; a
        // null or empty decrypted payload returns false at once, so every branch below can read
        // value[0].
        val value = bleResponse.getDecryptedData()
        if(value?.isNotEmpty() != true){
            return false
        }
        when {
            // Stores the full decrypted payload, not just its first byte.
            bleResponse.isSameCharacteristic(CHARACTERISTIC_CHALLENGE) -> {
                data.challengeCode = value
                LogUtil.v(TAG, "updateBikeData, set challengeCode: ${BaseUtil.byteArrayToHex(data.challengeCode)}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_LOCK_STATE) -> {
                LogUtil.v(TAG, "received lockState value of ${value[0]}")

                // An unknown byte makes translateLockStateBack return null, and null is not 0, so
                // unlocked becomes false; for example 0x02 gives unlocked true, while 0x05 logs a
                // warning and gives false.
                val lockState = translateLockStateBack(value[0].toInt())
                data.unlocked = (lockState == 0)
                LogUtil.v(TAG, "data.unlocked: ${data.unlocked}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_MOTOR_BATTERY_LEVEL) -> {
                // battery values outside of 0..100 % are ignored
                if(value[0] in 0..100){
                    LogUtil.v(TAG, "received motor batVal of ${value[0]} %")
                    data.motorBatVal = value[0]
                    return true
                }
                return false
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_POWER_LEVEL) -> {
                // Stored raw, without passing through translatePowerLevelBack.
                data.powerLevel = value[0]
                LogUtil.v(TAG, "received power-level: ${value[0]}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_SPEED_LIMIT) -> {
                // The byte is converted with BaseUtil.getUByte before it is stored as the region
                // type.
                data.regionType = BaseUtil.getUByte(value[0])
                LogUtil.v(TAG, "received region-type: ${data.regionType}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_E_SHIFTIG_POINTS) -> {
                // Needs at least six bytes; a shorter payload leaves data.shiftingPoints unchanged
                // but still returns true.
                if(value.size > 5){
                    data.shiftingPoints = ShiftingPoints(value[0], value[1], value[2], value[3], value[4], value[5])
                    LogUtil.v(TAG, "received shiftingPoints: ${BaseUtil.gson.toJson(data.shiftingPoints)}")
                }
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_E_SHIFTER_MODE) -> {
                LogUtil.v(TAG, "shiftingMode value of ${value[0]} received")
                // Stored as the raw first byte; the range 0..1 that the write accepts is not
                // checked here.
                data.shiftingMode = value[0]
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_ALARM_STATE) -> {
                LogUtil.v(TAG, "received alarmState value of ${value[0]}")
                // Stored raw; the range check exists only on the write side.
                data.alarmState = value[0]
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_ALARM_MODE) -> {
                LogUtil.v(TAG, "received alarmMode value of ${value[0]}")
                // Stored raw; the range check exists only on the write side.
                data.alarmMode = value[0]
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_LIGHT_MODE) -> {
                LogUtil.v(TAG, "received light-mode value of ${value[0]}")
                // Stored raw; translateLightModeBack is not applied here.
                data.lightMode = value[0]
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_MODULE_BATTERY_LEVEL) -> {
                LogUtil.v(TAG, "received module batVal value of ${value[0]}")
                // Logs before the range check, so rejected values also appear in the log; for
                // example 101 returns false and leaves moduleBatVal unchanged.
                if(value[0] in 0..100){
                    data.moduleBatVal = value[0]
                    return true
                }
                return false
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_DISTANCE) -> {
                LogUtil.v(TAG, "received distance value of ${BaseUtil.byteArrayToHex(value)}")
                // The whole payload, not only its first byte, is passed to the conversion.
                data.distance = VanMoofUtil.toIntLittleEndian(value)
                LogUtil.v(TAG, "data.distance = ${data.distance}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_BIKE_FIRMWARE_VERSION) -> {
                LogUtil.v(TAG, "firmware-version value of ${BaseUtil.byteArrayToHex(value)}")
                data.bikeFirmwareVersion = VanMoofUtil.toAsciiString(value).replace("\u0000","").trim()
                LogUtil.v(TAG, "data.bikeFirmwareVersion = ${data.bikeFirmwareVersion}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_MOTOR_BATTERY_STATE) -> {
                LogUtil.v(TAG, "motor battery state of ${BaseUtil.byteArrayToHex(value)}")
                // Only the first byte is kept, although the full payload is logged.
                data.motorBatState = value[0]
                LogUtil.v(TAG, "data.motorBatState = ${data.motorBatState}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_MODULE_BATTERY_STATE) -> {
                LogUtil.v(TAG, "motor battery state of ${BaseUtil.byteArrayToHex(value)}")
                // Only the first byte is kept, although the full payload is logged.
                data.moduleBatState = value[0]
                LogUtil.v(TAG, "data.moduleBatState = ${data.moduleBatState}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_MODULE_STATE) -> {
                LogUtil.v(TAG, "module state of ${BaseUtil.byteArrayToHex(value)}")
                // Any byte outside 0..9, negative ones included, is stored as 0xFF; for example a
                // raw 12 gives moduleState 255.
                data.moduleState = if(value[0] in 0..9){
                    value[0].toInt()
                } else{
                    0xFF
                }
                LogUtil.v(TAG, "data.moduleState = ${data.moduleState}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_MODULE_MODE) -> {
                LogUtil.v(TAG, "module mode of ${BaseUtil.byteArrayToHex(value)}")
                // Stored as the raw first byte, without a range check.
                data.moduleMode = value[0]
                LogUtil.v(TAG, "data.moduleMode = ${data.moduleMode}")
                return true
            }
            bleResponse.isSameCharacteristic(CHARACTERISTIC_BUTTON_STATES) -> {
                LogUtil.v(TAG, "button state of ${BaseUtil.byteArrayToHex(value)}")
                // Needs two bytes; the bell counts as pressed if either byte equals 1, for example
                // [0, 1] gives true, while a one-byte payload leaves the field unchanged but still
                // returns true.
                if(value.size > 1) {
                    data.bellButtonPressed = (value[0].toInt() == 1 || value[1].toInt() == 1)
                    LogUtil.v(TAG, "data.bellButtonPressed = ${data.bellButtonPressed}")
                }
                return true
            }
        }
        // Reached for a characteristic that no branch handles, such as one of the other firmware
        // version characteristics, so the caller sees false and data is left as it was.
        return false
    }
}
