package com.Renrivo.android.chayns.calls.action.base

/** A call that exists only on other platforms. */
open class AndroidNotSupportedCall : BaseChaynsCall() {
    override fun call(): Any? = throw ChaynsCallNotImplementedError(javaClass.simpleName)
}
