/*
 * Adds lookups on a DeviceCommand's actions, a check for earlier config changes, and an
 * Int-to-Boolean rule in which only 1 counts as true.
 */
package com.renrivo.labs.switchbot.util

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.switchbot.switchBotCmd.SwitchBotActionType

object Extensions {
	internal fun DeviceCommand.getStringValueOfActionType(type: Int): String? {
		// forEach yields Unit, so run { null } gives null when no action matches; the labelled
		// return exits with the first matching action's value.
		return actions.forEach {
			if (it.type == type) {
				return@getStringValueOfActionType it.stringValue
			}
		}.run { null }
	}

	internal fun DeviceCommand.getValueOfActionType(type: Int): Int? {
		return actions.forEach {
			if (it.type == type) {
				return@getValueOfActionType it.value
			}
		}.run { null }
	}

	internal fun DeviceCommand.wasChangeConfigAlreadyExecuted(): Boolean {
		SwitchBotActionType.changeConfigCommands.forEach {
			if (this.wasActionAlreadyExecuted(it.toInt())) {
				return true
			}
		}

		return false
	}

	private fun DeviceCommand.wasActionAlreadyExecuted(actionType: Int): Boolean {
		(0 until currentActionIndex).forEach {
			if (actions[it].type == actionType && actions[it].isExecuted) {
				return true
			}
		}

		return false
	}

	internal fun Int.translateToBoolean(): Boolean {
		return this == 1
	}

	@JvmName("translateValueToBoolean")
	internal fun translateToBoolean(value: Int): Boolean = value.translateToBoolean()
}
