/*
 * Asks for a Wi-Fi connection over BLE. The setup key, SSID, security type and optional key,
 * username and password go to execute. Each result the lambda receives is injected under the
 * callback name.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BleAccessPoint
import com.Renrivo.android.chayns.calls.data.BleResult

class BleWifiConnectCall : BaseChaynsCall() {

    private lateinit var setupKey: String
    private lateinit var ssid: String
    /**
     * Defaults to 0 when the request leaves security unset.
     */
    private var security: Int = 0
    private var key: String? = null
    private var username: String? = null
    private var password: String? = null
    /**
     * Nullable and not in the required list. A request without it still passes the required check,
     * and null is then handed to injectJavascript.
     */
    private var callback: String? = null

    /**
     * Both entries are lateinit, so reading either one while unset throws
     * UninitializedPropertyAccessException.
     */
    override fun filterRequiredParameters(): Array<Any> = arrayOf(ssid, setupKey)

    override fun call() {
        execute(
            setupKey,
            ssid,
            security,
            key,
            username,
            password,
            { result: Any? -> injectJavascript(callback, result) }
        )
    }

    class BleConnectWifiCallResponse(result: BleResult) {

        private val status: Int
        private val accessPoint: BleAccessPoint?

        init {
            status = result.result
            accessPoint = result.accessPoint
        }
    }

    /**
     * Codes are explicit and not in declaration order. For example, AUTHENTICATING is listed
     * fourth but has value 3, so compare by value, never by ordinal.
     */
    enum class WifiStatus(val value: Int) {
        SCANNING(1),
        CONNECTING(2),
        CONNECTED(5),
        AUTHENTICATING(3),
        OBTAINING_IPADDR(4),
        DISCONNECTED(8)
    }
}
