/*
 * Passes the filter string to execute and injects whatever parameters reach the lambda into the
 * JavaScript callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class AddErrorListenerCall : BaseChaynsCall() {

    private lateinit var filter: String
    private lateinit var callback : String


    override fun filterRequiredParameters(): Array<out Any?> {
        // Both fields are lateinit, so reading either one unassigned throws here.
        return arrayOf(callback, filter)
    }

    override fun call() {

        execute(filter, { parameters: Any? ->

            injectJavascript(callback , parameters)
        })
    }

    class AddErrorListenerCallResponse internal constructor(private val lineno: Int, private val colno: Int, private val filename: String, private val message: String)
}
