/*
 * Runs every operation for one printer address through a command queue and one NativePrinter
 * instance. Each queued block gets an InnerCommandFinishedCallback and ends the command by calling
 * onFinished with null or an exception. Commands that need a link call
 * executeCommandConnectHandler, which connects first and then runs the rest of the work as a
 * handler. printHtml renders HTML to a bitmap and then takes the same printImageInner path as
 * printBitmap. buzzerEnabled is shared state: setPrinterSettings writes it and later prints read
 * it. Before each blocking native step the command's timer is restarted with a longer budget.
 */
package com.renrivo.android.epsonprinter.printer

import android.content.Context
import android.graphics.Bitmap
import com.renrivo.android.epsonprinter.extractTargetPrinterAddress
import com.renrivo.android.epsonprinter.command.CommandProgressState
import com.renrivo.android.epsonprinter.command.ConnectCommand
import com.renrivo.android.epsonprinter.command.DisconnectCommand
import com.renrivo.android.epsonprinter.command.EpsonCommand
import com.renrivo.android.epsonprinter.command.GetStatusCommand
import com.renrivo.android.epsonprinter.command.OpenCashDrawerCommand
import com.renrivo.android.epsonprinter.command.SetPrinterSettingsCommand
import com.renrivo.android.epsonprinter.command.PrintBitmapCommand
import com.renrivo.android.epsonprinter.command.PrintHtmlCommand
import com.renrivo.android.epsonprinter.command.PrintImageCommand
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.enums.PortType
import com.renrivo.android.epsonprinter.enums.PrintCallbackCode
import com.renrivo.android.epsonprinter.enums.PrinterModel
import com.renrivo.android.epsonprinter.htmlToBitmap.HtmlToBitmap
import com.renrivo.android.epsonprinter.interfaces.CommandConnectHandler
import com.renrivo.android.epsonprinter.interfaces.GetStatusCallback
import com.renrivo.android.epsonprinter.interfaces.InnerCommandFinishedCallback
import com.renrivo.android.epsonprinter.interfaces.NativePrintBitmapCallback
import com.renrivo.android.epsonprinter.interfaces.PrintHtmlCallback
import com.renrivo.android.epsonprinter.interfaces.PrintImageCallback
import com.renrivo.android.epsonprinter.manager.EpsonPrinterManager
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.models.EpsonPrinterStatus
import com.renrivo.android.epsonprinter.models.SdkExceptionType
import com.renrivo.android.epsonprinter.nativeSdk.NativePrinter
import com.renrivo.android.epsonprinter.queue.EpsonCommandQueue
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.android.epsonprinter.util.EpsonSharedPrefsUtil
import com.renrivo.android.epsonprinter.util.EpsonUtil
import kotlin.math.min

class EpsonPrinterHandler(
    private val epsonSharedPrefsUtil: EpsonSharedPrefsUtil,
    private val context: Context,
    val address: String
) {
    /**
     * The handler's commands go through this queue, and each enqueued block reports completion
     * through the callback it receives.
     */
    private val commandQueue = EpsonCommandQueue(context)
    /**
     * Derived once from the address string; checkBluetoothIfNecessary derives the port type again
     * from whichever address it is given.
     */
    val portType: PortType = EpsonUtil.extractPortTypeFromPrinterAddress(address)

    /**
     * Stays false until a connected setPrinterSettings command changes it, and is passed to every
     * later printBitmap call of this handler.
     */
    private var buzzerEnabled = false

    /**
     * Built from the target part of the address, with the model read from the same address string
     * through the PrinterModel scope.
     */
    private val nativePrinter: NativePrinter = NativePrinter(
        address.extractTargetPrinterAddress(),
        with(PrinterModel) { address.extractPrinterModelFromPrinterAddress() },
        0,
        context
    )

    fun connect(command: ConnectCommand) {
        // The block calls the finished callback only after a successful connect; exceptions from
        // the connect step leave the block without calling it.
        commandQueue.add(command) { innerCommandCallback ->
            checkBluetoothIfNecessary(address)
            executeCommandConnectHandler(command, command.forceReconnect) {
                innerCommandCallback.onFinished(null)
            }
        }
    }

    fun disconnect(command: DisconnectCommand) {
        // No Bluetooth check here, so a disconnect is attempted even when Bluetooth is off.
        commandQueue.add(command) { innerCommandCallback ->
            innerDisconnect(command, command.forceDisconnect)
            innerCommandCallback.onFinished(null)
        }
    }

    fun printHtml(command: PrintHtmlCommand) {
        // Validation happens before queueing, so an empty command is reported synchronously
        // through the callback and never enters the queue.
        if (command.html.isNullOrEmpty()) {
            command.callback.onError(
                EpsonException(
                    EpsonExceptionType.INVALID_PARAMETER,
                    "no htmlContent provided to print"
                )
            )
            return
        }

        val callback = command.callback as PrintHtmlCallback
        commandQueue.add(command) { innerCommandCallback ->
            checkBluetoothIfNecessary(address)
            // The null case was rejected above, so the elvis only satisfies the type.
            var html: String = command.html ?: ""

            // When isUrl is set the string is a URL, and the downloaded page replaces it as the
            // content to render.
            if (command.isUrl) {
                html = EpsonUtil.downloadHtml(html)
            }

            // Zero or negative margins leave the HTML untouched.
            if (command.marginBottomPx > 0) {
                html = EpsonUtil.addMarginBottomToHtml(html, command.marginBottomPx)
            }

            // With bitmapWidthPx 0 the paper width is used; with 400 the bitmap is rendered 400
            // wide even on narrower paper, and printImageInner later clamps the print width to the
            // paper width.
            val paperWidthPx = if (command.bitmapWidthPx <= 0)
                EpsonPrinterManager.getPaperWidthPx()
            else
                command.bitmapWidthPx

            val result = HtmlToBitmap.createBitmap(
                context = context,
                htmlContent = html,
                maxWidth = paperWidthPx,
                minWidth = 0,
                maxWaitTimeForJSCallMs = command.createBitmapTimeoutMs,
                callOnJavascript = command.isCreateBitmapOnJSCall
            )

            // A false return from onBitmapCreated stops the command without an error, and nothing
            // is printed.
            if (callback.onBitmapCreated(result.bitmap, result.resourcesNotLoaded)) {
                printImageInner(
                    command, result.bitmap,
                    callback, innerCommandCallback
                )
            } else {
                //process aborted
                innerCommandCallback.onFinished(null)
            }
        }
    }

    fun printBitmap(command: PrintBitmapCommand) {
        if (command.bitmap == null) {
            command.callback.onError(
                EpsonException(
                    EpsonExceptionType.INVALID_PARAMETER,
                    "no bitmap provided to print"
                )
            )
            return
        }

        // The null check above runs before queueing, so the !! relies on the command's bitmap not
        // being cleared before the block runs.
        commandQueue.add(command) { callback ->
            checkBluetoothIfNecessary(address)
            printImageInner(
                command,
                command.bitmap!!,
                command.callback as PrintImageCallback,
                callback
            )
        }
    }

    fun openCashDrawer(command: OpenCashDrawerCommand) {
        commandQueue.add(command) { innerCommandCallback ->
            checkBluetoothIfNecessary(address)
            executeCommandConnectHandler(command, forceReconnect = false) {
                // The native call gets the connect timeout, and the command timer is given that
                // timeout plus 10000 so the native callback can arrive before the timer runs out.
                command.restartTimer(command.connectTimeoutMs + 10000)
                nativePrinter.openCashDrawer(command.connectTimeoutMs, object : NativePrintBitmapCallback {
                    override fun onPrintResultReceived(code: PrintCallbackCode?, status: EpsonPrinterStatus?, printJobId: String?) {
                        // A result that arrives after the command already finished is dropped
                        // without calling the finished callback again.
                        if (command.finished) return
                        var exception: EpsonException? = null
                        try {
                            // A null code counts as success.
                            code?.checkSuccess()
                        } catch (e: EpsonException) {
                            exception = e
                        } catch (e: Exception) {
                            exception = EpsonException(EpsonExceptionType.INTERNAL_ERROR, "unexpected error occured", cause = e)
                        } finally {
                            // The finally block runs on success and on failure: it disconnects if
                            // requested, logs a failed disconnect without failing the command, and
                            // then finishes with whatever exception was caught.
                            try {
                                if (command.disconnectAfterCommand) innerDisconnect(command)
                            } catch (e: Exception) {
                                EpsonLog.instance?.w("EpsonLog", e, "disconnect after opening the cash drawer failed")
                            }
                            innerCommandCallback.onFinished(exception)
                        }
                    }
                })
            }
        }
    }

    /**
     * The print density is set in the printer; the buzzer is sounded with each following print
     * job of this printer.
     */
    fun setPrinterSettings(command: SetPrinterSettingsCommand) {
        commandQueue.add(command) { innerCommandCallback ->
            checkBluetoothIfNecessary(address)
            executeCommandConnectHandler(command, forceReconnect = false) {
                command.restartTimer(command.connectTimeoutMs + 10000)
                // Density is sent only when one is given; the buzzer flag is stored only in this
                // handler and is not sent to the printer here.
                command.printDensity?.also { nativePrinter.setPrintDensity(it, command.connectTimeoutMs) }
                buzzerEnabled = command.buzzerEnabled
                if (command.disconnectAfterCommand) innerDisconnect(command)
                innerCommandCallback.onFinished(null)
            }
        }
    }

    private fun printImageInner(
        command: PrintImageCommand,
        bitmap: Bitmap,
        callback: PrintImageCallback,
        finishedCallback: InnerCommandFinishedCallback
    ) {
        executeCommandConnectHandler(command, forceReconnect = false) {
            // Example: with printWidthPx 300, bitmap width 500 and paper 576 the result is 300;
            // with printWidthPx 600 and width 500 it is 500; with width 800, no print width and
            // paper 576 it is 576. Height is always the full bitmap height.
            val finalWidth = min(
                if (command.printWidthPx > 0 && command.printWidthPx <= bitmap.width)
                    command.printWidthPx
                else
                    bitmap.width,
                EpsonPrinterManager.getPaperWidthPx()
            )

            command.restartTimer(command.printTimeoutMs + 10000)

            nativePrinter.printBitmap(
                bitmap,
                finalWidth,
                bitmap.height,
                command.colorMode,
                command.halftoneMethod,
                command.brightness,
                command.compressMode,
                command.cutPaperMode,
                command.printTimeoutMs,
                buzzerEnabled,
                object : NativePrintBitmapCallback {
                    override fun onPrintResultReceived(
                        code: PrintCallbackCode?,
                        status: EpsonPrinterStatus?,
                        printJobId: String?
                    ) {

                        // A late native result after a timeout or other finish is only logged, so
                        // the finished callback is not called twice.
                        if (command.finished) {
                            EpsonLog.instance?.w("EpsonLog", "onPrintResultReceived, but command already finished")
                            return
                        }

                        var exception: EpsonException? = null

                        try {
                            // The status is checked before the code; if either throws, the address
                            // is not saved and no success callback is made.
                            status?.checkPrintSuccess()
                            code?.checkSuccess()

                            // The address is saved only after a print that passed both checks.
                            epsonSharedPrefsUtil.saveLastPrinterAddress(address)

                            callback.onPrintDoneSuccessfully(
                                CommandProgressState.CONNECTED,
                                status
                            )

                            // If this getStatus call throws, the outer catch fails the command
                            // even though success was already reported.
                            if (command.checkPrinterStatusAfterPrint) {

                                if (command.checkPrinterStatusAfterPrintDelayMs > 0)
                                    EpsonUtil.sleep(command.checkPrinterStatusAfterPrintDelayMs)

                                val currentPrinterStatus = nativePrinter.getStatus()

                                // Errors thrown by the caller's status callback are only logged
                                // and do not fail the print.
                                try {
                                    callback.onPrinterStateReceivedAfterPrinting(
                                        CommandProgressState.CONNECTED,
                                        currentPrinterStatus
                                    )
                                } catch (e: Exception) {
                                    EpsonLog.instance?.w("EpsonLog", e, "error in callback onPrinterStateReceived")
                                }
                            }

                        } catch (e: EpsonException) {
                            exception = e
                        } catch (we: Exception) {
                            exception = EpsonException(
                                EpsonExceptionType.INTERNAL_ERROR,
                                "unexpected error occured",
                                cause = we
                            )
                        } finally {
                            // Disconnect errors are logged and never replace the print result.
                            try {
                                if (command.disconnectAfterCommand)
                                    innerDisconnect(command)
                            } catch (e: Exception) {
                                EpsonLog.instance?.w("EpsonLog", e, "disconnect after printing image failed")
                            }
                            finishedCallback.onFinished(exception)
                        }
                    }
                })
        }
    }

    /**
     * Each disconnect gives the command a fresh 10000 timer budget; the default is a non-forced
     * disconnect.
     */
    private fun innerDisconnect(command: EpsonCommand, force: Boolean = false) {
        command.restartTimer(10000)
        EpsonLog.instance?.v("EpsonLog", "innerDisconnect, force: $force")
        nativePrinter.disconnect(force)
    }

    /**
     * The Bluetooth check uses the printerAddress passed in, not this handler's address.
     */
    fun getStatus(command: GetStatusCommand, printerAddress: String) {
        val callback = command.callback as GetStatusCallback
        commandQueue.add(command) { innerCommandCallback ->

            command.restartTimer(10000)

            // The status is read before any connect; a null connected flag counts as not
            // connected.
            val nativeStatus = nativePrinter.getStatus()
            val connected = nativeStatus.connected ?: false

            // Without connectIfNecessary the current status, possibly disconnected, is reported as
            // is, and no disconnect is attempted.
            if (!command.connectIfNecessary) {
                callback.onStatusReceived(nativeStatus)
                innerCommandCallback.onFinished(null)
                return@add
            }

            // When not connected, the code connects first and getStatusInner reads the status
            // again, so the caller gets the status after the connect.
            if (!connected) {
                checkBluetoothIfNecessary(printerAddress)

                executeCommandConnectHandler(command, false) {
                    getStatusInner(command, innerCommandCallback)
                }

            } else {
                getStatusInner(command, innerCommandCallback)
            }
        }
    }

    /**
     * Removes queued commands only through the queue's own clear method.
     */
    fun clearQueue() {
        commandQueue.clearCommandQueue()
    }

    /**
     * Reads a fresh status, reports it, optionally disconnects and finishes the command with no
     * error; it assumes the connection state was already dealt with by the caller.
     */
    private fun getStatusInner(
        command: GetStatusCommand,
        finishedCallback: InnerCommandFinishedCallback
    ) {

        command.restartTimer(10000)
        val nativeStatus = nativePrinter.getStatus()

        (command.callback as GetStatusCallback).onStatusReceived(nativeStatus)

        if (command.disconnectAfterCommand)
            innerDisconnect(command, false)

        finishedCallback.onFinished(null)
    }

    private fun checkBluetoothIfNecessary(printerAddress: String) {
        // Only Bluetooth addresses need the adapter and permission check; other port types skip
        // it.
        if (EpsonUtil.extractPortTypeFromPrinterAddress(printerAddress) == PortType.BLUETOOTH) {
            with(EpsonUtil) { context.checkBluetoothActivatedAndPermissions() }
        }
    }

    private fun executeCommandConnectHandler(
        command: EpsonCommand,
        forceReconnect: Boolean,
        handler: CommandConnectHandler
    ) {

        // Trace: the first pass sets retry to 1. If ERR_ILLEGAL is thrown, 1 >= 2 is false, so a
        // forced disconnect runs and the loop repeats with retry 2. A second failure hits 2 >= 2
        // and is rethrown. That gives at most two connect attempts.
        var retry = 0
        val maxRetries = 2

        // a single retry after a forced disconnect, only for ERR_ILLEGAL
        while (retry++ < maxRetries) {
            try {
                // The timer gets the connect timeout plus 12000 so the native connect can use its
                // whole timeout before the command times out.
                command.restartTimer(command.connectTimeoutMs + 12000)
                nativePrinter.connect(forceReconnect, command.connectTimeoutMs)

                // If the command finished during the connect, the handler is skipped and the
                // finished callback is not called here.
                if (command.finished) {
                    EpsonLog.instance?.w("EpsonLog", "executeCommandConnectHandler done, but command already finished")
                    return
                }

                // The progress state becomes CONNECTED before the handler runs, so work inside the
                // handler sees it.
                command.setProgressState(CommandProgressState.CONNECTED)
                // The handler runs inside the try, so an exception from the handler is handled
                // like a connect failure and may cause a reconnect and a second run of the
                // handler.
                handler.onConnected()
                return

            } catch (e: Exception) {

                if (retry >= maxRetries)
                    throw e

                if (e is EpsonException &&
                    e.sdkExceptionType == SdkExceptionType.ERR_ILLEGAL
                ) {
                    try {
                        EpsonLog.instance?.w("EpsonLog", e, "commandRetryHandler, force innerDisconnect and try again")
                        innerDisconnect(command, true)
                    } catch (disconnectException: Exception) {
                        EpsonLog.instance?.w("EpsonLog", disconnectException, "commandRetryHandler, innerDisconnect failed")
                    }
                } else {
                    // Errors other than ERR_ILLEGAL are thrown on the first attempt without any
                    // retry.
                    throw e
                }
            }
        }
    }
}
