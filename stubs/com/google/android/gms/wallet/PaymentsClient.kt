/*
 * Stand-in for Play services Wallet's PaymentsClient (play-services-wallet, not served). This host
 * has no Google account with a card, so Google Pay is not ready to pay, and a payment needs the
 * Google Pay sheet (PaymentSheetActivity), which closes unpaid.
 */
package com.google.android.gms.wallet

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PaymentsClient internal constructor(val environment: Int) {

    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(false)

    /** Fails with the sheet to show, which AutoResolveHelper.resolveTask starts. */
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> = Tasks.forException(SheetRequired(request))

    internal class SheetRequired(val request: PaymentDataRequest) : Exception("the Google Pay sheet has to be shown")
}
