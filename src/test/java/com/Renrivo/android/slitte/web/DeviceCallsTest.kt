package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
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
import com.Renrivo.android.slitte.service.LocationTrackingService
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.util.UUID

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
        for (cls in listOf(Class.forName("com.google.firebase.sessions.SessionLifecycleService").asSubclass(Service::class.java), LocationTrackingService::class.java)) {
            val service = Intent(app, cls)
            shadowOf(app).setComponentNameAndServiceForBindService(service.component, Robolectric.buildService(cls, service).create().get().onBind(service))
        }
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
    private fun advertise(mac: String, name: String, service: String) {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val uuid = UUID.fromString(service)
        val uuidBytes = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val bytes = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuidBytes + byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        scanner.scanCallbacks.first().onScanResult(1, ScanResult(adapter.getRemoteDevice(mac), record, -60, 0L))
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
