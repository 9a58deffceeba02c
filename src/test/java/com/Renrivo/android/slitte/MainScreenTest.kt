package com.Renrivo.android.slitte

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.NoCompareMutableStateFlow
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The main screen with the site server stand-in: the bottom tabs from the server's navigation
 * items, selecting a tab, and the start without the server.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainScreenTest {

    companion object {
        private const val START = 110010
        private val siteData = File("stubs/siteserver/site.json")
    }

    @Before
    fun freshApp() {
        // Each test is a fresh app start: the singletons that outlive an activity start anew.
        for ((owner, field) in listOf(
            PageManager::class.java to "singleton", PageManager::class.java to "managedChannel",
            NormalNavigationManager::class.java to "INSTANCE", LoginManager::class.java to "INSTANCE",
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        PageManager.savedPagesFlow = null
        TabManager.getINSTANCE().clearInstance()
        AppProviders.install()
    }

    /** A session as the login leaves it (a token of the logged-in person). */
    private fun logIn() {
        val claims = """{"PersonID":"131-12345","FirstName":"Erika","LastName":"Muster","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        val payload = Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(LoginManager.getInstance().openTobitSession("eyJhbGciOiJub25lIn0.$payload.c2ln"))
    }

    private fun startMainScreen(intent: Intent? = null): SlitteActivity =
        Robolectric.buildActivity(SlitteActivity::class.java, intent).setup().get()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    private fun bottomTabIds() = SlitteApp.myChaynsBottomNavigationTapps?.map { it!!.tappID }
    private fun moreTabIds() = SlitteApp.myChaynsMoreViewTapps().map { it!!.tappID }

    @Test
    fun bottomTabsAreTheServersNavigationItems() {
        SiteServerStandIn.start(siteData).use {
            logIn()
            val activity = startMainScreen()
            waitFor("the server's items") { activity.getCustomBottomNavigationView()?.bottomTabs?.size == 7 }

            // 9 items, the imprint and the chat hidden: four fit beside "more", the other three
            // (the settings last) are under it
            assertEquals(listOf(START, 110011, 110012, 110013), bottomTabIds())
            assertEquals(listOf(110014, 110015, -600), moreTabIds())
            assertEquals("https://site.example/news?view=list&appVersion=7000", activity.getBottomTabById(110011)!!.url)
            assertEquals(START, SlitteApp.getFirstTappId())
        }
    }

    @Test
    fun selectingATabShowsItsPage() {
        SiteServerStandIn.start(siteData).use {
            logIn()
            // a chayns-<siteId>://selectTapp link, as the splash forwards a VIEW intent; it waits
            // for the navigation items
            val link = Intent("INTENT_ACTION_CHAYNS_PROTOCOL", Uri.parse("chayns-6002108989://selectTapp?TappID=110012"))
            val activity = startMainScreen(link)
            waitFor("the events page") { TabManager.INSTANCE.currentTappId == 110012 && shownTab(activity)?.tappID == 110012 }
            assertEquals("https://site.example/events?appVersion=7000", shownTab(activity)!!.url)
            assertEquals(2, activity.getCustomBottomNavigationView()!!.selectedIndex)

            // a tab selected as the bottom navigation and the pages do it
            EventBus.getInstance().post(OnSelectTapEvent(110014, null, OnSelectTapEvent.TapEventType.TAPPID, false))
            waitFor("the team page") { shownTab(activity)?.tappID == 110014 }
            // a tapp from the "more" list marks the more item
            assertEquals(activity.getCustomBottomNavigationView()!!.moreItem!!.index, activity.getCustomBottomNavigationView()!!.selectedIndex)
        }
    }

    private fun shownTab(activity: SlitteActivity): Tab? =
        (activity.navigationManager.currentFragment as? NewURLFragment)?.takeIf { it.isVisible }
            ?.arguments?.getParcelable("TAB_ARGS_PARCEL")

    @Test
    fun withoutTheServerTheSavedItemsAndTheErrorHeaderShow() {
        logIn()
        val activity = startMainScreen()
        // the navigation items the app brings along (the data store defaults) stand until the
        // server answers; it does not, so they stay
        waitFor("the saved items") { activity.getCustomBottomNavigationView()?.bottomTabs?.size == 1 }
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(START), bottomTabIds())
        waitFor("the start page") { shownTab(activity)?.tappID == START }

        // the connection check reports no connection: the header says so
        val errorHeader = activity.findViewById<View>(R.id.tvErrorHeader)
        assertEquals(View.GONE, errorHeader.visibility)
        @Suppress("UNCHECKED_CAST")
        val pingCheck = NetworkUtils::class.java.getDeclaredField("_pingCheck").apply { isAccessible = true }.get(NetworkUtils) as NoCompareMutableStateFlow<Boolean>
        runBlocking { pingCheck.emit(false) }
        waitFor("the error header") { errorHeader.visibility == View.VISIBLE }
        runBlocking { pingCheck.emit(true) }
    }
}
