/*
 * Forwards the enabled flag and setupKey to execute. Each time its lambda fires, the nullable
 * status is wrapped in BleScanCallResponse and injected into callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class BleClientScanCall : BaseChaynsCall() {

    private var enabled = false

    private lateinit var setupKey: String

    private lateinit var callback: String

    /**
     * enabled is a plain Boolean defaulting to false, so only setupKey and callback throw when
     * read unassigned.
     */
    internal override fun filterRequiredParameters(): Array<Any?> = arrayOf(enabled, setupKey, callback)

    override fun call() {
        execute(enabled, setupKey, { bleStatus: Int? ->
            injectJavascript(callback, BleScanCallResponse(bleStatus))
        })
    }

    private data class BleScanCallResponse(
        val bleStatus: Int?
    )
}
