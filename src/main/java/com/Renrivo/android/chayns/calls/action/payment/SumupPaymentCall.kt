/*
 * Runs a SumUp card payment by handing the request to the inherited execute and injecting the
 * SumupPaymentResult it delivers into the JavaScript function named by callback. The request
 * carries the amount, currency, receipt targets and optional title and value pairs. The result
 * wraps SumUp's TransactionInfo together with a code, a message and a receipt flag.
 */
package com.Renrivo.android.chayns.calls.action.payment

import android.text.TextUtils

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.sumup.merchant.Models.TransactionInfo

import java.util.ArrayList
import java.util.UUID

internal class SumupPaymentCall : BaseChaynsCall() {

    private lateinit var callback: String
    private lateinit var paymentRequest: SumupPaymentRequest

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, paymentRequest)
    }

    override fun call() {
        execute(paymentRequest, { result: SumupPaymentResult ->
            injectJavascript(callback, result)
        })
    }

    class SumupPaymentResult {
        var transactionInfo: TransactionInfo? = null
        /**
         * resultCode and isReceiptSent keep their 0 and false defaults unless they are set after
         * creation.
         */
        var resultCode: Int = 0
        var resultMessage: String? = null
        var isReceiptSent: Boolean = false
    }

    class SumupPaymentRequest {
        val accessToken: String? = null
        val affiliateKey: String? = null
        val currency: String? = null
        val productAmount: Double = 0.toDouble()
        val productTitle: String? = null
        val additionalInfos: ArrayList<SumupPaymentRequestAdditionalInfo>? = null
        val receiptSMS: String? = null
        val receiptEmail: String? = null
        // Falls back to a fresh random id when no transaction id was given
        val transactionId: String? = null
            get() = if (TextUtils.isEmpty(field)) {
                // TextUtils.isEmpty is true for null or an empty string, and each such read makes
                // a new UUID, so two reads of an unset id return different values.
                UUID.randomUUID().toString()
            } else {
                field
            }
    }

    class SumupPaymentRequestAdditionalInfo {
        val additionalInfoTitle: String? = null
        val additionalInfoValue: String? = null
    }
}
