/*
 * Runs a foreground service that publishes a BLE GATT server with advertising for bound clients.
 * Each start posts the notification, then a background thread initializes the BLEServer, waits one
 * second, starts advertising and sets the SingletonServiceManager flag; onDestroy clears the flag
 * and stops both. stateLock and destroyed keep the startup thread from advertising after teardown,
 * and LocalBinder hands clients the service so they can forward Wi-Fi requests to the BLEServer.
 */
package com.Renrivo.android.slitte.ble

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.service.SingletonServiceManager

class AutostartBleServerService : Service() {

    var bleGattService = BLEServer()
    private val bleAdvertiser: BLEAdvertiser = BLEAdvertiser()
    var mBinder: IBinder = LocalBinder()
    /**
     * Guards destroyed and the advertise-and-flag steps, so the startup thread's check cannot
     * interleave with onDestroy's teardown.
     */
    private val stateLock = Any()
    private var destroyed = false

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        showNotification()
        // Setup leaves the main thread because initialize plus the one-second sleep would block
        // it; START_NOT_STICKY means the system does not recreate the service after killing it.
        object : Thread() {
            override fun run() {
                bleGattService.initialize()
                SlitteApp.sleep(1000)
                synchronized(stateLock) {
                    // If onDestroy ran during initialization or the sleep, this thread exits
                    // without advertising or setting the flag.
                    if (destroyed) return
                    bleAdvertiser.startAdvertising()
                    SingletonServiceManager.autostartBleServerService = true
                }
            }
        }.start()
        return START_NOT_STICKY
    }

    /**
     * Repeats the startup sequence for a caller holding the instance, without taking stateLock or
     * checking destroyed.
     */
    fun publishServer() {
        object : Thread() {
            override fun run() {
                bleGattService.initialize()
                SlitteApp.sleep(1000)
                bleAdvertiser.startAdvertising()
                SingletonServiceManager.autostartBleServerService = true
            }
        }.start()
    }


    override fun onDestroy() {
        // Holding the lock means a startup thread has either already advertised, so this stops it,
        // or will see destroyed and skip advertising.
        synchronized(stateLock) {
            destroyed = true
            SingletonServiceManager.autostartBleServerService = false
            bleGattService.stopGattServer()
            bleAdvertiser.stopAdvertising()
        }
        stopForeground(true)
        super.onDestroy()
    }

    @SuppressLint("ServiceCast")
    private fun showNotification() {
        // From Android 8.0 a notification needs a channel, so a low-importance one is created
        // before the builder.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Nearby Service", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
                .setContentTitle("Nearby Service")
                .setSmallIcon(R.drawable.ic_launcher);
        val notification: Notification = builder.build()
        val manager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // notify and startForeground share id 2, so they refer to one notification, which
        // stopForeground(true) removes.
        manager.notify(2, notification)

        startForeground(2, notification)
    }

    fun disconnectAll() {
        //TODO disconnect Connected Device
    }

    inner class LocalBinder : Binder() {
        //Client can call this method if it has bind to the service
        val serverInstance: AutostartBleServerService
            get() =
                this@AutostartBleServerService
    }

    fun bleWifiScan(callback: Callback<Any>?) {
        bleGattService.bleWifiScan(callback)
    }

    fun bleConnectWifi(ssid: String?, security: Int, key: String?, username: String?, password: String?, callback: Callback<Int>?) {
        bleGattService.bleConnectWifi(ssid, security, key, username, password, callback)
    }

    companion object {
        private const val TAG = "AutostartBleServerService"
        private const val CHANNEL_ID = "nearby_service"
    }
}
