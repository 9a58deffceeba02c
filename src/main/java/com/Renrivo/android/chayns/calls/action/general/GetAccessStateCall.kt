/*
 * Requests access state for the names in fields (empty by default) and injects the result into the
 * JavaScript callback; nested enums fix integer status codes.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class GetAccessStateCall : BaseChaynsCall() {
    lateinit var callback: String
    var fields: List<String> = ArrayList()

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        // An empty callback name returns before execute.
        if (callback.isEmpty()) return
        execute(fields, { result: Any? ->
            injectJavascript(callback, result)
        })
    }

    class AccessStateResult(var deviceStatus: HashMap<String, Int>, var permissionStatus: HashMap<String, Int>)

    /**
     * Codes start at 1 with -1 for ERROR; 0 is unused.
     */
    enum class DeviceStatus(val value: Int) {
        ERROR(-1),
        DISABLED(1),
        ENABLED(2),
        NO_PERMISSION(3),
        NOT_AVAILABLE(4)
    }

    enum class PermissionStatus(val value: Int) {
        ERROR(-1),
        NOT_GRANTED(1),
        GRANTED(2),
        CAN_NOT_REQUEST(3),
        SHOULD_NOT_REQUEST(4)
    }
}
