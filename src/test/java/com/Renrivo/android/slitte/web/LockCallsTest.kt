package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.service.LocationTrackingService
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.android.volley.Request
import com.android.volley.toolbox.HurlStack
import java.net.HttpURLConnection
import java.io.File
import java.util.UUID

/**
 * A page's lock calls (260, 252, 267, 232) in the web screen, against the site server stand-in's
 * lock backend and locks behind Robolectric's Bluetooth shadows. Each lock answers from its
 * protocol as the module writes it.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [LockCallsTest.PatchAsOverride::class], instrumentedPackages = ["com.android.volley.toolbox"])
class LockCallsTest {

    /**
     * The host's part: the JVM's HttpURLConnection (unlike Android's) refuses PATCH, so Volley's
     * PATCH goes out as a POST that names its method in X-HTTP-Method-Override.
     */
    @Implements(HurlStack::class)
    class PatchAsOverride {
        @Implementation
        fun setConnectionParametersForRequest(connection: HttpURLConnection, request: Request<*>) {
            val methods = mapOf(Request.Method.GET to "GET", Request.Method.POST to "POST", Request.Method.PUT to "PUT", Request.Method.DELETE to "DELETE")
            connection.requestMethod = methods[request.method] ?: "POST"
            if (request.method == Request.Method.PATCH) connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            val body = request.body ?: return
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", request.bodyContentType)
            connection.outputStream.use { it.write(body) }
        }
    }

    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface
    private lateinit var adapter: BluetoothAdapter
    private lateinit var server: SiteServerStandIn
    private val answers = ArrayList<String>()

    /** A lock in reach: advertises, and answers over GATT once the app connects. */
    private inner class Lock(mac: String, name: String, val advertisement: ByteArray, val service: UUID, chars: List<UUID>,
                             val notifyOn: UUID?, val reply: (UUID, ByteArray) -> List<ByteArray>) : BluetoothGattCallback() {
        val device: BluetoothDevice = adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }
        val gattService = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            chars.forEach {
                addCharacteristic(BluetoothGattCharacteristic(it, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                    addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
                })
            }
        }
        val scanned = HashSet<ScanCallback>()
        val served = HashSet<BluetoothGatt>()
        lateinit var app: BluetoothGattCallback

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val replies = reply(c.uuid, c.value)
            app.onCharacteristicWrite(g, c, status)
            replies.forEach { app.onCharacteristicChanged(g, gattService.getCharacteristic(notifyOn ?: c.uuid), it) }
        }
    }

    private val locks = ArrayList<Lock>()

    companion object {
        /** Crashlytics hands uncaught exceptions on to the default handler, or ends the process without one. */
        @JvmStatic
        @BeforeClass
        fun defaultHandler() {
            if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("UNCAUGHT in $t"); e.printStackTrace() }
        }
    }

    @Before
    fun startWebScreen() {
        val app = RuntimeEnvironment.getApplication()
        for (cls in listOf(Class.forName("com.google.firebase.sessions.SessionLifecycleService").asSubclass(Service::class.java), LocationTrackingService::class.java)) {
            val service = Intent(app, cls)
            shadowOf(app).setComponentNameAndServiceForBindService(service.component, Robolectric.buildService(cls, service).create().get().onBind(service))
        }
        AppProviders.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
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

    /** The main thread's tasks one by one (each answer to the page is kept), and the locks' part. */
    private fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            shadowOf(webView).lastEvaluatedJavascript?.let { if (answers.lastOrNull() !== it) answers.add(it) }
        }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        for (lock in locks) {
            val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, lock.advertisement) as ScanRecord
            scanner.scanCallbacks.toList().filter { lock.scanned.add(it) }.forEach { it.onScanResult(1, ScanResult(lock.device, record, -60, 0L)) }
            for (gatt in shadowOf(lock.device).bluetoothGatts.toList().filter { lock.served.add(it) }) {
                val shadowGatt = shadowOf(gatt)
                lock.app = shadowGatt.gattCallback
                shadowGatt.setGattCallback(lock)
                shadowGatt.addDiscoverableService(lock.gattService)
                lock.gattService.characteristics.forEach { shadowGatt.allowCharacteristicNotification(it) }
                lock.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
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
            Thread.sleep(20)
        }
    }

    private fun advertisement(name: String, vararg segments: ByteArray): ByteArray =
        segments.fold(byteArrayOf(2, 0x01, 0x06)) { all, s -> all + s } + byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()

    private fun segment(type: Int, vararg data: Byte) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

    private fun uuid128(uuid: UUID) = segment(0x07, *ByteArray(16) { (if (it < 8) uuid.leastSignificantBits shr (8 * it) else uuid.mostSignificantBits shr (8 * (it - 8))).toByte() })

    /**
     * A PsLock: command n on characteristic 5a3b01nn-..., answered there with [result, unlocked,
     * door open, battery, open time (2 bytes)]. Unlock is [0 unlock / 1 lock] + key; admin mode
     * takes the admin key; the open time is 2 bytes.
     */
    private fun psLock(mac: String, name: String, unlockKey: String, adminKey: String): Lock {
        val chars = (1..6).map { UUID.fromString(String.format("5a3b01%02x-7c1e-4f4a-9d2b-1f6e00000000", it)) }
        val service = UUID.fromString("5a3b0100-7c1e-4f4a-9d2b-1f6e00000000")
        var unlocked = false
        var admin = false
        var openTime = 5
        return Lock(mac, name, advertisement(name, uuid128(service)), service, chars, null) { uuid, bytes ->
            val ok = when (chars.indexOf(uuid) + 1) {
                1 -> (String(bytes, 1, bytes.size - 1) == unlockKey).also { if (it) unlocked = bytes[0].toInt() == 0 }
                2 -> (String(bytes) == adminKey).also { admin = it }
                4 -> admin.also { if (it) openTime = (bytes[0].toInt() shl 8) or (bytes[1].toInt() and 0xff) }
                else -> admin
            }
            listOf(byteArrayOf(if (ok) 1 else 0, if (unlocked) 1 else 0, 0, 80, (openTime shr 8).toByte(), openTime.toByte()))
        }.also { locks.add(it) }
    }

    @Test
    fun bleLockActionV2RefusesAnUnknownLockType() {
        val answer = call("""{"action":260,"value":{"lockId":"D4:00:00:00:09:00","unlock":true,"callback":"window.cb.open"}}""", "window.cb.open", "\"progressType\":0")
        assertTrue(answer, answer.contains("invalid device type."))
    }

    @Test
    fun bleLockActionUnlocksAPsLockWithThePagesKey() {
        psLock("E5:00:00:00:01:00", "PS-1", "2468", "admin1")
        call("""{"action":252,"value":{"booking":{"lockName":"PS-1","lockType":3},"actions":{"unlock":true,"bleAuthPassword":"2468"},"callback":"window.cb.lock"}}""",
            "window.cb.lock", "\"progressType\":5", "\"unlocked\":true")
    }

}
