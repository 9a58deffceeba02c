/*
 * Wraps one Epson SDK Printer bound to a fixed address, model and language, and turns SDK errors
 * into EpsonException with a type for each operation. Print jobs and cash-drawer pulses fill the
 * command buffer, send it with a clamped timeout and clear it on success and on failure. Their
 * result arrives later through onPtrReceive. setPrinterCallback must run before sendData so the
 * result reaches the caller. The printCallback and printCallbackExecuted pair, guarded by one
 * lock, lets each registered callback fire at most once, on a new thread. setPrintDensity instead
 * blocks on a latch until the SDK's setting callback answers or the timeout passes.
 */
package com.renrivo.android.epsonprinter.nativeSdk

import android.content.Context
import android.graphics.Bitmap
import com.epson.epos2.ConnectionListener
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterSettingListener
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.renrivo.android.epsonprinter.enums.ColorMode
import com.renrivo.android.epsonprinter.enums.CompressMode
import com.renrivo.android.epsonprinter.enums.CutPaperMode
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.enums.HalftoneMethod
import com.renrivo.android.epsonprinter.enums.PrintCallbackCode
import com.renrivo.android.epsonprinter.interfaces.NativePrintBitmapCallback
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.models.EpsonPrinterStatus
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.android.epsonprinter.util.EpsonUtil
import com.renrivo.loggerInterface.LogData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal class NativePrinter(
    val targetAddress: String,
    private val model: Int,
    private val language: Int,
    private val context: Context
) : ReceiveListener, ConnectionListener {
    /**
     * Guards printCallback and printCallbackExecuted, which are written by callers and read in
     * onPtrReceive.
     */
    private val syncPrinterCallback = Any()
    private val printer = Printer(model, language, context)
    /**
     * Starts as a placeholder from EpsonUtil, so onPtrReceive has a callback even before any job
     * registers one.
     */
    private var printCallback = EpsonUtil.getDummyPrintCallback()
    /**
     * Set once onPtrReceive has taken the current callback; reset by each setPrinterCallback.
     */
    private var printCallbackExecuted = false

    init {
        // Registering this instance routes print results to onPtrReceive and connection events to
        // onConnection.
        printer.setReceiveEventListener(this)
        printer.setConnectionEventListener(this)
    }

    fun isConnected(): Boolean {
        // A null connected flag counts as not connected; a failed status read throws
        // SDK_GET_STATUS_FAILED.
        return getStatus().connected == true
    }

    fun isDisconnected(): Boolean {
        return !isConnected()
    }

    fun connect(force: Boolean = false, timeoutMs: Int = Printer.PARAM_DEFAULT) {

        try {
            // Without force, an already connected printer is left as is; an exception from the
            // status check is also wrapped as SDK_CONNECT_FAILED.
            if (!force && isConnected()) return

            // Every value, the default included, is clamped to 1000..300000 ms; for example, 500
            // becomes 1000.
            val correctedTimeout = timeoutMs.coerceIn(1000, 300000)
            EpsonLog.instance?.v("EpsonLog", "printer.connect..., force: $force, timeoutMs: $correctedTimeout, ")
            printer.connect(targetAddress, correctedTimeout)
        } catch (e: Exception) {
            // The logged timeoutMs is the value before clamping.
            throw EpsonException(
                EpsonExceptionType.SDK_CONNECT_FAILED, "connect by sdk failed",
                LogData().add("force", force)
                    .add("timeoutMs", timeoutMs)
                , e
            )
        }
    }

    fun disconnect(force: Boolean = false) {
        try {
            if (!force && isDisconnected()) return
            EpsonLog.instance?.v("EpsonLog", "printer.disconnect..., force: $force")
            printer.disconnect()
        } catch (e: Exception) {
            // ERR_ILLEGAL from disconnect is taken to mean already disconnected, so the method
            // returns instead of throwing.
            if (e is Epos2Exception && e.errorStatus == Epos2Exception.ERR_ILLEGAL) {
                EpsonLog.instance?.v("EpsonLog", "printer.disconnect, already disconnected")
                return
            }
            throw EpsonException(
                EpsonExceptionType.SDK_DISCONNECT_FAILED, "disconnect by sdk failed",
                LogData().add("force", force), e
            )
        }
    }

    fun printBitmap(
        bitmap: Bitmap,
        printWidthPx: Int,
        printHeightPx: Int,
        colorMode: ColorMode,
        halftoneMethod: HalftoneMethod,
        brightness: Double,
        compressMode: CompressMode,
        cutPaperMode: CutPaperMode,
        printTimeoutMs: Int,
        sound: Boolean,
        callback: NativePrintBitmapCallback
    ) {
        try {
            EpsonLog.instance?.v(
                "EpsonLog", "printBitmap",
                LogData()
                    .add("colorMode", colorMode)
                    .add("halftoneMethod", halftoneMethod)
                    .add("brightness", brightness)
                    .add("compressMode", compressMode)
                    .add("cutPaperMode", cutPaperMode)
                    .add("printTimeoutMs", printTimeoutMs)
            )

            // Registered before sendData, so a result that arrives during or right after sending
            // goes to this job's callback.
            setPrinterCallback(callback)

            // Prints the bitmap region from (0,0) of printWidthPx by printHeightPx; brightness is
            // clamped to 0.1..10.0, so 0 becomes 0.1.
            printer.addImage(
                bitmap, 0, 0, printWidthPx, printHeightPx, Printer.PARAM_DEFAULT,
                colorMode.parseToNativeMode(), halftoneMethod.parseToNativeMode(),
                brightness.coerceIn(0.1, 10.0), compressMode.parseToNativeMode()
            )

            if (sound) printer.addSound(Printer.PARAM_DEFAULT, 1, Printer.PARAM_DEFAULT)

            // A null native mode adds no cut command.
            cutPaperMode.parseToNativeMode()?.also { nativeCutPaperMode ->
                printer.addCut(nativeCutPaperMode)
            }

            EpsonLog.instance?.v("EpsonLog", "sendData -> printer.sendData...")
            // The timeout is clamped to 5000..300000 ms, so 1000 is sent as 5000; clearing
            // afterwards keeps the next job from resending these commands.
            printer.sendData(printTimeoutMs.coerceIn(5000, 300000))
            printer.clearCommandBuffer()
        } catch (e: Exception) {
            // Cleared on failure as well, so a half-built job does not carry over into the next
            // one.
            printer.clearCommandBuffer()
            throw EpsonException(
                EpsonExceptionType.SDK_PRINT_FAILED,
                "print bitmap failed", cause = e
            )
        }
    }

    /**
     * Sends a pulse to the drawer connector; the result arrives through the callback as a print
     * job's does.
     */
    fun openCashDrawer(timeoutMs: Int, callback: NativePrintBitmapCallback) {
        try {
            setPrinterCallback(callback)
            printer.addPulse(Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT)
            // Clamped the same way as in printBitmap, to 5000..300000 ms.
            printer.sendData(timeoutMs.coerceIn(5000, 300000))
            printer.clearCommandBuffer()
        } catch (e: Exception) {
            printer.clearCommandBuffer()
            throw EpsonException(EpsonExceptionType.SDK_PRINT_FAILED, "open cash drawer failed", cause = e)
        }
    }

    /**
     * Sets the printer's print density (percent) and waits for the printer's answer.
     */
    fun setPrintDensity(printDensity: Int, timeoutMs: Int) {
        // The latch turns the SDK's asynchronous setting callback into a blocking call.
        val answered = CountDownLatch(1)
        var resultCode: Int? = null
        try {
            printer.setPrinterSetting(timeoutMs, hashMapOf(Printer.SETTING_PRINTDENSITY to printDensity), object : PrinterSettingListener {
                override fun onGetPrinterSetting(code: Int, type: Int, value: Int) {
                }

                override fun onSetPrinterSetting(code: Int) {
                    resultCode = code
                    answered.countDown()
                }
            })
        } catch (e: Exception) {
            // Only a failure of the request itself is reported here; a timeout and a failing
            // answer are handled after the catch.
            throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "set print density by sdk failed",
                LogData().add("printDensity", printDensity), e)
        }
        // Waits the same timeoutMs that was given to the SDK; with no answer in that time,
        // EXECUTION_TIMEOUT is thrown.
        if (!answered.await(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) {
            throw EpsonException(EpsonExceptionType.EXECUTION_TIMEOUT, "set print density not answered")
        }
        // resultCode is set before countDown, so it is non-null whenever await succeeded; the code
        // is mapped through PrintCallbackCode and its checkSuccess is applied.
        resultCode?.let { PrintCallbackCode.parseFromNativeCode(it) }?.checkSuccess()
    }

    fun getStatus(): EpsonPrinterStatus {
        try {
            // Each call reads a fresh status from the SDK; isConnected and isDisconnected both go
            // through here.
            return EpsonPrinterStatus(printer.status)
        } catch (e: Exception) {
            throw EpsonException(
                EpsonExceptionType.SDK_GET_STATUS_FAILED,
                "get printer-status by SDK failed", cause = e
            )
        }
    }

    private fun setPrinterCallback(callback: NativePrintBitmapCallback) {
        synchronized(syncPrinterCallback)
        {
            printCallback = callback
            // Reset so that the next onPtrReceive delivers to this callback.
            printCallbackExecuted = false
        }
    }

    // epson printer sdk call back, the print callback is invoked on a new thread
    override fun onPtrReceive(
        printerObj: Printer?, code: Int, status: PrinterStatusInfo?, printJobId: String?
    ) {
        val logData = LogData()
        val parsedStatus = EpsonPrinterStatus(status)
        logData.add("parsedStatus", parsedStatus)
        val parsedCode = PrintCallbackCode.parseFromNativeCode(code)
        logData.add("parsedCode", parsedCode).add("printJobId", printJobId)
        EpsonLog.instance?.v("EpsonLog", "onPtrReceive", logData)

        // Only the first result after a setPrinterCallback is delivered; later ones are logged and
        // then return here without a callback.
        val callback = synchronized(syncPrinterCallback) {
            if (printCallbackExecuted) return // prevent executing more than one time
            printCallbackExecuted = true
            printCallback
        }

        try {
            // The listener returns without waiting for the callback; the catch covers only a
            // failure to start the thread, not exceptions thrown inside the callback.
            thread {
                callback.onPrintResultReceived(parsedCode, parsedStatus, printJobId)
            }
        } catch (e: Exception) {
            EpsonLog.instance?.w(
                "EpsonLog",
                e,
                "onPtrReceive, failed to call onPrintResultReceived in a new thread",
                logData
            )
        }
    }

    /**
     * Connection events are only logged and leave the callback state unchanged.
     */
    override fun onConnection(deviceObj: Any?, eventType: Int) {
        EpsonLog.instance?.i(
            "EpsonLog", "epson printer, onConnection event",
            LogData().add("eventType", eventType)
        )
    }
}
