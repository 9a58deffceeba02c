package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

import java.io.Serializable

/**
 * API function that asks the user if TobitAccess is allowed to fetch the current location.
 *
 * ### Parameters
 * * cb: Callback function that receives a GeoLocation:
 * ```
 * data class GeoLocation {
 *     latitude: Double
 *     longitude: Double
 *     speed: Float
 *     code: Int?
 * }
 * ```
 * * permanent: boolean if the function keeps being executed after panning away from TobitAccess
 *
 *
 * ### Example JSON
 *
 * * Get GeoLocation to own function:
 *
 * ```
 * location.requestGeoLocation("NameSpace.functionName", permanent);
 * ```
 *
 * * Get GeoLocation to global function:
 *
 * ```
 * location.requestGeoLocation("functionName", permanent);
 * ```
 *
 * * Get GeoLocation to anonymous function:
 *
 * ```
 * location.requestGeoLocation(function(location) {
 * 	console.log(location);
 * }, permanent);
 * ```
 *
 */
class RequestGeoLocationCall : BaseChaynsCall() {

    private var callback: String? = null
    /**
     * False unless the request sets it.
     */
    private var permanent: Boolean = false

    override fun call() {
        // Without a callback, null is passed in place of a handler, so no location is forwarded to
        // script.
        execute(
            permanent,
            if (callback != null) { location: Any? -> injectJavascript(callback, location) } else null
        )
    }

    /**
     * Speed defaults to -1 and code to null when the caller leaves them out. Serializable lets
     * instances go through Java serialization.
     */
    data class GeoLocation(
        var latitude: Double,
        var longitude: Double,
        var speed: Float = -1f,
        var code: Int? = null
    ) : Serializable
}
