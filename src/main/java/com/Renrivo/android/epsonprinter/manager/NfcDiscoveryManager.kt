/*
 * Provides NFC discovery for the base discovery manager's hooks. It first checks that NFC is
 * enabled, then puts the command's activity into NFC-A reader mode. Each tag read is parsed into a
 * device, which is saved as the last printer and reported through onDeviceFound. Stopping disables
 * reader mode on the activity taken from either a stop or a start command.
 */
package com.renrivo.android.epsonprinter.manager

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import com.renrivo.android.epsonprinter.command.EpsonCommand
import com.renrivo.android.epsonprinter.command.StartDiscoveryCommand
import com.renrivo.android.epsonprinter.command.StartNfcDiscoveryCommand
import com.renrivo.android.epsonprinter.command.StopNfcDiscoveryCommand
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.nativeSdk.NativeEasySelect
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.android.epsonprinter.util.EpsonSharedPrefsUtil
import com.renrivo.android.epsonprinter.util.EpsonUtil

class NfcDiscoveryManager(context: Context, epsonSharedPrefsUtil: EpsonSharedPrefsUtil) : BaseDiscoveryManager(context, epsonSharedPrefsUtil) {

    private val nativeEasySelect: NativeEasySelect = NativeEasySelect()

    override fun checkIsEnabledAndPermissionGranted(command: StartDiscoveryCommand) {
        // Only the adapter's enabled state is checked here; a disabled adapter raises
        // NFC_DISABLED.
        if (!EpsonUtil.getNfcAdapter(context).isEnabled) {
            throw EpsonException(EpsonExceptionType.NFC_DISABLED, "cannot start nfc discovery, nfc is off")
        }
    }

    override fun innerStartDiscovery(command: StartDiscoveryCommand) {
        // A start command of any other type fails this cast with a ClassCastException.
        command as StartNfcDiscoveryCommand
        EpsonUtil.getNfcAdapter(context).enableReaderMode(
            command.activity,
            { nfcTag ->
                try {
                    // Tags that parse to null are ignored. Parse exceptions are logged so reader
                    // mode stays active for later tags.
                    val device = nativeEasySelect.parseNFC(nfcTag)
                    if (device != null) {
                        // The address is saved before onDeviceFound, so getLastPrinterAddress
                        // already returns it when listeners receive the device.
                        epsonSharedPrefsUtil.saveLastPrinterAddress(device.printerAddress)
                        onDeviceFound(command, device)
                    }
                } catch (e: Exception) {
                    EpsonLog.instance?.w("EpsonLog", e, "parseNFC tag failed")
                }
            },
            NfcAdapter.FLAG_READER_NFC_A,
            null
        )
    }

    override fun innerStopDiscovery(command: EpsonCommand) {
        // Accepting the start command as well lets discovery be stopped with the command that
        // started it; any other command type raises INTERNAL_ERROR.
        val activity: Activity? = when (command) {
            is StopNfcDiscoveryCommand -> command.activity
            is StartNfcDiscoveryCommand -> command.activity
            else -> throw EpsonException(EpsonExceptionType.INTERNAL_ERROR)
        }

        EpsonUtil.getNfcAdapter(context).disableReaderMode(activity)
    }
}
