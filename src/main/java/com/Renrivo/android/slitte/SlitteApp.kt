package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.startup.AppInitializer
import androidx.webkit.WebViewCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.isDeviceRotationEnabled
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.initializers.TextStringsInitializer
import com.Renrivo.android.slitte.manager.NotificationChannelManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.slitte.widgets.appwidget.AppWidgetDetails
import com.Renrivo.android.utils.thread.TaskExecutor
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.android.tobittextlib.TobitTextLib
import com.renrivo.javaLogger.Log
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The application. It tracks whether one of its activities is in the foreground and renames the
 * notification channels into the current language. Its companion is the app-wide state and the
 * helpers screens, services and call factories share. The app context is set by
 * SettingsManagerInitializer, which runs before onCreate.
 *
 * Where callers use both a property and a function form (`isChaynsApp` and `isChaynsApp()`), the
 * property's JVM getter is renamed so the two don't clash; Java uses the function form.
 */
class SlitteApp : Application() {

    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        setAppContext(this)
        // TabManager reads preferences and resources through this context.
        TabManager.initialize(this)
        registerActivityLifecycleCallbacks(ForegroundTracker())
        try {
            // the channels' names come from the text library: its initializer runs first (a no-op
            // where the startup provider has run it already)
            AppInitializer.getInstance(this).initializeComponent(TextStringsInitializer::class.java)
            NotificationChannelManager.getInstance().checkAndUpdateNotificationChannels()
        } catch (e: Exception) {
            Log.e(TAG, e, "Updating the notification channels failed")
        }
    }

    /**
     * Counts started activities: the first start brings the app to the foreground, the last stop
     * (not caused by a rotation) sends it to the background.
     */
    private inner class ForegroundTracker : ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if (startedActivities++ == 0) {
                setAppForeground(true)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            if (startedActivities == 0 && !activity.isChangingConfigurations) {
                setAppForeground(false)
                isAppFromBackground = true
                // the radio stream goes on in the background only where that is allowed
                if (isPlayStream && !Preferences.getPreference(activity, "PREF_AUDIO_PLAY_IN_BACKGROUND", true)) {
                    activity.startServiceIntent(Intent(activity, AudioStreamService::class.java).setAction(AudioStreamService.ACTION_STOP))
                }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        const val TAG = "SlitteApp"

        // The chayns app's own site id; every other site id is a location app.
        private const val CHAYNS_APP_SITE_ID = "6002108989"

        // Same value as ChaynsUIFactory's NO_SAVED_ORIENTATION.
        private const val NO_SAVED_ORIENTATION = -2

        private const val MAX_BOTTOM_NAVIGATION_ITEMS = 5
        private const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"

        private const val PREF_DEFAULT_DAVID_SERVER = "PREF_DEFAULT_DAVID_SERVER"
        private const val PREF_DAVID_SERVERS = "PREF_DAVID_SERVERS"
        private const val PREF_APP_WIDGET_LIST = "PREF_APP_WIDGET_LIST"

        // Play Store, Amazon Appstore and Huawei AppGallery
        private val storeInstallers = setOf("com.android.vending", "com.amazon.venezia", "com.huawei.appmarket")

        @Volatile
        private var context: Context? = null
        private var cachedSiteId: String? = null
        private var cachedPlayServicesAvailable: Boolean? = null

        @Volatile
        private var appForeground = false
        private var firstTapp = 0
        private var currentScreenOrientation = NO_SAVED_ORIENTATION
        private var enableSlidingQrScanner: Boolean? = null
        private val tappUrlParams = HashMap<Int, String>()
        private val tappCallbacks = HashMap<Int, String>()

        // region context and flags

        @get:JvmName("appContextValue")
        val appContext: Context?
            get() = context

        @JvmStatic
        fun getAppContext(): Context? = context

        @JvmStatic
        fun setAppContext(ctx: Context) {
            context = ctx.applicationContext ?: ctx
        }

        /** site_id1 and site_id2 joined, e.g. "6002108989"; "" before the context is set. */
        @get:JvmName("siteIDValue")
        val siteID: String
            get() {
                cachedSiteId?.let { return it }
                val ctx = context ?: return ""
                return (ctx.getString(R.string.site_id1) + ctx.getString(R.string.site_id2))
                    .also { cachedSiteId = it }
            }

        @JvmStatic
        fun getSiteID(): String = siteID

        @get:JvmName("isChaynsAppValue")
        val isChaynsApp: Boolean
            get() = siteID == CHAYNS_APP_SITE_ID

        @JvmStatic
        fun isChaynsApp(): Boolean = isChaynsApp

        @get:JvmName("isAppForegroundValue")
        val isAppForeground: Boolean
            get() = appForeground

        @JvmStatic
        fun isAppForeground(): Boolean = appForeground

        @JvmStatic
        fun setAppForeground(foreground: Boolean) {
            appForeground = foreground
        }

        /** True once the app has been in the background; the splash then skips its animation. */
        @JvmStatic
        @Volatile
        var isAppFromBackground = false

        /** Whether the audio stream service is playing. */
        @JvmStatic
        @Volatile
        var isPlayStream = false

        val isInstalledFromStore: Boolean
            get() {
                val ctx = context ?: return false
                val installer = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
                    } else {
                        @Suppress("DEPRECATION")
                        ctx.packageManager.getInstallerPackageName(ctx.packageName)
                    }
                } catch (e: Exception) {
                    null
                }
                return installer in storeInstallers
            }

        /** A dedicated device: the app is its device owner (kiosk/product installation). */
        val isProductDevice: Boolean
            get() {
                val ctx = context ?: return false
                val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                return dpm?.isDeviceOwnerApp(ctx.packageName) == true
            }

        /**
         * Old WebView builds (major version below 60) keep serving cached pages on reload, so a
         * pull-to-refresh clears the cache there first.
         */
        val isWebViewWithKnownCachingIssues: Boolean
            get() {
                val ctx = context ?: return false
                val version = try {
                    WebViewCompat.getCurrentWebViewPackage(ctx)?.versionName
                } catch (e: Exception) {
                    null
                } ?: return false
                val major = version.substringBefore('.').toIntOrNull() ?: return false
                return major < 60
            }

        /** The accessibility setting "high contrast text". */
        val isHighTextContrastEnabled: Boolean
            get() {
                val ctx = context ?: return false
                return Settings.Secure.getInt(ctx.contentResolver, "high_text_contrast_enabled", 0) == 1
            }

        /** Play services availability, checked once and then remembered. */
        @get:JvmName("isGooglePlayServicesAvailableValue")
        val isGooglePlayServicesAvailable: Boolean
            get() {
                cachedPlayServicesAvailable?.let { return it }
                if (context == null) return false
                return checkGooglePlayAvailability().also { cachedPlayServicesAvailable = it }
            }

        @JvmStatic
        fun isGooglePlayServicesAvailable(): Boolean = isGooglePlayServicesAvailable

        /** Checks Play services now (they may have been installed or updated meanwhile). */
        @JvmStatic
        fun checkGooglePlayAvailability(): Boolean {
            val ctx = context ?: return false
            return try {
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
            } catch (e: Exception) {
                Log.w(TAG, e, "checkGooglePlayAvailability failed")
                false
            }
        }

        /** Version code of Play services; throws when they are not installed, -1 without context. */
        val googlePlayServiceVersion: Int
            get() {
                val ctx = context ?: return -1
                val info = ctx.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
                return PackageInfoCompat.getLongVersionCode(info).toInt()
            }

        /** Bluetooth exists and is switched on. */
        @JvmStatic
        fun isBluetoothAvailable(): Boolean {
            val ctx = context ?: return false
            return try {
                val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                manager?.adapter?.isEnabled == true
            } catch (e: SecurityException) {
                Log.w(TAG, e, "isBluetoothAvailable: no permission")
                false
            }
        }

        val appName: String
            get() {
                val ctx = context ?: return ""
                return ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
            }

        /**
         * The app's user agent, e.g. "mychayns/1.2.3 (Android 14; Google Pixel 8)". [isMyChayns]
         * picks the chayns app's product name.
         */
        @JvmStatic
        fun getUserAgent(isMyChayns: Boolean = false): String {
            val product = if (isMyChayns) "mychayns" else "chayns"
            val version = context?.let {
                try {
                    it.packageManager.getPackageInfo(it.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            } ?: "0"
            return "$product/$version (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
        }

        /** WebView debugging is offered in debuggable builds only. */
        @JvmStatic
        fun canWebViewDebugging(): Boolean {
            val ctx = context ?: return false
            return (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }

        /** Puts the app's resources into the user's chosen language (TobitTextLib), or the system's. */
        @JvmStatic
        fun updateAppLanguage() {
            val ctx = context ?: return
            val locale = Locale(TobitTextLib.getAppLang())
            val resources = ctx.resources
            if (resources.configuration.locales[0].language == locale.language) return
            val configuration = Configuration(resources.configuration)
            configuration.setLocale(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }

        /** Package of the browser that opens web links by default; null when the user has none. */
        @JvmStatic
        fun getDefaultBrowser(): String? {
            val ctx = context ?: return null
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
            val packageName = ctx.packageManager
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
            // "android" is the chooser shown when no default is set.
            return if (packageName == null || packageName == "android") null else packageName
        }

        // endregion

        // region UI helpers

        @JvmStatic
        fun isDarkModeOn(context: Context?): Boolean {
            val ctx = context ?: this.context ?: return false
            return (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }

        @JvmStatic
        fun setStatusBarColor(activity: Activity?, color: Int) {
            activity?.window?.statusBarColor = color
        }

        /** Light status bar icons on a dark bar ([isDarkMode] true), dark icons otherwise. */
        @JvmStatic
        fun setStatusBarTextColor(activity: Activity?, isDarkMode: Boolean) {
            val window = activity?.window ?: return
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !isDarkMode
        }

        @JvmStatic
        fun setNavigationBarColor(activity: Activity?, isDarkMode: Boolean) {
            activity ?: return
            val window = activity.window ?: return
            window.navigationBarColor = ContextCompat.getColor(
                activity,
                if (isDarkMode) R.color.custom_bootom_nav_bar_background_dark_mode
                else R.color.custom_bootom_nav_bar_background_light_mode
            )
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = !isDarkMode
        }

        /** Follows the system auto-rotate setting: free rotation when it is on, portrait when off. */
        @JvmStatic
        fun setActivityRotation(activity: Activity?) {
            activity ?: return
            activity.requestedOrientation = if (activity.isDeviceRotationEnabled()) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        /** Height of the status bar from the system resources, 0 when unknown. */
        @JvmStatic
        fun getStatusBarHeight(): Int {
            val resources = context?.resources ?: Resources.getSystem()
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) resources.getDimensionPixelSize(id) else 0
        }

        /** Status bar height from the window's insets once they are known, else the resource value. */
        @JvmStatic
        fun getStatusBarHeightNew(activity: Activity): Int {
            val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
            val top = insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
            return if (top > 0) top else getStatusBarHeight()
        }

        @JvmStatic
        fun getNavigationBarHeight(activity: Activity): Int {
            val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
            if (insets != null) {
                return insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            }
            val resources = activity.resources
            val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (id > 0) resources.getDimensionPixelSize(id) else 0
        }

        /** Extra top space a display cutout takes, added to the navigation bar height by callers. */
        @JvmStatic
        fun getNavigationBarOffset(activity: Activity): Int {
            val insets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return 0
            return insets.displayCutout?.safeInsetTop ?: 0
        }

        @JvmStatic
        fun getScreenWidth(): Int = displayMetrics().widthPixels

        val screenHeight: Int
            get() = displayMetrics().heightPixels

        private fun displayMetrics(): DisplayMetrics =
            (context?.resources ?: Resources.getSystem()).displayMetrics

        /** The orientation a page changed the screen from, to restore it later; -2 when none. */
        @JvmStatic
        fun setCurrentScreenOrientation(orientation: Int) {
            currentScreenOrientation = orientation
        }

        @JvmStatic
        fun getCurrentScreenOrientation(): Int = currentScreenOrientation

        /** The location's colour scheme colour (ColorManager's base colour). */
        @get:JvmName("defaultColorSchemeColorValue")
        val defaultColorSchemeColor: Int
            get() = ColorManager.getINSTANCE().getColor(1f)

        @JvmStatic
        fun getDefaultColorSchemeColor(): Int = defaultColorSchemeColor

        /**
         * Opens [url] in a custom tab of the default browser (or any browser that supports custom
         * tabs), showing the page title when [showTitle] is set. Without any browser the missing
         * browser dialog is shown.
         */
        @JvmStatic
        fun openCustomTabIntent(activity: Activity?, showTitle: Boolean, url: String?) {
            if (url.isNullOrEmpty()) return
            val ctx: Context = activity ?: context ?: return
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(showTitle)
                .build()
            val browser = getDefaultBrowser()
            CustomTabsClient.getPackageName(ctx, if (browser != null) listOf(browser) else null)
                ?.let { customTabsIntent.intent.setPackage(it) }
            if (activity == null) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                customTabsIntent.launchUrl(ctx, Uri.parse(url))
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, e, "openCustomTabIntent: no browser")
                displayMissingBrowserDialog(activity)
            }
        }

        /** Tells the user that no browser is installed to open a link. */
        @JvmStatic
        fun displayMissingBrowserDialog(activity: Activity?) {
            activity ?: return
            val dialog = mapOf(
                "title" to "",
                "message" to "No browser is installed to open this link.",
                "buttons" to listOf(mapOf("text" to TextStrings.General.ok, "buttonType" to 1))
            )
            WebDialogWrapper.getInstance().createWebDialog(
                activity, DisplayMissingBrowserDialogCallback, false, false, false, null, dialog, null, null
            )
        }

        // endregion

        // region tapps

        /**
         * The first tapp (the start page): as set by the navigation, else the first tapp of the
         * general group; 0 while no tapps are loaded.
         */
        @get:JvmName("firstTappIdValue")
        val firstTappId: Int
            get() {
                if (firstTapp != 0) return firstTapp
                val ctx = context ?: return 0
                return try {
                    TabManager.getINSTANCE()
                        .findFirstTappInGroup(ctx.resources.getInteger(R.integer.general_group_tappid))?.tappID ?: 0
                } catch (e: Exception) {
                    Log.w(TAG, e, "firstTappId lookup failed")
                    0
                }
            }

        @JvmStatic
        fun getFirstTappId(): Int = firstTappId

        @JvmStatic
        fun setFirstTappId(tappId: Int) {
            firstTapp = tappId
        }

        @JvmStatic
        fun getCurrentTappId(): Int = TabManager.getINSTANCE().currentTappId

        /** Items that fit into the bottom navigation. */
        @JvmStatic
        fun getMaxNumberOfItems(): Int = MAX_BOTTOM_NAVIGATION_ITEMS

        // The bottom navigation's slots: all tabs when they fit, else one slot less for "more".
        private fun bottomSlotCount(tabCount: Int, showMore: Boolean): Int = when {
            tabCount <= MAX_BOTTOM_NAVIGATION_ITEMS -> tabCount
            showMore -> MAX_BOTTOM_NAVIGATION_ITEMS - 1
            else -> MAX_BOTTOM_NAVIGATION_ITEMS
        }

        /** The tapps shown in the bottom navigation of the main screen; null without one. */
        val myChaynsBottomNavigationTapps: List<Tab?>?
            get() {
                val navigation = SlitteActivity.getInstance()?.customBottomNavigationView ?: return null
                val tabs = navigation.bottomTabs ?: return null
                return tabs.take(bottomSlotCount(tabs.size, navigation.isShowMore))
            }

        /** The tapps that did not fit into the bottom navigation and are listed under "more". */
        @JvmStatic
        fun myChaynsMoreViewTapps(): List<Tab?> {
            val navigation = SlitteActivity.getInstance()?.customBottomNavigationView ?: return emptyList()
            val tabs = navigation.bottomTabs ?: return emptyList()
            return tabs.drop(bottomSlotCount(tabs.size, navigation.isShowMore))
        }

        /** Extra URL parameters a tapp is opened with once, e.g. from a "selectTapp" link. */
        @JvmStatic
        fun addTappURLParam(tappId: Int, params: String?) {
            if (params.isNullOrEmpty()) return
            synchronized(tappUrlParams) { tappUrlParams[tappId] = params }
        }

        @JvmStatic
        fun getTappURLParam(tappId: Int): String? = synchronized(tappUrlParams) { tappUrlParams[tappId] }

        @JvmStatic
        fun removeTappURLParam(tappId: Int) {
            synchronized(tappUrlParams) { tappUrlParams.remove(tappId) }
        }

        /** Name of a JavaScript function to call once the tapp's page has loaded. */
        @JvmStatic
        fun getTappCallbacks(tappId: Int): String? = synchronized(tappCallbacks) { tappCallbacks[tappId] }

        @JvmStatic
        fun removeTappCallbacks(tappId: Int) {
            synchronized(tappCallbacks) { tappCallbacks.remove(tappId) }
        }

        /** Whether a location enabled the sliding QR scanner; null while none decided. */
        @get:JvmName("isEnableSlidingQrScannerValue")
        val isEnableSlidingQrScanner: Boolean?
            get() = enableSlidingQrScanner

        @JvmStatic
        fun isEnableSlidingQrScanner(): Boolean? = enableSlidingQrScanner

        @JvmStatic
        fun setEnableSlidingQrScanner(enabled: Boolean) {
            enableSlidingQrScanner = enabled
        }

        // endregion

        // region david servers

        /** Site id of the David server last used. */
        @get:JvmName("defaultServerValue")
        val defaultServer: String?
            get() = Preferences.getPreference(context, PREF_DEFAULT_DAVID_SERVER, null as String?)

        @JvmStatic
        fun getDefaultServer(): String? = defaultServer

        @JvmStatic
        fun setDefaultServer(siteId: String) {
            Preferences.setPreference(context, PREF_DEFAULT_DAVID_SERVER, siteId)
        }

        /** David server site id to endpoint URL, as saved by [setDavidServers]. */
        val davidServersPref: Map<String, String>?
            get() {
                val json = Preferences.getPreference(context, PREF_DAVID_SERVERS, null as String?) ?: return null
                return try {
                    Gson().fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
                } catch (e: Exception) {
                    Log.w(TAG, e, "davidServersPref unreadable")
                    null
                }
            }

        @JvmStatic
        fun setDavidServers(servers: Map<*, *>?) {
            Preferences.setPreference(context, PREF_DAVID_SERVERS, servers?.let { Gson().toJson(it) })
        }

        /** Endpoint URL of the David server with [siteId], or of the default server when null. */
        @JvmStatic
        fun getDefaultDavidServerUrls(siteId: String?): String? {
            val key = if (siteId.isNullOrEmpty()) defaultServer else siteId
            return key?.let { davidServersPref?.get(it) }
        }

        // endregion

        // region widgets

        /** The app widgets placed on the home screen, in memory; see [saveAppWidgetListPref]. */
        @JvmStatic
        var appWidgetArray: ArrayList<AppWidgetDetails>? = ArrayList()

        /** The saved widget list; empty when none was saved. */
        @get:JvmName("appWidgetListPrefValue")
        val appWidgetListPref: ArrayList<AppWidgetDetails>
            get() {
                val json = Preferences.getPreference(context, PREF_APP_WIDGET_LIST, null as String?)
                    ?: return ArrayList()
                return try {
                    Gson().fromJson<ArrayList<AppWidgetDetails>>(
                        json, object : TypeToken<ArrayList<AppWidgetDetails>>() {}.type
                    ) ?: ArrayList()
                } catch (e: Exception) {
                    Log.w(TAG, e, "appWidgetListPref unreadable")
                    ArrayList()
                }
            }

        @JvmStatic
        fun getAppWidgetListPref(): ArrayList<AppWidgetDetails> = appWidgetListPref

        @JvmStatic
        fun saveAppWidgetListPref() {
            Preferences.setPreference(context, PREF_APP_WIDGET_LIST, Gson().toJson(appWidgetArray ?: ArrayList<AppWidgetDetails>()))
        }

        // endregion

        // region misc

        @JvmStatic
        fun sleep(millis: Long) {
            try {
                Thread.sleep(millis)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        @JvmStatic
        fun postInBackGround(task: () -> Unit) {
            TaskExecutor.executeAsynchronous(Runnable { task() })
        }

        /** Empties the cache folder in the background; [deleteAllData] also drops web storage. */
        @JvmStatic
        fun clearCache(deleteAllData: Boolean = false) {
            CoroutineScope(Dispatchers.IO).launch {
                SlitteAppClearCache(deleteAllData).execute()
            }
        }

        /** Deletes everything inside [dir] and returns how many files and folders went. */
        suspend fun clearCacheFolder(dir: File): Int = SlitteAppClearCacheFolder(dir).execute()

        // endregion
    }
}
