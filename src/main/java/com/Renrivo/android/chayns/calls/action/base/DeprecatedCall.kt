package com.Renrivo.android.chayns.calls.action.base

/** A call number that is no longer in use. */
open class DeprecatedCall : BaseChaynsCall() {
    override fun call(): Any? = throw ChaynsCallNotImplementedError(javaClass.simpleName)
}
