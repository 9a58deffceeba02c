/*
 * Builds the raw byte payloads for SwitchBot commands. Each payload starts with the password
 * checksum from encrypt and is followed by bytes specific to the command. The set-config payload
 * packs dual-state mode into bit 4 and inverse direction into bit 0 of one byte, the same layout
 * SwitchBotData reads back from GET_SETTINGS data.
 */
package com.renrivo.labs.switchbot.util

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.utilities.helper.extensions.range
import com.renrivo.utilities.helper.extensions.toByteArray
import java.util.zip.CRC32

object CmdDefinition {
	@Throws(DeviceException::class)
	fun getExecuteMotorActionCmd(password: String, motorActionType: Int): ByteArray {
		// Only motor action types 0 to 4 are accepted, and each is sent as its own value; any
		// other value throws before a payload is built.
		val actionByte = when (motorActionType) {
			0 -> 0x00
			1 -> 0x01
			2 -> 0x02
			3 -> 0x03
			4 -> 0x04
			else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid lockActionType provided.")
		}.toByte()

		return byteArrayOf(*encrypt(password), actionByte)
	}

	fun getSettingsCmd(password: String): ByteArray {
		return byteArrayOf(*encrypt(password))
	}

	fun getSetConfigCmd(password: String, dualState: Boolean, inverseDirection: Boolean): ByteArray {
		val dualStateByte = if (dualState) (1 shl 4).toByte() else 0x00.toByte()
		val inverseDirectionByte = if (inverseDirection) 1.toByte() else 0.toByte()

		return byteArrayOf(
			*encrypt(password),
			0x64.toByte(),
				(dualStateByte + inverseDirectionByte).toByte()
			)
	}

	fun getChangePasswordCmd(oldPassword: String, newPassword: String): ByteArray {
		val changePasswordByte = 0x04.toByte()

		// The checksum of the old password comes first, then 0x01 and 0x04, then the checksum of
		// the new password.
		return byteArrayOf(
			*encrypt(oldPassword),
			0x01.toByte(), changePasswordByte,
				*encrypt(newPassword)
			)
	}

	fun getSetHoldTimeCmd(password: String, holdTimeS: Int): ByteArray {
		val setTimeoutByte = 0x08.toByte()

		// range(0, 60) is applied to the hold time before the Int is cut down to a byte.
		return byteArrayOf(*encrypt(password), setTimeoutByte, holdTimeS.range(0, 60).toByte())
	}

	private fun encrypt(str: String): ByteArray {
		// CRC32 of the string; an 8-byte value is cut down to its last 4 bytes
		val crc32 = CRC32()
		crc32.update(str.toByteArray())
		var crcByte = crc32.value.toByteArray()
		if (crcByte.size == 8) {
			crcByte = ArrayList<Byte>().apply { crcByte.forEachIndexed { index, b -> if (index in 4..crcByte.lastIndex) add(b) } }.toByteArray()
		}

		return crcByte
	}
}
