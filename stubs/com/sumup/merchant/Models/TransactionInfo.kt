/*
 * Stand-in for the SumUp merchant SDK's TransactionInfo (com.sumup:merchant-sdk, not served by any
 * registry). The app only carries it, as the card payment's details in a SUMUP_PAYMENT answer.
 */
package com.sumup.merchant.Models

class TransactionInfo
