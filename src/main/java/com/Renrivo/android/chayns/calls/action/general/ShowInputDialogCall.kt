package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * A call to show an input dialog.
 * Takes a JSON object with the dialog properties; the result is passed to the callback.
 *
 * @property callback Full path to a callback function to return the given arguments as Json.
 * @property dialog Dialog containing various elements to customize dialog appearance.
 */
class ShowInputDialogCall : BaseChaynsCall() {

    private lateinit var callback: String
    private lateinit var dialog: ShowDialogCall.Dialog

    internal override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(dialog, callback)
    }

    override fun call() {
        execute(dialog) { dialogInput: Any? ->
            injectJavascript(
                callback,
                dialogInput
            )
        }
    }

    open class DialogInputResponse(
        val buttonType: Int,
        val text: String?
    )
}
