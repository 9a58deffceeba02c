package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Opens the smart client of a site, optionally at a folder or mail.
 */
class SelectSmartClientCall : BaseChaynsCall() {
    private lateinit var siteId: String
    private var folderId: String? = null
    private var mailId: String? = null
    private var type: String? = null

    override fun filterRequiredParameters() = arrayOf(siteId)

    override fun call() {
        execute(siteId, folderId, mailId, type)
    }
}
