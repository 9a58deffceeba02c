package com.Renrivo.android.chayns.calls.action.base

/** A call this app has no native part for; logged, not reported to the page. */
class ChaynsCallNotImplementedError(message: String?) : Throwable(message)
