/*
 * Gson model of a bike control authorization result: booking end, bike type, key and user key id.
 * The private setters leave Gson and the secondary constructor as the only sources of values. The
 * class also defines the error kinds and the callback through which results are delivered.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.google.gson.annotations.SerializedName

class BikeControlAuthResponse {

    /**
     * When null, BikeBookingCacheEntry falls back to BikeCachingFactory's default expiry.
     */
    @SerializedName(value = "bookingEndTimestamp")
    var bookingEndTimestamp: Long? = null
    private set

    @SerializedName(value = "bikeType")
    var bikeType: Int = 0
    private set

    @SerializedName(value = "bikeKey")
    var bikeKey: String? = null
    private set

    @SerializedName(value = "bikeUserKeyId")
    var bikeUserKeyId: Int? = null
    private set

    /**
     * No-argument constructor for Gson to instantiate before filling fields.
     */
    constructor() {}

    /**
     * bookingEndTimestamp stays null here, so cache entries built from such a response use the
     * default expiry.
     */
    constructor(bikeType: Int, bikeKey: String?, bikeUserKeyId: Int?) {
        this.bikeType = bikeType
        this.bikeKey = bikeKey
        this.bikeUserKeyId = bikeUserKeyId
    }

    override fun toString(): String {
        return "BikeControlAuthResponse, bikeType: $bikeType, bikeKey:$bikeKey, bikeUserKeyId:$bikeUserKeyId, bookingEndTimestamp: $bookingEndTimestamp"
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
        fun onResponseReceived(authResponse: BikeControlAuthResponse?)
        fun onError(e: BikeControlCall.BikeControlCallResult.BikeException?)
    }
}
