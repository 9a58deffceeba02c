package com.Renrivo.android.slitte.web

import android.Manifest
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
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.extremelineheater.ElHeaterModule
import com.renrivo.labs.iweechlibrary.IWeechModule
import com.renrivo.labs.mokoplug.MokoplugModule
import com.renrivo.labs.omnilibrary.OmniModule
import com.renrivo.labs.pslocklibrary.PsLockModule
import com.renrivo.labs.switchbot.SwitchBotModule
import com.renrivo.labs.vanmoof.VanMoofModule
import com.renrivo.labs.vianslock.ViansLockModule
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
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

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
        /** Android calls the app's GATT callback on a binder thread, one call after the other. */
        val binder: ExecutorService = Executors.newSingleThreadExecutor()

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = binder.execute { app.onConnectionStateChange(g, status, newState) }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = binder.execute { app.onServicesDiscovered(g, status) }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = binder.execute { app.onDescriptorWrite(g, d, status) }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = binder.execute { app.onMtuChanged(g, mtu, status) }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val replies = reply(c.uuid, c.value)
            binder.execute {
                app.onCharacteristicWrite(g, c, status)
                replies.forEach { app.onCharacteristicChanged(g, gattService.getCharacteristic(notifyOn ?: c.uuid), it) }
            }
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
        // the device-control app and its modules are singletons: each test starts with new ones
        for (cls in listOf(DeviceControlApp::class.java, VanMoofModule::class.java, ElHeaterModule::class.java, SwitchBotModule::class.java,
            IWeechModule::class.java, MokoplugModule::class.java, ViansLockModule::class.java, OmniModule::class.java, PsLockModule::class.java)) {
            cls.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == cls }.forEach { it.isAccessible = true; it.set(null, null) }
        }
        val app = RuntimeEnvironment.getApplication()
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
    fun stopServer() {
        locks.forEach { it.binder.shutdownNow() }
        server.close()
    }

    private fun find(view: View): ChaynsWebView? = when (view) {
        is ChaynsWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** The main thread's tasks one by one (each answer to the page is kept), and the locks' part; the clock goes on as the test waits. */
    private fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20)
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


    /** The password and key a Vians lock holds. */
    private class ViansKeys(var password: String, var key: String)

    /**
     * A Vians lock: text commands "NAME,password,key[,args]" written to 2af1, answered on 2af0 with
     * "OK[,fields]" or "ERR,<vendor code>" and a newline, in notifications of at most 20 bytes.
     * While its pairing button is pressed ('Y' in its advertisement, else 'X') it takes
     * "PAIR,password,new password,new key" and answers whether it reads fingerprints and cards.
     */
    private fun viansLock(mac: String, name: String, keys: ViansKeys, pairing: Boolean): Lock {
        val service = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb")
        val write = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb")
        val notify = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb")
        val vendor = if (pairing) byteArrayOf('Y'.code.toByte(), 0, 0, 0, 0, 0) else byteArrayOf('X'.code.toByte(), 0, 0, 0, 0, 0, 0, 0, 0, 0)
        var pairingMode = pairing
        return Lock(mac, name, advertisement(name, segment(0x03, 0xF0.toByte(), 0x18), segment(0xFF, *vendor)), service, listOf(write, notify), notify) { uuid, bytes ->
            val f = String(bytes).split(",")
            val answer = when {
                uuid != write -> null
                f[0] == "PAIR" && !pairingMode -> "ERR,6002"
                f[1] != keys.password -> "ERR,5001"
                f[0] == "PAIR" -> { keys.password = f[2]; keys.key = f[3]; pairingMode = false; "OK,1,1" }
                f[2] != keys.key -> "ERR,5002"
                f[0] == "OPEN" -> "OK,87"
                else -> "ERR,10000"
            }
            answer?.let { "$it\n".toByteArray().toList().chunked(20).map { c -> c.toByteArray() } } ?: emptyList()
        }.also { locks.add(it) }
    }

    @Test
    fun bleLockActionV2FindsABotAndUnlocksAViansLock() {
        val bot = UUID.fromString("cba20d00-224d-11e6-9fb8-0002a5d5c51b")
        locks.add(Lock("C0:11:22:33:44:55", "Bot", advertisement("Bot", uuid128(bot)), bot, emptyList(), null) { _, _ -> emptyList() })
        call("""{"action":260,"value":{"multiSearchType":5,"callback":"window.cb.search"}}""", "window.cb.search", "\"progressType\":2", "\"lockId\":\"C0:11:22:33:44:55\"")
        // the search ends after its time
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 11_000)
        await("window.cb.search", "\"progressType\":5")

        viansLock("D4:00:00:00:01:00", "VIANS-100", ViansKeys("481516", "A1B2C3D4E5F60718293A4B5C"), pairing = false)
        call("""{"action":260,"value":{"lockId":"D4:00:00:00:01:00","unlock":true,"callback":"window.cb.open"}}""",
            "window.cb.open", "\"progressType\":5", "\"unlocked\":true")
    }

    @Test
    fun assembleViansLockPairsItWithNewKeys() {
        val keys = ViansKeys("123456", "")
        viansLock("D4:00:00:00:02:00", "VIANS-200", keys, pairing = true)
        val answer = call("""{"action":267,"value":{"lockId":"D4:00:00:00:02:00","lockName":"VIANS-200","callback":"window.cb.assemble"}}""",
            "window.cb.assemble", "\"progressType\":5")
        assertTrue(answer, answer.contains("\"fingerprintSupported\":true"))
        // the lock now holds the keys the backend made for it and the page got
        assertTrue(answer, answer.contains("\"unlockKey\":\"${keys.password}\"") && answer.contains("\"authKey\":\"${keys.key}\""))
    }

    @Test
    fun psLockActionAnswersTheLocksStatus() {
        psLock("E5:00:00:00:02:00", "PS-2", "1357", "admin2")
        val answer = call("""{"action":232,"value":{"booking":{"lockName":"PS-2"},"lockActions":{"unlock":true,"unlockKey":"1357"},"callback":"window.cb.ps"}}""",
            "window.cb.ps", "\"state\":5")
        assertTrue(answer, answer.contains("\"locked\":false") && answer.contains("\"batteryPercentage\":80") && answer.contains("\"openTime\":5"))
    }
}
