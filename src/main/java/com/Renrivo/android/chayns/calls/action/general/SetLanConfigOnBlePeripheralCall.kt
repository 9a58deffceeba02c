package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SetLanConfigOnBlePeripheralCall : BaseChaynsCall() {
    private lateinit var callback: String
    private lateinit var setupKey: String
    private var activeDhcp: Boolean = false
    private var ipAddress: String? = null
    private var defaultGateway: String? = null
    private var dnsServer: String? = null
    private var subnetMask: String? = null

    /**
     * Only these three are required; the four address fields may stay null and are passed on as
     * null.
     */
    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, setupKey, activeDhcp)
    }

    /**
     * Failures use negative values and progress steps use positive ones; 0 is not used.
     */
    @Suppress("unused")
    enum class LanConnectionState(val value: Int) {
        SERVER_NOT_REACHABLE(-7), // Der Server ist nicht zu erreichen
        DEVICE_NOT_CONNECTED(-6), // Das Endgerät ist nicht mehr am Smartphone angeschlossen
        NOT_SUPPORTED(-5),        // Nicht von Smartphone unterstützt
        LAN_DISCONNECTED(-4),     // LAN-Verbindung nicht hergestellt
        CONNECT_FAILED(-3),       // Verbindung zum Endgerät fehlgeschlagen
        WRITE_CONFIG_FAILED(-2),  // Config über Bluetooth wurde nicht auf das Endgerät geschrieben
        INVALID_CONFIG(-1),       // LAN-Konfiguration ist ungültig
        SEND_CONFIG(1),           // Neue LAN-Konfiguration muss an das Endgerät gesendet werden
        WRITE_CONFIG_OK(2),       // Config auf dem Endgerät wurde gespeichert
        CONNECTED(3)              // LAN-Verbindung hergestellt
    }

    override fun call() {
        // Each response that execute delivers is injected into the JavaScript function named by
        // callback.
        execute(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask) { value: SetLanConfigOnBlePeripheralResponse ->
            injectJavascript(callback, value)
        }
    }

    class SetLanConfigOnBlePeripheralResponse(lanStatus: Int) {
        @Suppress("unused")
        private val lanStatus: Int? = lanStatus
    }
}
