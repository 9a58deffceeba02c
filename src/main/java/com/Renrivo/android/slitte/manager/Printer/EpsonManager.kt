/*
 * Turns print-job, printer-status, cash-drawer and printer-config calls into command objects for
 * one EpsonPrinterManager, and reports the outcome through the caller's lambda. Each command
 * carries a callback object that turns the library's progress states, paper status and exception
 * types into the integer codes of the Barforce result types, using the enums and parse functions
 * at the end. getInstance creates the one instance lazily under a lock, and that instance owns the
 * manager. Print and status calls can answer several times as progress changes; the cash-drawer
 * and config calls answer once. Exceptions thrown while a command is built or submitted are caught
 * and reported like asynchronous errors, with anything that is not an EpsonException reported as
 * INTERNAL_ERROR.
 */
package com.Renrivo.android.slitte.manager.Printer

import android.app.Activity
import android.graphics.Bitmap
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintCall.BarforcePrintJob
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintCall.PrintJobResult
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintCall.PrintJobResult.PrintJobError
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintStatusCall
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintStatusCall.PrintStatusResult
import com.Renrivo.android.chayns.calls.action.general.OpenCashDrawerCall.OpenCashDrawerResult
import com.Renrivo.android.chayns.calls.action.general.SetBonPrinterConfigCall
import com.Renrivo.android.chayns.calls.action.general.SetBonPrinterConfigCall.BonPrinterConfigCallResult
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.android.epsonprinter.command.CommandProgressState
import com.renrivo.android.epsonprinter.command.DisconnectCommand
import com.renrivo.android.epsonprinter.command.GetStatusCommand
import com.renrivo.android.epsonprinter.command.OpenCashDrawerCommand
import com.renrivo.android.epsonprinter.command.SetPrinterSettingsCommand
import com.renrivo.android.epsonprinter.command.PrintHtmlCommand
import com.renrivo.android.epsonprinter.enums.ColorMode
import com.renrivo.android.epsonprinter.enums.CompressMode
import com.renrivo.android.epsonprinter.enums.CutPaperMode
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.enums.HalftoneMethod
import com.renrivo.android.epsonprinter.enums.PortType
import com.renrivo.android.epsonprinter.interfaces.EpsonCommandCallback
import com.renrivo.android.epsonprinter.interfaces.GetStatusCallback
import com.renrivo.android.epsonprinter.interfaces.PrintHtmlCallback
import com.renrivo.android.epsonprinter.interfaces.PrinterCommandCallback
import com.renrivo.android.epsonprinter.manager.EpsonPrinterManager
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.models.EpsonPrinterStatus
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.net.URL

/**
 * The private constructor leaves getInstance as the only way to obtain an instance.
 */
class EpsonManager private constructor() {

    /**
     * The manager is created together with the instance; if the app context is null, the !! throws
     * a NullPointerException out of getInstance.
     */
    private val epsonPrinterManager: EpsonPrinterManager = EpsonPrinterManager(SlitteApp.getAppContext()!!)

    /* ---------------------------------- PUBLIC ---------------------------------- */

    fun printHtml(activity: Activity?, printJob: BarforcePrintJob, callback: (result: PrintJobResult) -> Unit) {
        // Starts as null and is set by onPrinterAddressReceived. The callback closures capture
        // this var, so later results and the catch block report the address known at that moment,
        // or null if none has arrived.
        var usedPrinterAddress: String? = null

        try {
            val htmlContent = printJob.html?.text
            // Null or empty html fails before any command exists. The catch below reports it as a
            // PrintJobResult error with code EXECUTE_COMMAND_INVALID_PARAMETER (12).
            if (htmlContent.isNullOrEmpty()) throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "html missing")

            val printerAddress = printJob.printerAddress
            val nfcScanDurationMs = printJob.nfcScanDurationMs
            val useLastPrinter = printJob.useLastPrinter
            // Both a missing html object and a missing margin give 0.
            val marginBottomPx = printJob.html?.marginBottomPx ?: 0
            // the html width is passed as the width of the rendered bitmap
            val printHeightPx = printJob.html?.width ?: EpsonPrinterManager.getPaperWidthPx()
            // When the job gives no print width, -1 is passed unchanged as printWidthPx.
            val printWidthPx = printJob.printWidth ?: -1
            // A timeout of zero or less falls back to 10000 ms. For example, 0 becomes 10000 and
            // 3000 stays 3000.
            val connectTimeoutMs = if (printJob.connectTimeoutMs > 0) printJob.connectTimeoutMs else 10000
            val disconnectAfterPrinting = !printJob.keepConnection
            // These rendering settings are fixed and do not come from the job: mono colour,
            // threshold halftone, auto compression and feed-and-cut. The scale of 1.0 is passed as
            // brightness.
            val colorMode = ColorMode.MONO
            val halftoneMethod = HalftoneMethod.THRESHOLD
            val scale = 1.0
            val compressMode = CompressMode.AUTO
            val cutPaperMode = CutPaperMode.FEED_AND_CUT
            // A null flag counts as false.
            val checkStatusAfterPrint = printJob.checkPrinterStatusAfterPrint ?: false

            val printHtmlCallback = object : PrintHtmlCallback {
                override fun onError(exception: EpsonException) {
                    // Asynchronous errors take the same path as the catch block, carrying the
                    // address received so far.
                    executePrintErrorCallback(usedPrinterAddress,exception,callback)
                }

                override fun onPrinterAddressReceived(printerAddress: String) {
                    usedPrinterAddress = printerAddress
                }

                // Resources that failed to load are only logged as a warning. The method returns
                // true in every case.
                override fun onBitmapCreated(bitmap: Bitmap, resourcesNotLoaded: List<URL>): Boolean {
                    if (resourcesNotLoaded.isNotEmpty()) {
                        Log.w(TAG, "onBitmapCreated, some ressources not loaded", LogData().add("resourcesNotLoaded", resourcesNotLoaded))
                    }
                    return true
                }

                override fun onCommandProgressChanged(progressState: CommandProgressState) {
                    Log.v(TAG, "onCommandProgressChanged, progressState: $progressState")
                    // Trace: CONNECTED maps to 6 and is forwarded, while STARTED maps to 2 and is
                    // skipped. States missing from the mapping give null and are still forwarded.
                    val parsedProgressState = parseToBarforceProgressState(progressState)

                    // STARTED is only logged, not passed to the callback
                    if (parsedProgressState == null || parsedProgressState != BarforceCommandProgressState.STARTED.numVal) {
                        // Each forwarded state produces its own PrintJobResult with no paper
                        // status and no error, so one job can produce several results.
                        callback(PrintJobResult(usedPrinterAddress,parsedProgressState, null, null))
                    }
                }

                // Nothing is sent from here. The caller learns of success only through the states
                // forwarded by onCommandProgressChanged.
                override fun onPrintDoneSuccessfully(progressState: CommandProgressState?, printerStatus: EpsonPrinterStatus?) {
                }

                override fun onPrinterStateReceivedAfterPrinting(progressState: CommandProgressState?, printerStatus: EpsonPrinterStatus?) {
                    if (printJob.checkPrinterStatusAfterPrint == true) { // initiate epsonCallback only if status during printing has been explicitly requested
                        val printerAddress = usedPrinterAddress
                        val parsedProgressState = progressState?.run { parseToBarforceProgressState(this) }
                        // Paper status maps EMPTY to 1, OK to 0 and NEAR_END to 100. A missing
                        // printer status or paper status gives null.
                        val paperStatus = printerStatus?.paperStatus?.run { parseToBarforcePaperStatusType(this) }

                        // This result carries a state and a paper status but never an error.
                        callback(PrintJobResult(printerAddress,parsedProgressState,paperStatus,null))
                    }
                }
            }

            // The fixed values are a 500 ms delay before the status check after printing, a 15000
            // ms print timeout, a queue limit of 5 commands and a 15000 ms enqueue timeout.
            // Results come back only through printHtmlCallback.
            val printHtmlCommand = PrintHtmlCommand(
                    printerAddress = printerAddress,
                    activity,
                    nfcScanDurationMs,
                    useLastPrinter,
                    html = htmlContent,
                    marginBottomPx = marginBottomPx,
                    bitmapWidthPx = printHeightPx,
                    printWidthPx = printWidthPx,
                    colorMode = colorMode,
                    halftoneMethod = halftoneMethod,
                    brightness = scale,
                    compressMode = compressMode,
                    cutPaperMode = cutPaperMode,
                    checkPrinterStatusAfterPrint = checkStatusAfterPrint,
                    checkPrinterStatusAfterPrintDelayMs = 500,
                    connectTimeoutMs = connectTimeoutMs,
                    printTimeoutMs = 15000,
                    disconnectAfterCommand = disconnectAfterPrinting,
                    maxSizeCommandQueue = 5,
                    enqueueTimeoutMs = 15000,
                    callback = printHtmlCallback)

            // Only an exception thrown synchronously from this call reaches the catch below; later
            // failures arrive through onError.
            epsonPrinterManager.printHtml(printHtmlCommand)
        } catch (exception: Exception) {
            // When the job fails before an address is received, the error result has a null
            // printerAddress.
            executePrintErrorCallback(usedPrinterAddress, exception, callback)
        }
    }

    /**
     * Five modes are checked in a fixed order, and the first flag that is set wins: remove the
     * saved address, report only the saved address, disconnect all, disconnect one, or otherwise
     * query status. For example, with both removeLastPrinterAddress and disconnectAll set, only
     * the saved address is deleted.
     */
    fun requestStatusCall(activity: Activity?, call: BarforcePrintStatusCall, callback: (result: PrintStatusResult) -> Unit) {
        var usedPrinterAddress: String? = null
        // The saved address is read before anything else, so every result, including error
        // results, can report it. If getLastPrinterAddress throws, it stays null in the error
        // result.
        var lastPrinterAddress: String? = null

        try {
            lastPrinterAddress = epsonPrinterManager.getLastPrinterAddress()

            if (call.removeLastPrinterAddress) {
                epsonPrinterManager.deleteLastSavedPrinterAddress()
                // The address is read again after deletion, so the result shows the state after
                // removal rather than the earlier value.
                lastPrinterAddress = epsonPrinterManager.getLastPrinterAddress()
                // Each of the first three branches answers once, with only lastPrinterAddress set,
                // and returns without creating a command.
                callback(PrintStatusResult(lastPrinterAddress = lastPrinterAddress))
                return
            }
            else if (call.requestOnlyLastPrinterAddress) {
                callback(PrintStatusResult(lastPrinterAddress = lastPrinterAddress))
                return
            }
            else if (call.disconnectAll) {
                epsonPrinterManager.disconnectAll(PortType.ALL)
                // The result is sent as soon as disconnectAll returns.
                callback(PrintStatusResult(lastPrinterAddress = lastPrinterAddress))
                return
            }
            else if (call.disconnect) {
                val printerAddress = call.printerAddress
                // A null or empty address throws INVALID_PARAMETER, which the catch reports with
                // code 12.
                if (printerAddress.isNullOrEmpty()) {
                    throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "printerAddress mustn't be null in dicconnect command")
                }
                val disconnectCommand = DisconnectCommand(printerAddress = printerAddress,
                        callback = object : EpsonCommandCallback {
                            override fun onError(exception: EpsonException) {
                                // Nothing assigns usedPrinterAddress in this branch, so error
                                // results from a disconnect carry a null printerAddress.
                                executeRequestStatusErrorCallback(usedPrinterAddress, lastPrinterAddress, exception, callback)
                            }

                            override fun onCommandProgressChanged(progressState: CommandProgressState) {
                                // Only PERFORMED_SUCCESSFULLY produces a result, reporting
                                // connected = false for the requested address. Every other state
                                // is ignored.
                                if (progressState == CommandProgressState.PERFORMED_SUCCESSFULLY){
                                    callback(PrintStatusResult(
                                            printerAddress = call.printerAddress,
                                            lastPrinterAddress = lastPrinterAddress,
                                            connected = false))
                                }
                            }
                        })
                epsonPrinterManager.disconnect(disconnectCommand)
                return
            }

            val printerAddress = call.printerAddress
            val nfcScanDurationMs = call.nfcScanDurationMs
            // A null useLastPrinter counts as false. The other options are passed through as
            // given.
            val useLastPrinter = call.useLastPrinter ?: false
            val connectIfNecessary = call.connectIfNecessary
            val connectTimeoutMs = call.connectTimeoutMs
            // The connection is closed after the request unless the call asks to keep it.
            val disconnectAfterStatusRequest = !call.keepConnection

            val statusCallback = object  : GetStatusCallback {

                override fun onPrinterAddressReceived(printerAddress: String) {
                    usedPrinterAddress = printerAddress
                }

                // Progress is only logged; the caller hears nothing until a status or an error
                // arrives.
                override fun onCommandProgressChanged(progressState: CommandProgressState) {
                    Log.v(TAG, "onCommandProgressChanged, progressState: $progressState")
                }

                override fun onStatusReceived(printerStatus: EpsonPrinterStatus) {
                    Log.v(TAG, "onStatusReceived", LogData().add("printerStatus",printerStatus))

                    // Only paper status goes through parseToBarforcePaperStatusType. The error,
                    // auto-recover and voltage statuses pass their raw .value. coverOpen is
                    // reported as flapIsOpen and buzzerActivated as errorLedOn.
                    callback(PrintStatusResult(
                            printerAddress = usedPrinterAddress,
                            lastPrinterAddress = lastPrinterAddress,
                            status = printerStatus.paperStatus?.run { parseToBarforcePaperStatusType(this) },
                            hardwareStatus = printerStatus.errorStatus?.value,
                            autoRecoverError = printerStatus.autoRecoverError?.value,
                            voltageError = printerStatus.voltageErrorStatus?.value,
                            flapIsOpen = printerStatus.coverOpen,
                            errorLedOn = printerStatus.buzzerActivated,
                            online = printerStatus.online,
                            connected = printerStatus.connected,
                            paperFeed = printerStatus.paperFeed,
                            powerSupplyConnected = printerStatus.powerSupplyConnected,
                            batteryLevel = printerStatus.batteryLevel,
                            waitingForPaperRemoval = printerStatus.waitingForPaperRemoval,
                            feedButtonPressed = printerStatus.feedButtonPressed,
                    ))
                }

                override fun onError(exception: EpsonException) {
                    executeRequestStatusErrorCallback(usedPrinterAddress, lastPrinterAddress, exception, callback)
                }
            }

            // The queue limits match printHtml (5 commands, 15000 ms enqueue timeout). There is no
            // print timeout, and the connect timeout comes unchanged from the call.
            val getStatusCommand = GetStatusCommand(printerAddress,
                    activity,
                    nfcScanDurationMs,
                    useLastPrinter,
                    connectIfNecessary,
                    disconnectAfterCommand = disconnectAfterStatusRequest,
                    connectTimeoutMs = connectTimeoutMs,
                    maxSizeCommandQueue = 5,
                    enqueueTimeoutMs = 15000,
                    callback = statusCallback)
            epsonPrinterManager.getPrinterStatus(getStatusCommand)

        } catch (exception: Exception) {
            // Whatever the earlier steps had set for both addresses is reported here.
            executeRequestStatusErrorCallback(usedPrinterAddress, lastPrinterAddress, exception, callback)
        }
    }

    fun getLastPrinterAddress(): String? = epsonPrinterManager.getLastPrinterAddress()

    /**
     * The call names no printer, so the drawer at the last printer used is opened. One result
     * answers the call: performed successfully, or performed with error and its code.
     */
    internal fun openCashDrawer(activity: Activity?, callback: (result: OpenCashDrawerResult) -> Unit) {
        try {
            // Success answers with state 3 and null error code and message. An error answers with
            // state 4 and the mapped code, for example COVER_IS_OPEN gives 33.
            epsonPrinterManager.openCashDrawer(OpenCashDrawerCommand(null, activity, null, true,
                    callback = commandFinishedCallback { e ->
                        callback(OpenCashDrawerResult((if (e == null) BarforceCommandProgressState.PERFORMED_SUCCESSFULLY else BarforceCommandProgressState.PERFORMED_ERROR).numVal,
                                parseToBarforceErrorCode(e?.type), e?.message))
                    }))
        } catch (exception: Exception) {
            // Any exception that is not an EpsonException becomes INTERNAL_ERROR, so the reported
            // code is 9.
            val e = exception as? EpsonException ?: EpsonException(EpsonExceptionType.INTERNAL_ERROR, "internal error occured")
            callback(OpenCashDrawerResult(BarforceCommandProgressState.PERFORMED_ERROR.numVal, parseToBarforceErrorCode(e.type), e.message))
        }
    }

    /**
     * Sets the print concentration (density) and the buzzer of the last printer used; the
     * following prints use them.
     */
    fun setBonPrinterConfig(activity: Activity?, call: SetBonPrinterConfigCall, callback: (result: BonPrinterConfigCallResult) -> Unit) {
        // The asynchronous callback and the catch block share this lambda, so both build the
        // result the same way. Success gives (3, no error); an error gives (4,
        // BonPrinterConfigError with error type 0, the mapped code and the message).
        val answer = { e: EpsonException? ->
            callback(BonPrinterConfigCallResult((if (e == null) BarforceCommandProgressState.PERFORMED_SUCCESSFULLY else BarforceCommandProgressState.PERFORMED_ERROR).numVal,
                    e?.let { BonPrinterConfigCallResult.BonPrinterConfigError(BarforceErrorType.BON_PRINTER.value, parseToBarforceErrorCode(it.type), it.message) }))
        }
        try {
            // printConcentration is passed as printDensity and enableBuzzer as buzzerEnabled.
            epsonPrinterManager.setPrinterSettings(SetPrinterSettingsCommand(null, activity, null, true,
                    printDensity = call.printConcentration, buzzerEnabled = call.enableBuzzer,
                    callback = commandFinishedCallback(answer)))
        } catch (exception: Exception) {
            // Synchronous failures are converted the same way as in openCashDrawer and answered
            // through the same lambda.
            answer(exception as? EpsonException ?: EpsonException(EpsonExceptionType.INTERNAL_ERROR, "internal error occured"))
        }
    }

    /* --------------------------------- PRIVATE --------------------------------- */

    /**
     * Reports a command once: on success (null) or with its error.
     */
    private fun commandFinishedCallback(onFinished: (e: EpsonException?) -> Unit) = object : PrinterCommandCallback {
        // The address is ignored because neither caller reports one.
        override fun onPrinterAddressReceived(printerAddress: String) {
        }

        override fun onCommandProgressChanged(progressState: CommandProgressState) {
            // Intermediate states are ignored, so the only answers are this success and onError.
            if (progressState == CommandProgressState.PERFORMED_SUCCESSFULLY) onFinished(null)
        }

        override fun onError(e: EpsonException) {
            onFinished(e)
        }
    }

    /**
     * This is reached only through the companion's destroy, which holds the lock.
     */
    private fun destroy() {
        epsonPrinterManager.destroy()
    }

    private fun parseToBarforceProgressState(progressState: CommandProgressState?) : Int? {
        // Numbers come from numVal, not from declaration order; for example CONNECTED maps to 6
        // although it is listed last. Any state not listed, like null, gives null.
        return when (progressState) {
            // NULL
            null -> null
            CommandProgressState.CREATED -> BarforceCommandProgressState.CREATED.numVal
            CommandProgressState.ENQUEUED -> BarforceCommandProgressState.ENQUEUED.numVal
            CommandProgressState.STARTED -> BarforceCommandProgressState.STARTED.numVal
            CommandProgressState.CONNECTED -> BarforceCommandProgressState.CONNECTED.numVal
            CommandProgressState.PERFORMED_SUCCESSFULLY -> BarforceCommandProgressState.PERFORMED_SUCCESSFULLY.numVal
            CommandProgressState.PERFORMED_ERROR -> BarforceCommandProgressState.PERFORMED_ERROR.numVal
            CommandProgressState.END -> BarforceCommandProgressState.END.numVal
            else -> null
        }
    }

    private fun parseToBarforcePaperStatusType(paperStatus: EpsonPrinterStatus.PaperStatus?): Int? {
        // The when covers null and all three listed PaperStatus values without an else, so a new
        // PaperStatus value would stop it compiling until it is mapped.
        return when (paperStatus) {
            // NULL
            null -> null
            EpsonPrinterStatus.PaperStatus.EMPTY -> PaperStatusTypeExt.PAPER_NOT_AVAILABLE.value
            EpsonPrinterStatus.PaperStatus.OK -> PaperStatusTypeExt.NORMAL.value
            EpsonPrinterStatus.PaperStatus.NEAR_END -> PaperStatusTypeExt.NEAR_END.value
        }
    }

    companion object {
        /**
         * Holds the single instance. It is read and written only while holding syncInstance.
         */
        private var epsonManager: EpsonManager? = null
        private val syncInstance = Object()

        internal const val TAG = "EpsonManager"

        @JvmStatic
        fun getInstance(): EpsonManager {
            // The lock ensures that concurrent first calls create only one instance.
            synchronized(syncInstance) {
                if (epsonManager == null) {
                    epsonManager = EpsonManager()
                }
                return epsonManager!!
            }
        }

        private fun parseToBarforceErrorCode(type: EpsonExceptionType?): Int?{
            // Each listed type maps to a code by name, for example PAPER_MISSING gives 5 and
            // LOW_BATTERY gives 23. Types not listed fall to EXECUTE_COMMAND_FAILED (3), and a
            // null type gives null.
            return when (type) {
                null -> null
                EpsonExceptionType.BLUETOOTH_NOT_SUPPORTED -> BarforceErrorCodesExt.BLUETOOTH_NOT_SUPPORTED.value
                EpsonExceptionType.BLUETOOTH_OFF -> BarforceErrorCodesExt.BLUETOOTH_OFF.value
                EpsonExceptionType.PERMISSION_NOT_GRANTED -> BarforceErrorCodesExt.BLUETOOTH_PERMISSIONS_NOT_GRANTED.value
                EpsonExceptionType.SDK_START_DISCOVERY_FAILED -> BarforceErrorCodesExt.SDK_START_DISCOVERY_FAILED.value
                EpsonExceptionType.SDK_STOP_DISCOVERY_FAILED -> BarforceErrorCodesExt.SDK_STOP_DISCOVERY_FAILED.value
                EpsonExceptionType.BLUETOOTH_DEVICE_NOT_FOUND -> BarforceErrorCodesExt.BLUETOOTH_DEVICE_NOT_FOUND.value
                EpsonExceptionType.NFC_NOT_SUPPORTED -> BarforceErrorCodesExt.NFC_NOT_SUPPORTED.value
                EpsonExceptionType.NFC_DISABLED -> BarforceErrorCodesExt.NFC_DISABLED.value
                EpsonExceptionType.NFC_DEVICE_NOT_FOUND -> BarforceErrorCodesExt.NFC_DEVICE_NOT_FOUND.value
                EpsonExceptionType.PRINTER_IS_BUSY -> BarforceErrorCodesExt.PRINTER_IS_BUSY.value
                EpsonExceptionType.CONNECTION_ERROR -> BarforceErrorCodesExt.CONNECTION_ERROR.value
                EpsonExceptionType.WRONG_PAPER -> BarforceErrorCodesExt.WRONG_PAPER.value
                EpsonExceptionType.HEAD_OVERHEAT -> BarforceErrorCodesExt.HEAD_OVERHEAT.value
                EpsonExceptionType.SDK_DISCONNECT_FAILED -> BarforceErrorCodesExt.SDK_DISCONNECT_FAILED.value
                EpsonExceptionType.COVER_IS_OPEN -> BarforceErrorCodesExt.BON_PRINTER_FLAP_IS_OPEN.value
                EpsonExceptionType.SDK_CONNECT_FAILED -> BarforceErrorCodesExt.SDK_CONNECT_FAILED.value
                EpsonExceptionType.SDK_GET_STATUS_FAILED -> BarforceErrorCodesExt.SDK_GET_STATUS_FAILED.value
                EpsonExceptionType.MECHANICAL_ERROR -> BarforceErrorCodesExt.MECHANICAL_ERROR.value
                EpsonExceptionType.MOTOR_OVERHEAT -> BarforceErrorCodesExt.MOTOR_OVERHEAT.value
                EpsonExceptionType.BATTERY_OVERHEAT -> BarforceErrorCodesExt.BATTERY_OVERHEAT.value
                EpsonExceptionType.HIGH_VOLTAGE_ERR -> BarforceErrorCodesExt.HIGH_VOLTAGE_ERR.value
                EpsonExceptionType.LOW_VOLTAGE_ERR -> BarforceErrorCodesExt.LOW_VOLTAGE_ERR.value
                EpsonExceptionType.PAPER_MISSING -> BarforceErrorCodesExt.NO_PAPER_AVAILABLE.value
                EpsonExceptionType.INTERNAL_ERROR -> BarforceErrorCodesExt.INTERNAL_ERROR.value
                EpsonExceptionType.SDK_PRINT_FAILED -> BarforceErrorCodesExt.SDK_PRINT_FAILED.value
                EpsonExceptionType.GENERAL_PRINTCODE_ERROR -> BarforceErrorCodesExt.GENERAL_PRINTCODE_ERROR.value
                EpsonExceptionType.COMMAND_QUEUE_TOO_BIG -> BarforceErrorCodesExt.COMMAND_QUEUE_TOO_BIG.value
                EpsonExceptionType.ENQUEUE_TIMEOUT -> BarforceErrorCodesExt.ENQUEUE_TIMEOUT.value
                EpsonExceptionType.COMMAND_REMOVED_FROM_QUEUE_MANUALLY -> BarforceErrorCodesExt.COMMAND_REMOVED_FROM_QUEUE_MANUALLY.value
                EpsonExceptionType.DOWNLOAD_HTML_FAILED -> BarforceErrorCodesExt.DOWNLOAD_HTML_ERROR.value
                EpsonExceptionType.INVALID_PARAMETER -> BarforceErrorCodesExt.EXECUTE_COMMAND_INVALID_PARAMETER.value
                EpsonExceptionType.LOW_BATTERY -> BarforceErrorCodesExt.BATTERY_TOO_LOW_AND_NOT_CHARGING.value
                EpsonExceptionType.EXECUTION_TIMEOUT -> BarforceErrorCodesExt.EXECUTION_TIMEOUT.value
                else -> BarforceErrorCodesExt.EXECUTE_COMMAND_FAILED.value
            }
        }

        fun executePrintErrorCallback(usedPrinterAddress: String?, e: Exception?, callback: (PrintJobResult) -> Unit) {
            // An EpsonException or a null is kept as it is; anything else is replaced with
            // INTERNAL_ERROR (code 9). A null e gives a null code and message. The log records the
            // original e, not the replacement.
            val exception = if (e is EpsonException || e == null ) e as EpsonException? else EpsonException(EpsonExceptionType.INTERNAL_ERROR, "internal error occured")
            Log.w(TAG, e, "executePrintErrorCallback")
            // State and status are null, and the error type is always BON_PRINTER (0).
            callback(PrintJobResult(printerAddress = usedPrinterAddress, state = null, status = null,
                                    error = PrintJobError(errorType = BarforceErrorType.BON_PRINTER.value,
                                        errorCode = parseToBarforceErrorCode(exception?.type),
                                        exception = exception?.message)))
        }

        fun executeRequestStatusErrorCallback(usedPrinterAddress: String?, lastPrinterAddress: String?, e: Exception?, callback: (PrintStatusResult) -> Unit) {
            // Exceptions are converted the same way as in executePrintErrorCallback. The result
            // adds lastPrinterAddress so status callers keep it on failure.
            val exception = if (e is EpsonException || e == null ) e as EpsonException? else EpsonException(EpsonExceptionType.INTERNAL_ERROR, "internal error occured")
            Log.w(TAG, e, "executeRequestStatusErrorCallback")
            callback(PrintStatusResult(printerAddress = usedPrinterAddress,
                                        lastPrinterAddress = lastPrinterAddress,
                                        error = PrintStatusResult.PrintJobError(errorType = BarforceErrorType.BON_PRINTER.value,
                                                                                errorCode = parseToBarforceErrorCode(exception?.type),
                                                                                exception = exception?.message)))
        }

        /**
         * Does nothing if no instance was ever created. A failure is logged, not rethrown.
         * epsonManager is not cleared, so getInstance keeps returning the same object afterwards.
         */
        fun destroy() {
            try {
                synchronized(syncInstance) {
                    if (epsonManager != null) {
                        epsonManager?.destroy()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, e,"epsonManager destroy failed")
            }
        }

        /**
         * Every error result built here uses this single type, 0.
         */
        enum class BarforceErrorType(val value: Int) {
            BON_PRINTER(0)
        }

        /**
         * Callers receive these numeric values, not the ordinals, so changing a value changes the
         * code they see. parseToBarforceErrorCode produces only a subset of them.
         */
        enum class BarforceErrorCodesExt(val value: Int) {
            EXECUTION_TIMEOUT(1),
            INTERRUPTED(2),
            EXECUTE_COMMAND_FAILED(3),
            OPEN_COMPONENT_FAILED(4),
            NO_PAPER_AVAILABLE(5),
            CONTEXT_NOT_INITIALISED(6),
            EXECUTION(7),
            NULL_RESULT(8),
            INTERNAL_ERROR(9),
            EXECUTE_COMMAND_UNKNOWN_RESULT_CODE(11),
            EXECUTE_COMMAND_INVALID_PARAMETER(12),
            CLOSE_COMPONENT_FAILED(13),

            COMMAND_QUEUE_TOO_BIG(14),
            ENQUEUE_TIMEOUT(15),
            INVALID_PRINT_HEIGHT(16),
            INVALID_PRINT_WIDTH(17),
            INVALID_MARGIN_BOTTOM(18),
            COMMAND_REMOVED_FROM_QUEUE_MANUALLY(19),
            INVALID_DISPLAY_POSITION(20),
            BITMAP_STORAGE_INDEX_TOO_BIG(21),
            DOWNLOAD_HTML_ERROR(22),
            BATTERY_TOO_LOW_AND_NOT_CHARGING(23),
            GET_BATTERY_VALUE_FAILED(24),
            GET_CHARGING_STATE_FAILED(25),
            SET_PRINT_QUALITY_FAILED(26),
            PICTURE_NOT_FOUND(27),
            FILE_ACCESS_DENIIED(28),
            SAVE_PICTURE_ERROR(29),
            SET_BRIGHTNESS_NOT_SUPPORTED(30),
            SET_BRIGHTNESS_NOT_POSSIBLE_YET(31),
            NOT_SUPPORTED(32),
            BON_PRINTER_FLAP_IS_OPEN(33),
            BON_PRINTER_ERROR_LED_IS_ON(34),
            NO_USB_DEVICE_FOUND(35),
            NO_USB_DEVICE_ENDPOINT_FOUND(36),
            INITIALIZING_IN_PROGRESS(37),
            BLUETOOTH_NOT_SUPPORTED(101),
            BLUETOOTH_OFF(102),
            BLUETOOTH_PERMISSIONS_NOT_GRANTED(103),
            MECHANICAL_ERROR(104),
            HEAD_OVERHEAT(105),
            MOTOR_OVERHEAT(106),
            BATTERY_OVERHEAT(107),
            WRONG_PAPER(108),
            HIGH_VOLTAGE_ERR(109),
            LOW_VOLTAGE_ERR(110),
            CONNECTION_ERROR(111),
            PRINTER_IS_BUSY(112),
            GENERAL_PRINTCODE_ERROR(113),
            SDK_CONNECT_FAILED(114),
            SDK_DISCONNECT_FAILED(115),
            SDK_GET_STATUS_FAILED(116),
            SDK_PRINT_FAILED(117),
            SDK_START_DISCOVERY_FAILED(118),
            SDK_STOP_DISCOVERY_FAILED(119),
            BLUETOOTH_DEVICE_NOT_FOUND(120),
            NFC_NOT_SUPPORTED(121),
            NFC_DISABLED(122),
            NFC_DEVICE_NOT_FOUND(123)
        }

        /**
         * numVal is the number sent to callers. CONNECTED is 6 although it is declared last.
         */
        enum class BarforceCommandProgressState(val numVal: Int) {
            CREATED(0),
            ENQUEUED(1),
            STARTED(2),
            PERFORMED_SUCCESSFULLY(3),
            PERFORMED_ERROR(4),
            END(5),
            CONNECTED(6)
        }

        /**
         * parseToBarforcePaperStatusType produces only 0, 1 and 100 from this enum.
         */
        enum class PaperStatusTypeExt(val value: Int) {
            NORMAL(0),
            PAPER_NOT_AVAILABLE(1),
            HOT(2),
            PAPER_NOT_AVAILABLE_AND_HOT(3),
            NEAR_END(100)
        }
    }
}
