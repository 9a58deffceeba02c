/*
 * Asks for the printer's status by passing this call object itself to execute, so its public
 * properties form the request, along with a callback that injects the reply into JavaScript.
 * PrinterType maps printer kinds to the integers that are sent. PrintStatusResult lists the fields
 * a reply can carry, each defaulting to null so any subset can be built. callback is lateinit and
 * must be set before either override runs.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns the status of the printer.
 */
class BarforcePrintStatusCall() : BaseChaynsCall() {

    /**
     * Integrated is 0 and EPSON is 1. BarforcePrintCall also reads Integrated.value for its own
     * printerType.
     */
    enum class PrinterType(val value: Int) {
        Integrated(0),
        EPSON(1)
    }

    private lateinit var callback: String

    /**
     * The var setters are private, so only code in this class can change these. The val fields
     * stay fixed at Integrated, true and 10000 ms.
     */
    var disconnect: Boolean = false
        private set
    val printerType: Int = PrinterType.Integrated.value
    val connectIfNecessary: Boolean = true
    val connectTimeoutMs = 10000
    var nfcScanDurationMs: Int? = null
        private set
    var requestOnlyLastPrinterAddress: Boolean = false
        private set
    var printerAddress: String? = null
        private set
    var useLastPrinter: Boolean? = null
        private set
    var keepConnection: Boolean = false
        private set
    var removeLastPrinterAddress: Boolean = false
        private set
    var disconnectAll: Boolean = false
        private set

    class PrintStatusResult(
        private val printerAddress: String? = null,
        private val lastPrinterAddress: String? = null,
        private val status: Int? = null,
        private val hardwareStatus: Int? = null,
        private val autoRecoverError: Int? = null,
        private val voltageError: Int? = null,
        private val error: PrintJobError? = null,
        private val flapIsOpen: Boolean? = null,
        private val errorLedOn: Boolean? = null,
        private val online: Boolean? = null,
        private val connected: Boolean? = null,
        private val paperFeed: Boolean? = null,
        private val powerSupplyConnected: Boolean? = null,
        private val batteryLevel: Int? = null,
        private val waitingForPaperRemoval: Boolean? = null,
        private val feedButtonPressed: Boolean? = null
    ) {
        class PrintJobError(
            private val errorType: Int?,
            private val errorCode: Int?,
            private val exception: String?
        )
    }

    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(callback)
    }

    override fun call() {
        // Unlike BarforcePrintCall, this passes the call object itself as the request rather than
        // a separate job.
        execute(this, { result: Any? -> injectJavascript(callback, result) })
    }

}
