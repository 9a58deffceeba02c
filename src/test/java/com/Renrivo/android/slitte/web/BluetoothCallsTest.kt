package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.ParcelUuid
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.ble.AutostartBleServerService
import com.Renrivo.android.slitte.ble.BleServerService
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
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
import java.util.UUID

/** A page's Bluetooth calls in the web screen, against Robolectric's Bluetooth adapter, scanner and GATT server. */
@RunWith(RobolectricTestRunner::class)
class BluetoothCallsTest {

    private lateinit var activity: WebActivity
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before
    fun startWebScreen() {
        AppProviders.install()
        // the user allowed Bluetooth before (disclosure and permissions)
        ProminentDisclosureUtil.savePermissionGranted("KEY_BLUETOOTH_PERMISSIONS")
        adapter.enable()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
        activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        webView = find(activity.window.decorView)!!
        page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
    }

    private fun find(view: View): ChaynsWebView? = when (view) {
        is ChaynsWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** Sends the call and waits for the app's answer to callback (the last one that contains test). */
    private fun call(json: String, callback: String, test: String = "") : String {
        page.jsonCall(json)
        return answer(callback, test)
    }

    private fun answer(callback: String, test: String = ""): String {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            if (script.contains("\"$callback\"") && script.contains(test)) return script
            check(System.currentTimeMillis() < end) { "no answer to $callback, last: $script" }
            Thread.sleep(20)
        }
    }

    @Test
    fun stateAndEnabling() {
        adapter.disable()
        assertTrue(call("""{"action":45,"value":{"callback":"window.cb.state"}}""", "window.cb.state").contains("\"enabled\":false"))
        page.jsonCall("""{"action":44,"value":{"callback":"window.cb.enable"}}""")
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // the user turns Bluetooth on in the system's dialog
        adapter.enable()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(answer("window.cb.enable").contains("\"enabled\":true"))
    }

    @Test
    fun classicSearchConnectWriteAndConnectedDevice() {
        val mac = "00:11:22:33:44:55"
        page.jsonCall("""{"action":41,"value":{"enabled":true,"callback":"window.cb.search"}}""")
        ShadowLooper.idleMainLooper()
        assertTrue(adapter.isDiscovering)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac)))
        assertTrue(answer("window.cb.search").contains("\"mac\":\"$mac\""))

        val uuid = "00001101-0000-1000-8000-00805f9b34fb"
        assertTrue(call("""{"action":42,"value":{"mac":"$mac","uuid":"$uuid","connect":true,"callback":"window.cb.connect"}}""", "window.cb.connect")
            .contains("\"isConnected\":true"))
        assertTrue(call("""{"action":43,"value":{"data":"PING","callback":"window.cb.write"}}""", "window.cb.write").contains("true"))
        val socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.fromString(uuid))
        val sink = shadowOf(socket).outputStreamSink
        assertEquals("PING", String(ByteArray(4).also { sink.read(it) }))
        assertTrue(call("""{"action":147,"value":{"callback":"window.cb.device"}}""", "window.cb.device").contains("\"mac\":\"$mac\""))
    }

    @Test
    fun pairingAndConnectionListener() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(device).setCreatedBond(true)
        page.jsonCall("""{"action":140,"value":{"mac":"${device.address}","connect":true,"callback":"window.cb.pair"}}""")
        ShadowLooper.idleMainLooper()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        assertTrue(answer("window.cb.pair").contains("\"operationSucceed\":true"))

        page.jsonCall("""{"action":146,"value":{"enabled":true,"callback":"window.cb.acl"}}""")
        ShadowLooper.idleMainLooper()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        assertTrue(answer("window.cb.acl").contains("\"connected\":true"))
    }

    @Test
    fun writingAfterDisconnectingAnswersFalse() {
        call("""{"action":42,"value":{"mac":"00:11:22:33:44:55","connect":false,"callback":"window.cb.connect"}}""", "window.cb.connect")
        assertTrue(call("""{"action":43,"value":{"data":"PING","callback":"window.cb.write"}}""", "window.cb.write").contains("false"))
    }

    @Test
    fun bleScanFindsThePeripheral() {
        page.jsonCall("""{"action":148,"value":{"enabled":true,"setupKey":"SETUP-1","callback":"window.cb.scan"}}""")
        assertTrue(answer("window.cb.scan").contains("\"bleStatus\":1"))
        // the peripheral advertises the app's service with the setup key as its name
        val name = "SETUP-1".toByteArray()
        val uuid = UUID.fromString(SERVICE_UUID)
        val uuidBytes = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val advert = byteArrayOf(2, 1, 6, 17, 7) + uuidBytes + byteArrayOf((name.size + 1).toByte(), 9) + name
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:77"), ScanRecord.parseFromBytes(advert), -50, 0)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, result) }
        assertTrue(answer("window.cb.scan").contains("\"bleStatus\":3"))
    }

    @Test
    fun bleServerAdvertises() {
        val intent = Intent(app, BleServerService::class.java)
        val service = Robolectric.buildService(BleServerService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
        page.jsonCall("""{"action":156,"value":{"enabled":true,"callback":"window.cb.server"}}""")
        ShadowLooper.idleMainLooper()
        // the Bluetooth stack reports the app's GATT service added
        val server = BleServerService::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(service) as BluetoothGattServer
        shadowOf(server).gattServerCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.services.single())
        assertEquals(listOf(ParcelUuid.fromString(SERVICE_UUID)), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)
    }

    @Test
    fun autostartServiceAdvertises() {
        Robolectric.buildService(AutostartBleServerService::class.java, Intent(app, AutostartBleServerService::class.java)).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 5_000
        while (shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData == null) {
            check(System.currentTimeMillis() < end) { "not advertising" }
            Thread.sleep(50)
        }
        assertEquals(listOf(ParcelUuid.fromString(SERVICE_UUID)), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)
    }

    private companion object {
        const val SERVICE_UUID = "00357a37-4567-6324-8076-00805f9344fb"
    }
}
