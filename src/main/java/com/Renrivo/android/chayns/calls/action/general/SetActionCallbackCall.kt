package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Registers the callback for one kind of app action.
 *
 * @property actionType Ordinal of [ActionTypes]
 */
class SetActionCallbackCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var actionType: Int? = null

    private fun parseActionType(): ActionTypes? =
        ActionTypes.values().firstOrNull { it.ordinal == actionType }

    override fun filterRequiredParameters() = arrayOf<Any?>(callback, parseActionType())

    override fun call() {
        // The handler takes the callback first.
        execute({ action: Any? -> injectJavascript(callback, action) }, parseActionType())
    }

    enum class ActionTypes {
        TAPP_ACTION,
        NAVIGATION
    }
}
