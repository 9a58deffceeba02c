package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * API function to register a network listener on the app.
 *
 * ### Parameters
 * * cb: Callback function that receives a NetworkInfo object:
 * ```
 * data class NetworkInfo {
 *    type: Int
 *    isConnected: Boolean
 * }
 * ```
 * * permanent: boolean if the function keeps being executed after panning away from TobitAccess
 *
 *
 * ### Example JSON
 *
 * * Register network changes, window stays active when panned away:
 *
 * ```
 * device.network.registerNetworkListener(cb, permanent);
 * ```
 *
 */
class RegisterNetworkListenerCall : BaseChaynsCall() {

    private var ongoing = false
    private lateinit var callback: String

    /**
     * The callback is lateinit, so reading it here throws UninitializedPropertyAccessException
     * when it was never set.
     */
    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(
            callback
        )
    }

    override fun call() {
        // The ongoing flag is passed along with the handler, and each NetworkInfo it delivers is
        // forwarded to the JavaScript callback.
        execute(ongoing) { networkInfo: NetworkInfo ->
            injectJavascript(callback, networkInfo)
        }
    }


    data class NetworkInfo(
        private val type: Int,
        val isConnected: Boolean
    )
}
