/*
 * Routes printer commands to one EpsonPrinterHandler per printer address. Handlers are created on
 * demand and kept in a list guarded by a shared lock object. Most commands first go through
 * getPrinterAddress, which tries the saved last address, then the command's own address, then an
 * NFC scan, and passes the result to a per-command lambda. Discovery requests are forwarded to the
 * Bluetooth and NFC discovery managers, which share one preferences helper with the handlers. A
 * receiver registered at construction disconnects Bluetooth printers when the adapter turns off,
 * and destroy clears queues, unregisters that receiver and disconnects every printer.
 */
package com.renrivo.android.epsonprinter.manager

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.renrivo.android.epsonprinter.command.CommandProgressState
import com.renrivo.android.epsonprinter.command.ConnectCommand
import com.renrivo.android.epsonprinter.command.DisconnectCommand
import com.renrivo.android.epsonprinter.command.GetStatusCommand
import com.renrivo.android.epsonprinter.command.OpenCashDrawerCommand
import com.renrivo.android.epsonprinter.command.SetPrinterSettingsCommand
import com.renrivo.android.epsonprinter.command.PrintBitmapCommand
import com.renrivo.android.epsonprinter.command.PrintHtmlCommand
import com.renrivo.android.epsonprinter.command.PrinterCommand
import com.renrivo.android.epsonprinter.command.StartBluetoothDiscoveryCommand
import com.renrivo.android.epsonprinter.command.StartNfcDiscoveryCommand
import com.renrivo.android.epsonprinter.command.StopBluetoothDiscoveryCommand
import com.renrivo.android.epsonprinter.command.StopNfcDiscoveryCommand
import com.renrivo.android.epsonprinter.enums.DiscoverFinishedReason
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.enums.PortType
import com.renrivo.android.epsonprinter.getPortTypeFromPrinterAddress
import com.renrivo.android.epsonprinter.getPrinterHandler
import com.renrivo.android.epsonprinter.interfaces.DiscoveryCallback
import com.renrivo.android.epsonprinter.interfaces.EpsonCommandCallback
import com.renrivo.android.epsonprinter.interfaces.PrinterAddressCallback
import com.renrivo.android.epsonprinter.interfaces.PrinterCommandCallback
import com.renrivo.android.epsonprinter.models.EpsonDevice
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.printer.EpsonPrinterHandler
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.android.epsonprinter.util.EpsonSharedPrefsUtil
import com.renrivo.loggerInterface.LogData

class EpsonPrinterManager(private val context: Context) {

    /**
     * One preferences helper is shared with both discovery managers and every handler. An address
     * saved during discovery (NFC saves each parsed tag) is therefore what getLastPrinterAddress
     * later returns.
     */
    private val epsonSharedPrefsUtil = EpsonSharedPrefsUtil(context)
    private val bluetoothDiscoveryManager = BluetoothDiscoveryManager(context, epsonSharedPrefsUtil)
    private val nfcDiscoveryManager = NfcDiscoveryManager(context, epsonSharedPrefsUtil)


    /**
     * Lock for printerList; every access to the list in this class happens inside synchronized on
     * this object.
     */
    private val syncPrinterList = Object()
    /**
     * Holds at most one handler per address, because lookup and add happen together under the
     * lock. Entries are never removed here, so a disconnected printer's handler stays in the list
     * and is reused on the next command for that address.
     */
    private val printerList = ArrayList<EpsonPrinterHandler>()
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                // The elvis applies before the comparison, so a null intent or a null action
                // returns without doing anything.
                if (intent?.action ?: return == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    // A missing extra yields -1, which matches no adapter state, so nothing is
                    // disconnected.
                    val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    if (state == BluetoothAdapter.STATE_OFF) {
                        EpsonLog.instance?.v("EpsonLog", "bluetooth turned off, disconnect all BT-printers...")
                        // Only handlers whose portType is BLUETOOTH are disconnected; printers on
                        // other ports stay connected.
                        disconnectAll(PortType.BLUETOOTH)
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged, so no exception escapes onReceive.
                EpsonLog.instance?.w("EpsonLog", e, "onReceive ACTION_STATE_CHANGED event failed")
            }
        }
    }

    /**
     * If registration fails the manager still works, but Bluetooth printers are no longer
     * disconnected automatically when the adapter turns off.
     */
    init {
        try {
            context.registerReceiver(
                bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
        } catch (e: Exception) {
            EpsonLog.instance?.w("EpsonLog", e, "register bluetooth receiver failed")
        }
    }

    // ------------------------------------------------------------------------------------------------
    // public methods
    // ------------------------------------------------------------------------------------------------

    fun startBluetoothDiscovery(command: StartBluetoothDiscoveryCommand) {
        bluetoothDiscoveryManager.startDiscovery(command)
    }

    fun stopBluetoothDiscovery(command: StopBluetoothDiscoveryCommand) {
        bluetoothDiscoveryManager.stopDiscovery(command)
    }

    fun startNfcDiscovery(command: StartNfcDiscoveryCommand) {
        nfcDiscoveryManager.startDiscovery(command)
    }

    fun stopNfcDiscovery(command: StopNfcDiscoveryCommand) {
        nfcDiscoveryManager.stopDiscovery(command)
    }

    /**
     * Goes through getOrCreatePrinter, so clearing an address that has no handler yet creates an
     * empty one. An empty address throws INVALID_PARAMETER, which is logged rather than rethrown.
     */
    fun clearCommandQueue(printerAddress: String) {
        try {
            getOrCreatePrinter(printerAddress).clearQueue()
        } catch (e: EpsonException) {
            EpsonLog.instance?.w("EpsonLog", e, "clearCommandQueue failed", LogData().add("printerAddress", printerAddress))
        } catch (e: Exception) {
            EpsonLog.instance?.w("EpsonLog", e, "clearCommandQueue failed", LogData().add("printerAddress", printerAddress))
        }
    }

    /**
     * Clears the discovery managers' queues first, then each handler's queue while holding the
     * list lock.
     */
    fun clearAllCommandQueues() {
        nfcDiscoveryManager.clearQueue()
        bluetoothDiscoveryManager.clearQueue()
        synchronized(syncPrinterList) {
            for (printer in printerList) {
                printer.clearQueue()
            }
        }
    }

    /**
     * Address resolution may be asynchronous: after an NFC scan the lambda runs later from the
     * discovery callback. Anything thrown inside the lambda is caught in
     * executePrinterAddressReceivedCallback and sent to command.callback.onError.
     */
    fun connect(command: ConnectCommand) {
        getPrinterAddress(command) { printerAddress ->
            getOrCreatePrinter(printerAddress).connect(command)
        }
    }

    /**
     * Uses command.printerAddress directly, with no last-address or NFC fallback. Errors go to the
     * command's callback instead of being thrown.
     */
    fun disconnect(command: DisconnectCommand) {
        try {
            getOrCreatePrinter(command.printerAddress).disconnect(command)
        } catch (e: EpsonException) {
            command.callback.onError(e)
        } catch (e: Exception) {
            command.callback.onError(EpsonException(EpsonExceptionType.INTERNAL_ERROR, cause = e))
        }
    }

    /**
     * PortType.ALL matches every handler; any other value matches only handlers with that exact
     * portType. A failure on one printer is logged and the loop moves on to the next.
     */
    fun disconnectAll(portType: PortType) {
        synchronized(syncPrinterList) {
            for (printer in printerList) {
                if (portType != PortType.ALL && printer.portType != portType) {
                    continue
                }
                try {
                    // The internal command's callback only logs, so no caller is told about
                    // progress or errors of these disconnects.
                    printer.disconnect(DisconnectCommand("", true, callback = object : EpsonCommandCallback {
                        override fun onCommandProgressChanged(progressState: CommandProgressState) {
                            EpsonLog.instance?.v("EpsonLog", "disconnectAll, onCommandProgressChanged: $progressState")
                        }

                        override fun onError(e: EpsonException) {
                            EpsonLog.instance?.w("EpsonLog", e, "disconnectAll, disconnect device failed")
                        }
                    }))
                } catch (e: Exception) {
                    EpsonLog.instance?.w("EpsonLog", e, "disconnectAll, disconnect device failed (outer exception)")
                }
            }
        }
    }

    fun printHtml(command: PrintHtmlCommand) {
        getPrinterAddress(command) { printerAddress ->
            getOrCreatePrinter(printerAddress).printHtml(command)
        }
    }

    fun printBitmap(command: PrintBitmapCommand) {
        getPrinterAddress(command) { printerAddress ->
            getOrCreatePrinter(printerAddress).printBitmap(command)
        }
    }

    /**
     * Unlike the other actions, the handler also receives the resolved address here.
     */
    fun getPrinterStatus(command: GetStatusCommand) {
        getPrinterAddress(command) { printerAddress ->
            getOrCreatePrinter(printerAddress).getStatus(command, printerAddress)
        }
    }

    fun openCashDrawer(command: OpenCashDrawerCommand) {
        getPrinterAddress(command) { printerAddress ->
            getOrCreatePrinter(printerAddress).openCashDrawer(command)
        }
    }

    fun setPrinterSettings(command: SetPrinterSettingsCommand) {
        getPrinterAddress(command) { printerAddress ->
            getOrCreatePrinter(printerAddress).setPrinterSettings(command)
        }
    }

    /**
     * Returns whatever address was last stored in preferences; the NFC discovery stores one for
     * each parsed tag.
     */
    fun getLastPrinterAddress(): String? {
        return epsonSharedPrefsUtil.getLastPrinterAddress()
    }

    fun deleteLastSavedPrinterAddress() {
        epsonSharedPrefsUtil.deleteLastPrinterAddress()
    }

    /**
     * Holds the list lock for the whole teardown. The nested calls take the same lock again, which
     * works because JVM monitors are reentrant. Each step has its own try, so a failure does not
     * skip the later steps. A second destroy makes unregisterReceiver throw, and that is only
     * logged.
     */
    fun destroy() {
        synchronized(syncPrinterList) {
            try {
                clearAllCommandQueues()
            } catch (e: Exception) {
                EpsonLog.instance?.w("EpsonLog", e, "clearAllCommandQueues()  error")
            }

            try {
                context.unregisterReceiver(bluetoothStateReceiver)
            } catch (e: Exception) {
                EpsonLog.instance?.w("EpsonLog", e, "unregisterReceiver() bluetoothStateReceiver error")
            }

            try {
                disconnectAll(PortType.ALL)
            } catch (e: Exception) {
                EpsonLog.instance?.w("EpsonLog", e, "failed to disconnectAll in destroy()")
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // private methods
    // ------------------------------------------------------------------------------------------------

    private fun getOrCreatePrinter(printerAddress: String?): EpsonPrinterHandler {
        synchronized(syncPrinterList) {
            // A null or empty address is rejected before lookup, so no handler is created with a
            // blank key.
            if (printerAddress.isNullOrEmpty()) {
                throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "getOrCreatePrinter, printerAddress is null")
            }
            // On a lookup miss a new handler is built and added inside the same lock, so two
            // threads asking for the same address get one shared handler.
            return printerList.getPrinterHandler(printerAddress) ?: EpsonPrinterHandler(epsonSharedPrefsUtil, context, printerAddress).also {
                printerList.add(it)
            }
        }
    }

    /**
     * Precedence example: useLastPrinterAddress true with saved "A" and command address "B"
     * resolves to "A". If nothing is saved it resolves to "B". If both are empty, an NFC scan
     * runs, but only when activity and nfcScanDurationMs are set; otherwise the caller gets
     * INVALID_PARAMETER and no scan starts.
     */
    private fun getPrinterAddress(command: PrinterCommand, callback: PrinterAddressCallback) {
        if (command.useLastPrinterAddress) {
            val lastAddress = getLastPrinterAddress()
            if (!lastAddress.isNullOrEmpty()) {
                executePrinterAddressReceivedCallback(command, callback, lastAddress)
                return
            }
        }

        if (!command.printerAddress.isNullOrEmpty()) {
            executePrinterAddressReceivedCallback(command, callback, command.printerAddress)
            return
        }

        if (command.activity == null) {
            command.callback.onError(
                EpsonException(EpsonExceptionType.INVALID_PARAMETER, "activtiy must not be null to start nfc discovery")
            )
            return
        }

        if (command.nfcScanDurationMs == null) {
            command.callback.onError(
                EpsonException(EpsonExceptionType.INVALID_PARAMETER, "nfcScanDurationMs must not be null to start nfc discovery")
            )
            return
        }

        // The scan's own progress is translated for the caller: STARTED becomes NFC_SCAN_STARTED,
        // and other states are only logged.
        nfcDiscoveryManager.startDiscovery(
            StartNfcDiscoveryCommand(activity = command.activity, discoveryDurationMs = command.nfcScanDurationMs!!, true, callback = object :
                DiscoveryCallback {
                override fun onDeviceFound(device: EpsonDevice) {
                    EpsonLog.instance?.v("EpsonLog", "onDeviceFound", LogData().add("device", device))
                }

                override fun onDiscoveryFinished(reason: DiscoverFinishedReason, devices: ArrayList<EpsonDevice>) {
                    EpsonLog.instance?.v("EpsonLog", "onDiscoveryFinished", LogData().add("reason", reason).add("devices", devices))
                    if (devices.size > 0) {
                        // When several devices were found, only the first one's address is used.
                        executePrinterAddressReceivedCallback(command, callback, devices[0].printerAddress!!)
                    } else {
                        command.callback.onError(EpsonException(EpsonExceptionType.NFC_DEVICE_NOT_FOUND))
                    }
                }

                override fun onCommandProgressChanged(progressState: CommandProgressState) {
                    EpsonLog.instance?.v("EpsonLog", "onCommandProgressChanged, progressState: $progressState")
                    if (progressState == CommandProgressState.STARTED) {
                        command.callback.onCommandProgressChanged(CommandProgressState.NFC_SCAN_STARTED)
                    }
                }

                override fun onError(e: EpsonException) {
                    command.callback.onError(e)
                }
            })
        )
    }

    /**
     * A null address is dropped silently. Otherwise the caller is notified of the address, then
     * PRINTER_ADDRESS_RECEIVED is reported, and only then does the action run. Any exception goes
     * to onError: an EpsonException is passed as is, and anything else (including a failed cast of
     * the callback) is wrapped as INTERNAL_ERROR.
     */
    private fun executePrinterAddressReceivedCallback(command: PrinterCommand, callback: PrinterAddressCallback, printerAddress: String?) {
        if (printerAddress == null) {
            return
        }
        try {
            (command.callback as PrinterCommandCallback).onPrinterAddressReceived(printerAddress)
            command.callback.onCommandProgressChanged(CommandProgressState.PRINTER_ADDRESS_RECEIVED)
            callback.onPrinterAddressReceived(printerAddress)
        } catch (e: EpsonException) {
            command.callback.onError(e)
        } catch (e: Exception) {
            command.callback.onError(EpsonException(EpsonExceptionType.INTERNAL_ERROR, cause = e))
        }
    }

    companion object {

        // ------------------------------------------------------------------------------------------------
        // static methods
        // ------------------------------------------------------------------------------------------------

        fun extractPortType(printerAddress: String): PortType {
            // Delegates to the String extension, so port type is derived only from the address
            // text.
            return printerAddress.getPortTypeFromPrinterAddress()
        }

        fun getPaperWidthPx(): Int {
            // Fixed value, independent of which printer is connected or its settings.
            return 390
        }

    }
}
