package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Location settings; turns the sliding QR scanner on or off.
 */
class SetLocationSettingsCall : BaseChaynsCall() {
    private var qrScannerAvailable: Boolean? = null

    override fun filterRequiredParameters() = arrayOf(qrScannerAvailable)

    override fun call() {
        execute(qrScannerAvailable!!)
    }
}
