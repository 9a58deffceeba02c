package com.Renrivo.android.chayns.calls.action.base

import com.Renrivo.android.chayns.calls.commands.General
import com.Renrivo.android.chayns.calls.commands.Payment

/** First parse of a call: only its action number. */
open class ActionBaseCall {
    var action: Int? = null

    val actionEnum: General?
        get() = action?.let { General.getCallData(it) }

    val paymentAction: Payment?
        get() = action?.let { Payment.getCallData(it) }
}
