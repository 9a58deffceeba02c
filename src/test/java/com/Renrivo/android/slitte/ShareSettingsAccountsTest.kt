package com.Renrivo.android.slitte

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.preference.PreferenceFragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.components.MoreBottomTabs
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.privatechaynsspace.PrivateChaynsSpaceHelper
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.standin.AuthServerStandIn
import com.Renrivo.android.standin.GreenPassServerStandIn
import com.Renrivo.android.standin.MailServerStandIn
import com.Renrivo.android.standin.PrivateSpaceServerStandIn
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import com.renrivo.android.tobittextlib.TobitTextLib
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.concurrent.TimeUnit

/** Shares from other apps, the settings screens, the guarded accounts and the start's user, with the site and auth stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ShareSettingsAccountsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var site: SiteServerStandIn
    private lateinit var auth: AuthServerStandIn
    private lateinit var main: ActivityController<SlitteActivity>

    @Before
    fun freshApp() {
        for ((owner, field) in listOf(
            PageManager::class.java to "singleton", PageManager::class.java to "managedChannel",
            NormalNavigationManager::class.java to "INSTANCE", LoginManager::class.java to "INSTANCE",
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        PageManager.savedPagesFlow = null
        // the launcher switch leaves the next main screen to finish itself (the home settings start it anew)
        SlitteActivity::class.java.getDeclaredField("finishOnDuplicate").apply { isAccessible = true }.setBoolean(null, false)
        TabManager.getINSTANCE().clearInstance()
        AppProviders.install()
        site = SiteServerStandIn.start(File("stubs/siteserver/site.json"))
        auth = AuthServerStandIn(listOf(
            AuthServerStandIn.Account("PER-001", "Alex", "Sample", 1001, guarded = listOf("PER-002")),
            AuthServerStandIn.Account("PER-002", "Kim", "Sample", 1002),
        )).start()
        assertTrue(LoginManager.getInstance().openTobitSession(auth.issueToken("PER-001")))
    }

    @After
    fun stopServers() {
        auth.stop()
        site.close()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // the app's delayed steps (a share into a main screen that was gone waits 2.5 s) see the clock go on
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    private fun shownPage(): NewURLFragment? =
        (main.get().navigationManager.currentFragment as? NewURLFragment)?.takeIf { it.isVisible }

    private fun startMainScreen(): Pair<ChaynsWebView, ChaynsCallInterface> {
        main = Robolectric.buildActivity(SlitteActivity::class.java).setup()
        waitFor("the start page") { shownPage()?.getWebView() != null }
        // the start page can come before the server's tabs
        waitFor("the server's tabs") { main.get().getBottomTabById(110012) != null }
        val webView = shownPage()!!.getWebView()!!
        return webView to shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
    }

    /** Another app shares a picture to the chat alias; the share screen forwards it to the main screen. */
    private fun sharePicture(name: String, type: String, format: Bitmap.CompressFormat): File {
        val picture = File(app.getExternalFilesDir(null), name)
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
        val share = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
            .setComponent(ComponentName(app, app.getString(R.string.share_extension_intercom_name)))
        main.newIntent(shadowOf(Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()).nextStartedActivity)
        return picture
    }

    @Test
    fun sharedTextAndThenAPictureReachTheChatPage() {
        startMainScreen()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Meeting at 10")
            .setComponent(ComponentName(app, app.getString(R.string.share_extension_intercom_name)))
        val shareScreen = Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()
        val forwarded = shadowOf(shareScreen).nextStartedActivity
        assertEquals("SHARE_INTERCOM", forwarded.getStringExtra("DESTINATION"))
        main.newIntent(forwarded)
        waitFor("the chat page") { shownPage()?.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")?.tappID == 251441 }
        assertTrue("the share screen is done", shareScreen.isFinishing)
        // the chat page asks for what was shared
        val chat = shownPage()!!.getWebView()!!
        (shadowOf(chat).getJavascriptInterface("chaynsApp") as ChaynsCallInterface)
            .jsonCall("""{"action":279,"value":{"callback":"window.cb.shared"}}""")
        waitFor("the attachment") { shadowOf(chat).lastEvaluatedJavascript?.contains("Meeting at 10") == true }
        // then a picture, while the chat page is open
        val images = GreenPassServerStandIn().start()
        try {
            sharePicture("desk.png", "image/png", Bitmap.CompressFormat.PNG)
            waitFor("the upload") { images.uploads.size == 1 }
            val key = images.uploads.keys.single()
            // the share starts on the first tapp; the open chat page's 279 gets the picture all the same
            waitFor("the picture") { shadowOf(chat).lastEvaluatedJavascript?.contains("https://api.imagecloud.example/i/$key") == true }
        } finally {
            images.stop()
        }
    }

    @Test
    fun sharedTextOfSeveralLinesReachesTheChatPageWhole() {
        startMainScreen()
        val text = "Meeting at 10\nroom \"C\\2\""
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            .setComponent(ComponentName(app, app.getString(R.string.share_extension_intercom_name)))
        main.newIntent(shadowOf(Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()).nextStartedActivity)
        waitFor("the chat page") { shownPage()?.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")?.tappID == 251441 }
        val chat = shownPage()!!.getWebView()!!
        (shadowOf(chat).getJavascriptInterface("chaynsApp") as ChaynsCallInterface)
            .jsonCall("""{"action":279,"value":{"callback":"window.cb.shared"}}""")
        waitFor("the attachment") { shadowOf(chat).lastEvaluatedJavascript?.contains("attachmentText") == true }
        // the page gets the attachments as a JSON text and reads the shared text back from it
        val script = shadowOf(chat).lastEvaluatedJavascript!!
        val answer = JSONObject(script.substring(script.indexOf("\"window.cb.shared\", ") + 20, script.lastIndexOf(");")))
        val attachments = JSONObject(answer.getString("retVal")).getJSONArray("attachments")
        assertEquals(text, attachments.getJSONObject(0).getString("attachmentText"))
    }

    @Test
    fun severalSharedPicturesAllReachTheChatPage() {
        startMainScreen()
        val images = GreenPassServerStandIn().start()
        try {
            // another app's content, so each is copied into the share folder first; one more than the client sends at once
            val pictures = ArrayList((1..6).map { n ->
                val picture = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8 + n, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, it) }
                Uri.parse("content://gallery.example/photo$n.png").also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { picture.toByteArray().inputStream() } }
            })
            val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures)
                .setComponent(ComponentName(app, app.getString(R.string.share_extension_intercom_name)))
            main.newIntent(shadowOf(Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()).nextStartedActivity)
            waitFor("the chat page") { shownPage()?.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")?.tappID == 251441 }
            assertEquals(6, images.uploads.size)
            val chat = shownPage()!!.getWebView()!!
            (shadowOf(chat).getJavascriptInterface("chaynsApp") as ChaynsCallInterface)
                .jsonCall("""{"action":279,"value":{"callback":"window.cb.shared"}}""")
            waitFor("the attachments") { images.uploads.keys.all { shadowOf(chat).lastEvaluatedJavascript?.contains("https://api.imagecloud.example/i/$it") == true } }
        } finally {
            images.stop()
        }
    }

    @Test
    fun sharedPictureIsUploadedAndReachesTheChatPage() {
        startMainScreen()
        val images = GreenPassServerStandIn().start()
        try {
            val picture = sharePicture("beach.jpg", "image/jpeg", Bitmap.CompressFormat.JPEG)
            waitFor("the chat page") { shownPage()?.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")?.tappID == 251441 }
            val key = images.uploads.keys.single()
            assertTrue(images.uploads[key]!!.second.contentEquals(picture.readBytes()))
            val chat = shownPage()!!.getWebView()!!
            (shadowOf(chat).getJavascriptInterface("chaynsApp") as ChaynsCallInterface)
                .jsonCall("""{"action":279,"value":{"callback":"window.cb.shared"}}""")
            waitFor("the attachment") { shadowOf(chat).lastEvaluatedJavascript?.contains("https://api.imagecloud.example/i/$key") == true }
        } finally {
            images.stop()
        }
    }

    @Test
    fun aWidePictureOverTheSizeLimitKeepsItsShape() {
        startMainScreen()
        val images = GreenPassServerStandIn().start()
        try {
            // noise doesn't compress, so the picture is over the image service's 4 MB and is scaled down
            val random = java.util.Random(7)
            val wide = Bitmap.createBitmap(IntArray(4000 * 400) { random.nextInt() or (0xFF shl 24) }, 4000, 400, Bitmap.Config.ARGB_8888)
            val picture = File(app.getExternalFilesDir(null), "panorama.png")
            picture.outputStream().use { wide.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
                .setComponent(ComponentName(app, app.getString(R.string.share_extension_intercom_name)))
            main.newIntent(shadowOf(Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()).nextStartedActivity)
            waitFor("the upload") { images.uploads.size == 1 }
            val uploaded = images.uploads.values.single().second
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            android.graphics.BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size, bounds)
            assertEquals(3072 to 307, bounds.outWidth to bounds.outHeight)
        } finally {
            images.stop()
        }
    }

    @Test
    fun severalDocumentsAndTextSharedToMailBecomeOneDraft() {
        // the site with the mail tapp in its bar; a mail server that knows this test's person
        val siteData = File(app.cacheDir, "site.json").apply {
            writeText(File("stubs/siteserver/site.json").readText().replace("\"navigationItems\": [", "\"navigationItems\": [\n" +
                """{ "id": 110002, "identifier": "mail", "type": "page", "source": "https://site.example/mail", "showNames": { "de": "Mail" }, "icon": { "value": "fa-envelope" } },"""))
        }
        site.close()
        site = SiteServerStandIn.start(siteData, keyStore = File("stubs/siteserver/site-server.p12"))
        val mail = MailServerStandIn(File(app.cacheDir, "mails.json").apply { writeText("""{"personId":"PER-001","mails":[]}""") }, File("stubs/siteserver")).start()
        try {
            startMainScreen()
            waitFor("the mail tapp") { main.get().isSmartClientInBottomTab() && SlitteApp.getDefaultDavidServerUrls(null) == "https://mail.example/" }
            // documents, which only the mail takes; copied into the share folder first; one more than the client sends at once
            val documents = ArrayList((1..6).map { n ->
                Uri.parse("content://files.example/plan$n.pdf").also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { "%PDF-1.4 plan $n".byteInputStream() } }
            })
            val text = "Plan for\nC:\\rooms"
            val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf").putParcelableArrayListExtra(Intent.EXTRA_STREAM, documents)
                .putExtra(Intent.EXTRA_TEXT, text).setComponent(ComponentName(app, app.getString(R.string.share_extension_default_name)))
            main.newIntent(shadowOf(Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()).nextStartedActivity)
            waitFor("the draft") { mail.drafts.isNotEmpty() }
            val message = mail.drafts.single()["message"].asJsonObject
            assertEquals(6, message["attachments"].asJsonArray.size())
            assertEquals("<div>$text</div>", message["body"].asJsonObject["content"].asString)
        } finally {
            mail.stop()
        }
    }

    @Test
    fun sharedPassIsImportedIntoTheWallet() {
        startMainScreen()
        val pass = File(app.getExternalFilesDir(null), "ticket.pkpass").apply { writeText("pass") }
        val share = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pass), "application/vnd.apple.pkpass")
            .setComponent(ComponentName(app, ShareActivity::class.java))
        val shareScreen = Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()
        main.newIntent(shadowOf(shareScreen).nextStartedActivity)
        waitFor("the pass import") { site.received.posts.any { (path, body) -> path == "/WalletImport/v1.0/pkpass" && "ticket.pkpass" in body } }
    }

    @Test
    fun shareWithoutExtrasFinishesWithoutAnAttachment() {
        startMainScreen()
        val share = Intent(Intent.ACTION_SEND).setComponent(ComponentName(app, app.getString(R.string.share_extension_intercom_name)))
        val shareScreen = Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()
        main.newIntent(shadowOf(shareScreen).nextStartedActivity)
        ShadowLooper.idleMainLooper()
        // nothing to hand on: the chat is not opened
        assertEquals(SlitteApp.getFirstTappId(), TabManager.INSTANCE.currentTappId)
    }

    @Test
    fun settingsOpenFromThePageAndTheMoreList() {
        val (_, page) = startMainScreen()
        page.jsonCall("""{"action":241,"value":{"callback":"window.cb.settings"}}""")
        ShadowLooper.idleMainLooper()
        assertEquals(SlittePreferenceActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)

        // the "more" list's settings row, from the site's navigation items
        main.get().showMoreTabsView()
        val more = main.get().findViewById<ViewGroup>(R.id.flMoreTabs).getChildAt(0) as MoreBottomTabs
        val list = more.listviewMoreTabs!!
        val row = (0 until list.adapter.count).single { (list.adapter.getItem(it) as Tab).tappID == app.resources.getInteger(R.integer.settings_tappid) }
        list.performItemClick(null, row, 0)
        assertEquals(SlittePreferenceActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)

        // the advanced settings switch the home-screen alias
        val settings = Robolectric.buildActivity(SlittePreferenceActivity::class.java).setup().get()
        val general = settings.fragmentManager.findFragmentByTag("PREF_FRAGMANET") as PreferenceFragment
        general.findPreference("PREF_OPEN_ADVANCED_SETTINGS").let { it.onPreferenceClickListener.onPreferenceClick(it) }
        settings.fragmentManager.executePendingTransactions()
        val advanced = settings.fragmentManager.findFragmentByTag("PREF_ADVANCED_FRAGMENT") as PreferenceFragment
        val launcher = advanced.findPreference("PREF_USE_AS_APP_LAUNCHER")
        val alias = ComponentName(app, "com.Renrivo.android.slitte.AppLauncherSlitteSplashScreenActivityAlias")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(alias))
        launcher.onPreferenceChangeListener.onPreferenceChange(launcher, true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertEquals("1.0", app.packageManager.getPackageInfo(app.packageName, 0).versionName)

        // the open-source list shows the bundled entries
        settings.fragmentManager.popBackStackImmediate()
        general.findPreference("PREF_OPEN_SOURCE_INFO").let { it.onPreferenceClickListener.onPreferenceClick(it) }
        settings.supportFragmentManager.executePendingTransactions()
        waitFor("the open-source list") { "Android Jetpack (AndroidX)" in texts(settings.window.decorView) }
    }

    /** The texts the Compose views under [view] show. */
    private fun texts(view: View): List<String> = when {
        view is ViewRootForTest -> view.semanticsOwner.unmergedRootSemanticsNode.let { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { text -> text.text } }.toList()
        }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun guardedPersonIsListedAndTheAccountSwitches() {
        val (webView, page) = startMainScreen()
        waitFor("the guarded person") { main.get().accountsMenu?.accountsList?.any { it.personId == "PER-002" } == true }
        page.jsonCall("""{"action":285,"value":{"callback":"window.cb.accounts"}}""")
        waitFor("the accounts") { shadowOf(webView).lastEvaluatedJavascript?.contains("PER-002") == true }

        page.jsonCall("""{"action":286,"value":{"personId":"PER-002","isIncognito":false}}""")
        waitFor("the switch") { LoginManager.getInstance().currentPersonId == "PER-002" }
    }

    @Test
    fun accountsSearchListsOnlyTheMatchingRows() {
        startMainScreen()
        waitFor("the accounts menu's list") { main.get().accountsMenu?.mAdapter?.count == 3 }
        val menu = main.get().accountsMenu!!
        // with three accounts the search field stays hidden; this is the call its text watcher makes
        menu.mAdapter!!.filter.filter("Kim")
        waitFor("the filtered list") { menu.filteredArrayAccounts.isNotEmpty() }
        assertEquals(1, menu.accountsListView.adapter.count)
        assertEquals("Kim Sample", viewTexts(menu.mAdapter!!.getView(0, null, menu.accountsListView)).first { it.isNotEmpty() })
    }

    @Test
    fun threadScreenShowsThePagesHeader() {
        val (_, page) = startMainScreen()
        page.jsonCall("""{"action":253,"value":{"viewId":"thread-1","url":"https://site.example/chat/thread-1","header":{"title":{"text":"Team chat","subText":"3 members"}}}}""")
        ShadowLooper.idleMainLooper()
        val started = shadowOf(main.get()).nextStartedActivity
        assertEquals(IntercomThreadActivity::class.java.name, started.component!!.className)
        val thread = Robolectric.buildActivity(IntercomThreadActivity::class.java, started).setup().get()
        // the thread view applies its header half a second after its page is placed
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitFor("the thread's header") { "Team chat" in viewTexts(thread.window.decorView) }
    }

    @Test
    fun privateSpacePdfOpensInThePdfViewer() {
        val space = PrivateSpaceServerStandIn().start()
        try {
            val (_, page) = startMainScreen()
            // a PDF the person keeps in their private space, put there by the app's own upload
            val pdf = File(app.cacheDir, "report.pdf").apply { writeBytes("%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\n".toByteArray()) }
            val helper = PrivateChaynsSpaceHelper(main.get(), LoginManager.getInstance().currentToken!!, "PER-001")
            val id = runBlocking { helper.uploadFile(pdf) }.second!!.fileId
            page.jsonCall("""{"action":247,"value":{"fileId":"$id","open":true}}""")
            var opened: Intent? = null
            waitFor("the PDF screen") { opened = shadowOf(main.get()).nextStartedActivity ?: opened; opened?.component?.className == PdfActivity::class.java.name }
            assertEquals("report.pdf", opened!!.getStringExtra(PdfActivity.INTENT_FILE_NAME))
        } finally {
            space.stop()
        }
    }

    private fun viewTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startFetchesTheUserWithoutFaults() {
        startMainScreen()
        // the site's user speaks German
        waitFor("the user's language") { TobitTextLib.getAppLang() == "de" }
        val faults = ShadowLog.getLogs().filter {
            it.throwable is UninitializedPropertyAccessException || (it.throwable is NullPointerException && it.throwable.message == "channel")
        }
        assertEquals(emptyList<ShadowLog.LogItem>(), faults)
    }
}
