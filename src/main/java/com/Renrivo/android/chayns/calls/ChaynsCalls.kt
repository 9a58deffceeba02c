package com.Renrivo.android.chayns.calls

import com.Renrivo.android.chayns.calls.data.CallTypes

/** Runs a parsed call's native part: the function registered for the action number. */
interface ChaynsCalls {
    fun executeCall(action: Int, params: Array<Any?>, callType: CallTypes): Any?
}
