package com.renrivo.labs.switchbot

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionReceiver
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.switchbot.switchBotCmd.SwitchBotActionType
import com.renrivo.labs.switchbot.switchBotState.SwitchBotData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

/**
 * Drives SwitchBot commands through the device-control library and Robolectric's Bluetooth
 * shadows. The bot on the other side answers from the SwitchBot protocol: frames start with the
 * CRC32 of its password, GET_SETTINGS is answered with the status block.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SwitchBotModuleTest {

    private val service = UUID.fromString("cba20d00-224d-11e6-9fb8-0002a5d5c51b")
    private val writeChar = UUID.fromString("cba20002-224d-11e6-9fb8-0002a5d5c51b")
    private val notifyChar = UUID.fromString("cba20003-224d-11e6-9fb8-0002a5d5c51b")
    private val mac = "C0:11:22:33:44:55"

    /** The bot: battery 87 %, firmware 4.9, dual-state on, inverse off, hold time 12 s. */
    private inner class FakeSwitchBot(private val password: String, private val gatt: BluetoothGatt) : BluetoothGattCallback() {
        lateinit var app: BluetoothGattCallback
        private val notify = BluetoothGattCharacteristic(notifyChar, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        val gattService = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(writeChar, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            addCharacteristic(notify)
        }

        private fun answer(frame: ByteArray): ByteArray {
            val crc = CRC32().apply { update(password.toByteArray()) }.value
            val prefix = ByteArray(4) { (crc shr (8 * (3 - it))).toByte() }
            if (frame.size < 4 || !frame.copyOfRange(0, 4).contentEquals(prefix)) return byteArrayOf(9) // wrong password
            return if (frame.size == 4) byteArrayOf(1, 87, 49, 0, 0, 0, 0, 0, 2, 0x10, 12) else byteArrayOf(1)
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val reply = answer(c.value)
            app.onCharacteristicWrite(g, c, status)
            app.onCharacteristicChanged(g, notify, reply)
        }
    }

    @Test
    fun getSettingsReadsTheBotAndAWrongPasswordFails() {
        val context: Context = RuntimeEnvironment.getApplication()
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)

        val app = DeviceControlApp.getInstance(context, object : DeviceConnectionReceiver {}, null)
        val settings = DeviceCommandSettings(15000, 10000, 10000, 5000, 0, BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE, 3, false)
        app.addModule(SwitchBotModule.getInstance(app, SwitchBotAppSettings(30000, ""), settings))

        val (ok, data) = run(context, adapter.getRemoteDevice(mac), app, "secret", "secret")
        assertEquals(ProgressType.ON_COMMAND_FINISHED, ok.progressType)
        assertEquals(87, data.battery)
        assertEquals("4.9", data.firmware)
        assertEquals(true, data.dualStateMode)
        assertEquals(false, data.inverseDirection)
        assertEquals(12, data.holdTime)

        val (wrong, _) = run(context, adapter.getRemoteDevice(mac), app, "guess", "secret")
        assertEquals(ProgressType.ON_COMMAND_ERROR, wrong.progressType)
        assertEquals(ProgressErrorType.INVALID_PASSWORD, wrong.deviceException.exceptionType)
    }

    /** Runs [USE_PASSWORD, GET_SETTINGS] against a bot with botPassword; returns the final progress and the bot data then. */
    private fun run(context: Context, device: BluetoothDevice, app: DeviceControlApp, password: String, botPassword: String): Pair<DeviceProgress, SwitchBotData> {
        val done = CountDownLatch(1)
        var last: DeviceProgress? = null
        var data: SwitchBotData? = null
        val command = DeviceCommand(
            ModuleType.SwitchBot, DeviceBooking("booking-1", mac, null, null, 0, 0), null,
            arrayOf(DeviceAction(SwitchBotActionType.USE_PASSWORD, null, password), DeviceAction(SwitchBotActionType.GET_SETTINGS, -1))
        )
        app.executeCommand(command) { progress ->
            if (progress.progressType == ProgressType.ON_COMMAND_FINISHED || progress.progressType == ProgressType.ON_COMMAND_ERROR) {
                last = progress
                data = progress.device.data as SwitchBotData
                done.countDown()
            }
        }

        // the module scans from its worker thread; then the bot advertises
        val scanner = shadowOf(adapter(context).bluetoothLeScanner)
        waitFor { scanner.scanCallbacks.isNotEmpty() }
        val advertisement = byteArrayOf(2, 0x01, 0x06, 4, 0x09, 'B'.code.toByte(), 'o'.code.toByte(), 't'.code.toByte())
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, advertisement) as ScanRecord
        scanner.scanCallbacks.first().onScanResult(1, ScanResult(device, record, -60, 0L))

        // the library connected: put the bot behind the GATT connection and report it connected
        val gatt = shadowOf(device).bluetoothGatts.last()
        val bot = FakeSwitchBot(botPassword, gatt)
        val shadowGatt = shadowOf(gatt)
        bot.app = shadowGatt.gattCallback
        shadowGatt.setGattCallback(bot)
        shadowGatt.addDiscoverableService(bot.gattService)
        shadowGatt.allowCharacteristicNotification(bot.gattService.getCharacteristic(notifyChar))
        bot.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("command did not finish", done.await(5, TimeUnit.SECONDS))
        // the next command connects anew
        bot.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        return last!! to data!!
    }

    private fun adapter(context: Context) = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(10)
        }
    }
}
