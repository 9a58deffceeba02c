/*
 * Stand-in for the Google Pay sheet that Play services shows for a payment (play-services-wallet,
 * not served). No card can be chosen on this host: the sheet closes cancelled. Only a test's own
 * call (payNextWith) makes the next sheet return that payment data as paid.
 */
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class PaymentSheetActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val paymentData = nextPaymentData
        nextPaymentData = null
        if (paymentData != null) {
            setResult(RESULT_OK, Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, paymentData))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        internal const val EXTRA_REQUEST = "com.google.android.gms.wallet.PaymentDataRequest"

        @Volatile
        private var nextPaymentData: String? = null

        /** For a test's own call only: the next sheet pays with this payment data JSON. */
        @JvmStatic
        fun payNextWith(paymentDataJson: String) {
            nextPaymentData = paymentDataJson
        }
    }
}
