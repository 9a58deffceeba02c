package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Opens the sliding QR scanner of the location.
 */
class OpenSlidingQRScannerCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
