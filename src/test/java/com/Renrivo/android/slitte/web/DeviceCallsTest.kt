package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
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
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.standin.AuthServerStandIn
import com.Renrivo.android.stubs.siteserver.SiteData
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
import com.renrivo.labs.vanmoof.VanMoofProfiles.ElectrifiedSX3
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** A page's device calls (bikes, heaters, vehicle keys) in the app's web screen, with the devices behind Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class DeviceCallsTest {

    private lateinit var activity: WebActivity
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface
    private lateinit var adapter: BluetoothAdapter

    @Before
    fun startWebScreen() {
        val app = RuntimeEnvironment.getApplication()
        AppProviders.install()
        // the user has allowed Bluetooth and location, and location is on
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
        activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // and accepted the app's Bluetooth disclosure before
        ProminentDisclosureUtil.savePermissionGranted("KEY_BLUETOOTH_PERMISSIONS")
        webView = find(activity.window.decorView)!!
        page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
    }

    private fun find(view: View): ChaynsWebView? = when (view) {
        is ChaynsWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** Waits for the app's answer to callback that holds part. */
    private fun waitForAnswer(callback: String, part: String): String {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            if (script.contains("\"$callback\"") && script.contains(part)) return script
            check(System.currentTimeMillis() < end) { "no answer $part to $callback, last: $script" }
            Thread.sleep(50)
        }
    }

    /** A device in reach advertises the service: the scan the module started gets its result. */
    private fun advertise(mac: String, name: String, service: String): BluetoothDevice {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val uuid = UUID.fromString(service)
        val uuidBytes = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val bytes = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuidBytes + byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        val device = adapter.getRemoteDevice(mac)
        scanner.scanCallbacks.first().onScanResult(1, ScanResult(device, record, -60, 0L))
        return device
    }

    /**
     * The bike behind the GATT connection, as the bike module talks to it: a read of the challenge gives a fresh
     * code; the key index write holds the code AES-encrypted with the bike's key, then the user key id; once
     * authorized, each subscription is answered with the encrypted state and a lock write (code, state) with the
     * new lock state.
     */
    private class FakeBike(key: String, private val keyId: Int) : BluetoothGattCallback() {
        lateinit var app: BluetoothGattCallback
        private val aes = SecretKeySpec(ByteArray(16) { key.substring(2 * it, 2 * it + 2).toInt(16).toByte() }, "AES")
        private var challenge = byteArrayOf(0x31, 0x07)
        private var authorized = false
        private val state = mutableMapOf(ElectrifiedSX3.CHARACTERISTIC_LOCK_STATE to 1, ElectrifiedSX3.CHARACTERISTIC_LIGHT_MODE to 0, ElectrifiedSX3.CHARACTERISTIC_POWER_LEVEL to 2)
        val services = mapOf(
            ElectrifiedSX3.SERVICE_BIKE_INFO to listOf(),
            ElectrifiedSX3.SERVICE_SECURITY to listOf(ElectrifiedSX3.CHARACTERISTIC_CHALLENGE, ElectrifiedSX3.CHARACTERISTIC_KEY_INDEX),
            ElectrifiedSX3.SERVICE_DEFENCE to listOf(ElectrifiedSX3.CHARACTERISTIC_LOCK_STATE, ElectrifiedSX3.CHARACTERISTIC_ALARM_STATE, ElectrifiedSX3.CHARACTERISTIC_ALARM_MODE),
            ElectrifiedSX3.SERVICE_MOVEMENT to listOf(ElectrifiedSX3.CHARACTERISTIC_POWER_LEVEL, ElectrifiedSX3.CHARACTERISTIC_SPEED_LIMIT, ElectrifiedSX3.CHARACTERISTIC_E_SHIFTIG_POINTS, ElectrifiedSX3.CHARACTERISTIC_E_SHIFTER_MODE),
            ElectrifiedSX3.SERVICE_LIGHT to listOf(ElectrifiedSX3.CHARACTERISTIC_LIGHT_MODE),
            ElectrifiedSX3.SERVICE_BIKE_STATE to listOf(ElectrifiedSX3.CHARACTERISTIC_MODULE_STATE),
        ).map { (service, chars) ->
            BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                for (c in chars) addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(c), 0x02 or 0x08 or 0x10, 0x01 or 0x10).apply {
                    addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
                    value = byteArrayOf(0)
                })
            }
        }

        private fun crypt(mode: Int, data: ByteArray) = Cipher.getInstance("AES/ECB/NoPadding").run { init(mode, aes); doFinal(data) }

        @Suppress("DEPRECATION")
        private fun notify(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val value = crypt(Cipher.ENCRYPT_MODE, ByteArray(16).also { it[0] = state[c.uuid.toString()]!!.toByte() })
            c.value = value
            app.onCharacteristicChanged(g, c, value)
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (authorized && state.containsKey(d.characteristic.uuid.toString())) notify(g, d.characteristic)
            app.onDescriptorWrite(g, d, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (c.uuid.toString() == ElectrifiedSX3.CHARACTERISTIC_CHALLENGE) {
                challenge = byteArrayOf((challenge[0] + 1).toByte(), (challenge[1] * 3).toByte())
                c.value = challenge
            }
            app.onCharacteristicRead(g, c, c.value, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val written = c.value
            if (written.size < 16) return app.onCharacteristicWrite(g, c, status)
            val plain = crypt(Cipher.DECRYPT_MODE, written.copyOfRange(0, 16))
            val fresh = plain[0] == challenge[0] && plain[1] == challenge[1]
            when (c.uuid.toString()) {
                ElectrifiedSX3.CHARACTERISTIC_KEY_INDEX -> {
                    authorized = fresh && written.size == 20 && java.nio.ByteBuffer.wrap(written, 16, 4).int == keyId
                    app.onCharacteristicWrite(g, c, status)
                }
                ElectrifiedSX3.CHARACTERISTIC_LOCK_STATE -> {
                    app.onCharacteristicWrite(g, c, status)
                    if (authorized && fresh) {
                        state[c.uuid.toString()] = plain[2].toInt()
                        notify(g, c)
                    }
                }
                else -> app.onCharacteristicWrite(g, c, status)
            }
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out, last: " + shadowOf(webView).lastEvaluatedJavascript }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun bikeMultiSearchFindsTheBike() {
        page.jsonCall("""{"action":269,"value":{"multiSearchBikeType":1,"callback":"window.cb.bike"}}""")
        waitForAnswer("window.cb.bike", "\"progressType\":1")
        advertise("F0:11:22:33:44:55", "ES3-bike", "6acc5540-e631-4069-944d-b8ca7598ad50")
        val found = waitForAnswer("window.cb.bike", "\"progressType\":2")
        assertTrue(found, found.contains("\"bikeId\":\"F0:11:22:33:44:55\""))
        // the search ends after its time
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        waitForAnswer("window.cb.bike", "\"progressType\":5")
    }

    @Test
    fun bikeUnlockWithTheBookingsKeyRunsToCommandExecuted() {
        val data = File("stubs/siteserver/site.json")
        val bikeData = SiteData.read(data).bikes[0].asJsonObject
        SiteServerStandIn.start(data).use {
            val auth = AuthServerStandIn(listOf(AuthServerStandIn.Account("PER-001", "Alex", "Sample", 1001)))
            LoginManager.getInstance().openTobitSession(auth.issueToken("PER-001"))
            page.jsonCall("""{"action":269,"value":{"bikeId":"F0:11:22:33:44:55","unlock":true,"callback":"window.cb.bike"}}""")
            waitUntil { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
            // the booked bike advertises its id as its name
            val device = advertise("F0:11:22:33:44:55", "F01122334455", ElectrifiedSX3.SERVICE_BIKE_INFO)
            waitUntil { shadowOf(device).bluetoothGatts.isNotEmpty() }
            val gatt = shadowOf(device).bluetoothGatts.last()
            val bike = FakeBike(bikeData["bikeKey"].asString, bikeData["bikeUserKeyId"].asInt)
            val shadowGatt = shadowOf(gatt)
            bike.app = shadowGatt.gattCallback
            shadowGatt.setGattCallback(bike)
            for (service in bike.services) {
                shadowGatt.addDiscoverableService(service)
                service.characteristics.forEach { shadowGatt.allowCharacteristicNotification(it) }
            }
            bike.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            val done = waitForAnswer("window.cb.bike", "\"progressType\":5")
            assertTrue(done, done.contains("\"unlocked\":true") && done.contains("\"bleAuthOk\":true"))
        }
    }

    @Test
    fun heaterMultiSearchFindsTheHeater() {
        page.jsonCall("""{"action":277,"value":{"multiSearch":true,"callback":"window.cb.heater"}}""")
        waitForAnswer("window.cb.heater", "\"progressType\":1")
        advertise("E0:11:22:33:44:55", "EL-heater", "6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val found = waitForAnswer("window.cb.heater", "\"progressType\":2")
        assertTrue(found, found.contains("\"deviceId\":\"E0:11:22:33:44:55\""))
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        waitForAnswer("window.cb.heater", "\"progressType\":5")
    }

    @Test
    fun bikeCallWithBluetoothOffAndTheUserKeepingItOffAnswersAnError() {
        shadowOf(adapter).setEnabled(false)
        page.jsonCall("""{"action":269,"value":{"multiSearchBikeType":1,"callback":"window.cb.bike"}}""")
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue(request.intent.action, request.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // ERROR with PERMISSION_NOT_GRANTED
        val error = waitForAnswer("window.cb.bike", "\"progressType\":0")
        assertTrue(error, error.contains("\"exception\":{\"type\":"))
    }

    @Test
    fun vehicleKeyPermissionsAndCommandAnswerThePage() {
        page.jsonCall("""{"action":134,"value":{"callback":"window.cb.otaRights"}}""")
        val rights = waitForAnswer("window.cb.otaRights", "\"successful\":true")
        assertTrue(rights, rights.contains("\"missingRights\":[]"))

        page.jsonCall("""{"action":136,"value":{"command":1,"vehicleBooking":{"vehicleId":7},"settings":{"scanTimeoutMs":500},"callback":"window.cb.ota"}}""")
        waitForAnswer("window.cb.ota", "\"callbackType\":4")
        // no vehicle in reach: the scan ends with a Bluetooth error
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitForAnswer("window.cb.ota", "\"callbackType\":20")
    }
}
