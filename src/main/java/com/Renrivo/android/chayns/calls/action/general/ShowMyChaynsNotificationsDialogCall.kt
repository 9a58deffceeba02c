package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * A call to open the notifications dialog of MyChayns
 *
 * @property siteId ID of the site the dialog will be opened for
 * @property locationId ID of the location the dialog will be opened for
 */
class ShowMyChaynsNotificationsDialogCall : BaseChaynsCall() {

    private lateinit var siteId: String
    private var locationId: String? = null

    internal override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(siteId)
    }

    override fun call() {
        execute(siteId, locationId)
    }
}
