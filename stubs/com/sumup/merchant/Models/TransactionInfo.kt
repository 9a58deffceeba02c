/*
 * Stand-in for the SumUp merchant SDK's TransactionInfo (com.sumup:merchant-sdk, not served by any
 * registry): the card payment's details a checkout reports, carried in a SUMUP_PAYMENT answer.
 */
package com.sumup.merchant.Models

import java.io.Serializable

class TransactionInfo(
    val transactionCode: String?,
    val foreignTransactionId: String?,
    val amount: Double,
    val currency: String?,
    val status: String
) : Serializable
