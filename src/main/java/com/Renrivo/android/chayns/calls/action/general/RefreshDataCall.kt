package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * This call is used to refresh data within chayns app
 *
 * @param type     one or a combination of [DATA_TYPE]
 * @param callback function to call once the refresh was started
 */
class RefreshDataCall : BaseChaynsCall() {
    private lateinit var callback: String
    /**
     * Defaults to 0, meaning no data type flag is set; only callback is required.
     */
    private var type = 0

    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(callback)
    }

    override fun call() {
        // The callback reports the single numeric value of each DATA_TYPE passed back.
        execute(type) { value: DATA_TYPE ->
            injectJavascript(
                callback,
                RefreshDataCallResponse(value.value)
            )
        }
    }

    /**
     * Values are powers of two so they can be OR-combined in type, e.g. LOCATION_DATA | USER_DATA
     * = 1 | 4 = 5.
     */
    enum class DATA_TYPE(val value: Int) {
        LOCATION_DATA(1),
        DEVICE_DATA(2),
        USER_DATA(4),
        TAPPS(8),
        BEACONS(16),
        CHAYNS_ID(32),
        CHAYNS_ID_CONTENT(64),
        RENEW_TOKEN(128),
    }

    data class RefreshDataCallResponse(val type: Int)
}
