/*
 * Opens a view identified by viewId, passing its URL, replace flag, header, shadow option and the
 * onViewChange and onBackClick handler names to execute, along with a close handler and
 * customContent. When the close handler receives a JSON string, it is parsed as
 * CloseInternalURLCallData and its data is wrapped in CloseParamsResponse before being injected
 * into callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomHeader
import com.google.gson.Gson

class OpenCommunicationViewCall : BaseChaynsCall() {

    private var header: IntercomHeader? = null
    private lateinit var viewId: String
    private var url: String? = null
    private var replace: Boolean = false
    private var shadowVisibleOnScroll: Boolean = false
    private var onViewChange: String? = null
    private var onBackClick: String? = null
    private var customContent: Any? = null
    private var callback: String? = null

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf<Any?>(viewId)
    }

    override fun call() {
        execute(viewId,
            url,
            replace,
            header,
            shadowVisibleOnScroll,
            onViewChange,
            onBackClick,
            { result: String ->
                val files = try {
                    Gson().fromJson(
                        result,
                        CloseInternalURLCall.CloseInternalURLCallData::class.java
                    )
                } catch (e: Exception) {
                    // A malformed string only prints the stack trace; files becomes null, so the
                    // page still receives a response whose closeParams is null.
                    e.printStackTrace()
                    null
                }

                injectJavascript(callback, CloseParamsResponse(files?.data))
            },
            customContent
        )
    }

    private data class CloseParamsResponse(val closeParams: Any?)

}
