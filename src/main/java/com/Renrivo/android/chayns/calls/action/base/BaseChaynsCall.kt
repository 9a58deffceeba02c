package com.Renrivo.android.chayns.calls.action.base

import com.Renrivo.android.chayns.calls.ChaynsCallInterface

/**
 * A call's payload as parsed from the page's JSON. [call] runs it: it hands its fields to the
 * registered factory function via [execute] and answers the page through [injectJavascript].
 */
abstract class BaseChaynsCall {

    @Transient
    internal lateinit var handler: ChaynsCallInterface

    @Transient
    internal lateinit var chaynsCallExecute: (Array<out Any?>) -> Any?

    /** Sent by the page and echoed back with every answer. */
    protected var addJSONParam: Any? = null

    abstract fun call(): Any?

    /** Fields that must be set; a null entry (or an unset lateinit) rejects the call. */
    internal open fun filterRequiredParameters(): Array<out Any?>? = null

    /** Fields of which at least one must be set. */
    internal open fun filterOptionalRequiredParameters(): Array<Any?>? = null

    protected fun execute(vararg args: Any?): Any? = chaynsCallExecute(args)

    /** The callback goes to the handler as its last argument. */
    protected fun execute(vararg args: Any?, callback: (Any?) -> Unit): Any? =
        chaynsCallExecute(arrayOf(*args, callback))

    @JvmName("executeTyped")
    protected fun <T> execute(vararg args: Any?, callback: (T) -> Unit): Any? =
        chaynsCallExecute(arrayOf(*args, callback))

    /** The callback goes to the handler as its first argument. */
    @JvmName("executeLeading")
    protected fun execute(callback: (Any?) -> Unit, vararg args: Any?): Any? =
        chaynsCallExecute(arrayOf(callback, *args))

    @JvmName("executeLeadingTyped")
    protected fun <T> execute(callback: (T) -> Unit, vararg args: Any?): Any? =
        chaynsCallExecute(arrayOf(callback, *args))

    protected fun injectJavascript(callback: String?, retVal: Any?) =
        handler.injectJavascript(callback, retVal, addJSONParam)
}
