package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sends a command to a Zimo scooter; each progress step goes to the callback.
 *
 * @property scooterId Id of the scooter
 * @property command Command to send
 */
class ZimoSendActionCall : BaseChaynsCall() {
    private lateinit var callback: String
    private lateinit var scooterId: String
    private var command: Int? = null

    override fun filterRequiredParameters() = arrayOf<Any?>(callback, scooterId, command)

    override fun call() {
        execute(scooterId, command!!) { result: Any? ->
            injectJavascript(callback, result)
        }
    }
}
