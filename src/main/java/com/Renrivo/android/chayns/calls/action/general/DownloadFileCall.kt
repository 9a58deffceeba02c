package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Downloads a file, given by url or by file id.
 *
 * @property url Url of the file
 * @property mimeType Mime type of the file
 * @property fileName Name to store the file under
 * @property open Opens the file after the download
 * @property fileId Id of a stored file, used instead of the url
 * @property useDev Loads a file id from the development system
 */
class DownloadFileCall : BaseChaynsCall() {
    private var url: String? = null
    private var mimeType: String? = null
    private var fileName: String? = null
    private var open = false
    private var fileId: String? = null
    private var useDev = false

    override fun filterOptionalRequiredParameters() = arrayOf<Any?>(url, fileId)

    override fun call() {
        execute(url, mimeType, fileName, open, fileId, useDev)
    }
}
