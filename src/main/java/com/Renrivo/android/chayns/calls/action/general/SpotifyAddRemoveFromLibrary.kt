/*
 * Passes the required list of items to execute, along with a removeFromLibrary flag that defaults
 * to false.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SpotifyAddRemoveFromLibrary : BaseChaynsCall() {
    private lateinit var items: ArrayList<String>
    private var removeFromLibrary = false

    override fun call() {
        execute(removeFromLibrary, items)
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(items)
    }
}
