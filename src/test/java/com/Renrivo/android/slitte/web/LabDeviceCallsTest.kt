package com.Renrivo.android.slitte.web

import android.Manifest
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
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechCmdConfig
import com.renrivo.labs.iweechlibrary.IWeechUtil
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoPlugCmdDefinition
import com.renrivo.labs.mokoplug.MokoplugUtil
import com.renrivo.labs.ride.RideServerService
import com.renrivo.labs.ride.UUIDs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The lab devices' calls from a page in the web screen: each device is a stand-in behind
 * Robolectric's Bluetooth shadows that advertises, then answers over GATT from its protocol.
 */
@RunWith(RobolectricTestRunner::class)
class LabDeviceCallsTest {

    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface
    private val adapter get() = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before
    fun startWebScreen() {
        val app = RuntimeEnvironment.getApplication()
        AppProviders.install()
        // the person is logged in, Bluetooth and location are on and allowed
        val claims = """{"PersonID":"131-12345","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        val payload = Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(LoginManager.getInstance().openTobitSession("eyJhbGciOiJub25lIn0.$payload.c2ln"))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        // the Bluetooth and location disclosures were accepted before
        ProminentDisclosureUtil.savePermissionGranted("KEY_BLUETOOTH_PERMISSIONS")
        ProminentDisclosureUtil.savePermissionGranted("KEY_LOCATION_PERMISSIONS")
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        webView = find(activity.window.decorView)!!
        page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
        call("""{"action":75,"value":{"callback":"window.onError"}}""")
    }

    private fun find(view: View): ChaynsWebView? = when (view) {
        is ChaynsWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private fun call(json: String): String {
        page.jsonCall(json)
        ShadowLooper.idleMainLooper()
        return shadowOf(webView).lastEvaluatedJavascript ?: ""
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // the library enables notifications 50 ms after the services are found
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            Thread.sleep(20)
        }
    }

    /** Waits for the page's callback to be called with a script containing all of parts. */
    private fun answer(callback: String, vararg parts: String): String {
        var script = ""
        waitFor("$callback ${parts.toList()}") {
            script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            script.contains("\"$callback\"") && parts.all { script.contains(it) }
        }
        return script
    }

    private fun assertRejected(json: String, action: Int) {
        val script = call(json)
        assertTrue(script, script.contains("\"window.onError\"") && script.contains("\"action\":$action") && script.contains("\"errorCode\":4"))
    }

    private fun field(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

    private fun uuidBytes(uuid: UUID) = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()

    private var gattsBefore = 0

    /** A device named [name] advertises the given AD fields; the scan that waits for it gets them. */
    private fun advertise(mac: String, name: String, vararg fields: ByteArray): BluetoothDevice {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        waitFor("the scan") { scanner.scanCallbacks.isNotEmpty() }
        gattsBefore = shadowOf(device).bluetoothGatts.size
        val bytes = fields.fold(field(0x01, byteArrayOf(0x06)) + field(0x09, name.toByteArray())) { all, f -> all + f }
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        scanner.scanCallbacks.last().onScanResult(1, ScanResult(device, record, -60, 0L))
        return device
    }

    /** A device behind the app's GATT connection: answers writes and reads from its protocol. */
    private abstract inner class FakeDevice(val service: BluetoothGattService) : BluetoothGattCallback() {
        lateinit var app: BluetoothGattCallback
        lateinit var gatt: BluetoothGatt

        /** Handles a written value; returns the notifications the device sends on it. */
        abstract fun onWrite(characteristic: UUID, value: ByteArray): List<Pair<UUID, ByteArray>>
        open fun onRead(characteristic: UUID): ByteArray = ByteArray(0)

        fun attach(device: BluetoothDevice) {
            waitFor("the connection") { shadowOf(device).bluetoothGatts.size > gattsBefore }
            gatt = shadowOf(device).bluetoothGatts.last()
            val shadowGatt = shadowOf(gatt)
            app = shadowGatt.gattCallback
            shadowGatt.setGattCallback(this)
            shadowGatt.addDiscoverableService(service)
            service.characteristics.forEach { shadowGatt.allowCharacteristicNotification(it) }
            onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }

        fun disconnect() = onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val notifications = onWrite(c.uuid, c.value)
            app.onCharacteristicWrite(g, c, status)
            notifications.forEach { (uuid, value) -> app.onCharacteristicChanged(g, service.getCharacteristic(uuid), value) }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val read = onRead(c.uuid)
            @Suppress("DEPRECATION")
            c.value = read
            app.onCharacteristicRead(g, c, read, BluetoothGatt.GATT_SUCCESS)
        }
    }

    private fun characteristic(uuid: UUID, properties: Int) = BluetoothGattCharacteristic(uuid, properties,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        @Suppress("DEPRECATION")
        value = ByteArray(0)
    }

    /**
     * The plug: switched off, 230.1 V; when on it draws 1.5 A (345.1 W). Requests are
     * [0x01, cmd, length, data]; it answers [0x02, cmd, ...] and reports its switch state as a
     * notification [0x03, 0x41, 1, state].
     */
    private inner class FakePlug : FakeDevice(BluetoothGattService(MokoplugUtil.serviceUuidDevice.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(characteristic(MokoplugUtil.writeCharacteristic.uuid, BluetoothGattCharacteristic.PROPERTY_WRITE))
        addCharacteristic(characteristic(MokoplugUtil.responseCharacteristic.uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY))
        addCharacteristic(characteristic(MokoplugUtil.notifyCharacteristic.uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY))
    }) {
        var on = false

        fun frame(header: Byte, cmd: Byte, vararg data: Byte) = byteArrayOf(header, cmd, data.size.toByte()) + data

        fun consumption(): ByteArray {
            val current = if (on) 1500 else 0
            val power = if (on) 3451 else 0
            return byteArrayOf(0x08, 0xFD.toByte(), 0, (current shr 8).toByte(), current.toByte(), (power shr 8).toByte(), power.toByte())
        }

        override fun onWrite(characteristic: UUID, value: ByteArray): List<Pair<UUID, ByteArray>> {
            val response = MokoplugUtil.responseCharacteristic.uuid
            return when (value[1]) {
                MokoPlugCmdDefinition.setState.cmd -> {
                    on = value[3] == 1.toByte()
                    listOf(MokoplugUtil.notifyCharacteristic.uuid to frame(MokoPlugCmdDefinition.NOTIFICATION, MokoPlugCmdDefinition.notifyOnOffStatus.cmd, if (on) 1 else 0),
                        response to frame(MokoPlugCmdDefinition.RESPONSE, value[1], 0))
                }
                MokoPlugCmdDefinition.getCurrentConsumption.cmd -> listOf(response to frame(MokoPlugCmdDefinition.RESPONSE, value[1], *consumption()))
                else -> listOf(response to frame(MokoPlugCmdDefinition.RESPONSE, value[1], 1)) // not done
            }
        }
    }

    @Test
    fun pageSwitchesPlugOnAndReadsItsConsumption() {
        assertRejected("""{"action":263,"value":{"setSwitchState":true}}""", 263)

        call("""{"action":263,"value":{"callback":"window.plug","booking":{"deviceMac":"C0:4F:00:00:02:63","id":"b-263"},"setSwitchState":true,"getPowerConsumption":true}}""")
        val off = byteArrayOf(0, 0, 0x08, 0xFD.toByte(), 0, 0, 0, 0, 0)
        val device = advertise("C0:4F:00:00:02:63", "MK-Plug", field(0x21, uuidBytes(MokoplugUtil.serviceUuidDevice.uuid) + off))
        val plug = FakePlug()
        plug.attach(device)

        val script = answer("window.plug", "\"progressType\":100")
        assertTrue(plug.on)
        assertTrue(script, script.contains("\"switchState\":true") && script.contains("\"voltage\":230.1") &&
            script.contains("\"current\":1.5") && script.contains("\"consumption\":345.1"))
        plug.disconnect()
    }

    /**
     * The bike "iWeech-7" with BLE key [key], booked for person 131-12345: unlocked, battery 87 %.
     * It takes the person's id encrypted with the key on command 0 and notifies 1 there when it
     * matches; lock mode (command 5) 1 is locked, 2 unlocked.
     */
    private inner class FakeBike(private val key: String) : FakeDevice(BluetoothGattService(IWeechUtil.serviceUuidDevice.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        IWeechCmdConfig.getAll().forEach {
            addCharacteristic(characteristic(it.getCharacteristic(0).uuid, BluetoothGattCharacteristic.PROPERTY_READ or
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY))
        }
    }) {
        var lockMode: Byte = 2

        private fun cmd(uuid: UUID) = IWeechCmdConfig.getByCharUuid(android.os.ParcelUuid(uuid))!!.cmdId

        override fun onWrite(characteristic: UUID, value: ByteArray): List<Pair<UUID, ByteArray>> = when (cmd(characteristic)) {
            0 -> {
                val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES")) }
                val userId = String(cipher.doFinal(value)).trimEnd('\u0000')
                listOf(characteristic to byteArrayOf(if (userId == "131-12345") 1 else 0))
            }
            5 -> {
                lockMode = value[0]
                listOf(characteristic to byteArrayOf(lockMode))
            }
            else -> emptyList()
        }

        override fun onRead(characteristic: UUID): ByteArray = when (cmd(characteristic)) {
            5 -> byteArrayOf(lockMode)
            8 -> byteArrayOf(87)
            else -> ByteArray(0)
        }
    }

    @Test
    fun pageLocksIWeechBikeAndReadsItsData() {
        val booking = """{"id":7,"bikeName":"iWeech-7","bleAuthKey":"0123456789abcdef"}"""
        assertRejected("""{"action":234,"value":{"callback":"window.bike","bikeActions":{"lock":true}}}""", 234)
        assertRejected("""{"action":235,"value":{"callback":"window.bikeData","bikeStatus":["battery"]}}""", 235)
        val advertisement = field(0x07, uuidBytes(IWeechUtil.serviceUuidDevice.uuid))

        call("""{"action":234,"value":{"callback":"window.bike","booking":$booking,"bikeActions":{"lock":true}}}""")
        val bike = FakeBike("0123456789abcdef")
        bike.attach(advertise("C0:4F:00:00:02:34", "iWeech-7", advertisement))
        val locked = answer("window.bike", "\"data\"")
        assertEquals(1.toByte(), bike.lockMode)
        assertTrue(locked, locked.contains("\"bleAuthOk\":true") && locked.contains("\"unlocked\":false") && !locked.contains("\"bikeException\":{"))
        bike.disconnect()

        call("""{"action":235,"value":{"callback":"window.bikeData","booking":$booking,"bikeStatus":["battery","lock"]}}""")
        val again = FakeBike("0123456789abcdef").apply { lockMode = 1 }
        again.attach(advertise("C0:4F:00:00:02:34", "iWeech-7", advertisement))
        val data = answer("window.bikeData", "\"data\"")
        assertTrue(data, data.contains("\"batVal\":87") && data.contains("\"unlocked\":false"))
        again.disconnect()
    }

    /** The ride server in the cart "Cart-7": takes unlock, power (bit 0) and drive mode 0..2. */
    private inner class FakeRideServer : FakeDevice(RideServerService.createRideServerService()) {
        val written = HashMap<UUID, ByteArray>()

        override fun onWrite(characteristic: UUID, value: ByteArray): List<Pair<UUID, ByteArray>> {
            if (characteristic != UUIDs.bleRideChrDrive || value[0] in 0..2) written[characteristic] = value
            return emptyList()
        }
    }

    @Test
    fun pageSendsRideActionsToTheCart() {
        assertRejected("""{"action":233,"value":{"callback":"window.ride","rideDeviceActions":{"unlock":true}}}""", 233)

        call("""{"action":233,"value":{"callback":"window.ride","address":"Cart-7","rideDeviceActions":{"unlock":true,"power":true,"driveState":1}}}""")
        val server = FakeRideServer()
        server.attach(advertise("C0:4F:00:00:02:33", "Cart-7", field(0x07, uuidBytes(UUIDs.bleRideServerService))))

        answer("window.ride", "\"status\":0")
        assertArrayEquals(byteArrayOf(1), server.written[UUIDs.bleRideChrUnlock])
        assertArrayEquals(byteArrayOf(1), server.written[UUIDs.bleRideChrPower])
        assertArrayEquals(byteArrayOf(1), server.written[UUIDs.bleRideChrDrive])
    }
}
