package com.Renrivo.android.chayns.calls.action.base

/** A call whose documented form this app does not follow. */
open class NotIdenticalToDocumentationCall : BaseChaynsCall() {
    override fun call(): Any? = throw ChaynsCallNotImplementedError(javaClass.simpleName)
}
