package com.Renrivo.android.chayns.calls.processing

import com.Renrivo.android.chayns.calls.action.base.RegisterErrorListenerCall

/** A call that can't run; reported to the page's error listener with [errorCode] (an ErrorCodes ordinal). */
class ChaynsCallException(
    message: String?,
    code: RegisterErrorListenerCall.ErrorCodes,
    val call: Int = -1
) : Exception(message) {
    val errorCode: Int? = code.ordinal
}
