/*
 * Registers a page-change listener, passing a fixed active flag and three type lists to execute
 * and injecting each result into callback. PageChangeListenerResponse wraps a numeric type, its
 * name and a Serializable PageChangeCallbackObject carrying tapp, location, URL and token details.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

import java.io.Serializable
import java.util.ArrayList

class PageChangeListenerCall : BaseChaynsCall() {

    private lateinit var callback: String
    /**
     * All three lists start empty and are private vals; no code in this class adds to them.
     */
    private val types = ArrayList<Int>()
    /**
     * active is constant, so execute always receives true here.
     */
    private val active = true
    private val addTypes = ArrayList<Int>()
    private val removeTypes = ArrayList<Int>()

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        execute(active, types, addTypes, removeTypes, { result: Any? ->
            injectJavascript(callback, result)
        })
    }

    class PageChangeListenerResponse(
        private val type: Int,
        private val typeName: String,
        private val value: PageChangeCallbackObject
    )

    class PageChangeCallbackObject(
        val types: ArrayList<Int>?,
        var tappId: Int,
        val urlParam: String?,
        var locationId: Int,
        val tappAction: String?,
        val url: String?,
        val accessToken: String?
    ) : Serializable


    enum class ChangeType(val value: Int) {
        /**
         * Codes run from 0 to 3; for example, TOKEN_CHANGE has value 3.
         */
        SELECTED_TYPES(0), TAPP_CHANGE(1), PUSH_NOTIFICATION(2), TOKEN_CHANGE(3);
    }
}
