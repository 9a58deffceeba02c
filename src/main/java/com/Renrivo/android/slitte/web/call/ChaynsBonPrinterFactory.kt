/*
 * Handles the chayns bon printer calls for print jobs, print status, the cash drawer and the
 * printer configuration, and hands the actual work to the EpsonManager singleton with the web
 * view's activity. addPrintJob and getPrintStatus accept only the Epson printer type and answer
 * any other type at once with a BON_PRINTER error of EXECUTE_COMMAND_INVALID_PARAMETER. Every
 * Epson path first goes through requestNecessaryPermissions, which requests Bluetooth and location
 * permissions only when the printer may be reached via Bluetooth and then calls back. The result
 * code is never examined, so the Epson work runs whether or not the permissions were granted.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintCall
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintStatusCall
import com.Renrivo.android.chayns.calls.action.general.OpenCashDrawerCall
import com.Renrivo.android.chayns.calls.action.general.SetBonPrinterConfigCall
import com.Renrivo.android.interfaces.BluetoothLocationPermissionCallback
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.Printer.EpsonManager
import com.Renrivo.android.slitte.manager.Printer.EpsonManager.Companion.BarforceErrorCodesExt
import com.Renrivo.android.slitte.manager.Printer.EpsonManager.Companion.BarforceErrorType
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.android.epsonprinter.manager.EpsonPrinterManager
import com.renrivo.android.epsonprinter.models.EpsonException
import kotlin.reflect.KFunction

@Suppress("unused")
class ChaynsBonPrinterFactory(private val webView:  IChaynsWebView) : ChaynsCallFactory {

    fun addPrintJob(printJob: BarforcePrintCall.BarforcePrintJob, callback: (BarforcePrintCall.PrintJobResult) -> Unit) {

        // Only the Epson printer type is handled; any other value is answered with an error and
        // printJob is not looked at further.
        if (printJob.printerType == BarforcePrintStatusCall.PrinterType.EPSON.value) {
            // The catch covers exceptions thrown while choosing the permissions, such as the
            // EpsonException that requestNecessaryPermissions declares, and turns them into a
            // print error for the page.
            try {
                requestNecessaryPermissions(printJob.printerAddress, printJob.useLastPrinter, object : BluetoothLocationPermissionCallback {
                    override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                        EpsonManager.getInstance().printHtml(webView.activity, printJob, callback)
                    }
                })
            } catch (e: Exception) {
                EpsonManager.executePrintErrorCallback(null, e, callback)
            }
        } else {
            callback(BarforcePrintCall.PrintJobResult(
                null,
                null,
                null,
                BarforcePrintCall.PrintJobResult.PrintJobError(BarforceErrorType.BON_PRINTER.value, BarforceErrorCodesExt.EXECUTE_COMMAND_INVALID_PARAMETER.value, "printerType ${printJob.printerType} is not supported")
            ))
        }
    }

    fun getPrintStatus(call: BarforcePrintStatusCall, callback: (BarforcePrintStatusCall.PrintStatusResult) -> Unit) {
        if(call.printerType == BarforcePrintStatusCall.PrinterType.EPSON.value) {
            try {
                // useLastPrinter may be null in a status call, and null is treated as false.
                requestNecessaryPermissions(call.printerAddress, call.useLastPrinter == true, object: BluetoothLocationPermissionCallback {
                    override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                        EpsonManager.getInstance().requestStatusCall(webView.activity, call, callback)
                    }
                })
            } catch (e: Exception) {
                EpsonManager.executeRequestStatusErrorCallback(null, null, e, callback)
            }
        } else {
            callback(BarforcePrintStatusCall.PrintStatusResult(null, null, error = BarforcePrintStatusCall.PrintStatusResult.PrintJobError(
                BarforceErrorType.BON_PRINTER.value, BarforceErrorCodesExt.EXECUTE_COMMAND_INVALID_PARAMETER.value, "printerType ${call.printerType} is not supported")))
        }
    }

    // The drawer and the configuration belong to the last printer used, so its address decides
    // whether Bluetooth permissions are needed.
    internal fun openCashDrawer(call: OpenCashDrawerCall, callback: (OpenCashDrawerCall.OpenCashDrawerResult) -> Unit) {
        // Unlike print and status, this call has no try/catch, so an EpsonException from the
        // address check reaches the caller.
        requestNecessaryPermissions(EpsonManager.getInstance().getLastPrinterAddress(), false, object : BluetoothLocationPermissionCallback {
            override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                EpsonManager.getInstance().openCashDrawer(webView.activity, callback)
            }
        })
    }

    fun setBonPrinterConfig(call: SetBonPrinterConfigCall, callback: (SetBonPrinterConfigCall.BonPrinterConfigCallResult) -> Unit) {
        requestNecessaryPermissions(EpsonManager.getInstance().getLastPrinterAddress(), false, object : BluetoothLocationPermissionCallback {
            override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                EpsonManager.getInstance().setBonPrinterConfig(webView.activity, call, callback)
            }
        })
    }

    // Bluetooth and location permissions are only requested when the printer may be reached via Bluetooth.
    @Throws(EpsonException::class)
    private fun requestNecessaryPermissions(
            printerAddress: String?,
            useLastPrinter: Boolean?,
            callback: BluetoothLocationPermissionCallback
    ) {
        // A null or empty address gives no port type. For example, a null address with
        // useLastPrinter false skips the permission request and answers Ok at once.
        val portType = if (printerAddress.isNullOrEmpty()) null else EpsonPrinterManager.extractPortType(printerAddress)
        // useLastPrinter forces the request, since the last printer's connection type is not
        // checked here.
        if (useLastPrinter == true || portType?.isAllOrBluetooth == true) {
            PermissionManager.requestBluetoothAndLocationPermissionsWithResult(webView.activity, callback = callback)
        } else {
            callback.onResponse(BluetoothLocationPermissionResultCode.Ok)
        }
    }

    // Maps chayns call ids to their handlers.
    override fun initFactory(): Map<Int, KFunction<*>> {
        // The keys are the numeric call ids a page sends; each value is a method reference bound
        // to this instance.
        return mapOf(158 to ::addPrintJob,
                164 to ::getPrintStatus,
                280 to ::openCashDrawer,
                283 to ::setBonPrinterConfig)
    }
}
