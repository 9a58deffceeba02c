/*
 * Keeps the app's navigation tabs in memory, in a proto DataStore file and in step with a gRPC
 * service. On first start, initialize seeds that file from a bundled asset. It then starts
 * collecting the stored list and requests a fresh one over a shared channel. Every list, stored or
 * fetched, goes through fillNavigationItems, which turns NavigationItem messages into Tab objects,
 * replaces navigationPageList, reorders it and checks pinned shortcuts. The channel, the saved
 * flow, the page tree and the mail and extended-menu tabs live in the companion object, so all
 * instances share them. initialize must run first because most methods dereference mContext with
 * !!.
 */
package com.Renrivo.android.slitte.grpc

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseIntArray
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.Renrivo.android.chayns.api.models.Suffix
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.BasicRequest
import com.Renrivo.android.slitte.ChaynsSiteServiceGrpc
import com.Renrivo.android.slitte.GetNavigationItemsResponse
import com.Renrivo.android.slitte.GetPagesResponse
import com.Renrivo.android.slitte.NavigationItem
import com.Renrivo.android.slitte.Page
import com.Renrivo.android.slitte.PageServiceGrpc
import com.Renrivo.android.slitte.Platform
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.NavigationMenuItem
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.ShareExtensionManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.gson.Gson
import com.renrivo.android.tobittextlib.TobitTextLib
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.Status
import io.grpc.StatusRuntimeException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class PageManager {
    /**
     * Every successful fillNavigationItems call replaces the whole list with a new one. Readers
     * such as getNavigationItemById copy it before iterating.
     */
    var navigationPageList: ArrayList<Tab> = ArrayList<Tab>()

    /**
     * Set only by initialize. Until then, every method that uses mContext!! throws.
     */
    var mContext: Context? = null

    var currentNavigationItem: Int = 0

    fun initialize(context: Context?) {
        mContext = context

        // Outside that app mode, the context is stored and nothing else is loaded or fetched.
        if (SlitteApp.isChaynsApp) {
            // Copy dataStore, when first start
            if (!File(mContext?.filesDir!!.path + "/datastore/" + DATA_STORE_FILE_NAME).exists()) {
                copyDefaultDataStore()
            }

            loadSavedItems()

            createManagedChannel()

            fetchNavigationItems()
        }
    }

    internal fun createManagedChannel() {
        // Returns early while the channel is open. A channel that only failed to connect is
        // neither shut down nor terminated, so calls after UNAVAILABLE keep using it.
        if (managedChannel != null && !managedChannel!!.isShutdown && !managedChannel!!.isTerminated) {
            return
        }

        val interceptor = GrpcClientInterceptor()
        // The channel is stored in the companion, so every fetch on every instance uses it. After
        // two idle minutes it goes idle rather than closing, and the next call reconnects it.
        managedChannel = ManagedChannelBuilder.forTarget("service-rpc.chayns.net")
            .useTransportSecurity()
            .userAgent(SlitteApp.getUserAgent(true))
            .intercept(interceptor)
            .idleTimeout(2, TimeUnit.MINUTES)
            .build()
    }

    fun loadSavedItems() {
        // The flow is cold and nothing is read here. Read errors are replaced by the default
        // instance, whose empty list makes fillNavigationItems leave the current tabs untouched.
        savedPagesFlow = getNavigationItemsPreferencesStore(mContext!!)
            .data
            .catch { exception ->
                Log.e("TAG", exception, "Error reading navigation item preferences")
                emit(GetNavigationItemsResponse.getDefaultInstance())
            }

        // DataStore data never completes, so this collector stays active. Every later write by
        // saveNavigationItems or clearNavigationItems passes through fillNavigationItems again.
        CoroutineScope(Dispatchers.IO).launch {
            savedPagesFlow?.collect { data ->
                fillNavigationItems(data.dataList, data.defaultPageQueryParametersMap)
            }
        }
    }

    fun fetchPage(pageId: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A blocking stub is used because the call already runs on the IO dispatcher. The
                // call has no deadline.
                val stub = PageServiceGrpc.newBlockingStub(managedChannel)
                val request = BasicRequest.newBuilder()
                    .setSiteId(SlitteApp.getSiteID())
                    .setPlatform(Platform.PLATFORM_APP)
                    .setId(pageId)
                    .build()

                stub.getPage(request)
            } catch (exception: StatusRuntimeException) {
                exception.printStackTrace()
                // UNAVAILABLE, CANCELLED and DEADLINE_EXCEEDED count as transient and are logged
                // as warnings after a channel check. Any other status is logged as an error.
                when (exception.status.code) {
                    Status.UNAVAILABLE.code,
                    Status.CANCELLED.code,
                    Status.DEADLINE_EXCEEDED.code -> {
                        createManagedChannel()
                        Log.w(
                            TAG,
                            exception,
                            "StatusRuntimeException. Error fetching page",
                            LogstashData().add("pageID", pageId)
                        )
                    }
                    else -> {
                        Log.e(
                            TAG,
                            exception,
                            "StatusRuntimeException. Error fetching page",
                            LogstashData().add("pageID", pageId)
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    TAG,
                    e,
                    "Error fetching page",
                    LogstashData().add("pageID", pageId)
                )
            }
        }
    }

    fun fetchPages() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val stub = PageServiceGrpc.newBlockingStub(managedChannel)
                val request = BasicRequest.newBuilder()
                    .setSiteId(SlitteApp.getSiteID())
                    .setPlatform(Platform.PLATFORM_APP)
                    .build()

                val pagesResponse = stub.getPages(request)
                // The result goes into the shared companion field that getPageFromId searches. A
                // failure leaves the previous tree in place.
                pageList = pagesResponse.dataList
            } catch (exception: Exception) {
                exception.printStackTrace()
                Log.e(TAG, exception, "Error fetching pages")
            }
        }
    }

    fun fetchNavigationItems() {
        // These early returns skip fallbackFetch, so no start event is posted and no restart
        // happens while logged out or with an expired token.
        if (!SlitteApp.isChaynsApp || !LoginManager.getInstance().isLoggedIn) {
            return
        }
        if (LoginManager.getInstance().isWebTokenExpired) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Passing false reads the state without asking an idle channel to connect. The
                // value is only logged.
                val connectivityState = managedChannel?.getState(false)
                Log.d("MA-TEST", "connectivityState: ${connectivityState?.name}")

                val stub = ChaynsSiteServiceGrpc
                    .newBlockingStub(managedChannel)
                // After five seconds the call fails with DEADLINE_EXCEEDED, which the catch below
                // handles like UNAVAILABLE.
                val pagesResponse = stub.withDeadlineAfter(5, TimeUnit.SECONDS)
                    .getNavigationItems(
                        BasicRequest
                            .newBuilder()
                            .setSiteId(SlitteApp.getSiteID())
                            .setPlatform(Platform.PLATFORM_APP)
                            .build()
                    )
                // An error returned inside a successful response is logged with all its fields. It
                // then takes the same fallback path as a transport failure.
                if (pagesResponse.hasError()) {
                    // Request returned an error
                    Log.e(TAG, "Failed to fetch pages.", LogData().apply {
                        add("displayMessage", pagesResponse.error.displayMessage)
                        add("details", pagesResponse.error.details)
                        add("errorCode", pagesResponse.error.errorCode)
                        add("httpStatusCode", pagesResponse.error.httpStatusCode)
                        add("requestId", pagesResponse.error.requestId)
                    })
                    fallbackFetch()
                    return@launch
                }

                // This inner coroutine runs in its own scope. Exceptions thrown inside it are not
                // handled by the catch blocks below, which only cover the request.
                CoroutineScope(Dispatchers.IO).launch {
                    pagesResponse.dataList.forEach { print(it) }

                    // If loadSavedItems never ran, this flow is null and nothing is updated or
                    // posted. Otherwise only the first stored value is compared, because of the
                    // cancel at the end of the lambda.
                    savedPagesFlow?.collect {
                        // Check, if items changed, only update if something changed
                        if ((navigationPageList.isEmpty() || pagesResponse.dataList != it.dataList) && LoginManager.getInstance().isLoggedIn) {
                            val davidWebAccessesList = pagesResponse.davidWebAccessesList
                            // Each access adds or overwrites the endpoint for its davidSiteId in
                            // the login servers map. With no accesses, the smart client is
                            // disabled instead.
                            if (davidWebAccessesList.size > 0) {
                                for (davidWebAccessesItem in davidWebAccessesList) {
                                    davidWebAccessesItem.davidSiteId
                                    LoginManager.getServersMap().put(
                                        davidWebAccessesItem.davidSiteId,
                                        davidWebAccessesItem.endpoint
                                    )
                                }

                                // Store servers list
                                SlitteApp.setDavidServers(LoginManager.getServersMap())
                                // The old flag is read before it is set to true, so davidAvailable
                                // says whether availability was already known before this
                                // response.
                                val davidAvailable = Preferences.getPreference(
                                    mContext,
                                    "PREF_DAVID3_AVAILABLE",
                                    false
                                )
                                Preferences.setPreference(
                                    mContext,
                                    "PREF_DAVID3_AVAILABLE",
                                    true
                                )
                                SlitteActivity.getInstance()?.shareExtensionManager?.enableActivityAlias(
                                    ShareExtensionManager.ShareDestinations.DAVID3
                                )

                                LoginManager.getInstance().registerDevicePushToken(true)

                                // DavidBox is available change navigation tabs, if not already done
                                val smartClientInBottomTab =
                                    SlitteActivity.getInstance()?.isSmartClientInBottomTab()
                                // Tabs are rebuilt when availability is new or the smart client is
                                // not in the bottom bar. With no activity, smartClientInBottomTab
                                // is null, so only a new availability triggers the rebuild.
                                if (!davidAvailable || smartClientInBottomTab == false) {
                                    // Hide more tabs view, refresh bottom navigation and recreate more tabs view
                                    Handler(Looper.getMainLooper()).post {
                                        val slitteActivity = SlitteActivity.getInstance()
                                        slitteActivity?.hideMoreTabsView()
                                        slitteActivity?.setBottomNavigationItemsV2()

                                        Handler(Looper.getMainLooper()).postDelayed(Runnable {
                                            val slitteActivity = SlitteActivity.getInstance()
                                            slitteActivity?.createMoreTabsView()
                                        }, 300)
                                    }
                                }
                                // The server index is reset to 0 before the server check, so the
                                // check starts from the first entry.
                                LoginManager.getInstance().setServerIndex(0)
                                LoginManager.getInstance().checkSmartClientServer()
                            } else {
                                LoginManager.getInstance().disableSmartClient()
                            }
                            // An empty server list leaves both the memory list and the store
                            // unchanged.
                            if (pagesResponse.dataList != null && pagesResponse.dataList.size > 0) {
                                pagesResponse.dataList.forEach { item -> print(item) }
                                fillNavigationItems(
                                    pagesResponse.dataList,
                                    pagesResponse.defaultPageQueryParametersMap
                                )
                                // Writing the store makes the loadSavedItems collector emit again,
                                // so fillNavigationItems runs a second time with the same items.
                                saveNavigationItems(pagesResponse)
                            }
                        } else {
                            EventBus.getInstance().post(OnStartSlitteActivityEvent())
                        }
                        // Cancels this inner coroutine after the first emission is handled, so
                        // collect ends. The suspend save above has already finished by then.
                        cancel()
                    }
                }
            } catch (exception: StatusRuntimeException) {
                exception.printStackTrace()
                when (exception.status.code) {
                    // Cancelled calls end quietly without fallbackFetch.
                    Status.CANCELLED.code -> {
                        // Do nothing
                        return@launch
                    }
                    Status.UNAVAILABLE.code,
                    Status.DEADLINE_EXCEEDED.code -> {
                        createManagedChannel()
                        Log.w(
                            TAG,
                            exception,
                            "StatusRuntimeException. Error fetching navigation items",
                        )
                    }
                    else -> {
                        Log.e(
                            TAG,
                            exception,
                            "StatusRuntimeException. Error fetching navigation items",
                        )
                    }
                }

                // Reached for every status except CANCELLED, after the channel check and log
                // above.
                fallbackFetch()
            } catch (exception: Exception) {
                exception.printStackTrace()
                // Coroutine cancellation uses this same exception type on the JVM, so a cancelled
                // job does not trigger the fallback.
                if (exception !is CancellationException) {
                    Log.w(TAG, exception, "Error fetching navigation items")
                    fallbackFetch()
                }
            }
        }
    }

    /**
     * Runs on the main thread one second later. By then the collector from loadSavedItems may have
     * filled the list from the store. If the list is still empty, the store file is overwritten
     * with the asset copy and the app restarts. Otherwise startup continues through the event.
     */
    private fun fallbackFetch() {
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            if (navigationPageList.isEmpty()) {
                // No navigation items are present, restore default items and restart
                Log.e(TAG, "The app still has no navigation items, copy asset file and restart app...")
                copyDefaultDataStore()
                StaticMethods.restartApp()
            } else {
                // At least some navigation items are present, continue
                EventBus.getInstance().post(OnStartSlitteActivityEvent())
            }
        }, 1000)
    }

    /**
     * A null response is ignored.
     */
    fun saveResponse(pagesResponse: GetPagesResponse?) {
        if (pagesResponse == null) return

        if (SlitteActivity.getInstance() == null) {
            EventBus.getInstance().post(OnStartSlitteActivityEvent())
        } else {
            // The tabs are reloaded before the JSON is written to PREF_SAVED_PAGES below, so this
            // reload runs before the new value is in preferences.
            SlitteActivity.getInstance()!!.loadTabs(true)
        }

        Preferences.setPreference(
            SlitteApp.getAppContext(),
            "PREF_SAVED_PAGES",
            Gson().toJson(pagesResponse)
        )
    }



    suspend fun saveNavigationItems(response: GetNavigationItemsResponse) {
        // The start event is posted before the write, so it goes out even when saving fails.
        EventBus.getInstance().post(OnStartSlitteActivityEvent())

        try {
            // clear() drops every field first, so the stored value holds exactly the response's
            // items, accesses and default parameters. Failures are logged and not rethrown.
            getNavigationItemsPreferencesStore(mContext!!).updateData { pref ->
                pref.toBuilder()
                    .clear()
                    .addAllData(response.dataList)
                    .addAllDavidWebAccesses(response.davidWebAccessesList)
                    .putAllDefaultPageQueryParameters(response.defaultPageQueryParametersMap)
                    .build()
            }
        } catch (exception :Exception) {
            Log.w(
                TAG,
                exception,
                "Failed to save pages response in preferences"
            )
            exception.printStackTrace()
        }
    }

    suspend fun clearNavigationItems() {
        try {
            // Only the item list is removed. Stored web accesses and default query parameters
            // stay.
            getNavigationItemsPreferencesStore(mContext!!).updateData { pref ->
                pref.toBuilder()
                    .clearData()
                    .build()
            }

            // The in-memory list and tab references are reset only when the store write succeeded.
            navigationPageList.clear()
            extendedMenuTab = null
            mailTab = null
        } catch (exception :Exception) {
            Log.w(
                TAG,
                exception,
                "Failed to clear navigation items in preferences"
            )
            exception.printStackTrace()
        }
    }

    internal fun fillNavigationItems(
        tabs: List<NavigationItem>,
        defaultParams: Map<String, String>,
    ) {
        // An empty input list changes nothing, so the previous tabs stay visible. This covers the
        // default instance emitted after a read error.
        if (tabs.size > 0) {
            var defaultQueryParams = ""
            // Reset extendedMenuTab and mailTab references here
            extendedMenuTab = null
            mailTab = null

            // Builds a string such as "a=1&b=2&" in map iteration order. The trailing ampersand is
            // removed later, per tab.
            for (entry in defaultParams.entries) {
                defaultQueryParams += entry.key + "=" + entry.value + "&"
            }
            println(defaultQueryParams)

            val filteredTabs = ArrayList<Tab>()
            for (tab in tabs) {
                // Items of an unknown type are left out entirely, with their children.
                if (tab.type == NavigationItem.NavigationItemType.UNRECOGNIZED || tab.type == null) {
                    continue
                }

                // The label comes from the app language first, then from the map's first entry.
                // With an empty map, title stays null.
                var title = tab.showNamesMap[TobitTextLib.getAppLang()]
                if (title.isNullOrBlank()) {
                    if (tab.showNamesMap.isNotEmpty()) {
                        title = tab.showNamesMap.entries.iterator().next().value
                    }
                }
                var menuName = tab.menuNamesMap[TobitTextLib.getAppLang()]
                if (menuName.isNullOrBlank()) {
                    if (tab.menuNamesMap.isNotEmpty()) {
                        menuName = tab.menuNamesMap.entries.iterator().next().value
                    }
                }

                // Example: item parameters {x=1} and defaults "a=1&" give "x=1&a=1&", then
                // "x=1&a=1" after the trim. With no parameters at all, overlay is empty.
                val queryParams = tab.queryParametersMap
                var overlay = ""
                for (entry in queryParams.entries) {
                    overlay += entry.key + "=" + entry.value + "&"
                }
                overlay += defaultQueryParams

                if (overlay.endsWith("&")) {
                    overlay = overlay.dropLast(1)
                }

                val fillTab = Tab()
                fillTab.tappID = tab.id
                fillTab.setText(title)
                fillTab.menuName = menuName
                fillTab.name = tab.identifier
                fillTab.setNavigationItemType(tab.type)

                fillTab.setIcon(tab.icon?.value)
                fillTab.setIconStyle(tab.icon?.style?.ordinal)
                fillTab.setHideFromMenu(tab.isHidden)
                // Springboard tabs show no text label.
                fillTab.setShowText(tab.type != NavigationItem.NavigationItemType.NAVIGATION_ITEM_TYPE_SPRINGBOARD)

                // Each visible springboard item overwrites the first tapp id, so the last one in
                // the list wins.
                if (tab.type == NavigationItem.NavigationItemType.NAVIGATION_ITEM_TYPE_SPRINGBOARD && !tab.isHidden) {
                    SlitteApp.setFirstTappId(tab.id)
                }

                // If several mail items exist, the last one is kept.
                if (tab.type == NavigationItem.NavigationItemType.NAVIGATION_ITEM_TYPE_MAIL) {
                    mailTab = fillTab
                }

                if (tab.type == NavigationItem.NavigationItemType.NAVIGATION_ITEM_TYPE_EXTENDED_MENU
                ) {
                    // Extended menu tabs are hidden unless PREF_ENABLE_ADVANCED_SIDE_MENU is true.
                    fillTab.setHideFromMenu(Preferences.getPreference(mContext, "PREF_ENABLE_ADVANCED_SIDE_MENU", false).not())
                    extendedMenuTab = fillTab
                }

                // Mail URLs keep the ##davidSiteId## and ##folderId## placeholders literally. A
                // source that already has a query gets the overlay after "&". Example: "p?y=2"
                // with overlay "a=1" gives "p?y=2&a=1". An empty overlay leaves a trailing "?" or
                // "&".
                if (tab.source != null && tab.source.isNotEmpty()) {
                    if (tab.type == NavigationItem.NavigationItemType.NAVIGATION_ITEM_TYPE_MAIL) {
                        fillTab.setUrl("${tab.source}/##davidSiteId####folderId##?$overlay")
                    } else if (tab.source?.contains("?") == true) {
                        fillTab.setUrl("${tab.source}&$overlay")
                    } else {
                        fillTab.setUrl("${tab.source}?$overlay")
                    }
                }

                // Children are read one level deep. They get no menu name, no type filter and
                // their source unchanged, without query parameters.
                if (tab.childrenCount > 0) {
                    val childs =ArrayList<Tab>()
                    for (child in tab.childrenList) {
                        var childTitle = child.showNamesMap[TobitTextLib.getAppLang()]
                        if (childTitle.isNullOrBlank()) {
                            if (child.showNamesMap.isNotEmpty()) {
                                childTitle = child.showNamesMap.entries.iterator().next().value
                            }
                        }

                        val fillChild = Tab()
                        fillChild.tappID = child.id
                        fillChild.setText(childTitle)
                        fillChild.name = child.identifier
                        fillChild.setUrl(child.source)
                        fillChild.setNavigationItemType(child.type)
                        fillChild.setIcon(child.icon?.value)
                        fillChild.setIconStyle(child.icon?.style?.ordinal)
                        fillChild.setHideFromMenu(child.isHidden)
                        fillChild.setShowText(child.type != NavigationItem.NavigationItemType.NAVIGATION_ITEM_TYPE_SPRINGBOARD)

                        childs.add(fillChild)
                    }
                    fillTab.setChilds(childs)
                }

                filteredTabs.add(fillTab)
            }

            var triggerBottomTabsRefresh = false
            // Only a change in count triggers this. Fragments whose tappID is missing from the new
            // list are removed, and the bottom bar is refreshed at the end. A list of equal length
            // with different ids does neither.
            if (this.navigationPageList.size > 0 && this.navigationPageList.size != filteredTabs.size) {
                triggerBottomTabsRefresh = true
                this.navigationPageList.forEach { item ->
                    // Remove fragments of tabs that are no longer present
                    val existingTappId = filteredTabs.filter {
                        item.tappID == it.tappID
                    }
                    if (existingTappId.isEmpty()) {
                        SlitteActivity.getInstance()?.removeFragment(item.tappID)
                    }
                }
            }

            // Update memory item list
            this.navigationPageList = filteredTabs

            // Reordering runs on the newly assigned list, before its ids are passed to the
            // shortcut check.
            reorderItemList()
            checkPinnedShortcuts()

            if (triggerBottomTabsRefresh) {
                SlitteActivity.getInstance()?.setBottomNavigationItemsV2()
            }
        }
    }

    private fun checkPinnedShortcuts() {
        // Only top-level tapp ids are passed, as strings. Child tabs are not included.
        ShortcutBuilder.checkPinnedShortcuts(this.navigationPageList.map { it.getTappID().toString() })
    }

    /**
     * Swaps, in place, the tabs whose ids match R.integer.chayns_id_tappid and
     * R.integer.chayns_money_tappid. Without a tab matching R.integer.david3_tappid, the first
     * must come after the second. With one, it must come before. Example: no david3 tab, id tab at
     * 1, money tab at 3, so they swap to 3 and 1.
     */
    fun reorderItemList() {
        val list: ArrayList<Tab> = this.navigationPageList
        var chaynsIdIndex = -1
        var chaynsMoneyIndex = -1
        var davidFound = false

        for ((idx, item) in list.withIndex()) {
            val resources = mContext?.resources
            // With no context, no resources are available, so no index is found and nothing is
            // swapped. With duplicate ids, the last index wins.
            if (resources != null && item.tappID ==resources.getInteger(R.integer.david3_tappid)) {
                davidFound = true
            }
            if (resources != null && item.tappID ==resources.getInteger(R.integer.chayns_id_tappid)) {
                chaynsIdIndex = idx
            }
            if (resources != null && item.tappID == resources.getInteger(R.integer.chayns_money_tappid)) {
                chaynsMoneyIndex = idx
            }
        }

        if (chaynsIdIndex != -1 && chaynsMoneyIndex != -1) {
            // && binds tighter than ||, so each half pairs the davidFound state with its required
            // order.
            if (!davidFound && chaynsIdIndex < chaynsMoneyIndex || davidFound && chaynsIdIndex > chaynsMoneyIndex) {
                // Swap chayns ID and chayns money tab
                Collections.swap(list, chaynsIdIndex, chaynsMoneyIndex)

                this.navigationPageList = list
            }
        }
    }

    fun getNavigationItemById(pageId: Int): Tab? {
        var found: Tab? = null
        // Iterates over a copy, so replacing or editing the list during the loop does not disturb
        // the scan.
        for (tab in ArrayList(navigationPageList).iterator()) {
            if (tab.tappID == pageId) {
                found = tab
                break
            } else if (!tab.childs.isNullOrEmpty()) {
                // A child match breaks only this inner loop. The scan continues, and a later
                // top-level or child match replaces found.
                for (subtab in tab.getChilds()) {
                    if (subtab.tappID == pageId) {
                        found = subtab
                        break
                    }
                }
            }
        }
        return found
    }

    fun getPageFromId(pageId: Int): Page? {
        var page: Page? = null
        // Only the children of each top-level page are searched. A top-level page itself is never
        // returned.
        if (pageList != null) {
            for (begin in pageList!!) {
                page = getPage(begin.childrenList, pageId)
                if (page != null) break
            }
        }
        return page
    }

    fun getPage(pages: List<Page>?, pageId: Int): Page? {
        // A null list throws here. Only leaf pages are compared by id, so a page with children is
        // never returned even when its id matches.
        if (pages!!.size > 0) {
            for (page in pages) {
                if (page.childrenList.size > 0) {
                    val childPage = getPage(page.childrenList, pageId)
                    if (childPage != null) {
                        return childPage
                    }
                } else if (page.id == pageId) {
                    return page
                }
            }
        }
        return null
    }

    private fun getPreference(key: String): String? {
        return getPreference(key, null)
    }

    /**
     * Reads through the application context, so it works before initialize has run.
     */
    private fun getPreference(key: String, strDefault: String?): String? {
        return Preferences.getPreference(
            SlitteApp.getAppContext(),
            key,
            strDefault
        )
    }

    fun createViewFragment(
        fragmentManager: FragmentManager,
        navigationItem: NavigationMenuItem?,
        showFragment: Boolean
    ): Fragment? {
        var f: Fragment? = null
        try {
            // The fragment exists before its arguments are set. If navigationItem or its id is
            // null, the exception is logged and the fragment is returned without arguments.
            f = fragmentManager.fragmentFactory.instantiate(
                NewURLFragment::class.java.classLoader,
                NewURLFragment::class.java.name
            )
            f.arguments = buildBundle(navigationItem!!, showFragment)
        } catch (w: Exception) {
            w.printStackTrace()
            Log.e(TAG, w, "CreateViewFragment. Exception")
        }
        return f
    }

    private fun buildBundle(
        navigationItem: NavigationMenuItem,
        showFragment: Boolean
    ): Bundle {
        val bundle = Bundle()
        // Throws for a missing id. createViewFragment catches this.
        bundle.putInt(NAVIGATION_ITEM_ID, navigationItem.id!!)
        bundle.putBoolean(SHOW_FRAGMENT, showFragment)
        return bundle
    }

    fun getMailTab(): Tab? {
        // Mail tab is only returned when it is the david3 tapp
        return if (mailTab?.tappID == mContext?.resources?.getInteger(R.integer.david3_tappid)) {
            mailTab
        } else {
            null
        }
    }

    fun getExtendedMenuTab(): Tab? {
        return extendedMenuTab
    }

    fun setExtendedMenuHide(hide: Boolean) {
        if (extendedMenuTab != null) {
            // Looks the tab up by id in the current list, so the flag is set on the instance that
            // list holds.
            val tab = getNavigationItemById(extendedMenuTab?.tappID!!)

            if (tab != null) {
                tab.setIsHideFromMenu(hide)
            }
        }
    }

    /**
     * Removes every top-level entry with this id. Children are not searched.
     */
    fun removeNavigationItem(tabId: Int) {
        val iterator = this.navigationPageList.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.tappID == tabId) {
                // Remove item
                iterator.remove()
            }
        }
    }

    private fun getItemIndexByType(
        itemList: java.util.ArrayList<Tab>,
        navigationItemType: NavigationItem.NavigationItemType
    ): Int? {
        // Returns the index of the first tab of the given type, or null if none matches.
        for ((idx, NavItem) in itemList.withIndex()) {
            if (NavItem.getNavigationItemType() == navigationItemType) {
                return idx
            }
        }
        return null
    }

    /**
     * Overwrites the store file with the bundled asset, whether or not a file already exists.
     * mkdir creates only the last directory level, since filesDir already exists. IO errors are
     * logged, and both streams are closed in finally.
     */
    private fun copyDefaultDataStore() {
        val assetManager = mContext?.assets!!
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            inputStream = assetManager.open(DATA_STORE_FILE_NAME)
            val outFilePath = mContext!!.filesDir.path + "/datastore/"
            val dir = File(outFilePath)
            if (!dir.exists()) {
                dir.mkdir()
            }
            val outputFile = File(mContext!!.filesDir.path + "/datastore/" + DATA_STORE_FILE_NAME)
            outputStream = FileOutputStream(outputFile)
            copyFile(inputStream, outputStream)
        } catch (e: IOException) {
            Log.e(TAG, e, "Failed to copy asset file: $DATA_STORE_FILE_NAME")
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    // NOOP
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun copyFile(inputStream: InputStream?, outputStream: OutputStream?) {
        // Copies 1 KB at a time until read returns -1. A null input copies nothing.
        val buffer = ByteArray(1024)
        var read = 0
        if (inputStream != null) {
            while (inputStream.read(buffer).also { read = it } != -1) {
                outputStream?.write(buffer, 0, read)
            }
        }
    }

    fun updateSuffixes(suffixes: ArrayList<Suffix>?) {
        if (!suffixes.isNullOrEmpty()) {
            for (apiSuffix in suffixes) {
                // Suffixes with missing or empty text are skipped. A null tappId throws, and ids
                // with no matching tab are ignored.
                if (apiSuffix.text?.value != null && apiSuffix.text?.value!!.length > 0) {
                   getNavigationItemById(apiSuffix.tappId!!)?.setSuffix(apiSuffix)
                }
            }
        }
    }

    /**
     * Everything here is shared by all PageManager objects. That includes the channel, the saved
     * flow and the mail and extended-menu tabs that fillNavigationItems writes.
     */
    companion object {
        val TAG = PageManager::class.java.name

        val NAVIGATION_ITEM_ID = "NAVIGATION_ITEM_ID"
        val SHOW_FRAGMENT = "SHOW_FRAGMENT"
        val FETCH_ITEMS_ERROR = "FETCH_ITEMS_ERROR"

        private var singleton: PageManager? = null

        var savedPagesFlow: Flow<GetNavigationItemsResponse>? = null
        private var extendedMenuTab: Tab? = null
        private var timestamp: Long = 0
        private var itemCount: SparseIntArray? = null
        /**
         * Starts as an empty Tab. The first fillNavigationItems call with items resets it to null
         * or to a real mail tab.
         */
        private var mailTab: Tab? = Tab()

        internal var pageList: List<Page>? = null

        var managedChannel: ManagedChannel? = null

        /**
         * Renames the property's getter so it does not clash on the JVM with the getInstance()
         * function below.
         */
        @get:JvmName("instanceProperty")
        val instance: PageManager get() = getInstance()

        /**
         * Creates the shared instance on the first call and returns the same object afterwards.
         */
        fun getInstance(): PageManager {
            return if (singleton != null) {
                singleton!!
            } else {
                singleton = PageManager()
                singleton as PageManager
            }
        }
    }

    /**
     * Names both the bundled asset and the store file, so the seeding path and the delegate stay
     * in sync.
     */
    private val DATA_STORE_FILE_NAME = "nav_items_prefs.pb"

    /**
     * The delegate builds one DataStore per delegate, and this delegate belongs to each
     * PageManager object. DataStore allows one active instance per file, so access goes through
     * the object from getInstance.
     */
    @get:JvmName("navigationItemsStore")
    private val Context.navigationItemsPreferencesStore: DataStore<GetNavigationItemsResponse>
            by dataStore(
                fileName = DATA_STORE_FILE_NAME,
                serializer = NavigationItemsSerializer
            )

    private fun getNavigationItemsPreferencesStore(context: Context): DataStore<GetNavigationItemsResponse> {
        return context.navigationItemsPreferencesStore
    }
}
