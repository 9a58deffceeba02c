/*
 * Holds a Payleven payment's key, order id, amount, currency, description and email. Its STATUS
 * enum gives each outcome an integer code, and a private response class reports a status by its
 * name.
 */
package com.Renrivo.android.chayns.calls.action.payment

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

internal class PaylevenPaymentCall : BaseChaynsCall() {

    private lateinit var callback: String
    private lateinit var apiKey: String
    private lateinit var orderId: String
    private var amount: Int = 0
    private var currency: String? = null
    private lateinit var description: String
    private lateinit var eMail: String

    override fun filterRequiredParameters(): Array<Any?> {
        // Only five of the seven fields are listed: currency may put null into the array and
        // amount is 0 when unset, while reading an unassigned lateinit field throws.
        return arrayOf(callback, apiKey, orderId, amount, currency)
    }

    override fun call() {
    }

    private inner class PaylevenPaymentCallResponse constructor(private val status: STATUS) {
        /**
         * STATUS has no toString override, so this is the constant name; for example, SUCCESS
         * gives the string SUCCESS.
         */
        private val name: String = status.toString()
    }

    enum class STATUS private constructor(val value: Int) {
        ORDER_ID_EMPTY(-1),
        PAYLEVEN_NOT_AVAILABLE(-2),
        API_KEY_EMPTY(-3),
        API_KEY_NOT_FOUND(0),
        API_KEY_DISABLED(1),
        API_KEY_VERIFICATION_ERROR(2),
        AMOUNT_TOO_LOW(3),
        INVALID_CURRENCY(4),
        CANCELLED(5),
        SUCCESS(6),
        ERROR(7),
        SESSION_TIMEOUT(8),
        LOGIN_CANCELLED(9),
        CANCELLED_BY_FORCE_UPDATE(10),
        PAYMENT_ALREADY_EXISTS(11),
        API_SERVICE_ERROR(12),
        API_SERVICE_FAILED(13),
        CARD_AUTHORIZATION_ERROR(14),
        WRONG_COUNTRY_CODE(15),
        ANOTHER_API_CALL_IN_PROGRESS(16)
    }

}
