/*
 * Helpers for the Epson printer code: fetching a page as text, padding HTML, checking Bluetooth
 * state and runtime permissions, reading the port type from a printer address, sleeping and
 * getting the NFC adapter. Failures surface as EpsonException with an EpsonExceptionType. The only
 * shared state is the cached NFC adapter, guarded by its own lock.
 */
package com.renrivo.android.epsonprinter.util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import androidx.core.app.ActivityCompat
import com.renrivo.android.epsonprinter.printerModelSeparator
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.enums.PortType
import com.renrivo.android.epsonprinter.enums.PrintCallbackCode
import com.renrivo.android.epsonprinter.interfaces.NativePrintBitmapCallback
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.models.EpsonPrinterStatus
import com.renrivo.android.epsonprinter.util.EpsonLog.Companion.TAG
import com.renrivo.loggerInterface.LogData
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

internal object EpsonUtil {
    private var nfcAdapter: NfcAdapter? = null
    private val syncNfcAdapter = Any()

    /**
     * Reads the response line by line and appends each line without its line break, so lines "a"
     * and "b" come back as "ab". Any failure, from a malformed URL to a read error, is rethrown as
     * DOWNLOAD_HTML_FAILED with the original exception as cause.
     */
    fun downloadHtml(url: String): String {
        val result = StringBuilder()
        var url2: URL? = null
        var inputStream: BufferedReader? = null
        try {
            url2 = URL(url)
            inputStream = BufferedReader(InputStreamReader(url2.openStream()))
            var line: String?
            while (inputStream.readLine().also { line = it } != null) result.append(line)
            EpsonLog.getInstance()?.v(TAG, "downloadHtml done, url: $url2, content: $result")
        } catch (e: Exception) {
            // Failed
            throw EpsonException(
                EpsonExceptionType.DOWNLOAD_HTML_FAILED,
                "downloadHtml failed",
                LogData().add("url", url),
                e
            )
        } finally {
            // A failed close is only logged, so it never replaces the downloaded result or the
            // exception already thrown from the try block.
            try {
                inputStream?.close()
            } catch (closeException: Exception) {
                EpsonLog.getInstance()?.w(TAG, closeException, "downloadHtml, inputStream close failed")
            }
        }
        return result.toString()
    }

    /**
     * Appends an empty div whose bottom margin adds the space; pixel 30 gives a trailing div
     * styled margin-bottom:30px. The value is not checked, so zero or negative numbers are written
     * as given.
     */
    fun addMarginBottomToHtml(html: String, pixel: Int): String {
        val margin = pixel.toString()
        return html + "<div style=\"margin-bottom:" + margin + "px\"></div>"
    }

    fun isBluetoothActivated(): Boolean {
        // A null default adapter means the device has no Bluetooth, reported as
        // BLUETOOTH_NOT_SUPPORTED rather than as Bluetooth being off.
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw EpsonException(EpsonExceptionType.BLUETOOTH_NOT_SUPPORTED, "BluetoothAdapter.getDefaultAdapter() is null")

        return mBluetoothAdapter.isEnabled
    }

    private fun checkBluetoothActivated() {
        if (!isBluetoothActivated()) {
            throw EpsonException(EpsonExceptionType.BLUETOOTH_OFF, "bluetooth is off")
        }
    }

    fun Context.checkPermissionGranted(permission: String) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // We always have access on lower Android versions, since permissions are granted on installation
            return
        }

        if ((permission == Manifest.permission.BLUETOOTH_SCAN || permission == Manifest.permission.BLUETOOTH_CONNECT) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Bluetooth permission are only available since Android 12
            return
        }

        // The first missing permission ends the check with PERMISSION_NOT_GRANTED naming that
        // permission.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            throw EpsonException(
                EpsonExceptionType.PERMISSION_NOT_GRANTED,
                "permission not granted",
                LogData()
                    .add("permission", permission),
            )
        }
    }

    internal fun Context.checkPermissionsGranted(permissions: Array<String>) {
        // Because the first failure throws, the remaining permissions are not checked and only one
        // missing permission is reported.
        permissions.forEach {
            checkPermissionGranted(it)
        }
    }

    fun Context.checkBluetoothPermissionsForEpsonPrinter() {
        checkPermissionsGranted(getRequiredBluetoothPermissionsForEpsonPrinter())
    }

    fun Context.checkBluetoothActivatedAndPermissions() {
        // Bluetooth state is checked first, so with Bluetooth off no permission is examined.
        checkBluetoothActivated()
        checkBluetoothPermissionsForEpsonPrinter()
    }

    /**
     * API 22 and lower yields an empty array, API 23 to 30 the four legacy Bluetooth and location
     * permissions, API 31 and up those four plus BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
     */
    fun getRequiredBluetoothPermissionsForEpsonPrinter(): Array<String> {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // We always have access on lower Android versions, since permissions are granted on installation
            return arrayOf()
        }

        var permissions = arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // Arrays are fixed-size, so += builds a new array each time, which is why permissions is a
        // var.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions += Manifest.permission.BLUETOOTH_SCAN
            permissions += Manifest.permission.BLUETOOTH_CONNECT
        }
        return permissions
    }

    /**
     * Takes the text between the first and any second printerModelSeparator and converts it with
     * PortType's toPortType; an address without the separator fails with INVALID_PARAMETER.
     */
    fun extractPortTypeFromPrinterAddress(printerAddress: String): PortType {
        if (printerAddress.contains(printerModelSeparator)) {
            val split = printerAddress.split(printerModelSeparator)
            if (split.size > 1) {
                // Valid input
                return with(PortType) { split[1].toPortType() }
            }
        }
        // Handle exception
        throw EpsonException(
            EpsonExceptionType.INVALID_PARAMETER,
            "port type missing in printer address",
            LogData()
                .add("portType", printerAddress),
        )
    }

    /**
     * @param durationMs  duration in milliseconds
     */
    fun sleep(durationMs: Int) {
        val sleepTime = durationMs.toLong()
        try {
            // An interruption ends the wait early; the exception is only printed and the method
            // returns normally.
            Thread.sleep(sleepTime)
        } catch (exception: InterruptedException) {
            exception.printStackTrace()
        }
    }

    /**
     * @throws EpsonException if the device is not able to support nfc
     */
    @Throws(EpsonException::class)
    internal fun getNfcAdapter(context: Context): NfcAdapter {
        // The adapter is cached after the first success; a null result is not cached, so each
        // later call asks the system again and throws NFC_NOT_SUPPORTED again.
        synchronized(syncNfcAdapter) {
            if (nfcAdapter == null) {
                val temp = NfcAdapter.getDefaultAdapter(context)
                if (temp != null) {
                    // success
                    nfcAdapter = temp
                } else {
                    // failed
                    throw EpsonException(EpsonExceptionType.NFC_NOT_SUPPORTED, "nfcAdapter is null")
                }
            }
            return nfcAdapter!!
        }
    }

    internal fun getDummyPrintCallback(): NativePrintBitmapCallback {
        // Returns a new callback on each call that ignores every result.
        return object : NativePrintBitmapCallback {
            override fun onPrintResultReceived(
                code: PrintCallbackCode?,
                status: EpsonPrinterStatus?,
                printJobId: String?
            ) {
                // Dummy implementation, do nothing
            }
        }
    }
}
