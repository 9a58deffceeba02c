/*
 * Starts a Google Pay payment by handing paymentRequest and a fixed environment value to the
 * inherited execute, then passes whatever comes back to the JavaScript function named by callback.
 * Both lateinit fields must be assigned before filterRequiredParameters or call runs, or Kotlin
 * throws on the first read. The response classes hold the token, address and email fields that a
 * result may carry.
 */
package com.Renrivo.android.chayns.calls.action.payment

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

import java.util.ArrayList

import org.json.JSONObject

internal class GooglePayPaymentCall : BaseChaynsCall() {

    private val environment = 1

    private lateinit var paymentRequest: GooglePayPaymentRequest
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, paymentRequest)
    }

    override fun call() {
        execute(environment, paymentRequest, { result: Any ->
            (injectJavascript(callback, result))
        })
    }

    /**
     * As an inner class, each request keeps a reference to an enclosing GooglePayPaymentCall and
     * cannot be created without one; every field starts as null.
     */
    inner class GooglePayPaymentRequest {
        val publishableKey: String? = null
        val allowedCards: ArrayList<Int>? = null
        val amount: Int? = null
        val currency: String? = null
        val uiRequired: Boolean? = null
        val phoneRequired: Boolean? = null
        val shippingAddressRequired: Boolean? = null
    }

    class GooglePayPaymentResponse {
        var googlePayToken: JSONObject? = null
        var address: GooglePayPaymentAddressResponse? = null
        var email: String? = null
    }

    class GooglePayPaymentAddressResponse {
        var name: String? = null
        var address1: String? = null
        var address2: String? = null
        var address3: String? = null
        var address4: String? = null
        var address5: String? = null
        var administrativeArea: String? = null
        var locality: String? = null
        var countryCode: String? = null
        var postalCode: String? = null
        var sortingCode: String? = null
        var phoneNumber: String? = null
        /**
         * The only non-null field here; it reads false until set.
         */
        var isPostBox: Boolean = false
        var companyName: String? = null
        var emailAddress: String? = null
    }


}
