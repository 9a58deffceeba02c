/*
 * Starts a document scan and sends its result back to a JavaScript callback. The optional
 * DirectExportDto is copied into a DirectExport carrying the same type, and the scan result is
 * passed with callback to injectJavascript.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ScanDocumentCall : BaseChaynsCall() {

    var uploadToPrivateChaynsSpace: Boolean = false
    var callback: String? = null
        private set
    var directExport: DirectExportDto? = null

    override fun call() {
        // A null directExport passes null rather than a DirectExport.
        execute(uploadToPrivateChaynsSpace, directExport?.let {
            DirectExport(it.type)
        }, { response: Any? ->
            injectJavascript(callback, response)
        })
    }

    data class DirectExport(
        val type: Int
    )

    data class DirectExportDto(
        val type: Int
    )

    /**
     * Named constants for the type field. Nothing shown checks type against them.
     */
    object ExportTypes {
        const val BASE64 = 1
        const val IMAGE_SERVICE_V2 = 2
    }
}
