package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Stores one app setting as a key/value pair.
 */
class SetAppSettingsCall : BaseChaynsCall() {
    private lateinit var key: String
    private lateinit var value: String

    override fun filterRequiredParameters() = arrayOf(key, value)

    override fun call() {
        execute(key, value)
    }
}
