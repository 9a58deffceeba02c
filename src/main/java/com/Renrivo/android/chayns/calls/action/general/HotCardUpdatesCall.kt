/*
 * Parses the numeric action into a height, app-event or status type and passes it to execute, with
 * a lambda that hands each response to injectJavascript under callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class HotCardUpdatesCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var action: Int? = null

    data class ReturnHeight(val height: Int)
    /**
     * Keeps only the ordinal, so CONTEXT_MENU_PRESSED is sent as 0; reordering EventTypes changes
     * the number sent.
     */
    class ReturnEvent(eventEnum: HotCardUpdatesCall.EventTypes) {
        val event: Int = eventEnum.ordinal
    }

    /**
     * SHOWN is sent as 0 and HIDDEN as 1.
     */
    class ReturnStatus(statusEnum: LayoutStatus) {
        val status: Int = statusEnum.ordinal
    }

    enum class ActionType {
        HEIGHT, APPEVENT, STATUS
    }

    enum class EventTypes {
        CONTEXT_MENU_PRESSED
    }

    enum class LayoutStatus {
        SHOWN, HIDDEN
    }

    private fun parseActionType(): ActionType? {
        for (t in ActionType.values()) {
            // 0, 1 and 2 give HEIGHT, APPEVENT and STATUS; a null action or 3 gives null.
            if (action != null && t.ordinal == action) {
                return t
            }
        }
        return null
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, parseActionType())
    }

    override fun call() {
        execute({ response -> injectJavascript(callback, response) }, parseActionType())
    }
}
