package com.Renrivo.android.slitte.web

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.manager.Printer.EpsonManager
import com.epson.epos2.printer.Printer
import com.renrivo.android.epsonprinter.manager.EpsonPrinterManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** A page's receipt printer calls (158, 164, 280, 283) in the web screen, printed by the Epson stand-in over TCP. */
@RunWith(RobolectricTestRunner::class)
// drawing leaves pixels only in native graphics mode
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BonPrintCallsTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface

    @Before
    fun startWebScreen() {
        val app = RuntimeEnvironment.getApplication()
        AppProviders.install()
        // each test starts with a new app: the printer manager of an earlier one is let go
        EpsonManager::class.java.getDeclaredField("epsonManager").apply { isAccessible = true }.set(null, null)
        Printer.Simulation.outputDir = folder.root
        Printer.Simulation.printDensity = 100
        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        webView = find(activity.window.decorView)!!
        page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
    }

    private fun find(view: View): ChaynsWebView? = when (view) {
        is ChaynsWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** Sends the call and waits for the page's callback to get an answer containing [expected]. */
    private fun call(json: String, callback: String, expected: String): String {
        page.jsonCall(json)
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            if (script.contains("\"$callback\"") && script.contains(expected)) return script
            check(System.currentTimeMillis() < end) { "no answer $expected to $callback, last: $script" }
            Thread.sleep(20)
        }
    }

    private fun print(html: String, address: String = PRINTER, callback: String = "window.cb.print", expected: String = "\"state\":5") =
        call("""{"action":158,"value":{"callback":"$callback","printJob":{"printerType":1,"printerAddress":"$address","html":{"text":"$html"}}}}""",
            callback, expected)

    @Test
    fun receiptIsRenderedAndPrinted() {
        val answer = print("<p><b>TOTAL 12,50 EUR</b></p><p>Thank you</p>")
        assertTrue(answer, answer.contains("\"printerAddress\":\"$PRINTER\"") && !answer.contains("\"error\""))
        // the rendered receipt, the paper's width, is written as a PNG
        val file = Printer.Simulation.lastPrintedFile!!
        assertEquals(folder.root, file.parentFile)
        val printed = file.inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(EpsonPrinterManager.getPaperWidthPx(), printed.width)
        assertTrue(printed.height > 0 && Printer.Simulation.lastJobCut)
        // the text is printed: the receipt has ink, an empty one has less
        val ink = ink()
        print("<p></p>", callback = "window.cb.empty")
        assertTrue("ink $ink", ink > 0 && ink() < ink)
    }

    /** The dark dots of the last printed receipt. */
    private fun ink(): Int {
        val printed = Printer.Simulation.lastPrintedFile!!.inputStream().use { BitmapFactory.decodeStream(it) }
        val pixels = IntArray(printed.width * printed.height).also { printed.getPixels(it, 0, printed.width, 0, 0, printed.width, printed.height) }
        return pixels.count { Color.red(it) < 128 }
    }

    @Test
    fun statusOfThePrinter() {
        val answer = call("""{"action":164,"value":{"callback":"window.cb.status","printerType":1,"printerAddress":"$PRINTER"}}""",
            "window.cb.status", "\"connected\":true")
        assertTrue(answer, answer.contains("\"online\":true") && answer.contains("\"flapIsOpen\":false") && answer.contains("\"status\":0"))
    }

    @Test
    fun cashDrawerOfTheLastPrinterOpens() {
        print("<p>Receipt</p>")
        val before = Printer.Simulation.drawerPulses
        val answer = call("""{"action":280,"value":{"callback":"window.cb.drawer"}}""", "window.cb.drawer", "\"progressStatus\"")
        assertTrue(answer, answer.contains("\"progressStatus\":3") && !answer.contains("\"errorCode\""))
        assertEquals(before + 1, Printer.Simulation.drawerPulses)
    }

    @Test
    fun configurationChangesTheNextPrint() {
        val receipt = "<p>Coffee 2,80</p><p>Cake 3,20</p>"
        print(receipt)
        assertTrue(!Printer.Simulation.lastJobSound)
        val ink = ink()

        val answer = call("""{"action":283,"value":{"callback":"window.cb.config","printConcentration":130,"enableBuzzer":true}}""",
            "window.cb.config", "\"progressState\"")
        assertTrue(answer, answer.contains("\"progressState\":3") && !answer.contains("\"error\""))

        print(receipt, callback = "window.cb.print2")
        assertTrue(Printer.Simulation.lastJobSound)
        assertEquals(130, Printer.Simulation.printDensity)
        // the higher density prints darker
        assertTrue(ink() > ink)
    }

    @Test
    fun unknownPrinterModelIsAnswered() {
        val answer = print("<p>Receipt</p>", address = "XY_999:TCP:bon-printer.example", expected = "\"error\"")
        assertTrue(answer, answer.contains("\"errorCode\":12") && answer.contains("\"errorType\":0"))
    }

    companion object {
        private const val PRINTER = "TM_M30:TCP:bon-printer.example"
    }
}
