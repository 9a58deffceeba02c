/*
 * Turns the numeric action into a hot-card action type and passes it to execute;
 * filterRequiredParameters lists the same parsed value.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class HotCardActionsCall : BaseChaynsCall() {
    private var action: Int? = null

    enum class ActionType {
        HIDE_HOTCARDS, SHOW_HOTCARDS
    }

    private fun parseActionType(): ActionType? {
        for (t in ActionType.values()) {
            // Matches by ordinal, so 1 gives SHOW_HOTCARDS, while a null action or 5 gives null;
            // reordering the enum changes these numbers.
            if (action != null && t.ordinal == action) {
                return t
            }
        }
        return null
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(parseActionType())
    }

    override fun call() {
        execute(parseActionType())
    }
}
