/*
 * Runs device discovery through a command queue and reports to each start command's
 * DiscoveryCallback. Start and stop requests are queued; a start first ends any running discovery
 * as restarted, records itself as current, calls the subclass hook to begin the SDK search and may
 * arm a timeout. Devices that subclasses report are deduplicated into a shared list, which
 * finishDiscovery hands to the callback before resetting the state. The syncDiscovery lock guards
 * the current bundle, the timer and the device list.
 */
package com.renrivo.android.epsonprinter.manager

import android.content.Context

import com.epson.epos2.Epos2Exception
import com.renrivo.android.epsonprinter.cloneDevices
import com.renrivo.android.epsonprinter.command.DiscoveryCommandBundle
import com.renrivo.android.epsonprinter.command.EpsonCommand
import com.renrivo.android.epsonprinter.command.StartDiscoveryCommand
import com.renrivo.android.epsonprinter.containsDevice
import com.renrivo.android.epsonprinter.enums.DiscoverFinishedReason
import com.renrivo.android.epsonprinter.interfaces.DiscoveryCallback
import com.renrivo.android.epsonprinter.interfaces.InnerCommandFinishedCallback
import com.renrivo.android.epsonprinter.models.EpsonDevice
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.queue.EpsonCommandQueue
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.android.epsonprinter.util.EpsonSharedPrefsUtil
import com.renrivo.loggerInterface.LogData

import java.util.Timer
import java.util.TimerTask

abstract class BaseDiscoveryManager(protected val context: Context, protected val epsonSharedPrefsUtil: EpsonSharedPrefsUtil) {
	/**
	 * Non-null exactly while a discovery runs; set by startDiscovery and cleared by
	 * finishDiscovery, it decides whose reports still count.
	 */
	private var currentStartDiscoveryCommandBundle: DiscoveryCommandBundle? = null
	/**
	 * Ends the current discovery with Timeout; it is cancelled by every finish that passes the
	 * stale-timeout check.
	 */
	private var discoveryTimer: Timer? = null
	private val commandQueue = EpsonCommandQueue(context)

	private val syncDiscovery = Any()
	private val collectedEpsonDevices = arrayListOf<EpsonDevice>()

	fun startDiscovery(command: StartDiscoveryCommand) {
		val callBack: DiscoveryCallback = command.callback as DiscoveryCallback

		// Runs when the queue reaches this command; a failed permission check throws here before
		// any state changes.
		commandQueue.add(command) { finishedCallback: InnerCommandFinishedCallback ->
			// when started -> we are safe to set our sdk object -> the next start would finish the current one and return erro in the callback

			checkIsEnabledAndPermissionGranted(command)

			// Ends the previous discovery, if any, reporting DiscoverRestarted to that discovery's
			// own callback, not this one's.
			finishDiscovery(command, DiscoverFinishedReason.DiscoverRestarted)

			synchronized(syncDiscovery) {
				currentStartDiscoveryCommandBundle = DiscoveryCommandBundle(command, callBack)
				command.restartTimer(10000)

				innerStartDiscovery(command)

				// With a duration of zero or less, no timer is armed, so the search lasts until it
				// is stopped or restarted, or until a device is found when
				// stopDiscoveryAfterDeviceFound is set.
				if (command.discoveryDurationMs > 0) {
					discoveryTimer = Timer().also {
						it.schedule(object : TimerTask() {
							override fun run() {
								// Runs on the timer thread; finishDiscovery ignores it if a newer
								// start has replaced this command.
								finishDiscovery(command, DiscoverFinishedReason.Timeout)
							}
						}, command.discoveryDurationMs.toLong())
					}
				}
			}

			// Tells the queue this command is done, while the search keeps running.
			finishedCallback.onFinished(null)
		}
	}

	/**
	 * Reports from a replaced command are ignored. A duplicate device is not reported again, but
	 * it still triggers the stop when stopDiscoveryAfterDeviceFound is set. Exceptions, including
	 * ones thrown by the callback, are logged and swallowed.
	 */
	protected fun onDeviceFound(command: StartDiscoveryCommand, device: EpsonDevice) {
		try {
			if (!isLatestDiscoveryCommand(command)) {
				EpsonLog.instance?.i("EpsonLog", "command is outdated, don't call onDeviceFound()",
						LogData().add("command", command).add("device", device))
				return
			}
			val deviceWasAdded = addEpsonDeviceToDiscoveryList(device)

			if (deviceWasAdded) {
				(command.callback as DiscoveryCallback).onDeviceFound(device)
			}

			if (command.stopDiscoveryAfterDeviceFound) {
				finishDiscovery(command, DiscoverFinishedReason.DiscoveryStopped)
			}
		} catch (e: Exception) {
			EpsonLog.instance?.w("EpsonLog", e, "error in onDeviceFound() of DiscoveryManager")
		}
	}

	fun stopDiscovery(command: EpsonCommand) {
		commandQueue.add(command) { finishedCallback: InnerCommandFinishedCallback ->
			finishDiscovery(command, DiscoverFinishedReason.DiscoveryStopped)
			finishedCallback.onFinished(null)
		}
	}

	/**
	 * Under the lock it cancels the timer, stops the SDK search, takes the devices before clearing
	 * them and drops the bundle; the callback then runs outside the lock. With no active
	 * discovery, only the timer is cancelled.
	 */
	private fun finishDiscovery(command: EpsonCommand, reason: DiscoverFinishedReason) {
		val discoveryCommandBundle: DiscoveryCommandBundle
		val callback: DiscoveryCallback
		val collectedDevices: ArrayList<EpsonDevice>

		synchronized(syncDiscovery) {
			// A timeout from a discovery that is no longer current leaves the current one running.
			if (reason == DiscoverFinishedReason.Timeout && command is StartDiscoveryCommand && !isLatestDiscoveryCommand(command)) return
			discoveryTimer?.cancel() // cancel first

			discoveryCommandBundle = currentStartDiscoveryCommandBundle ?: run {
				EpsonLog.instance?.v("EpsonLog", "no discovery active -> return from finishDiscovery")
				return
			}

			command.restartTimer(10000)
			try {
				// A failed SDK stop is only logged; the state is still reset so a new start can
				// proceed.
				innerStopDiscovery(command)
			} catch (e: Exception) {
				EpsonLog.instance?.v("EpsonLog", e, "finishDiscovery, failed to stop discovery with SDK")
			}
			collectedDevices = cloneDiscoveryList()
			callback = discoveryCommandBundle.callback
			collectedEpsonDevices.clear()
			currentStartDiscoveryCommandBundle = null
		}
		try {
			callback.onDiscoveryFinished(reason, collectedDevices)
		} catch (e: Exception) {
			EpsonLog.instance?.w("EpsonLog", e, "error in callback.onScanFinished")
		}

	}

	fun clearQueue() {
		commandQueue.clearCommandQueue()
	}

	/**
	 * Compares uuids; with no active bundle the left side is null.
	 */
	private fun isLatestDiscoveryCommand(command: StartDiscoveryCommand): Boolean {
		synchronized(syncDiscovery) {
			return currentStartDiscoveryCommandBundle?.command?.uuid == command.uuid
		}
	}

	private fun cloneDiscoveryList(): ArrayList<EpsonDevice> {
		synchronized(syncDiscovery) {
			return collectedEpsonDevices.cloneDevices()
		}
	}

	/**
	 * Check and add under one lock, so concurrent reports of one device add it once; true only
	 * when added.
	 */
	private fun addEpsonDeviceToDiscoveryList(device: EpsonDevice): Boolean {
		synchronized(syncDiscovery) {
			val containsDevice = collectedEpsonDevices.containsDevice(device)
			return if (!containsDevice) {
				collectedEpsonDevices.add(device)
				true
			} else {
				false
			}
		}
	}

	@Throws(EpsonException::class)
	protected abstract fun checkIsEnabledAndPermissionGranted(command: StartDiscoveryCommand)
	@Throws(Epos2Exception::class, EpsonException::class)
	protected abstract fun innerStartDiscovery(command: StartDiscoveryCommand)
	@Throws(EpsonException::class)
	protected abstract fun innerStopDiscovery(command: EpsonCommand)
}
