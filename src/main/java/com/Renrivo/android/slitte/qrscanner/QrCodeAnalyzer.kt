/*
 * Runs ML Kit barcode detection on CameraX frames and on already opened images, and hands each
 * decoded raw value to one listener. The constructor and setCodeType turn a code type plus
 * optional format ordinals into a scanner client. getPossibleCodeFormats and
 * toIntArrayWithoutFirstEntry build that client's format list. analyze and processImageFile then
 * share whichever client is current. Camera results are delivered on the supplied executor, while
 * image file results also open a "no code found" web dialog when nothing is detected.
 */
package com.Renrivo.android.slitte.qrscanner

import android.annotation.SuppressLint
import android.app.Activity
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.Renrivo.android.chayns.calls.action.general.QRScanCall.BarcodeFormat
import com.Renrivo.android.chayns.calls.action.general.QRScanCall.CodeType
import com.Renrivo.android.helpers.webdialog.WebDialogAndroidBridge
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.qrscanner.utils.getScaledImageInput
import com.Renrivo.android.slitte.util.TextStrings
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogstashData
import java.util.concurrent.Executor

/**
 * CameraX image analyzer that reads QR codes and barcodes from camera frames or image files
 * with the ML Kit barcode scanner.
 */
class QrCodeAnalyzer(
    _qrCodeListener: (String) -> Unit,
    codeType: CodeType,
    _codeFormats: IntArray?,
    private val ownExecutor: Executor
) : ImageAnalysis.Analyzer {

    /**
     * Listener called with the raw value of every code that has been found
     */
    private var qrCodeListener: ((String) -> Unit)? = null
    /**
     * Replaced by setCodeType whenever the format set changes; both analyze and processImageFile
     * read the current value at call time.
     */
    private lateinit var scanner: BarcodeScanner
    /**
     * Starts as null so that the setCodeType call in init always sees a changed type and builds
     * the first configured client.
     */
    private var currentCodeType: CodeType? = null
    private var codeFormats: IntArray? = null
    /**
     * Read again for every frame, so a change made from outside applies from the next analyzed
     * frame on; 1.0 means the frame is used unscaled.
     */
    var zoomFactor = 1.0f

    init {
        qrCodeListener = _qrCodeListener
        // The lateinit scanner must hold a client before setCodeType runs, because setCodeType
        // reads it as the previous client and closes it.
        scanner = BarcodeScanning.getClient()
        zoomFactor = 1.0f
        setCodeType(codeType, _codeFormats, false)
    }

    /**
     * Scans a camera frame for codes and closes the frame afterwards
     */
    @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // Frames without a backing media image are skipped and nothing is scanned.
        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            val rotation = imageProxy.imageInfo.rotationDegrees

            // When zoomed, the scaled input is tried first, and the unscaled frame is used if
            // getScaledImageInput returns null.
            val image = if (zoomFactor != 1.0f) {
                imageProxy.getScaledImageInput(zoomFactor)
                    ?: InputImage.fromMediaImage(mediaImage, rotation)
            } else {
                InputImage.fromMediaImage(mediaImage, rotation)
            }

            // Every detected code of the frame reaches the listener, and a null raw value is
            // passed on as an empty string.
            scanner.process(image)
                .addOnSuccessListener(ownExecutor) { codes ->
                    codes.forEach { code ->
                        qrCodeListener?.invoke(code.rawValue ?: "")
                    }
                }
                .addOnFailureListener(ownExecutor) { e ->
                    Log.e(TAG, e, "Failed to process scanner image")
                }
                .addOnCompleteListener(ownExecutor) {
                    // Closing in the complete listener runs after success or failure, which
                    // releases the frame so CameraX can deliver the next one.
                    imageProxy.close()
                }
        }
    }

    /**
     * Rebuilds the scanner only when forced, when the code type differs, or when formatChanged
     * reports a different format set; otherwise the current client is kept.
     */
    fun setCodeType(
        codeType: CodeType = CodeType.QR,
        newCodeFormats: IntArray?,
        forced: Boolean
    ) {
        if (forced || currentCodeType != codeType || formatChanged(newCodeFormats)) {
            currentCodeType = codeType
            codeFormats = newCodeFormats

            val options = BarcodeScannerOptions.Builder()
                .let { builder ->
                    val possibleFormats = getPossibleCodeFormats(currentCodeType!!, codeFormats)
                    // ML Kit takes the first format separately and the rest as varargs, so the
                    // list is split. For example, [QR_CODE, AZTEC] becomes QR_CODE plus [AZTEC].
                    builder.setBarcodeFormats(
                        possibleFormats[0],
                        *toIntArrayWithoutFirstEntry(possibleFormats)
                    )
                    builder.build()
                }
            // The new client is created before the old one is closed, so the field never points at
            // a closed client.
            val previousScanner = scanner
            scanner = BarcodeScanning.getClient(options)
            previousScanner.close()
        }
    }

    /**
     * Compares the stored and new arrays as sets of values without regard to order. For example,
     * [1, 2] against [2, 1] gives false, while null against [1] gives true.
     */
    private fun formatChanged(newCodeFormats: IntArray?): Boolean {
        return when {
            codeFormats == null && newCodeFormats == null -> false
            codeFormats == null || newCodeFormats == null -> true
            codeFormats!!.size != newCodeFormats.size -> true
            else -> codeFormats!!.any { !newCodeFormats.contains(it) }
        }
    }

    /**
     * Maps BarcodeFormat ordinals to ML Kit format constants and keeps only those that match the
     * code type. BARCODE keeps linear formats, QR keeps QR_CODE and AZTEC, and ALL keeps both
     * groups.
     */
    private fun getPossibleCodeFormats(codeType: CodeType, codeFormats: IntArray?): List<Int> {
        val result = mutableListOf<Int>()
        // A null or empty array skips the mapping, and the result then comes only from the
        // fallback below.
        if (codeFormats?.isNotEmpty() == true) {
            for (codeFormat in codeFormats) {
                if (codeType == CodeType.BARCODE || codeType == CodeType.ALL) {
                    when {
                        codeFormat == BarcodeFormat.CODABAR.ordinal -> {
                            result.add(Barcode.FORMAT_CODABAR)
                        }
                        codeFormat == BarcodeFormat.CODE_39.ordinal -> {
                            result.add(Barcode.FORMAT_CODE_39)
                        }
                        codeFormat == BarcodeFormat.CODE_93.ordinal -> {
                            result.add(Barcode.FORMAT_CODE_93)
                        }
                        codeFormat == BarcodeFormat.CODE_128.ordinal -> {
                            result.add(Barcode.FORMAT_CODE_128)
                        }
                        codeFormat == BarcodeFormat.EAN_8.ordinal -> {
                            result.add(Barcode.FORMAT_EAN_8)
                        }
                        codeFormat == BarcodeFormat.EAN_13.ordinal -> {
                            result.add(Barcode.FORMAT_EAN_13)
                        }
                        codeFormat == BarcodeFormat.ITF.ordinal -> {
                            result.add(Barcode.FORMAT_ITF)
                        }
                        codeFormat == BarcodeFormat.UPC_A.ordinal -> {
                            result.add(Barcode.FORMAT_UPC_A)
                        }
                        codeFormat == BarcodeFormat.UPC_E.ordinal -> {
                            result.add(Barcode.FORMAT_UPC_E)
                        }
                    }
                }
                if (codeType == CodeType.QR || codeType == CodeType.ALL) {
                    when {
                        codeFormat == BarcodeFormat.QR_CODE.ordinal -> {
                            result.add(Barcode.FORMAT_QR_CODE)
                        }
                        codeFormat == BarcodeFormat.AZTEC.ordinal -> {
                            result.add(Barcode.FORMAT_AZTEC)
                        }
                    }
                }
            }
        }

        // The fallback also applies when none of the given formats matches the type. For example,
        // QR with only the EAN_13 ordinal maps nothing, so the result becomes QR_CODE and AZTEC.
        if (result.size <= 0) {
            when (codeType) {
                CodeType.BARCODE -> {
                    result.add(Barcode.FORMAT_CODABAR)
                    result.add(Barcode.FORMAT_CODE_39)
                    result.add(Barcode.FORMAT_CODE_93)
                    result.add(Barcode.FORMAT_CODE_128)
                    result.add(Barcode.FORMAT_EAN_8)
                    result.add(Barcode.FORMAT_EAN_13)
                    result.add(Barcode.FORMAT_ITF)
                    result.add(Barcode.FORMAT_UPC_A)
                    result.add(Barcode.FORMAT_UPC_E)
                }
                CodeType.ALL -> {
                    // For ALL, the single value 0 is used as is.
                    result.add(0)
                }
                else -> {
                    result.add(Barcode.FORMAT_QR_CODE)
                    result.add(Barcode.FORMAT_AZTEC)
                }
            }
        }
        return result
    }

    /**
     * Returns every entry after the first. For example, [a, b, c] gives [b, c], and a list of size
     * 0 or 1 gives an empty array.
     */
    private fun toIntArrayWithoutFirstEntry(list: List<Int>): IntArray {
        if (list.size <= 1) {
            return intArrayOf()
        }

        return IntArray(list.size - 1) { index ->
            list[index + 1]
        }
    }

    /**
     * Extracts info from the InputImage of an opened image file.
     */
    fun processImageFile(imageFile: InputImage, activity: Activity) {
        val image = imageFile.mediaImage
        // A missing person id is logged as the text "null".
        val logData = LogstashData()
            .setPersonId(LoginManager.getInstance().currentPersonId ?: "null")

        // The same HTML message is shown for an empty result and for a failed scan.
        val dialogText = "<html>" +
                "<style>" +
                "@keyframes checkmark { " +
                "0% { " +
                "stroke-dashoffset: 50px " +
                "} " +
                "100% { " +
                "stroke-dashoffset: 0 " +
                "} " +
                "} " +
                "@keyframes checkmark-circle { " +
                "0% { " +
                "stroke-dashoffset: 240px " +
                "} " +
                "100% { " +
                "stroke-dashoffset: 480px " +
                "} " +
                "} " +
                "</style>" +
                " <svg xmlns='http://www.w3.org/2000/svg' width='72px' height='72px' style='display: block; margin: auto;'> " +
                "<g fill='none' stroke='#AE0000' stroke-width='3'>" +
                " <circle cx='36' cy='36' r='34' style='stroke-dasharray:240px, 240px; stroke-dashoffset: 480px; animation: checkmark-circle 0.6s ease-in-out backwards;'></circle> " +
                "<path d='M23.28,48.7L48.72,23.3' style='stroke-dasharray: 50, 50; animation: checkmark 0.25s ease-in-out 0.7s backwards;' transform='translate(0 0)'></path> " +
                "<path d='M23.28,23.3L48.72,48.7' style='stroke-dasharray: 50, 50; animation: checkmark 0.25s ease-in-out 0.7s backwards;' transform='translate(0 0)'></path> " +
                "</g> " +
                "</svg>" +
                "<p style='text-align: center; margin-top: 15px;'>" + TextStrings.QRScanner.Scan.noCodeFound + "</p></html>"

        // No executor is given here, so these listeners run on the Task default thread, unlike the
        // camera path.
        scanner.process(imageFile)
            .addOnSuccessListener { barcodes ->
                if (barcodes.isNotEmpty()) {
                    // Only the first detected code is delivered, while analyze delivers every code
                    // in the frame.
                    qrCodeListener?.invoke(barcodes[0].rawValue ?: "")
                    Log.i("processImageFile", "QR code found in the image file: ${barcodes[0].rawValue}", logData)
                } else {
                    // The dialog has an OK button, and its callback closes the dialog when the
                    // button is confirmed.
                    WebDialogUtil.createConfirmWebDialog(
                        activity, "", dialogText, TextStrings.General.ok, null,
                        ProcessImageFileEmptyCallback(), null
                    )
                    Log.w("processImageFile", "Scan succeeded but barcodes array is empty", logData)
                }
            }
            .addOnFailureListener { exception ->
                WebDialogUtil.createConfirmWebDialog(
                    activity, "", dialogText, TextStrings.General.ok, null,
                    ProcessImageFileFailureCallback(), null
                )
                Log.w("processImageFile", exception, "Could not detect code in the image", logData)
            }
            .addOnCompleteListener {
            }
    }

    /**
     * Confirming closes the web dialog, and closing by other means needs no further action.
     */
    private class ProcessImageFileEmptyCallback : OnConfirmDialogResultCallback {
        override fun closed() {
            // No op
        }

        override fun confirm(webDialogAndroidBridge: WebDialogAndroidBridge) {
            webDialogAndroidBridge.closeWebDialog()
        }
    }

    /**
     * Behaves the same as the empty-result callback but is attached to the failed-scan dialog.
     */
    private class ProcessImageFileFailureCallback : OnConfirmDialogResultCallback {
        override fun closed() {
            // No op
        }

        override fun confirm(webDialogAndroidBridge: WebDialogAndroidBridge) {
            webDialogAndroidBridge.closeWebDialog()
        }
    }

    companion object {
        /**
         * Used as the log tag for frame processing failures in analyze.
         */
        private val TAG = QrCodeAnalyzer::class.java.name
    }
}
