/*
 * Stand-in for the SumUp merchant SDK's SumUpAPI (com.sumup:merchant-sdk, not served by any
 * registry) and the card terminal it drives. The SDK hands its result extras to the activity; here
 * they are handed to the listener. A checkout is checked as the SDK checks it (affiliate key,
 * amount, currency); no terminal and no card are at hand, so a valid checkout ends cancelled.
 * Only a test's own call (payNextCheckout) makes the next checkout paid.
 */
package com.sumup.merchant.api

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.sumup.merchant.Models.TransactionInfo
import java.util.UUID

object SumUpAPI {

    object Response {
        const val RESULT_CODE = "result-code"
        const val MESSAGE = "message"
        const val TX_CODE = "tx-code"
        const val RECEIPT_SENT = "receipt-sent"
        const val TX_INFO = "tx-info"

        object ResultCode {
            const val SUCCESSFUL = 1
            const val ERROR_TRANSACTION_FAILED = 2
            const val ERROR_INVALID_PARAM = 4
            const val ERROR_INVALID_AFFILIATE_KEY = 10
        }
    }

    fun interface ResultListener {
        fun onResult(extras: Bundle)
    }

    @Volatile
    private var payNext = false

    /** For a test's own call only: the next valid checkout is paid. */
    @JvmStatic
    fun payNextCheckout() {
        payNext = true
    }

    @JvmStatic
    fun checkout(activity: Activity, payment: SumUpPayment, listener: ResultListener) {
        val extras = Bundle()
        when {
            payment.affiliateKey.isNullOrEmpty() -> {
                extras.putInt(Response.RESULT_CODE, Response.ResultCode.ERROR_INVALID_AFFILIATE_KEY)
                extras.putString(Response.MESSAGE, "affiliate key missing")
            }
            payment.productAmount <= 0.0 || payment.currency.isNullOrEmpty() -> {
                extras.putInt(Response.RESULT_CODE, Response.ResultCode.ERROR_INVALID_PARAM)
                extras.putString(Response.MESSAGE, if (payment.productAmount <= 0.0) "amount missing" else "currency missing")
            }
            else -> {
                val paid = payNext
                payNext = false
                val code = if (paid) "TX" + UUID.randomUUID().toString().substring(0, 8).uppercase() else null
                extras.putInt(Response.RESULT_CODE, if (paid) Response.ResultCode.SUCCESSFUL else Response.ResultCode.ERROR_TRANSACTION_FAILED)
                extras.putString(Response.MESSAGE, if (paid) "transaction successful" else "transaction cancelled")
                extras.putString(Response.TX_CODE, code)
                extras.putBoolean(Response.RECEIPT_SENT, paid && !(payment.receiptEmail.isNullOrEmpty() && payment.receiptSMS.isNullOrEmpty()))
                extras.putSerializable(Response.TX_INFO, TransactionInfo(code, payment.foreignTransactionId, payment.productAmount,
                    payment.currency, if (paid) "SUCCESSFUL" else "CANCELLED"))
            }
        }
        Handler(Looper.getMainLooper()).post { listener.onResult(extras) }
    }
}
