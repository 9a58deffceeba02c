package com.Renrivo.android.chayns.calls.action.base

/** A call number without a known call. */
open class UnknownCall : BaseChaynsCall() {
    override fun call(): Any? = throw ChaynsCallNotImplementedError(javaClass.simpleName)
}
