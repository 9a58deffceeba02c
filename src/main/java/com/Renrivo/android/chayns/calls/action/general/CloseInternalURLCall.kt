/*
 * Closes an internally opened URL by wrapping at most one close value in CloseInternalURLCallData,
 * always passing animate as true.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class CloseInternalURLCall : BaseChaynsCall() {
    private val animate = true

    private var closeParams : Any? = null
    private var closeParam : Any? = null

    override fun call() {
        // closeParam wins when both are present, e.g. closeParam "a" with closeParams [1] sends
        // "a"; with neither, the wrapper carries null data.
        if (closeParam == null && closeParams == null) {
            val closeData = CloseInternalURLCallData(null)
            execute(closeData, animate)

        } else if (closeParam != null) {
            val closeData = CloseInternalURLCallData(closeParam)
            execute(closeData, animate)
        } else {
            val closeData = CloseInternalURLCallData(closeParams)
            execute(closeData, animate)
        }
    }

    class CloseInternalURLCallData (data: Any?){
        val data = data;
    }
}
