/*
 * Sends a print job through the base call's execute, together with a callback that passes the
 * outcome back to JavaScript. The job's settings live in BarforcePrintJob, which can hold an
 * HTMLPrint or an ImagePrint. PrintJobResult and its PrintJobError describe a result whose fields
 * are readable only inside those classes. Both callback and printJob are lateinit, so they must be
 * set before filterRequiredParameters or call runs.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Prints the given job.
 */
class BarforcePrintCall(
) : BaseChaynsCall() {

    private lateinit var callback: String
    private lateinit var printJob: BarforcePrintJob

    /**
     * As an inner class, each job belongs to a BarforcePrintCall instance. Every var setter is
     * private, so only code in this class can change these settings.
     */
    inner class BarforcePrintJob {
        /**
         * This is fixed to the Integrated printer type, whose value is 0, with a 10000 ms connect
         * timeout; neither value can be changed.
         */
        val printerType = BarforcePrintStatusCall.PrinterType.Integrated.value
        val connectTimeoutMs = 10000
        var cutPaperType: Int? = null
            private set
        var printerAddress: String? = null
            private set
        var keepConnection = false
            private set
        var useLastPrinter = false
            private set
        var nfcScanDurationMs: Int? = null
            private set
        var executionTimeoutMs: Int? = null
            private set
        var html: HTMLPrint? = null
            private set
        var image: ImagePrint? = null
            private set
        var quality: Int? = null
            private set
        var printWidth: Int? = null
            private set
        var checkPrinterStatusAfterPrint: Boolean? = null
            private set
    }

    inner class HTMLPrint {
        var width: Int? = null
            private set
        var text: String? = null
            private set
        var marginBottomPx: Int? = null
            private set
        var createBitmapTimeoutMs: Int? = null
            private set
    }

    inner class ImagePrint {
        var base64: String? = null
            private set
        var bitmapWidth: Int? = null
            private set
    }

    class PrintJobResult(
        private val printerAddress: String?,
        private val state: Int?,
        private val status: Int?,
        private val error: PrintJobError?,
    ) {
        class PrintJobError(
            private val errorType: Int?,
            private val errorCode: Int?,
            private val exception: String?
        )
    }

    override fun filterRequiredParameters(): Array<Any> {
        // Reading either lateinit field here throws UninitializedPropertyAccessException if it was
        // never set.
        return arrayOf(callback, printJob)
    }

    override fun call() {
        // The job comes first and the lambda second; the lambda sends whatever result execute
        // reports to the JavaScript function named by callback.
        val requiredParameters: Array<Any> = arrayOf(printJob, { result: Any? ->
            injectJavascript(callback, result)
        })
        execute(*requiredParameters)
    }
}
