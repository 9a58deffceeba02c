/*
 * Stand-in for the SumUp merchant SDK's SumUpPayment (com.sumup:merchant-sdk, not served by any
 * registry): the checkout a card terminal is asked for, built with its builder.
 */
package com.sumup.merchant.api

class SumUpPayment private constructor(builder: Builder) {
    val affiliateKey = builder.affiliateKey
    val accessToken = builder.accessToken
    val productAmount = builder.productAmount
    val currency = builder.currency
    val productTitle = builder.productTitle
    val receiptEmail = builder.receiptEmail
    val receiptSMS = builder.receiptSMS
    val foreignTransactionId = builder.foreignTransactionId
    val additionalInfo: Map<String?, String?> = LinkedHashMap(builder.additionalInfo)

    class Builder internal constructor() {
        internal var affiliateKey: String? = null
        internal var accessToken: String? = null
        internal var productAmount = 0.0
        internal var currency: String? = null
        internal var productTitle: String? = null
        internal var receiptEmail: String? = null
        internal var receiptSMS: String? = null
        internal var foreignTransactionId: String? = null
        internal val additionalInfo = LinkedHashMap<String?, String?>()

        fun affiliateKey(affiliateKey: String?) = apply { this.affiliateKey = affiliateKey }
        fun accessToken(accessToken: String?) = apply { this.accessToken = accessToken }
        fun productAmount(productAmount: Double) = apply { this.productAmount = productAmount }
        fun currency(currency: String?) = apply { this.currency = currency }
        fun productTitle(productTitle: String?) = apply { this.productTitle = productTitle }
        fun receiptEmail(receiptEmail: String?) = apply { this.receiptEmail = receiptEmail }
        fun receiptSMS(receiptSMS: String?) = apply { this.receiptSMS = receiptSMS }
        fun foreignTransactionId(foreignTransactionId: String?) = apply { this.foreignTransactionId = foreignTransactionId }
        fun addAdditionalInfo(key: String?, value: String?) = apply { additionalInfo[key] = value }
        fun build() = SumUpPayment(this)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
