/*
 * Stand-in for Google Play services Wallet's PaymentData (com.google.android.gms:play-services-wallet,
 * not served by the registry). The Google Pay sheet's result is the payment data JSON in the
 * result intent; the app hands it to the page's GOOGLEPAY_PAYMENT_REQUEST callback.
 */
package com.google.android.gms.wallet

import android.content.Intent

class PaymentData private constructor(private val json: String?) {

    fun toJson(): String? = json

    companion object {
        /** The result intent's extra that carries the payment data JSON. */
        const val EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData"

        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? =
            intent.getStringExtra(EXTRA_PAYMENT_DATA)?.let { PaymentData(it) }
    }
}
