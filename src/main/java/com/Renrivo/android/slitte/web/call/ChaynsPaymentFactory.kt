package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall.GooglePayAvailableResponse
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall
import com.Renrivo.android.chayns.calls.action.payment.SumupPaymentCall
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.sumup.merchant.Models.TransactionInfo
import com.sumup.merchant.api.SumUpAPI
import com.sumup.merchant.api.SumUpPayment
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.reflect.KFunction

/**
 * The payment calls a page sends through window.chaynsPayment: a card payment at a SumUp
 * terminal and Google Pay. Their numbers overlap the general calls', so ChaynsCallsImpl keeps this
 * map apart.
 */
@Suppress("unused")
class ChaynsPaymentFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    internal fun sumupPayment(request: SumupPaymentCall.SumupPaymentRequest, callback: (SumupPaymentCall.SumupPaymentResult) -> Unit) {
        val payment = SumUpPayment.builder()
            .affiliateKey(request.affiliateKey)
            .accessToken(request.accessToken)
            .productAmount(request.productAmount)
            .currency(request.currency)
            .productTitle(request.productTitle)
            .receiptEmail(request.receiptEmail)
            .receiptSMS(request.receiptSMS)
            // read once: a request without an id gives a new one on each read
            .foreignTransactionId(request.transactionId)
        request.additionalInfos?.forEach { payment.addAdditionalInfo(it.additionalInfoTitle, it.additionalInfoValue) }

        SumUpAPI.checkout(webView.activity, payment.build()) { extras ->
            callback(SumupPaymentCall.SumupPaymentResult().apply {
                resultCode = extras.getInt(SumUpAPI.Response.RESULT_CODE)
                resultMessage = extras.getString(SumUpAPI.Response.MESSAGE)
                isReceiptSent = extras.getBoolean(SumUpAPI.Response.RECEIPT_SENT)
                @Suppress("DEPRECATION")
                transactionInfo = extras.getSerializable(SumUpAPI.Response.TX_INFO) as? TransactionInfo
            })
        }
    }

    internal fun isGooglePayAvailable(environment: Int, callback: (GooglePayAvailableResponse) -> Unit) {
        val request = baseRequest().put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod(null, null)))
        paymentsClient(environment).isReadyToPay(IsReadyToPayRequest.fromJson(request.toString()))
            .addOnCompleteListener { task -> callback(GooglePayAvailableResponse(task.isSuccessful && task.result == true)) }
    }

    /**
     * Shows the Google Pay sheet; its result comes back through the activity's onActivityResult
     * (request code GOOGLEPAY_REQUEST_CODE) to the GOOGLEPAY_PAYMENT_REQUEST callback set here.
     */
    internal fun googlePayPayment(environment: Int, request: GooglePayPaymentCall.GooglePayPaymentRequest, callback: (Any) -> Unit) {
        // a cancelled payment hands on null
        @Suppress("UNCHECKED_CAST")
        webView.setCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST, IValueCallback<Any?> { paymentData ->
            webView.removeCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)
            callback(paymentResponse(paymentData as PaymentData?))
        } as IValueCallback<Any>)
        val paymentRequest = baseRequest()
            .put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod(request.allowedCards, request.publishableKey)))
            .put("transactionInfo", JSONObject()
                .put("totalPriceStatus", "FINAL")
                .put("totalPrice", String.format(Locale.US, "%.2f", (request.amount ?: 0) / 100.0))
                .put("currencyCode", request.currency))
            .put("emailRequired", true)
            .put("shippingAddressRequired", request.shippingAddressRequired == true)
            .put("shippingAddressParameters", JSONObject().put("phoneNumberRequired", request.phoneRequired == true))
        val task = paymentsClient(environment).loadPaymentData(PaymentDataRequest.fromJson(paymentRequest.toString()))
        AutoResolveHelper.resolveTask(task, webView.activity, GOOGLEPAY_REQUEST_CODE)
    }

    private fun paymentsClient(environment: Int): PaymentsClient =
        Wallet.getPaymentsClient(webView.activity, Wallet.WalletOptions.Builder().setEnvironment(environment).build())

    private fun baseRequest() = JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)

    private fun cardPaymentMethod(allowedCards: List<Int>?, publishableKey: String?): JSONObject {
        val networks = JSONArray()
        (allowedCards ?: CARD_NETWORKS.keys).mapNotNull { CARD_NETWORKS[it] }.forEach { networks.put(it) }
        val method = JSONObject().put("type", "CARD").put("parameters", JSONObject()
            .put("allowedAuthMethods", JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
            .put("allowedCardNetworks", networks))
        if (publishableKey != null) {
            method.put("tokenizationSpecification", JSONObject().put("type", "PAYMENT_GATEWAY").put("parameters", JSONObject()
                .put("gateway", "stripe")
                .put("stripe:version", "2018-10-31")
                .put("stripe:publishableKey", publishableKey)))
        }
        return method
    }

    /** A cancelled or failed payment (no payment data) answers an empty response. */
    private fun paymentResponse(paymentData: PaymentData?): GooglePayPaymentCall.GooglePayPaymentResponse {
        val response = GooglePayPaymentCall.GooglePayPaymentResponse()
        val json = paymentData?.toJson()?.let { JSONObject(it) } ?: return response
        response.googlePayToken = json.optJSONObject("paymentMethodData")?.optJSONObject("tokenizationData")
            ?.optString("token")?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
        response.email = json.optString("email").takeIf { it.isNotEmpty() }
        response.address = json.optJSONObject("shippingAddress")?.let { address ->
            GooglePayPaymentCall.GooglePayPaymentAddressResponse().apply {
                name = address.optString("name")
                address1 = address.optString("address1")
                address2 = address.optString("address2")
                address3 = address.optString("address3")
                locality = address.optString("locality")
                administrativeArea = address.optString("administrativeArea")
                countryCode = address.optString("countryCode")
                postalCode = address.optString("postalCode")
                sortingCode = address.optString("sortingCode")
                phoneNumber = address.optString("phoneNumber")
                emailAddress = response.email
            }
        }
        return response
    }

    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(2 to ::sumupPayment,
                4 to ::isGooglePayAvailable,
                5 to ::googlePayPayment)
    }

    companion object {
        /** The request code under which the activities hand the Google Pay result on. */
        const val GOOGLEPAY_REQUEST_CODE = 31245

        /** Google Pay's card networks by the numbers a page gives (Play services' WalletConstants). */
        private val CARD_NETWORKS = mapOf(1 to "AMEX", 2 to "DISCOVER", 3 to "JCB", 4 to "MASTERCARD", 5 to "VISA", 6 to "INTERAC")
    }
}
