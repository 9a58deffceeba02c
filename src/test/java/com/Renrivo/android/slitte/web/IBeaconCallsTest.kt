package com.Renrivo.android.slitte.web

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconCmdConfig
import com.renrivo.labs.ibeacon.IBeaconUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID

/**
 * A page's beacon calls (262 RedBear beacon assembly, 264 TX power) in the web screen, with a
 * beacon behind Robolectric's Bluetooth shadows that advertises its iBeacon frame and answers over
 * GATT as the iBeacon module writes it, and the beacon administration at the site server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class IBeaconCallsTest {

    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface
    private lateinit var server: SiteServerStandIn
    private val adapter get() = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val answers = ArrayList<String>()
    private val beacons = ArrayList<Beacon>()

    @Before
    fun startWebScreen() {
        val app = RuntimeEnvironment.getApplication()
        AppProviders.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        val claims = """{"PersonID":"131-12345","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        val payload = Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(LoginManager.getInstance().openTobitSession("eyJhbGciOiJub25lIn0.$payload.c2ln"))
        server = SiteServerStandIn.start(File("stubs/siteserver/site.json"))
        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        webView = find(activity.window.decorView)!!
        page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
    }

    @After
    fun stopServer() = server.close()

    private fun find(view: View): ChaynsWebView? = when (view) {
        is ChaynsWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private fun characteristic(cmdId: Int, properties: Int) = BluetoothGattCharacteristic(IBeaconUtil.getCharacteristicUuid(cmdId).uuid, properties,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        // the shadow reads only a characteristic that has a value
        @Suppress("DEPRECATION")
        value = ByteArray(0)
    }

    /**
     * A beacon in reach: advertises its iBeacon frame; over GATT it takes writes only after its
     * password (command 0, answered with a notification 1 or 0 there) and answers reads of its
     * serial number, ids, UUID and TX power level.
     */
    private inner class Beacon(mac: String, var major: Int, var minor: Int, val serial: String) : BluetoothGattCallback() {
        val device: BluetoothDevice = adapter.getRemoteDevice(mac).also { shadowOf(it).setName("RedBear") }
        var uuid: UUID = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0")
        var txPower = 0
        var authorized = false
        val services = listOf(
            BluetoothGattService(IBeaconUtil.serviceUuidPw.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(characteristic(0, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY))
                addCharacteristic(characteristic(1, BluetoothGattCharacteristic.PROPERTY_READ))
            },
            BluetoothGattService(IBeaconUtil.serviceUuidDevice.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                (2..5).forEach { addCharacteristic(characteristic(it, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE)) }
            })
        val scanned = HashSet<ScanCallback>()
        val served = HashSet<BluetoothGatt>()
        lateinit var app: BluetoothGattCallback

        fun advertisement(): ScanRecord {
            val frame = byteArrayOf(0x4C, 0x00, 0x02, 0x15) + uuidBytes(uuid) + byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), -59)
            val bytes = byteArrayOf(2, 0x01, 0x06, (frame.size + 1).toByte(), 0xFF.toByte()) + frame
            return ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        }

        private fun cmd(c: BluetoothGattCharacteristic) = IBeaconCmdConfig.getByCharUuid(ParcelUuid(c.uuid))!!.cmdId

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            authorized = false
            app.onConnectionStateChange(g, status, newState)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value
            if (cmd(c) == 0) authorized = String(value) == "000000"
            else if (authorized) when (cmd(c)) {
                2 -> major = uint16(value)
                3 -> minor = uint16(value)
                4 -> uuid = ByteBuffer.wrap(value).let { UUID(it.long, it.long) }
                5 -> txPower = value[0].toInt() and 0xff
            }
            app.onCharacteristicWrite(g, c, status)
            if (cmd(c) == 0) app.onCharacteristicChanged(g, c, byteArrayOf(if (authorized) 1 else 0))
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val read = when (cmd(c)) {
                1 -> serial.toByteArray()
                2 -> byteArrayOf((major shr 8).toByte(), major.toByte())
                3 -> byteArrayOf((minor shr 8).toByte(), minor.toByte())
                4 -> uuidBytes(uuid)
                else -> byteArrayOf(txPower.toByte())
            }
            @Suppress("DEPRECATION")
            c.value = read
            app.onCharacteristicRead(g, c, read, BluetoothGatt.GATT_SUCCESS)
        }
    }

    private fun uuidBytes(uuid: UUID) = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()

    private fun uint16(bytes: ByteArray) = ((bytes[0].toInt() and 0xff) shl 8) or (bytes[1].toInt() and 0xff)

    /**
     * The main thread's tasks one by one (each answer to the page is kept), the clock going on
     * while it is idle, and the beacons' part: each new scan gets their advertisement, each new
     * connection to them is answered.
     */
    private fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            shadowOf(webView).lastEvaluatedJavascript?.let { if (answers.lastOrNull() !== it) answers.add(it) }
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        for (beacon in beacons) {
            scanner.scanCallbacks.toList().filter { beacon.scanned.add(it) }.forEach { it.onScanResult(1, ScanResult(beacon.device, beacon.advertisement(), -60, 0L)) }
            for (gatt in shadowOf(beacon.device).bluetoothGatts.toList().filter { beacon.served.add(it) }) {
                val shadowGatt = shadowOf(gatt)
                beacon.app = shadowGatt.gattCallback
                shadowGatt.setGattCallback(beacon)
                beacon.services.forEach { service -> shadowGatt.addDiscoverableService(service); service.characteristics.forEach { shadowGatt.allowCharacteristicNotification(it) } }
                // connected: the shadow reports it, and reports the app's disconnect later
                gatt.connect()
            }
        }
    }

    /** Sends the call and waits for an answer to callback that holds all of expected. */
    private fun call(json: String, callback: String, vararg expected: String): String {
        page.jsonCall(json)
        return await(callback, *expected)
    }

    private fun await(callback: String, vararg expected: String): String {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            pump()
            answers.firstOrNull { it.contains("\"$callback\"") && expected.all { e -> it.contains(e) } }?.let { return it }
            check(System.currentTimeMillis() < end) { "no answer to $callback with ${expected.toList()}: ${answers.filter { it.contains(callback) }}" }
            Thread.sleep(10)
        }
    }

    @Test
    fun redBearBeaconIsFoundReadOutAndAssembledWithTheIdsTheAdministrationGives() {
        val beacon = Beacon("C0:4F:00:00:02:62", 1, 2, "RB-0262").also { beacons.add(it) }
        // The factory hands one result object to all progress of a command, and an answer holds
        // its state when it is sent, so the tests wait only for the final answers.
        val found = call("""{"action":262,"value":{"startSingleSearch":true,"callback":"window.beacon"}}""", "window.beacon",
            "\"progressType\":100", "\"serialNumber\":\"RB-0262\"")
        assertTrue(found, found.contains("\"mac\":\"C0:4F:00:00:02:62\"") && found.contains("\"majorId\":1") && found.contains("\"minorId\":2"))

        call("""{"action":262,"value":{"setMajorMinorId":true,"mac":"C0:4F:00:00:02:62","serialNumber":"RB-0262","callingCode":"A1B2","callback":"window.assemble"}}""",
            "window.assemble", "\"progressType\":5")
        await("window.assemble", "\"progressType\":100")
        // the site's location id as major, the first minor under it, the beacons' proximity UUID
        assertEquals(378, beacon.major)
        assertEquals(1, beacon.minor)
        assertEquals(UUIDs.chaynsBeaconProximityUUID, beacon.uuid)
    }

    @Test
    fun beaconTxPowerIsSetOnTheBeaconWithTheIds() {
        Beacon("C0:4F:00:00:02:63", 1, 3, "RB-0263").also { beacons.add(it) }
        val beacon = Beacon("C0:4F:00:00:02:64", 7, 9, "RB-0264").also { beacons.add(it) }
        call("""{"action":264,"value":{"majorId":7,"minorId":9,"scanDuration":5000,"newTxPower":3,"callback":"window.tx"}}""", "window.tx", "\"progressType\":3")
        await("window.tx", "\"progressType\":100")
        assertEquals(3, beacon.txPower)
    }

    @Test
    fun beaconTxPowerWithBluetoothOffAnswersAnError() {
        shadowOf(adapter).setEnabled(false)
        val error = call("""{"action":264,"value":{"mac":"C0:4F:00:00:02:64","newTxPower":3,"callback":"window.tx"}}""", "window.tx", "\"progressType\":0")
        assertTrue(error, error.contains("\"exception\":{\"type\":1,"))
    }
}
