/*
 * Applies printer settings. The call object itself is passed to execute so that its
 * printConcentration and enableBuzzer values are available.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SetBonPrinterConfigCall : BaseChaynsCall() {
    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        // Passes this rather than the separate values, so the getters below are what get read.
        execute(this, { result: Any? -> injectJavascript(callback, result) })
    }

    var printConcentration: Int? = null
        private set
    var enableBuzzer = false
        private set
    private lateinit var callback: String

    /**
     * progressState is always an int. The nested error is optional and carries a type plus an
     * optional code and exception text.
     */
    class BonPrinterConfigCallResult(val progressState: Int, val error: BonPrinterConfigError?) {
        class BonPrinterConfigError(val errorType: Int, val errorCode: Int? = null, val exception: String? = null)
    }
}
