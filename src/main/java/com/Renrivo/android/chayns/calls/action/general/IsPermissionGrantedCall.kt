/*
 * Turns a permission ordinal into a PERMISSIONS value, passes it to execute and forwards each
 * response to injectJavascript under callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.google.gson.annotations.SerializedName

class IsPermissionGrantedCall : BaseChaynsCall() {
    private lateinit var callback: String
    private val permission: Int = PERMISSIONS.LOCATION.ordinal

    /**
     * SerializedName makes Gson use the JSON keys enabled and activated, whatever the Kotlin
     * property names are.
     */
    data class IsPermissionGrantedCallResponse(
            @SerializedName("enabled")
            val isEnabled: Boolean,
            @SerializedName("activated")
            val isActivated: Boolean)

    enum class PERMISSIONS {
        LOCATION, BLUETOOTH
    }

    /**
     * Matches by ordinal: 0 gives LOCATION, 1 gives BLUETOOTH, and any other value gives null.
     */
    private fun parsePermissionType(): PERMISSIONS? {
        for (t in PERMISSIONS.values()) {
            if (t.ordinal == permission) {
                return t
            }
        }
        return null
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        execute(parsePermissionType()) { response ->
            injectJavascript(callback, response)
        }
    }
}
