package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Opens the phone's settings.
 */
class OpenPhoneSettingsCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
