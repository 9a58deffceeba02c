/*
 * Runs execute with the showAppInfo flag and reports the integer status it hands back to the
 * page's callback as CheckStorageCallResponse.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class CheckStoragePermissionCall : BaseChaynsCall() {

    /**
     * Maps the names to the integer codes 1, 2 and 3; the callback sends the raw Int, not the
     * enum.
     */
    enum class STATUS_TYPE(val value: Int) {
        GRANTED(1),
        DENIED(2),
        DENIED_NEVER_ASK_AGAIN(3)
    }

    private lateinit var callback: String
    private var showAppInfo = false

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute(showAppInfo) { status: Int ->
            injectJavascript(
                callback,
                CheckStorageCallResponse(status)
            )
        }
    }

    private data class CheckStorageCallResponse(
        val status: Int
    )
}
