/*
 * Stand-in for Play services Wallet's IsReadyToPayRequest (play-services-wallet, not served): the
 * request's JSON.
 */
package com.google.android.gms.wallet

class IsReadyToPayRequest private constructor(private val json: String) {
    fun toJson(): String = json

    companion object {
        @JvmStatic
        fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}
