/*
 * Passes a required key, an optional object, an access mode defaulting to 0 and optional tapp ids
 * to execute in one step.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SetObjectAppCacheCall : BaseChaynsCall() {
    private lateinit var key: String
    private var `object`: Any? = null
    private var accessMode: Int = 0
    private var tappIDs: ArrayList<Int>? = null

    override fun filterRequiredParameters() = arrayOf(key)

    override fun call() {
        execute(key, `object`, accessMode, tappIDs)
    }
}
