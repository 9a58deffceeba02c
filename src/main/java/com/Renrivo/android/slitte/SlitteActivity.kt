package com.Renrivo.android.slitte

import android.content.Intent
import android.speech.RecognizerIntent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.action.general.HotCardActionsCall
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.requestCameraPermission
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.components.AccountsMenu
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.components.MoreBottomTabs
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.grpc.UserManager
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.hotcards.AccordionLayout
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.slitte.manager.AppReviewManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.Renrivo.android.slitte.manager.ScreenBlinkManager
import com.Renrivo.android.slitte.manager.ShareExtensionManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.scanner.manager.QRCodeManager
import com.Renrivo.android.slitte.scanner.views.CameraPreview
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout
import com.Renrivo.android.slitte.task.SelectTappTaskV2
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.squareup.otto.Subscribe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel
import com.Renrivo.android.slitte.widgets.ForegroundCheckTask
import com.Renrivo.android.slitte.widgets.appwidget.GreenPassWidgetBaseProvider
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

/**
 * The main screen: the site's tapps as bottom tabs (the rest under "more"), the tapp pages as
 * NewURLFragments, the left menu, the site view, the hot cards and the sliding QR scanner.
 */
class SlitteActivity : BaseFragmentWebActivity() {

    companion object {
        const val TAG = "SlitteActivity"

        @get:JvmName("instanceOrNull")
        var instance: SlitteActivity? = null
            private set

        @JvmStatic
        fun getInstance(): SlitteActivity? = instance

        @JvmStatic
        var UIHandler: Handler? = null

        private var finishOnDuplicate = false

        /** Runs the block on the main thread. */
        @JvmStatic
        fun runOnUI(block: () -> Unit) {
            val handler = UIHandler ?: Handler(Looper.getMainLooper())
            if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post { block() }
        }

        /** True when the first tapp is the one shown. */
        @JvmStatic
        fun isFirstTabSelected(): Boolean = TabManager.INSTANCE.currentTappId == SlitteApp.getFirstTappId()

        /** The next SlitteActivity created while another exists (launcher alias switch) finishes itself. */
        @JvmStatic
        fun finishOnNextDuplicateCreate() {
            finishOnDuplicate = true
        }
    }

    /** The internal screens startInternalActivity opens, by index (call 276). */
    enum class ACTIVITIES {
        SETTINGS,
        PUSH_SETTINGS
    }

    // region Views

    lateinit var cameraPreview: CameraPreview
    @get:JvmName("slidingUpPanelLayoutProperty")
    lateinit var slidingUpPanelLayout: SlidingUpPanelLayout
    lateinit var qrCodeManager: QRCodeManager
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var rlMainContent: View
    lateinit var profileImage: ImageView
    lateinit var clMainLayout: CoordinatorLayout
    var panelContainer: ViewGroup? = null
    var cvHeaderTextBackground: View? = null
    var drawerLayout: DrawerLayout? = null
    var alHotCards: AccordionLayout? = null
    private var flBottomNavigation: FrameLayout? = null
    private var flMoreTabs: FrameLayout? = null
    private var moreBottomTabs: MoreBottomTabs? = null
    private var tvErrorHeader: TextView? = null
    private var userManager: UserManager? = null

    @get:JvmName("customBottomNavigationViewOrNull")
    var customBottomNavigationView: CustomBottomNavigationView? = null
        private set

    fun getCustomBottomNavigationView(): CustomBottomNavigationView? = customBottomNavigationView

    @get:JvmName("accountsMenuOrNull")
    var accountsMenu: AccountsMenu? = null
        private set

    fun getAccountsMenu(): AccountsMenu? = accountsMenu

    @get:JvmName("navigationManagerProperty")
    val navigationManager: BaseNavigationManager
        get() = NormalNavigationManager.getINSTANCE()

    fun getNavigationManager(): BaseNavigationManager = navigationManager

    fun getSlidingUpPanelLayout(): SlidingUpPanelLayout? =
        if (::slidingUpPanelLayout.isInitialized) slidingUpPanelLayout else null

    var screenBlinkManager: ScreenBlinkManager? = null
        private set
    val shareExtensionManager: ShareExtensionManager by lazy { ShareExtensionManager(this) }

    // endregion

    // region State

    @get:JvmName("locationColorModeProperty")
    var locationColorMode: ColorManager.MODE = ColorManager.MODE.LIGHT

    fun getLocationColorMode(): ColorManager.MODE = locationColorMode

    var currentSiteId: String? = null
    var currentTabName: String? = null

    @set:JvmName("selectedTabPositionProperty")
    var selectedTabPosition = 0

    fun setSelectedTabPosition(position: Int) {
        selectedTabPosition = position
    }

    var smartClientTappId = 0
    var cardsTappId = 0
    var calendarTappId = 0
    var activityPaused = false
    var pushUrl: String? = null
    var outStandingTappSelectEvent: OnSelectTapEvent? = null
    var isAnimating = false
    var showLocationOutAnimation = false
    var lastIntercomBundle: Bundle? = null
    var lastVisitedUrl: String? = null
    var isChaynsWebViewCallback = false
    var openScannerWithShortcut = false
    var isSmartClientVisible = false
    var isDavidMenuVisible = false
    var hotCardsHeight = 0
    var isActivityDestroyed = false
    var requestStoragePermission: ((Boolean) -> Unit)? = null

    var chaynsSiteViewCreated = false

    @get:JvmName("chaynsSiteViewCreatedProperty")
    val isChaynsSiteViewCreated: Boolean
        get() = chaynsSiteViewCreated

    fun isChaynsSiteViewCreated(): Boolean = isChaynsSiteViewCreated

    @get:JvmName("chaynsSiteViewVisibleProperty")
    val isChaynsSiteViewVisible: Boolean
        get() = navigationManager.chaynsLocationFragment?.isShown == true

    fun isChaynsSiteViewVisible(): Boolean = isChaynsSiteViewVisible

    private var wasChaynsSVCTokenExpired = false
    private var pendingLinkEvent: OnSelectTapEvent? = null
    private val tabHistory = ArrayList<OnSelectTapEvent>()
    internal var pageChangeCallback: Callback<PageChangeListenerCall.PageChangeListenerResponse>? = null

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        if (finishOnDuplicate && instance != null) {
            finishOnDuplicate = false
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        super.onCreate(savedInstanceState)
        instance = this
        UIHandler = Handler(Looper.getMainLooper())
        setContentView(R.layout.activity_slitte)

        clMainLayout = findViewById(R.id.clMainLayout)
        drawerLayout = findViewById(R.id.drawerLayout)
        rlMainContent = findViewById(R.id.rlMainContent)
        panelContainer = findViewById(R.id.panelContainer)
        profileImage = findViewById(R.id.profileImage)
        cvHeaderTextBackground = findViewById(R.id.cvHeaderTextBackground)
        alHotCards = findViewById(R.id.alHotCards)
        bottomNavigationView = findViewById(R.id.bottomNavigationView)
        flBottomNavigation = findViewById(R.id.flBottomNavigation)
        flMoreTabs = findViewById(R.id.flMoreTabs)
        rlWaitCursor = findViewById(R.id.rlWaitCursor)
        rlIncognitoWaitCursor = findViewById(R.id.rlIncognitoWaitCursor)
        pbSlitteActivity = findViewById(R.id.pbSlitteActivity)

        tvErrorHeader = findViewById(R.id.tvErrorHeader)
        tvErrorHeader?.text = TextStrings.StartLogin.noNetwork

        screenBlinkManager = ScreenBlinkManager(this)
        accountsMenu = AccountsMenu(this, findViewById<ViewGroup>(R.id.flAccountsMenu))
        // the persons the user guards, for the menu and the page's account calls (285, 286)
        if (LoginManager.instance.isLoggedIn) accountsMenu?.fetchGuardedAccounts(null)
        smartClientTappId = resources.getInteger(R.integer.david3_tappid)
        calendarTappId = resources.getInteger(R.integer.calendar_tappid)

        navigationManager.init(this, R.id.fragmentContainer, pageChangeListener)
        EventBus.getInstance().register(this)

        // The navigation items: first the saved ones (or the defaults), then the server's.
        PageManager.getInstance().initialize(applicationContext)
        userManager = UserManager()
        loadTabs(false)
        lifecycleScope.launch { NetworkUtils.pingCheck.collect { online -> showErrorHeader(!online) } }
        setUpSlidingQRScanner()
        // the start's intent first: a tapp it selects waits for the items instead of the first tapp
        handleOnResumeAction(intent, intent?.action)
        collectNavigationItems()
        // the green pass widgets are filled while the app is in the foreground
        CoroutineScope(Dispatchers.Default).launch {
            ForegroundCheckTask().executeTask(this@SlitteActivity, SlitteActivityForegroundCallback(this@SlitteActivity))
        }
    }

    private val pageChangeListener = object : BaseNavigationManager.OnPageChanged {
        override fun onPageChanged(_current: Fragment, _last: Fragment?, _lastPosition: Int, _currentPosition: Int) {
            currentTabName = _lastPosition.toString()
            customBottomNavigationView?.selectTapp(_lastPosition)
            AppForegroundCardsVisibility().execute()
        }
    }

    /**
     * Each time the stored navigation items change (the saved ones at the start, then after every
     * successful fetch) the bottom navigation is rebuilt; the first tapp is shown if none is yet.
     */
    private fun collectNavigationItems() {
        val flow = PageManager.savedPagesFlow ?: return
        lifecycleScope.launch {
            flow.collect { data ->
                withContext(Dispatchers.IO) {
                    PageManager.getInstance().fillNavigationItems(data.dataList, data.defaultPageQueryParametersMap)
                }
                setBottomNavigationItemsV2()
                val linkEvent = pendingLinkEvent
                if (linkEvent != null && TabManager.INSTANCE.getTapp(linkEvent.tappID) != null) {
                    pendingLinkEvent = null
                    onSelectTabEvent(linkEvent)
                } else if (navigationManager.currentFragment == null && outStandingTappSelectEvent == null) {
                    selectFirstTapp()
                }
            }
        }
    }

    /** The header shown while the app is offline. */
    fun showErrorHeader(show: Boolean) {
        tvErrorHeader?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleOnResumeAction(intent, intent.action)
    }

    override fun onResume() {
        super.onResume()
        activityPaused = false
        lifecycleScope.launch { ShowHideErrorHeaderIo().execute() }
        outStandingTappSelectEvent?.let {
            outStandingTappSelectEvent = null
            onSelectTabEvent(it)
        }
    }

    override fun onPause() {
        activityPaused = true
        super.onPause()
    }

    override fun onDestroy() {
        isActivityDestroyed = true
        try {
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            Log.d(TAG, e, "unregister")
        }
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lifecycleScope.launch { SlitteActivityConfigurationChangeTask()() }
    }

    // endregion

    // region Tabs and navigation

    /**
     * Builds the bottom navigation from TabManager's tapps: the first ones as tabs, the rest under
     * "more". With reselect the current tapp is selected again afterwards.
     */
    fun loadTabs(reselect: Boolean) {
        setBottomNavigationItemsV2()
        TabManager.INSTANCE.setTabItems(TabManager.INSTANCE.tabGroups)
        if (reselect && TabManager.INSTANCE.currentTappId != 0) {
            customBottomNavigationView?.selectTapp(TabManager.INSTANCE.currentTappId)
        }
    }

    /** PageManager calls this from its loading coroutines too: the views change on the UI thread. */
    fun setBottomNavigationItemsV2(): Unit = runOnUI {
        val container = flBottomNavigation ?: return@runOnUI
        val tabs = ArrayList(PageManager.getInstance().navigationPageList.filter { !it.isHideFromMenu })
        container.removeAllViews()
        if (tabs.isEmpty()) {
            customBottomNavigationView = null
            return@runOnUI
        }
        val navigation = CustomBottomNavigationView(this, tabs, true, true, false)
        container.addView(navigation, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        customBottomNavigationView = navigation
        if (TabManager.INSTANCE.currentTappId != 0) {
            navigation.selectTapp(TabManager.INSTANCE.currentTappId)
        }
        setBottomTabBadges()
    }

    fun setBottomNavigationItems(tapps: ArrayList<Tapp>, selectedTapId: Int, iconStyle: SetBottomTappsCall.IconStyle) {
        val menu = bottomNavigationView.menu
        menu.clear()
        tapps.forEachIndexed { index, tapp ->
            if (index < bottomNavigationView.maxItemCount) {
                menu.add(0, tapp.id, index, tapp.showName).isChecked = tapp.id == selectedTapId
            }
        }
    }

    fun setBottomTabBadges() {
        customBottomNavigationView?.updateTabs()
    }

    fun changeBottomMenuItemIcon(tappId: Int, icon: String) {
        customBottomNavigationView?.setTabIcon(tappId, icon)
    }

    fun getBottomTabById(tappId: Int): Tab? =
        customBottomNavigationView?.bottomTabs?.firstOrNull { it.tappID == tappId }

    fun getBottomTabByPosition(position: Int): Tab? =
        customBottomNavigationView?.bottomTabs?.getOrNull(position)

    /** A tapp of the left menu that is also a bottom tab passes its badge on to the bottom tab. */
    fun checkBottomNavTab(tab: Tab) {
        customBottomNavigationView?.getMenuItemByTabId(tab.tappID)?.setBadge(tab)
    }

    fun isSmartClientInBottomTab(): Boolean = getBottomTabById(smartClientTappId) != null

    @Subscribe
    fun onSelectTabEvent(event: OnSelectTapEvent) {
        SelectTappTaskV2(this, event)
    }

    @Subscribe
    fun onTabsChanged(event: OnTabsChangedEvent) {
        runOnUI { postTabsChanged(TabManager.INSTANCE.tabGroups, event) }
    }

    /** Posted when the navigation items were loaded (or could not be): rebuild the bottom tabs. */
    @Subscribe
    fun onStartSlitteActivity(event: OnStartSlitteActivityEvent) {
        runOnUI { setBottomNavigationItemsV2() }
    }

    fun selectFirstTapp() {
        val firstTappId = SlitteApp.getFirstTappId()
        if (firstTappId != 0) {
            onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        }
    }

    fun selectTapp(tab: Tab, params: String?) {
        navigationManager.selectTapp(tab, params, false)
        TabManager.INSTANCE.selectTapp(tab)
        customBottomNavigationView?.selectTapp(tab.tappID)
    }

    fun addToHistory(event: OnSelectTapEvent) {
        if (!event.isSelectFromHistory) {
            tabHistory.add(event)
        }
        currentTabName = TabManager.INSTANCE.currentTappId.toString()
    }

    fun resetFragmentMargin(event: OnSelectTapEvent?) {
        val container = findViewById<View>(R.id.fragmentContainer) ?: return
        val params = container.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.topMargin = 0
        container.layoutParams = params
    }

    fun removeFragment(tappId: Int) = runOnUI {
        navigationManager.removeFragment(tappId)
    }

    fun hideMoreTabsView() {
        if (flMoreTabs?.visibility == View.VISIBLE) {
            moreBottomTabs?.hide()
            flMoreTabs?.visibility = View.GONE
        }
    }

    /** The list of the tapps that don't fit into the bottom navigation (the "more" view). */
    fun createMoreTabsView() {
        val container = flMoreTabs ?: return
        container.removeAllViews()
        // The first row is the person's own entry (their chayns ID page), drawn as the user header.
        val chaynsIdTappId = resources.getInteger(R.integer.chayns_id_tappid)
        val header = TabManager.INSTANCE.getTapp(chaynsIdTappId) ?: Tab().apply {
            tappID = chaynsIdTappId
            icon = "fa-user"
        }
        val tabs = ArrayList<Tab>().apply {
            add(header)
            addAll(SlitteApp.myChaynsMoreViewTapps().filterNotNull().filter { it.tappID != chaynsIdTappId })
        }
        // the list adds itself to the container
        moreBottomTabs = MoreBottomTabs(this, container, tabs)
    }

    /** Opens the "more" list of the bottom navigation. */
    fun showMoreTabsView() {
        if (moreBottomTabs == null) createMoreTabsView()
        flMoreTabs?.visibility = View.VISIBLE
        moreBottomTabs?.show()
    }

    fun recreateNavigationV2() {
        setBottomNavigationItemsV2()
    }

    fun reloadOnSwitchedAccount() {
        navigationManager.clearAllFragments()
        loadTabs(false)
        selectFirstTapp()
    }

    fun reloadLanguage(preventReloadId: Int?) {
        for (fragment in navigationManager.getAllFragments()) {
            val tab = fragment?.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL") ?: continue
            if (tab.tappID != preventReloadId) {
                (fragment as? NewURLFragment)?.webView?.reload()
            }
        }
    }

    fun createChaynsSiteView(bundle: Bundle?) {
        if (bundle == null) return
        navigationManager.openChaynsLocation(bundle, true)
        chaynsSiteViewCreated = true
    }

    fun createChaynsSiteView(intent: Intent) {
        createChaynsSiteView(intent.extras)
    }

    fun checkChaynsSiteView(tappId: Int) {
        if (isChaynsSiteViewVisible) {
            navigationManager.closeChaynsLocation(tappId)
            chaynsSiteViewCreated = false
        }
    }

    /** The font icon (e.g. "fa-plus", "ts-ellipsis-h") as bitmap of the action bar icon size. */
    fun iconAsBitmap(iconName: String?, bigIcon: Boolean, withShadow: Boolean, style: Iconify.FAIconStyle?, color: Int = ColorManager.getINSTANCE().menuActiveIcon): Bitmap {
        val size = resources.getDimensionPixelSize(R.dimen.actionbar_icon_button_size)
        return FAIconManager.getInstance(this).getBitmap(this, iconName ?: "", style, size, size, color, withShadow)
    }

    fun setToolbarBackgroundColor(isLocation: Boolean, force: Boolean = false, activity: android.app.Activity? = this) {
        val target = activity ?: return
        val color = if (isLocation) navigationManager.chaynsLocationFragment?.chaynsSiteMainColor?.let { runCatching { android.graphics.Color.parseColor(it) }.getOrNull() } ?: ColorManager.getINSTANCE().statusBar
        else ColorManager.getINSTANCE().statusBar
        if (force || isLocation) {
            SlitteApp.setStatusBarColor(target, color)
        }
    }

    fun setChaynsLocationColors(isLocation: Boolean) {
        setToolbarBackgroundColor(isLocation)
    }

    fun onLocationAnimationInStart() {
        isAnimating = true
    }

    fun onLocationAnimationInEnd() {
        isAnimating = false
    }

    fun onLocationAnimationOutEnd() {
        isAnimating = false
        showLocationOutAnimation = false
    }

    fun startInternalActivity(activity: ACTIVITIES) {
        val target = when (activity) {
            ACTIVITIES.SETTINGS -> SlittePreferenceActivity::class.java
            ACTIVITIES.PUSH_SETTINGS -> NewPushPreferenceActivity::class.java
        }
        startActivity(Intent(this, target))
    }

    // endregion

    // region Intents

    /**
     * Handles the intents the splash forwards: chayns protocol links (selectTapp), notifications
     * and the extras of the last selected tapp.
     */
    fun handleOnResumeAction(intent: Intent?, action: String?) {
        if (intent == null) return
        when (action) {
            "INTENT_ACTION_CHAYNS_PROTOCOL" -> handleChaynsProtocol(intent.data)
            SlitteSplashScreenActivity.SPLASH_INTENT_NOTIFICATION -> handleNotificationIntent(intent)
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> shareExtensionManager.handleShareIntent(intent)
        }
        val lastTapp = intent.getIntExtra("PREF_LAST_SELECTED_TAPP", 0)
        if (lastTapp != 0) {
            onSelectTabEvent(OnSelectTapEvent(lastTapp, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        }
        // The scanner widget (forwarded by the splash) opens the sliding scanner.
        if (intent.hasExtra("SCANNER_WIDGET_REQUEST_CODE") && ::slidingUpPanelLayout.isInitialized) {
            intent.removeExtra("SCANNER_WIDGET_REQUEST_CODE")
            openScannerWithShortcut = true
            lifecycleScope.launch {
                openSlidingQRScannerAfterDelay(Ref.IntRef().apply { element = 1000 }, Ref.ObjectRef<QRScanCall.CodeType>().apply { element = QRScanCall.CodeType.QR }, IntArray(0))
            }
        }
        handleWidgetIntent(intent)
    }

    /**
     * chayns-<siteId>://selectTapp?TappID=<id>[&params] selects the tapp (tappAction=scan_qr
     * without an id opens the scanner); selectLocation?siteId=<id> opens that site's view.
     */
    private fun handleChaynsProtocol(data: Uri?) {
        if (data == null) return
        fun param(name: String) = data.queryParameterNames.firstOrNull { it.equals(name, true) }?.let { data.getQueryParameter(it) }
        when (data.host?.lowercase()) {
            "selecttapp" -> {
                val tappId = param("TappID")?.toIntOrNull()
                val params = data.queryParameterNames.filterNot { it.equals("TappID", true) }
                    .joinToString("&") { "$it=${Uri.encode(data.getQueryParameter(it))}" }.ifEmpty { null }
                if (tappId != null) {
                    val event = OnSelectTapEvent(tappId, params, OnSelectTapEvent.TapEventType.TAPPID, false)
                    // Before the navigation items are loaded and a page is shown the link waits for
                    // them, so that the start's first tapp does not replace it.
                    if (TabManager.INSTANCE.getTapp(tappId) == null || navigationManager.currentFragment == null) pendingLinkEvent = event else onSelectTabEvent(event)
                } else if (param("tappAction").equals("scan_qr", true)) {
                    openScannerWithShortcut = true
                    openSlidingQRScanner()
                }
            }
            "selectlocation" -> {
                val siteId = param("siteId") ?: return
                createChaynsSiteView(Bundle().apply {
                    putString("INTENT_SITEID", siteId)
                    putString("INTENT_EXTRA_URL_EXTERN", "https://chayns.net/$siteId")
                    putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
                })
            }
        }
    }

    // endregion

    // region Scanner

    /**
     * The sliding QR scanner below the tapps: the camera preview in a panel that is dragged up
     * from the bottom navigation. Not set up where the site turned it off.
     */
    private fun setUpSlidingQRScanner() {
        if (SlitteApp.isEnableSlidingQrScanner == false) return
        val container = panelContainer ?: return
        qrCodeManager = QRCodeManager(this)
        cameraPreview = CameraPreview.Builder(this)
            .setInitialColorMode(locationColorMode == ColorManager.MODE.DARK)
            .setInitialConnectionMode(NetworkUtils.pingCheck.value)
            .addCodeListener { code -> lifecycleScope.launch { SlitteActivityQrScanHandler(this@SlitteActivity, code)() } }
            .build()
        slidingUpPanelLayout = SlidingUpPanelLayout.Builder(this, container)
            .setInitialColorMode(locationColorMode == ColorManager.MODE.DARK)
            .setInitialConnectionMode(NetworkUtils.pingCheck.value)
            .setPanelStateListener { state ->
                when (state) {
                    SlidingUpPanelLayout.SlidingState.EXPANDED -> if (cameraPreview.allPermissionsGranted()) cameraPreview.onPanelOpening() else {
                        requestCameraPermission { granted -> if (granted) cameraPreview.onPanelOpening() else closeSlidingQRScanner() }
                    }
                    SlidingUpPanelLayout.SlidingState.COLLAPSED -> cameraPreview.onPanelClosed()
                    else -> {}
                }
            }
            .build()
        slidingUpPanelLayout.addPanelView(cameraPreview.scannerViewBinding.root)
        lifecycleScope.launch { NetworkUtils.pingCheck.collect(SlitteActivityScannerFlowCollector(this@SlitteActivity)) }
    }

    fun openSlidingQRScanner() {
        getSlidingUpPanelLayout()?.openSlidingPanel()
    }

    fun closeSlidingQRScanner(force: Boolean = false) {
        if (::cameraPreview.isInitialized) cameraPreview.onPanelClosed(force)
        getSlidingUpPanelLayout()?.closeSlidingPanel()
    }

    fun showSlidingQRScanner() {
        getSlidingUpPanelLayout()?.show()
    }

    fun hideSlidingQRScanner() {
        getSlidingUpPanelLayout()?.hide()
    }

    fun sendQRScannerResult(intent: Intent?, code: String?) {
        navigationManager.onActivityResult(intent, code)
    }

    /** The scanner's texts in the new app language. */
    fun updateScannerLanguage() {
        if (::cameraPreview.isInitialized) {
            cameraPreview.setInternetText(TextStrings.QRScanner.getResolveErrorNetworkExtra())
        }
    }

    fun getChaynsCodesWebView(): ChaynsCodesWebView? =
        (navigationManager.currentFragment as? NewURLFragment)?.webView as? ChaynsCodesWebView

    fun animateDavidMenu(open: Boolean) {
        isDavidMenuVisible = open
    }

    // endregion

    // region Account and login

    fun switchAccount(personId: String, isIncognito: Boolean) {
        accountsMenu?.switchAccount(personId, isIncognito)
    }

    fun reLoginOnChaynsLocation() {
        LoginManager.instance.login(this, false)
    }

    fun sendConfirmLogin(token: String?) {
    }

    /**
     * After the token was renewed: the data requests dropped while it was expired are made again
     * and a communication view that waited for the token is opened.
     */
    fun renewTokenActions() {
        if (wasChaynsSVCTokenExpired) {
            wasChaynsSVCTokenExpired = false
            startServiceIntent(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
        }
        lastIntercomBundle?.let {
            lastIntercomBundle = null
            startIntercomActivity(it)
        }
    }

    fun setWasChaynsSVCTokenExpired(expired: Boolean) {
        wasChaynsSVCTokenExpired = expired
    }

    // endregion

    // region Smart client and intercom

    fun selectSmartClient(force: Boolean, params: String?) {
        onSelectTabEvent(OnSelectTapEvent(smartClientTappId, params, OnSelectTapEvent.TapEventType.TAPPID, false))
    }

    fun selectSmartClientEntry(entry: String) {
        selectSmartClient(false, entry)
    }

    /** The smart client on the mail, its ids as the tapp's parameters. */
    fun openEmail(siteId: String?, folderId: String?, mailId: String?, type: String?) {
        val params = listOf("siteId" to siteId, "folderId" to folderId, "mailId" to mailId, "type" to type)
            .filter { it.second != null }.joinToString("&") { "${it.first}=${Uri.encode(it.second)}" }
        selectSmartClient(false, params.ifEmpty { null })
    }

    fun startIntercomActivity(bundle: Bundle) {
        val intent = Intent(this, IntercomThreadActivity::class.java)
        intent.putExtra("INTERCOM_BUNDLE", bundle)
        startActivity(intent)
    }

    /** Hands what the communication view returns to the tapp that opened it. */
    fun sendCommunicationCallback(data: String) {
        val webView = (navigationManager.currentFragment as? NewURLFragment)?.webView?.chaynsWebView ?: return
        if (webView.hasCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)) {
            webView.getCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW).callback(data)
        }
    }

    // endregion

    // region Web and UI calls

    fun pullToRefresh(on: Boolean, webviewType: ChaynsUIFactory.WebviewType, tappId: Int) {
        navigationManager.pullToRefresh(on, webviewType, tappId)
    }

    fun isPTREnabled(webviewType: ChaynsUIFactory.WebviewType): Boolean = navigationManager.isPTREnabled

    fun forceReRenderWebview() {
        (navigationManager.currentFragment as? NewURLFragment)?.webView?.invalidate()
    }

    fun hideWebviewScreenshot() {
    }

    fun showActionBar() {
        supportActionBar?.show()
    }

    fun orientationListener(webviewType: ChaynsUIFactory.WebviewType, interval: Int, ongoing: Boolean, callback: Callback<OrientationListenerCall.OrientationInfo>) {
    }

    internal fun setPageChangeListener(active: Boolean, types: ArrayList<Int>, addTypes: ArrayList<Int>, removeTypes: ArrayList<Int>, callback: Callback<PageChangeListenerCall.PageChangeListenerResponse>) {
        pageChangeCallback = if (active) callback else null
    }

    fun handleSelectFileActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onActivityResult(requestCode, resultCode, data)
    }

    fun hotCardsAction(action: HotCardActionsCall.ActionType) {
        when (action) {
            HotCardActionsCall.ActionType.HIDE_HOTCARDS -> alHotCards?.changeVisibility(View.GONE)
            HotCardActionsCall.ActionType.SHOW_HOTCARDS -> alHotCards?.changeVisibility(View.VISIBLE)
            else -> {}
        }
    }

    fun checkHotCards() {
        AppForegroundCardsVisibility().execute()
    }

    fun restartBadgesSocket() {
    }

    /** Asks for a rating in the store's review dialog; true when the request was made. */
    fun openAppRating(): Boolean {
        AppReviewManager.getInstance(this).requestReviewDialog(this) { shown -> Log.i(TAG, "App rating", LogData().add("shown", shown)) }
        return true
    }

    // endregion

    /**
     * Lays the main content out between the status bar, the hot cards and the bottom navigation.
     * The measures are taken now; the runnable applies them once the coordinator layout is laid
     * out and writes the resulting values back into the same boxes.
     */
    fun updateUI() {
        val showBottomNavigation = Ref.BooleanRef().apply { element = customBottomNavigationView != null }
        val statusBarHeight = Ref.IntRef().apply { element = SlitteApp.getStatusBarHeightNew(this@SlitteActivity) }
        val navigationBarHeight = Ref.IntRef().apply { element = SlitteApp.getNavigationBarHeight(this@SlitteActivity) }
        val bottomNavigationHeight = Ref.IntRef().apply { element = resources.getDimensionPixelSize(R.dimen.bottom_navigation_height) }
        val hotCards = Ref.IntRef().apply { element = alHotCards?.height ?: 0 }
        val width = Ref.IntRef()
        val height = Ref.IntRef()
        val contentTop = Ref.IntRef()
        val contentBottom = Ref.IntRef()
        clMainLayout.post(
            SlitteActivityUpdateUiRunnable(
                clMainLayout, this, showBottomNavigation, statusBarHeight, navigationBarHeight,
                bottomNavigationHeight, hotCards, width, height, contentTop, contentBottom
            )
        )
    }

    internal fun applyUpdateUI(
        layout: CoordinatorLayout,
        showBottomNavigation: Ref.BooleanRef,
        statusBarHeight: Ref.IntRef,
        navigationBarHeight: Ref.IntRef,
        bottomNavigationHeight: Ref.IntRef,
        hotCards: Ref.IntRef,
        width: Ref.IntRef,
        height: Ref.IntRef,
        contentTop: Ref.IntRef,
        contentBottom: Ref.IntRef
    ) {
        width.element = layout.width
        height.element = layout.height
        hotCards.element = alHotCards?.height ?: hotCards.element
        hotCardsHeight = hotCards.element
        contentTop.element = statusBarHeight.element
        contentBottom.element = navigationBarHeight.element + if (showBottomNavigation.element) bottomNavigationHeight.element else 0
        flBottomNavigation?.visibility = if (showBottomNavigation.element) View.VISIBLE else View.GONE
        layout.setPadding(0, contentTop.element, 0, navigationBarHeight.element)
    }

    /** Activity results for the shown tab page: its speech recognition and Google Pay, as in WebActivity. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // the recognised texts of a tab page's SPEECH_TO_TEXT call; a failure answers null
        if (requestCode == ChaynsAudioFactory.INTENT_ACTIVITY_RESULT_SPEECH2TEXT) {
            val result = if (resultCode == RESULT_OK) data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) else null
            (navigationManager.currentFragment as? NewURLFragment)?.getWebView()?.fireSpeechToTextCallback(result)
        }
        if (requestCode != ChaynsPaymentFactory.GOOGLEPAY_REQUEST_CODE) return
        val webView = (navigationManager.currentFragment as? NewURLFragment)?.webView?.chaynsWebView ?: return
        if (!webView.hasCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)) return
        when (resultCode) {
            RESULT_OK -> webView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST).callback(PaymentData.getFromIntent(data!!))
            RESULT_CANCELED, AutoResolveHelper.RESULT_ERROR -> webView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST).callback(null as PaymentData?)
        }
    }

    /** NFC tags go to the shown tapp's page. */
    override val nfcPage: NewURLFragment?
        get() = navigationManager.currentFragment as? NewURLFragment

    // region BLE server (as in WebActivity; the page's lambda arrives wrapped in Callback)

    private var bleManager: com.Renrivo.android.slitte.manager.BleManager? = null

    private fun getBleManager() = bleManager ?: com.Renrivo.android.slitte.manager.BleManager(this).also { bleManager = it }

    fun bleServer(enabled: Boolean, callback: Callback<Any>?) {
        getBleManager().bleServer(enabled, callback)
    }

    fun bleWifiScan(setupKey: String?, callback: Callback<Any>?) {
        getBleManager().bleWifiScan(setupKey, callback)
    }

    fun bleConnectWifi(
        setupKey: String?, ssid: String?, security: Int, key: String?, username: String?, password: String?,
        callback: Callback<com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall.BleConnectWifiCallResponse>?
    ) {
        getBleManager().bleConnectWifi(setupKey, ssid, security, key, username, password, callback)
    }

    fun bleSetLanConfig(
        setupKey: String?, activeDhcp: Boolean, ipAddress: String?, defaultGateway: String?, dnsServer: String?, subnetMask: String?,
        callback: Callback<com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse>?
    ) {
        getBleManager().bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, callback)
    }

    // endregion

    // region beacon monitoring: the nearby scan of beacon locations while the main screen is
    // shown, and the service of a saved beacon search (DetectBeaconServiceHandler)

    private val beaconMonitoring = object : androidx.lifecycle.DefaultLifecycleObserver {
        override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
            com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager.init()
            com.Renrivo.android.slitte.service.DetectBeaconServiceHandler.getInstance()
                ?.startOrStopServiceBasedOnSharedPreferences(this@SlitteActivity, false)
        }

        override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
            com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager.stop()
        }
    }

    init {
        lifecycle.addObserver(beaconMonitoring)
    }

    // endregion

    // region Notifications and widgets

    /** The wallet tapp, where the green pass is (the one ShareExtensionManager sends passes to). */
    private val walletTappId = 250357

    /**
     * A tapped push, as the splash forwards it: its e-mail, the other site it came from, else its
     * tapp (waiting for the navigation items if they are not loaded or no page is shown yet) or
     * its link.
     */
    private fun handleNotificationIntent(intent: Intent) {
        val email = intent.getBundleExtra("emailBundle")
        val site = intent.getBundleExtra("chaynsSite")
        intent.removeExtra("emailBundle")
        intent.removeExtra("chaynsSite")
        if (email != null) {
            openEmail(email.getString("NOTIFICATION_SERVER_SITEID"), email.getString("NOTIFICATION_FOLDER_ID"), email.getString("NOTIFICATION_EMAIL_ID"), null)
            return
        }
        if (site != null && site.getBoolean("BUNDLE_FORCE_SELECT_LOCATION")) {
            createChaynsSiteView(site)
            return
        }
        pushUrl = intent.getStringExtra("INTENT_EXTRA_URL_EXTERN")
        val tappId = (intent.getStringExtra("tappId") ?: runCatching {
            Gson().fromJson(intent.getStringExtra("jsonPush"), JsonPushKeyModel::class.java)?.tp1?.tappId
        }.getOrNull())?.toIntOrNull()
        if (tappId != null) {
            val event = OnSelectTapEvent(tappId, null, OnSelectTapEvent.TapEventType.TAPPID, false)
            if (TabManager.INSTANCE.getTapp(tappId) == null || navigationManager.currentFragment == null) pendingLinkEvent = event else onSelectTabEvent(event)
        } else if (pushUrl != null) {
            onSelectTabEvent(OnSelectTapEvent(SlitteApp.getFirstTappId(), null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
        }
    }

    /** A tapped green pass widget opens the wallet tapp (the scanner widget is handled above). */
    private fun handleWidgetIntent(intent: Intent) {
        if (intent.hasExtra(GreenPassWidgetBaseProvider.GREENPASS_WIDGET_REQUEST_CODE)) {
            intent.removeExtra(GreenPassWidgetBaseProvider.GREENPASS_WIDGET_REQUEST_CODE)
            val event = OnSelectTapEvent(walletTappId, null, OnSelectTapEvent.TapEventType.TAPPID, false)
            if (TabManager.INSTANCE.getTapp(walletTappId) == null || navigationManager.currentFragment == null) pendingLinkEvent = event else onSelectTabEvent(event)
        }
    }

    // endregion
}
