package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * <pre>
 * Ruft die Daten der angegebenen Datenart ab.
 *
 * @param type Datenart, welche zurückgegeben werden soll
 * </pre>
 */
class GetSlitteDataCall : BaseChaynsCall() {
    private var type: Int? = null

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(type)
    }

    override fun call() {
        // The !! throws NullPointerException if type was never set.
        execute(type!!)
    }
}
