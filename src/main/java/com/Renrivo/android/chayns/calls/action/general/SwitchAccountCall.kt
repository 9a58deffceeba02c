package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Switches to another (guarded) account.
 *
 * @property personId Person id of the account
 * @property isIncognito Switches without showing the account's name
 */
class SwitchAccountCall : BaseChaynsCall() {
    private lateinit var personId: String
    private var isIncognito = false

    override fun filterRequiredParameters() = arrayOf(personId)

    override fun call() {
        execute(personId, isIncognito)
    }
}
