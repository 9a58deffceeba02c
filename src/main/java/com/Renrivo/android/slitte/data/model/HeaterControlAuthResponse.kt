/*
 * Gson model of a heater control authorization result, carrying a new password and a maximum heat
 * time. Its setters are private, so values come only from Gson or the secondary constructor. It
 * also defines the error kinds and the callback interface for results.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.google.gson.annotations.SerializedName

class HeaterControlAuthResponse {

    @SerializedName(value = "newPassword")
    var newPassword: String? = null
        private set

    @SerializedName(value = "maxHeatTime")
    var maxHeatTime: Int? = null
        private set

    /**
     * No-argument constructor for Gson to instantiate before filling fields.
     */
    constructor() {}

    /**
     * The heatDuration argument is stored as maxHeatTime, the name used in JSON.
     */
    constructor(newPassword: String?, heatDuration: Int?) {
        this.newPassword = newPassword
        maxHeatTime = heatDuration
    }

    override fun toString(): String {
        return "HeaterControlAuthResponse, newPassword: $newPassword, heatDuration:$maxHeatTime"
    }

    enum class ErrorType {
        UNAUTHORIZED,
        CHECK_PERMISSION_FAILED,
        UNKNOWN
    }

    interface Callback {
        /**
         * Either may receive null, so implementations must check before use.
         */
        fun onResponseReceived(authResponse: HeaterControlAuthResponse?)
        fun onError(e: HeaterControlCall.HeaterControlResult.HeaterException?)
    }
}
