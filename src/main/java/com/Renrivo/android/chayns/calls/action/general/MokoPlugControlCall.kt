/*
 * Holds a JavaScript callback name and optional smart-plug command options, then passes them all
 * to execute, injecting each result it delivers into the page under that callback.
 * MokoPlugControlResult collects plug readings plus an exception and a numeric progress code.
 * Assigning a non-null exception forces the progress code to ERROR.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import java.util.ArrayList

class MokoPlugControlCall : BaseChaynsCall() {

	private lateinit var callback: String

	private var validateBookingUrl: String? = null

	private var booking: MokoPlugBooking? = null

	private var setSwitchState: Boolean? = null

	private var setSwitchStateAfterBoot: Int? = null

	private var countdownTime: Int? = null

	private var getPowerConsumption: Boolean = false

	private var disconnect: Boolean = false

	/**
	 * Reading callback before it is assigned throws UninitializedPropertyAccessException, so this
	 * array can only be built once a callback exists.
	 */
	override fun filterRequiredParameters(): Array<Any> = arrayOf(callback)

	override fun call() {
		// Every option is passed whether set or not, in this fixed order, so null values reach
		// execute unchanged.
		execute({ injectJavascript(callback, it) }, booking, validateBookingUrl, setSwitchState, setSwitchStateAfterBoot, countdownTime, getPowerConsumption, disconnect)
	}

	class MokoPlugControlResult {
		var mokoPlugInfos: ArrayList<MokoPlugInfo> = ArrayList()

		// Setting an exception also marks the progress as failed
		var exception: MokoPlugException? = null
			set(value) {
				field = value
				// Assigning null clears the exception but leaves progressType as it was.
				if (value != null) {
					setProgressType(ProgressType.ERROR)
				}
			}

		/**
		 * Stores the enum's number rather than the enum, so ERROR reads as 0 and COMMAND_FINISHED
		 * as 100.
		 */
		var progressType: Int? = null
			private set

		fun addMokoPlugInfo(mokoPlugInfo: MokoPlugInfo) {
			mokoPlugInfos += mokoPlugInfo
		}

		/**
		 * Only the info list is emptied; exception and progressType keep their values.
		 */
		fun reset() = mokoPlugInfos.clear()

		fun setProgressType(progressType: ProgressType) {
			this.progressType = progressType.value
		}

		/**
		 * These numbers are what progressType reports, so changing a value changes the reported
		 * code.
		 */
		enum class ProgressType(val value: Int) {
			ERROR(0),
			SEARCHING(1),
			FOUND(2),
			CONNECTING(3),
			CONNECTED(4),
			COMMAND_FINISHED(100)
		}

		class MokoPlugException(val type: Int, val message: String)

		class MokoPlugInfo {
			var mac: String? = null
			var name: String? = null
			var bleConnected: Boolean? = null
			var switchState: Boolean? = null
			var switchStateAfterBoot: Int? = null
			var current: Double? = null
			var voltage: Double? = null
			var consumption: Double? = null
			var overloadState: Boolean? = null
			var countdown: CountdownInformation? = null
		}

		class CountdownInformation {
			var enabled: Boolean? = null
			var value: Int? = null
			var remaining: Int? = null
		}
	}

	class MokoPlugBooking {
		val deviceMac: String? = null
		val deviceName: String? = null
		val id: String? = null
		val beginTimestampMs: Long = 0
		val endTimestampMs: Long = 0
	}
}
