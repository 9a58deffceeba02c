/*
 * Stand-in for the login SDK's decoded web token (SDK not served): the claims of a token's
 * payload (the middle, base64url part of "header.payload.signature").
 */
package com.Renrivo.android.sdk.login.tobit.models

import com.google.gson.annotations.SerializedName

class WebTokenData {
    @SerializedName("PersonID")
    var personId: String? = null

    @SerializedName("FirstName")
    var firstName: String? = null

    @SerializedName("LastName")
    var lastName: String? = null

    @SerializedName("TobitUserID")
    var tobitUserId: Int? = null

    /** Expiry in seconds since the epoch. */
    @SerializedName("exp")
    var expires: Long = 0

    /** Issue time in seconds since the epoch. */
    @SerializedName("iat")
    var issuedAt: Long = 0
}
