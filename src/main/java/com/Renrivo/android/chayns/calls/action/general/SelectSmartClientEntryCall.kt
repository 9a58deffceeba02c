/*
 * Passes the required entry name to execute.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SelectSmartClientEntryCall : BaseChaynsCall() {
    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(entry)
    }

    override fun call() {
        execute(entry)
    }

    /** selected entry */
    private lateinit var entry: String


    /**
     * Constant names are lower-case. Nothing here checks entry against them.
     */
    enum class SmartClientEntry {
        inbox, outbox, drafts, trash, calendar
    }
}
