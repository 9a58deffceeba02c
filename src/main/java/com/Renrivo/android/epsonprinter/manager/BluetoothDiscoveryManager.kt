/*
 * Bluetooth implementation of the discovery hooks. It checks Bluetooth state and permissions when
 * the port type covers Bluetooth, starts NativeDiscovery with a listener that routes each device
 * into the base onDeviceFound, and stops it on finish. Only StartBluetoothDiscoveryCommand is
 * accepted; any other StartDiscoveryCommand fails the cast.
 */
package com.renrivo.android.epsonprinter.manager

import android.content.Context

import com.epson.epos2.Epos2Exception
import com.renrivo.android.epsonprinter.command.StartBluetoothDiscoveryCommand
import com.renrivo.android.epsonprinter.command.EpsonCommand
import com.renrivo.android.epsonprinter.command.StartDiscoveryCommand
import com.renrivo.android.epsonprinter.models.EpsonDevice
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.nativeSdk.NativeDiscovery
import com.renrivo.android.epsonprinter.util.EpsonSharedPrefsUtil
import com.renrivo.android.epsonprinter.util.EpsonUtil

class BluetoothDiscoveryManager(context: Context, epsonSharedPrefsUtil: EpsonSharedPrefsUtil) : BaseDiscoveryManager(context, epsonSharedPrefsUtil) {

	private val nativeDiscoveryManager = NativeDiscovery(context)

	@Throws(EpsonException::class)
	override fun checkIsEnabledAndPermissionGranted(command: StartDiscoveryCommand) {

		val startBluetoothDiscoveryCommand = command as StartBluetoothDiscoveryCommand

		// Other port types skip the check entirely.
		if (startBluetoothDiscoveryCommand.portType.isAllOrBluetooth) {
			with(EpsonUtil) { context.checkBluetoothActivatedAndPermissions() }
		}
	}

	@Throws(Epos2Exception::class, EpsonException::class)
	override fun innerStartDiscovery(command: StartDiscoveryCommand) {
		val startBluetoothDiscoveryCommand = command as StartBluetoothDiscoveryCommand

		nativeDiscoveryManager.start(startBluetoothDiscoveryCommand) { device: EpsonDevice ->
			onDeviceFound(command = command, device = device)
		}
	}

	/**
	 * Stops the native search whatever command triggered the finish.
	 */
	override fun innerStopDiscovery(command: EpsonCommand) {
		nativeDiscoveryManager.stop()
	}
}
