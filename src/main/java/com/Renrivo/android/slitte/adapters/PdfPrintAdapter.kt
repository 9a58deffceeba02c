/*
 * Passes an existing file at pathName to the Android print framework unchanged. onLayout reports a
 * document with an unknown page count, and onWrite copies the file's bytes into the descriptor the
 * framework supplies.
 */
package com.Renrivo.android.slitte.adapters

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo

import java.io.File
import java.io.FileOutputStream

class PdfPrintAdapter(private val pathName: String) : PrintDocumentAdapter() {
    /**
     * The page count -1 means unknown, and the layout is reported as changed whenever the new
     * attributes differ from the old ones, including on the first call, where oldAttributes is
     * null.
     */
    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback, bundle: Bundle) {

        // Respond to cancellation request
        if (cancellationSignal!=null && cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }

        // Return print information to print framework
        PrintDocumentInfo.Builder(" file name")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(-1)
                .build()
                .also { info ->
                    // Content layout reflow is complete
                    callback.onLayoutFinished(info, newAttributes != oldAttributes)
                }
    }

    override fun onWrite(
            pages: Array<PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
    ) {
        try {
            // The whole file is streamed into the destination, whatever the requested ranges, and
            // `use` closes both streams even when the copy throws.
            File(pathName).inputStream().use { input ->
                FileOutputStream(destination.fileDescriptor).use { output ->
                    input.copyTo(output)
                }
            }

            // Cancellation is only checked once the copy has finished, so a cancelled job has
            // already received all the bytes.
            if (cancellationSignal != null && cancellationSignal.isCanceled) {
                callback.onWriteCancelled()
                return
            }

            // Reports every page as written, whatever was passed in pages.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Any exception from opening or copying ends up here, and its message can be null.
            callback.onWriteFailed(e.message)
        }
    }
}
