package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Switches to one of the person's accounts, or to the incognito account.
 */
class SwitchAccountCall : BaseChaynsCall() {
    private lateinit var personId: String
    private var isIncognito: Boolean? = null

    override fun filterRequiredParameters(): Array<out Any?> = arrayOf(personId)

    override fun call() = execute(personId, isIncognito ?: false)
}
