/*
 * Keeps the last known SwitchBot state (battery, firmware, timer count, dual-state mode, inverse
 * direction and hold time) in private nullable fields behind read-only getters, so null means the
 * value has not been learned yet. The three-argument update is the path that fills these fields.
 * It first checks that the read command succeeded for the action's type. It then either copies
 * values from the executed set action or parses the GET_SETTINGS response bytes. hasAllConfigData
 * tells callers when both the direction flag and the mode flag are known.
 */
package com.renrivo.labs.switchbot.switchBotState

import android.bluetooth.le.ScanRecord
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.switchbot.switchBotCmd.SwitchBotActionType
import com.renrivo.labs.switchbot.switchBotCmd.SwitchBotBleReadCommand
import com.renrivo.labs.switchbot.util.Extensions.getValueOfActionType
import com.renrivo.labs.switchbot.util.Extensions.translateToBoolean

class SwitchBotData : DeviceData() {

	// properties
	val battery: Int?
		get() = _battery
	private var _battery: Int? = null

	val firmware: String?
		get() = _firmware
	private var _firmware: String? = null

	val timerCount: Int?
		get() = _timerCount
	private var _timerCount: Int? = null

	val dualStateMode: Boolean?
		get() = _dualStateMode
	private var _dualStateMode: Boolean? = null

	val inverseDirection: Boolean?
		get() = _inverseDirection
	private var _inverseDirection: Boolean? = null

	val holdTime: Int?
		get() = _holdTime
	private var _holdTime: Int? = null

	// functions
	override fun update(readCmd: BleReadCommand): Boolean {
		return false
	}

	override fun updateByScanRecord(scanRecord: ByteArray, scanRecordObj: ScanRecord?, mac: String) {
	}

	fun update(command: DeviceCommand, action: DeviceAction, readCmd: SwitchBotBleReadCommand): Boolean {
		// A failed response leaves every field unchanged and returns false.
		if (!readCmd.isSuccess(action.type)) {
			return false
		}

		val data = readCmd.data

		when (action.type) {
			SwitchBotActionType.SET_INVERSE_DIRECTION -> {
				// Each of the two set actions also takes the other flag from the same command when
				// that command has one, since a config write sends both flags in one byte;
				// otherwise the other field keeps its old value.
				_inverseDirection = action.value.translateToBoolean()

				command.getValueOfActionType(SwitchBotActionType.SET_DUALSTATE_MODE)?.let {
					_dualStateMode = it.translateToBoolean()
				}

				return true
			}

			SwitchBotActionType.SET_DUALSTATE_MODE -> {
				_dualStateMode = action.value.translateToBoolean()

				command.getValueOfActionType(SwitchBotActionType.SET_INVERSE_DIRECTION)?.let {
					_inverseDirection = it.translateToBoolean()
				}

				return true
			}

			SwitchBotActionType.SET_HOLD_TIME -> {
				_holdTime = action.value
				return true
			}

			SwitchBotActionType.GET_SETTINGS -> {
				// Index 10 is the last byte read, so a shorter response is rejected before any
				// field changes.
				if (data.size < 11) {
					return false
				}

				this._battery = parseUInt(data[1])
				// The firmware byte counts tenths: a byte of 69 becomes "6.9".
				this._firmware = (parseUInt(data[2]).toDouble() / 10.0).toString()

				this._timerCount = parseUInt(data[8])
				// One flags byte holds both settings: 0x11 sets inverse direction (bit 0x01) and
				// dual-state mode (bit 0x10) to true.
				this._inverseDirection = (parseUInt(data[9]) and 0x01) > 0
				this._dualStateMode = (parseUInt(data[9]) and 0x10) > 0
				this._holdTime = parseUInt(data[10])
			}

			else -> {
				return false
			}
		}

		return true
	}

	fun hasAllConfigData(): Boolean {
		// Battery, firmware and hold time are not needed for this check.
		return _inverseDirection != null && _dualStateMode != null
	}

	@Throws(DeviceException::class)
	fun checkIfExpectedDataWasSet(action: DeviceAction, actionType: SwitchBotActionType, readCmd: SwitchBotBleReadCommand): Boolean {
		readCmd.throwExceptionIfErrorReceived()
		return readCmd.isSuccess(actionType.numVal)
	}

	// helper
	private fun parseUInt(b: Byte): Int {
		return BaseUtil.getUInt(b)
	}

	companion object {
		private val TAG = BaseUtil.createTag(SwitchBotData::class.java)
	}
}
