package com.Renrivo.android.slitte.web

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.google.android.gms.wallet.PaymentSheetActivity
import com.sumup.merchant.api.SumUpAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A page's payment calls (window.chaynsPayment: SumUp, Google Pay) and Spotify calls in the web screen. */
@RunWith(RobolectricTestRunner::class)
class PaymentSpotifyCallsTest {

    private lateinit var activity: WebActivity
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface

    @Before
    fun startWebScreen() {
        val app = RuntimeEnvironment.getApplication()
        AppProviders.install()
        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
        activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        webView = find(activity.window.decorView)!!
        page = shadowOf(webView).getJavascriptInterface("chaynsPayment") as ChaynsCallInterface
    }

    private fun find(view: View): ChaynsWebView? = when (view) {
        is ChaynsWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private fun answer(callback: String): String {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            if (script.contains("\"$callback\"")) return script
            check(System.currentTimeMillis() < end) { "no answer to $callback, last: $script" }
            Thread.sleep(20)
        }
    }

    private fun pay(json: String, callback: String): String {
        page.call(json)
        return answer(callback)
    }

    private fun general(json: String) {
        page.jsonCall(json)
        ShadowLooper.idleMainLooper()
    }

    private fun sumup(callback: String, amount: String = ""): String = pay(
        """{"action":2,"value":{"callback":"$callback","paymentRequest":{"affiliateKey":"affiliate-1","accessToken":"token-1",$amount"currency":"EUR","productTitle":"Coffee","transactionId":"order-4711"}}}""",
        callback)

    @Test
    fun sumupCheckoutEndsCancelled() {
        val answer = sumup("window.cb.sumup", amount = "\"productAmount\":12.5,")
        assertTrue(answer, answer.contains("\"resultCode\":2") && answer.contains("\"foreignTransactionId\":\"order-4711\"")
            && answer.contains("\"status\":\"CANCELLED\"") && answer.contains("\"isReceiptSent\":false"))
    }

    @Test
    fun sumupCheckoutPaidOnlyThroughTheTestsOwnCall() {
        SumUpAPI.payNextCheckout()
        val paid = sumup("window.cb.paid", amount = "\"productAmount\":12.5,")
        assertTrue(paid, paid.contains("\"resultCode\":1") && paid.contains("\"status\":\"SUCCESSFUL\"") && paid.contains("\"foreignTransactionId\":\"order-4711\""))
        val next = sumup("window.cb.next", amount = "\"productAmount\":12.5,")
        assertTrue(next, next.contains("\"resultCode\":2"))
    }

    @Test
    fun sumupWithoutAmountIsRefused() {
        val answer = sumup("window.cb.noamount")
        assertTrue(answer, answer.contains("\"resultCode\":4") && !answer.contains("\"transactionInfo\""))
    }

    @Test
    fun googlePayIsNotAvailable() {
        val answer = pay("""{"action":4,"value":{"callback":"window.cb.available"}}""", "window.cb.available")
        assertTrue(answer, answer.contains("\"available\":false"))
    }

    @Test
    fun googlePayPaymentAnswersCancelledThroughTheActivityResult() {
        page.call("""{"action":5,"value":{"callback":"window.cb.gpay","paymentRequest":{"publishableKey":"pk_test_1","allowedCards":[4,5],"amount":1250,"currency":"EUR"}}}""")
        ShadowLooper.idleMainLooper()
        // the system's part: the Google Pay sheet runs and its result goes back to the web screen
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(31245, started.requestCode)
        val sheet = Robolectric.buildActivity(PaymentSheetActivity::class.java, started.intent).setup().get()
        shadowOf(activity).receiveResult(started.intent, shadowOf(sheet).resultCode, shadowOf(sheet).resultIntent)
        val answer = answer("window.cb.gpay")
        assertTrue(answer, !answer.contains("googlePayToken") && !answer.contains("\"address\""))
    }

    @Test
    fun spotifyPlaysQueuesAndKeepsTheLibrary() {
        general("""{"action":166,"value":{"clientId":"client-1","clientName":"Slitte","autoLogin":true,"username":"listener","password":"secret","loginCallback":"window.cb.login"}}""")
        assertTrue(answer("window.cb.login").contains("\"retVal\":1"))
        general("""{"action":168,"value":{"uri":"spotify:track:first"}}""")
        general("""{"action":171,"value":{"uri":"spotify:track:second","useNativeQueue":true}}""")
        general("""{"action":199,"value":{"items":["spotify:track:first","spotify:album:other"]}}""")
        general("""{"action":199,"value":{"items":["spotify:album:other"],"removeFromLibrary":true}}""")
        general("""{"action":200,"value":{"callback":"window.cb.library"}}""")
        val library = answer("window.cb.library")
        assertTrue(library, library.contains("\"retVal\":[\"spotify:track:first\"]"))
    }
}
