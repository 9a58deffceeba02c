/*
 * Runs execute with a lambda that injects each result into callback; RequestPermissionsResult
 * pairs a success flag with the names of missing rights.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

import java.util.ArrayList

class OtaRequestPermissionsCall : BaseChaynsCall() {

    /**
     * Being lateinit, reading it in filterRequiredParameters throws
     * UninitializedPropertyAccessException if it was never assigned.
     */
    private lateinit var callback: String
    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        execute({ result: Any? ->
            injectJavascript(callback, result)
        })
    }

    class RequestPermissionsResult(
        private val successful: Boolean,
        private val missingRights: ArrayList<String>
    )
}
