/*
 * Turns numbered calls from a web page into native actions. initFactory maps each call number to a
 * method of this class, and each method works through the IChaynsWebView it was built with, using
 * that view's activity and tab. Handlers start data-service intents, read or write app-wide
 * managers, or launch activities, and answer through the Kotlin callback passed in. File pickers
 * store a FILE_CHOOSER callback on the web view, so the picked file is reported after the activity
 * result rather than from this class. State kept here is the last battery snapshot and the running
 * logcat process, which each logcatReader call replaces.
 */
package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle

import coil.Coil
import coil.request.ImageRequest

import com.Renrivo.android.c2dm.C2DMMessageManager
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.BatteryStatusCall
import com.Renrivo.android.chayns.calls.action.general.FileUploadCall
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall
import com.Renrivo.android.chayns.calls.action.general.RefreshDataCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.GlobalInformation
import com.Renrivo.android.chayns.calls.data.PushTokenInformation
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel
import com.Renrivo.android.extensions.getSourceId
import com.Renrivo.android.extensions.is_ISO_639_1_Foramt
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.helpers.BadgeUtils
import com.Renrivo.android.helpers.FileViewHelper
import com.Renrivo.android.helpers.PackageUtils
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.ImageSliderActivity
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.broadcast.BatteryState
import com.Renrivo.android.slitte.data.model.AppCacheValue
import com.Renrivo.android.slitte.data.model.Event
import com.Renrivo.android.slitte.data.model.SliderImage
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.IntercomThreadFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.grpc.UserManager
import com.Renrivo.android.slitte.manager.AppCacheManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.ResourceManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.slitte.privatechaynsspace.PrivateChaynsSpaceHelper
import com.Renrivo.android.slitte.privatechaynsspace.isImage
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.BaseChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.Util.LogcatUtil
import com.renrivo.loggerInterface.LogData

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList

import kotlin.reflect.KFunction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each handler is bound to the single web view passed in, so one factory serves one page and reads
 * that page's current tab on every call.
 */
class ChaynsDataFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {
    companion object {
        const val INTENT_FILE_CHOOSER = 8248
        const val INTENT_FILE_CHOOSER_IMAGE = 8249
        private val TAG = ChaynsDataFactory::class.java.simpleName
    }

    /**
     * Asks the data service for Suffixes data for the given id; nothing happens while
     * SlitteApp.appContext is null.
     */
    fun updateChaynsIdArea(id: Int) {
        SlitteApp.appContext?.let {
            val chaynsAreaId = SlitteDataService.DataIntentFactory.createDataRequestIntent(
                Globals.eDataTypes.Suffixes, id
            )
            it.startServiceIntent(chaynsAreaId)
        }
    }

    /**
     * Zero and negative counts both clear the badge, e.g. -3 clears it and records a badgeCount of
     * 0 rather than -3.
     */
    fun handleAppIconBadgeCall(number: Int) {
        if (number > 0) {
            setBadge(number)
        } else {
            clearBadge()
        }
    }

    /**
     * Requests fresh data for one tapp from the data service; nothing happens without an app
     * context.
     */
    fun updateTapp(tappId: Int) {
        SlitteApp.appContext?.let {
            val tappIntent = SlitteDataService.DataIntentFactory.createTappRequest(tappId)
            it.startServiceIntent(tappIntent)
        }
    }

    fun uploadFile(
        serverUrl: String,
        mimeType: String,
        callback: (response: FileUploadCall.Response) -> Unit
    ) {
        if (mimeType == "image/*") {
            PermissionManager.checkPermission(
                webView.activity,
                PermissionManager.storagePermission
            ) { hasPermission ->
                if (hasPermission) {
                    PermissionManager.checkPermission(
                        webView.activity,
                        PermissionManager.PERMISSIONS.PHOTO
                    ) {
                        if (it) {
                            // URL and callback are stored on the web view before the chooser
                            // starts; the chosen file arrives later through the FILE_CHOOSER
                            // callback, wrapped in a FileUploadCall.Response.
                            webView.fileUploadServerUrl = serverUrl
                            webView.setCallback(ChaynsWebViewCallback.FILE_CHOOSER, callback = {
                                callback(FileUploadCall.Response(it))
                            })
                            val intentGallery =
                                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            intentGallery.type = mimeType
                            val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            val f = File(
                                SlitteApp.appContext!!
                                    .getExternalFilesDir(Environment.DIRECTORY_PICTURES), ""
                            )
                            // If the pictures directory neither exists nor can be made, the
                            // listener returns and the callback is never invoked.
                            if (!f.exists() && !f.mkdirs()) {
                                Log.e(TAG, "Failed to create directory")
                                return@checkPermission
                            }
                            // Camera output always goes to the same cache.jpg, so each capture
                            // overwrites the last; it is handed to the camera through the
                            // FileProvider authority packageName + ".provider".
                            val uri = File(f.path + File.separator + "cache.jpg")
                            intentCamera.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(
                                    SlitteActivity.getInstance()!!,
                                    "${SlitteApp.appContext!!.packageName}.provider",
                                    uri
                                )
                            )
                            // The gallery pick is the chooser's main target and the camera intent
                            // is added through EXTRA_INITIAL_INTENTS, so both show in one dialog.
                            val chooserIntent =
                                Intent.createChooser(intentGallery, TextStrings.ChaynsCalls.Call110.chooserTitle)
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intentCamera))
                            webView.setIsChoosePicture(true)
                            webView.activity.startActivityForResult(chooserIntent, INTENT_FILE_CHOOSER_IMAGE)
                        } else {
                            callback(FileUploadCall.Response(null))
                        }
                    }
                } else {
                    callback(FileUploadCall.Response(null))
                }
            }
        } else {
            PermissionManager.checkPermission(
                webView.activity,
                PermissionManager.storagePermission
            ) { hasPermission ->
                if (hasPermission) {
                    val intentChooseFile = Intent(Intent.ACTION_GET_CONTENT)
                    intentChooseFile.type = mimeType
                    intentChooseFile.addCategory(Intent.CATEGORY_OPENABLE)
                    // Here the chooser starts first and URL and callback are stored after; if no
                    // app handles the intent, ActivityNotFoundException skips the storing and the
                    // callback gets null.
                    try {
                        webView.activity.startActivityForResult(
                            Intent.createChooser(
                                intentChooseFile,
                                "Platzhalter"
                            ), INTENT_FILE_CHOOSER
                        )
                        webView.fileUploadServerUrl = serverUrl
                        webView.setCallback(ChaynsWebViewCallback.FILE_CHOOSER, callback = {
                            callback(FileUploadCall.Response(it))
                        })
                    } catch (e: ActivityNotFoundException) {
                        callback(FileUploadCall.Response(null))
                    }
                } else {
                    callback(FileUploadCall.Response(null))
                }
            }
        }
    }

    /**
     * Returns null when the web view has no tab or its tappID is zero or negative; otherwise the
     * grouped notifications for that id, passed as a string.
     */
    fun getLastPushNotificationCall(): ArrayList<JsonPushEventModel>? {
        return webView.tab?.let {
            if (it.tappID > 0)
                C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(it.tappID.toString())
            else null
        }
    }

    /**
     * Marks the web view as a chayns website and always answers null, so no push token is
     * returned.
     */
    fun handlePushDataCall(callback: (response: PushTokenInformation?) -> Unit) {
        setIsChaynsTapp()
        callback(null)
    }

    /**
     * Reads a new BatteryState snapshot, keeps it in batteryInfo and passes the same object on;
     * batteryInfo is lateinit, so reading it before this runs throws.
     */
    fun registerBatteryStatus(callback: (batteryInfo: BatteryStatusCall.BatteryInfo) -> Unit) {
        val batteryState = BatteryState(SlitteApp.appContext)
        this.batteryInfo = BatteryStatusCall.BatteryInfo(batteryState.pluggedType,
            batteryState.voltage,
            batteryState.temperature,
            batteryState.level,
            batteryState.scale,
            batteryState.chargingEnabled,
            batteryState.current,
            batteryState.statusString)
        callback(batteryInfo)
    }

    /**
     * Works only when the activity is a SlitteActivity; otherwise nothing is registered and the
     * callback never runs.
     */
    fun pageChangeListener(
        active: Boolean,
        types: ArrayList<Int>,
        addTypes: ArrayList<Int>,
        removeTypes: ArrayList<Int>,
        callback: (response: PageChangeListenerCall.PageChangeListenerResponse) -> Unit
    ) {
        (webView.activity as? SlitteActivity)?.setPageChangeListener(active,
            types,
            addTypes,
            removeTypes,
            Callback { callback(it) })
    }

    /**
     * Needs a visible current fragment of one of three types whose layout can host the
     * FileViewHelper, else it returns silently. A non-null fileId takes precedence; without it
     * both url and fileName must be non-null, or nothing happens.
     */
    fun downloadFile(
        url: String?,
        mimeType: String?,
        fileName: String?,
        open: Boolean,
        fileId: String?,
        useDev: Boolean
    ) {
        NormalNavigationManager.INSTANCE?.currentFragment?.let {
            if (!it.isVisible) return
            val fragmentLayout: ViewGroup? = when (it) {
                is ChaynsLocationFragment -> it.vChaynsSite
                is NewURLFragment -> it.urlTappFragmentLayout
                is IntercomThreadFragment -> it.fragmentLayout as ViewGroup
                else -> null
            }
            fragmentLayout ?: return
            // The fragment's activity falls back to SlitteActivity, and a shown, resumed
            // IntercomThreadActivity takes precedence; the method continues only if this yields an
            // activity.
            var activity: Activity? = it.activity
            if (activity == null) activity = SlitteActivity.getInstance()
            IntercomThreadActivity.getInstance()?.apply {
                if (isShown && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    activity = this
                }
            }
            if (activity == null) return
            val fileViewHelper = FileViewHelper(webView.activity, fragmentLayout)

            if (fileId != null) {
                // The private-space download needs a BaseFragmentActivity and a current token;
                // currentPersonId is forced with !!, so a missing person id throws inside the
                // coroutine.
                if (webView.activity !is BaseFragmentActivity) return
                val token = LoginManager.getInstance().currentToken ?: return
                CoroutineScope(Dispatchers.Main).launch {
                    val privateChaynsSpaceHelper = PrivateChaynsSpaceHelper(
                        webView.activity as BaseFragmentActivity,
                        token,
                        LoginManager.getInstance().currentPersonId!!,
                        null,
                        useDev
                    )
                    val fileResponse = privateChaynsSpaceHelper.downloadFile(fileId, true, open)
                    // Only SUCCESS with a file goes on; any other result is dropped without
                    // feedback to the page.
                    if (fileResponse.first == PrivateChaynsSpaceHelper.StatusTypes.SUCCESS && fileResponse.second != null) {
                        val file = fileResponse.second!!
                        if (open) {
                            // Opened images go to ImageSliderActivity as a one-item list starting
                            // at index 0; other opened files go to viewFile, and with open false
                            // only the download info is shown.
                            if (file.isImage()) {
                                val sliderImages = ArrayList<SliderImage>()
                                sliderImages.add(
                                    SliderImage(
                                        Uri.fromFile(file).toString(),
                                        null,
                                        file.name,
                                        null
                                    )
                                )
                                val intent = Intent(webView.activity, ImageSliderActivity::class.java)
                                intent.putParcelableArrayListExtra("images", sliderImages)
                                intent.putExtra("startIndex", 0)
                                webView.activity.startActivity(intent)
                            } else {
                                fileViewHelper.viewFile(file, null, file.name)
                            }
                        } else {
                            fileViewHelper.showDownloadInfo(file, file.name)
                        }
                    }
                }
            } else if (url != null && fileName != null) {
                // The url path leaves the download and viewing to FileViewHelper, passing mimeType
                // through, even when it is null.
                if (open) {
                    fileViewHelper.downloadAndOpenFile(url, fileName, mimeType)
                } else {
                    fileViewHelper.downloadFile(url, fileName, mimeType)
                }
            }
        }
    }

    /**
     * Only PREF_AUDIO_PLAY_IN_BACKGROUND, matched ignoring case, is handled and other keys are
     * ignored. The value must parse to 0 or 1 and is stored as a boolean: "1" stores true, "0"
     * false, while "2" or "yes" leave status at -1 and store nothing.
     */
    fun setSetting(key: String, value: String) {
        when {
            key.equals("PREF_AUDIO_PLAY_IN_BACKGROUND", ignoreCase = true) -> {
                var status = -1
                try {
                    status = value.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (status == 0 || status == 1) {
                    Preferences.setPreference(SlitteApp.appContext, "PREF_AUDIO_PLAY_IN_BACKGROUND", status == 1)
                }
            }
        }
    }

    /**
     * Builds an Event from the page's fields, with start and end kept as the ints given, and hands
     * it to StaticMethods.addEventToCalendar with the web view's activity.
     */
    fun saveEvent(name: String, location: String, description: String, startTime: Int, endTime: Int) {
        val calDevEvent = Event()
        calDevEvent.name = name
        calDevEvent.location = location
        calDevEvent.description = description
        calDevEvent.startTimeInt = startTime
        calDevEvent.endTimeInt = endTime
        StaticMethods.addEventToCalendar(calDevEvent, webView.activity, true)
    }

    fun updateServerData(type: Int) {
        // Types 1 and 2 both request Ticker data, 5 Album and 7 Tabs; every other type gives a
        // null intent and starts nothing.
        val intent: Intent? = when (type) {
            1 -> SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker)
            2 -> SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker)
            5 -> SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Album)
            7 -> SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs)
            else -> null
        }
        intent?.let {
            SlitteApp.appContext?.startServiceIntent(it)
        }
    }

    fun getAppCache(key: String, accessMode: Int, callback: (value: Any?) -> Unit) {
        // accessMode 1 is PROTECTED, 2 PRIVATE, and any other value, including 0 and negatives,
        // PUBLIC.
        val type: AppCacheManager.AppCacheType = when (accessMode) {
            1 -> AppCacheManager.AppCacheType.PROTECTED
            2 -> AppCacheManager.AppCacheType.PRIVATE
            else -> AppCacheManager.AppCacheType.PUBLIC
        }
        // Looked up under the current tab's tappID; a hit passes its stored object and returns, a
        // miss passes null, so the callback runs exactly once.
        AppCacheManager.getINSTANCE(webView.activity)
            .getValue(key, webView.tab.tappID, type)
            ?.let {
                callback(it.`object`)
                return
            }
        callback(null)
    }

    fun setAppCache(key: String, value: Any?, accessMode: Int, tappIds: ArrayList<Int>?) {
        // Protected mode requires tappIds
        if (accessMode == AppCacheManager.AppCacheType.PROTECTED.ordinal && (tappIds == null || tappIds.size == 0))
            return
        val type: AppCacheManager.AppCacheType = when (accessMode) {
            1 -> AppCacheManager.AppCacheType.PROTECTED
            2 -> AppCacheManager.AppCacheType.PRIVATE
            else -> AppCacheManager.AppCacheType.PUBLIC
        }
        // The value is owned by the current tab's tappID, with tappIds stored as given.
        val cacheValue = AppCacheValue(key, webView.tab.tappID, type, tappIds, value)
        AppCacheManager.getINSTANCE(webView.activity).setValue(cacheValue)
    }

    fun getSharingAppsCall(): ArrayList<String> {
        return getSharingApps()
    }

    fun shareContentCall(
        sharingAndroidApp: String?, title: String?, text: String?, imageUrl: String?
    ) {
        // A null sharingAndroidApp means no target package is set and no installed-app check runs.
        val isSystemShare = sharingAndroidApp == null
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.setPackage(sharingAndroidApp)
        share.type = if (imageUrl != null) "image/*" else "text/plain"
        title?.let {
            share.putExtra(Intent.EXTRA_SUBJECT, title)
        }
        text?.let {
            share.putExtra(Intent.EXTRA_TEXT, text)
        }

        if (!isSystemShare) {
            var appInstalled = false

            // A requested package must appear, ignoring case, among the apps that accept a
            // plain-text share, or the call returns without sharing.
            val appsInstalled = getSharingApps()

            if (appsInstalled.size > 0) {
                for (i in 0 until appsInstalled.size) {
                    // Case insensitive
                    if (sharingAndroidApp.equals(appsInstalled[i], ignoreCase = true)) {
                        share.setPackage(sharingAndroidApp)
                        appInstalled = true
                        break
                    }
                }
            }

            if (!appInstalled) {
                // App is not available for sharing
                return
            }
        }

        // With an imageUrl, sharing waits until the image is saved, then attaches it as a
        // FileProvider content URI; a null path ends the share silently. The Elvis branch runs
        // only when imageUrl is null, since let returns Unit otherwise.
        imageUrl?.let {
            getShareImagePath(imageUrl, Callback { imagePath ->
                imagePath ?: return@Callback
                val imageFile = File(imagePath)
                val photoURI = FileProvider.getUriForFile(
                    webView.activity,
                    "${webView.activity.packageName}.provider",
                    imageFile
                )
                share.putExtra(Intent.EXTRA_STREAM, photoURI)
                shareContent(share, isSystemShare)
            })
        } ?: shareContent(share, isSystemShare)
    }

    /**
     * Acts only in the chayns app. reloadOwnPage true passes a null tapp id, otherwise the current
     * tab's id is used.
     */
    fun setUserLanguage(lang: String?, reloadOwnPage: Boolean) {
        if (!SlitteApp.isChaynsApp()) return
        val tappId = if (reloadOwnPage) null else webView.tab?.tappID
        val source: String = webView.getSourceId("ChaynsCall - 291 - ")
        // A non-null lang that fails the ISO-639-1 check is logged and dropped; a null lang goes
        // on to getISOLanguage.
        if (lang != null && !lang.is_ISO_639_1_Foramt()) {
            Log.e(
                UserManager.TAG, "Wrong format. ISO-639-1 is required.", LogData().apply {
                    add("source", source)
                    add("lang", lang)
                })
            return
        }

        // Resolving and setting the language run on a Default-dispatcher coroutine, so the call
        // returns before the language changes and no result is reported.
        CoroutineScope(Dispatchers.Default).launch {
            val isoLanguageCode = UserManager.getISOLanguage(lang, source)
            UserManager.setUserLanguage(isoLanguageCode, tappId, source)
        }
    }

    fun setLastUsedDavidServer(davidSiteId: String, callback: (message: String) -> Unit) {
        // An empty id returns without calling the callback.
        if (TextUtils.isEmpty(davidSiteId)) return

        // The same server as the current default, ignoring case, is reported and nothing else
        // changes.
        if (davidSiteId.equals(SlitteApp.getDefaultServer(), ignoreCase = true)) {
            callback.invoke("The server \"$davidSiteId\" is already the last david server.")
            return
        }

        // The server is saved before SlitteActivity is forced with !!, so a missing activity
        // throws after the change is already stored and without a success message or event.
        SlitteApp.setDefaultServer(davidSiteId)
        SlitteActivity.getInstance()!!.restartBadgesSocket()
        LoginManager.getInstance().updateSmartClientBadges()
        callback("Successfully saved \"$davidSiteId\" as last david server.")
        EventBus.getInstance().post(OnDavidServerChangedEvent())
    }

    /**
     * Without a fileName the name is the text after the last slash, e.g. "a/b/doc.pdf" gives
     * "doc.pdf"; with no slash lastIndexOf is -1, so the whole url is used. An empty url skips the
     * download.
     */
    fun openPDF(url: String, fileName: String?) {
        var name = fileName
        if (name == null) {
            name = url.substring(url.lastIndexOf('/') + 1)
        }
        if (!TextUtils.isEmpty(url))
            downloadFile(url, "application/pdf", name, true, null, false)
    }

    /**
     * The callback is registered before the check runs, so anything the check delivers through
     * SHARED_ATTACHMENTS can reach it as a string.
     */
    fun registerShareAttachments(callback: (message: String) -> Unit) {
        webView.setCallback(ChaynsWebViewCallback.SHARED_ATTACHMENTS, callback = {
            callback(it.toString())
        })

        SlitteActivity.getInstance()?.shareExtensionManager?.checkDestinationAttachments()
    }

    /**
     * type is a bit mask: each set flag starts its request and reports that flag, so a type with
     * both bits gets two callbacks, location first, and a type with neither gets none. The
     * callback fires even when no app context starts the intent.
     */
    fun refreshData(type: Int, callback: (refreshDataType: RefreshDataCall.DATA_TYPE) -> Unit) {
        if (type and RefreshDataCall.DATA_TYPE.LOCATION_DATA.value != 0) {
            val intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(
                Globals.eDataTypes.LocationSettings
            )
            SlitteApp.appContext?.startServiceIntent(intent)
            callback(RefreshDataCall.DATA_TYPE.LOCATION_DATA)
        }
        if (type and RefreshDataCall.DATA_TYPE.USER_DATA.value != 0) {
            val intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(
                Globals.eDataTypes.UserSettings
            )
            SlitteApp.appContext?.startServiceIntent(intent)
            callback(RefreshDataCall.DATA_TYPE.USER_DATA)
        }
    }

    /**
     * Only a ChaynsCallsImpl web view is served. Location pages are keyed by siteId, ChaynsWebView
     * pages by tappID as a string, and other views get nothing.
     */
    fun getPushNotifications(ongoing: Boolean, callback: (notifications: ArrayList<JsonPushEventModel>) -> Unit) {
        if (webView !is ChaynsCallsImpl) return
        val chaynsWebView = webView.chaynsWebView

        if (chaynsWebView is ChaynsLocationWebView) {
            val siteId = chaynsWebView.siteId ?: return
            // Pending notifications go out once, as an empty list when there are none; ongoing
            // true then adds a listener that forwards each later batch as a new ArrayList, ongoing
            // false removes the listener for that key.
            val notifications =
                C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(siteId)
                    ?: ArrayList()
            callback(notifications)
            if (ongoing) {
                C2DMMessageManager.getInstance().addNotificationListener(siteId) { notification ->
                    val messages = ArrayList<JsonPushEventModel>()
                    messages.addAll(notification)
                    callback(messages)
                }
            } else {
                C2DMMessageManager.getInstance().removeNotificationListener(siteId)
            }
        } else if (chaynsWebView is ChaynsWebView) {
            webView.tab?.tappID?.let {
                val notifications =
                    C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(it.toString())
                        ?: ArrayList()
                callback(notifications)
                if (ongoing) {
                    C2DMMessageManager.getInstance().addNotificationListener(it.toString()) { notification ->
                        val messages = ArrayList<JsonPushEventModel>()
                        messages.addAll(notification)
                        callback(messages)
                    }
                } else {
                    C2DMMessageManager.getInstance().removeNotificationListener(it.toString())
                }
            }
        }
    }

    /**
     * The launcher badge is set only when an app context exists, but UserManager's badgeCount is
     * updated either way.
     */
    fun setBadge(number: Int) {
        SlitteApp.appContext?.let { BadgeUtils.setBadge(it, number) }
        com.Renrivo.android.slitte.manager.UserManager.getINSTANCE().badgeCount = number
    }

    fun clearBadge() {
        SlitteApp.appContext?.let { BadgeUtils.clearBadge(it) }
        com.Renrivo.android.slitte.manager.UserManager.getINSTANCE().badgeCount = 0
    }

    /**
     * Coil loads the image with the application context; on success it is written as full-quality
     * PNG to share_image.png in cacheDir, overwriting any earlier share image, and its absolute
     * path is passed on. A load error passes null.
     */
    fun getShareImagePath(url: String, callback: Callback<String>) {
        val request = ImageRequest.Builder(webView.activity.applicationContext)
            .data(url)
            .target(
                onError = { callback.callback(null) },
                onSuccess = { drawable ->
                    // store the loaded image so its path can be attached to the share intent
                    val imageFile = File(SlitteApp.appContext?.cacheDir, "share_image.png")
                    imageFile.outputStream().use {
                        drawable.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    callback.callback(imageFile.absolutePath)
                }
            )
            .build()
        Coil.imageLoader(webView.activity.applicationContext).enqueue(request)
    }

    /**
     * The page is marked as a chayns website before the global data is built.
     */
    fun getGlobalInformationCall(): GlobalInformation {
        setIsChaynsTapp()
        return getGlobalInformation()
    }

    fun shareContent(intent: Intent, systemShare: Boolean) {
        // The read-URI grant lets the receiving app open the FileProvider image attached by
        // shareContentCall; the intent is started directly, without a chooser.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        webView.activity.startActivity(intent)
    }

    private fun setIsChaynsTapp() {
        webView.setIsChaynsWebsite(true)
    }

    fun getSharingApps(): ArrayList<String> {
        // A placeholder plain-text ACTION_SEND is built only to ask PackageUtils which packages
        // accept text shares.
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(Intent.EXTRA_TEXT, "Hey i'am a chayns App")
        share.type = "text/plain"

        return PackageUtils.getShareAppsPackageName(webView.activity, share)
    }

    private fun getGlobalInformation(): GlobalInformation {
        // make sure the webview is shown
        Handler(Looper.getMainLooper()).post {
            try {
                if ((webView as ChaynsCallsImpl).chaynsWebView != null && !webView.chaynsWebView.isShown && !isWebDialog(webView.chaynsWebView))
                    webView.chaynsWebView.visibility = View.VISIBLE
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }
        webView.setDOMReady()

        // If building the model from the tab throws, the error is logged and the value becomes
        // null, so the !! throws NullPointerException to the caller.
        return try {
            com.Renrivo.android.slitte.data.model.GlobalInformation(webView.tab)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "Failed to get global data")
            null
        }!!
    }

    /**
     * Only a ChaynsWebView reports its flag; other types and any exception while reading it give
     * false.
     */
    private fun isWebDialog(baseChaynsWebView: BaseChaynsWebView): Boolean {
        try {
            if (baseChaynsWebView is ChaynsWebView) {
                return baseChaynsWebView.isWebDialog
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to check isWebDialog()")
        }
        return false
    }

    /** The uris of the files kept for offline use. */
    fun getCachedFiles(callback: (uris: Any?) -> Unit) {
        // Answers at once with ResourceManager's current url list, typed Any? for the page.
        callback(ResourceManager.getINSTANCE().urls)
    }

    /**
     * Loads the files into the web view's resource cache, from which pages are served offline.
     * Uris that can't be loaded are skipped; the callback gets the number kept.
     */
    fun addToCache(uris: List<String>, callback: (count: Int) -> Unit) {
        // Downloads run one after another on the IO dispatcher. A response code other than 200
        // skips that uri through continue, and finally still disconnects.
        CoroutineScope(Dispatchers.IO).launch {
            var count = 0
            for (uri in uris) {
                try {
                    val connection = URL(uri).openConnection() as HttpURLConnection
                    try {
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) continue
                        // Content type defaults to application/octet-stream. For "text/html;
                        // charset=utf-8" the mime type is "text/html" and the encoding "utf-8";
                        // without a charset the encoding is null.
                        val contentType = connection.contentType ?: "application/octet-stream"
                        val encoding = contentType.substringAfter("charset=", "").takeIf { it.isNotEmpty() }
                        connection.inputStream.use {
                            ResourceManager.getINSTANCE().addResource(uri, contentType.substringBefore(';').trim(), encoding, it)
                        }
                        count++
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    // A malformed uri, network error or failed store is logged and skipped, so it
                    // isn't counted.
                    Log.w(TAG, e, "file not cached", LogData().add("uri", uri))
                }
            }
            // The count is delivered on the main thread once all uris are done.
            launch(Dispatchers.Main) { callback(count) }
        }
    }

    /** Removes the given uris, or with all every file, from the cache; the callback gets the number removed. */
    fun removeFromCache(uris: List<String>, all: Boolean, callback: (count: Int) -> Unit) {
        val manager = ResourceManager.getINSTANCE()
        // With all true, the current url list becomes the set to remove and uris is ignored; the
        // callback gets what removeResources returns.
        callback(manager.removeResources(if (all) manager.urls else uris))
    }

    /**
     * While enabled, the app's log (logcat of this process, with the dev logs of LogcatUtil
     * switched on) goes to the page line by line; disabling stops it.
     */
    fun logcatReader(enabled: Boolean, callback: (line: Any?) -> Unit) {
        // Every call first stops any earlier logcat process, so a new call replaces the old
        // reader; its thread then sees the stream end and exits.
        logcatProcess?.destroy()
        logcatProcess = null
        LogcatUtil.enable(enabled)
        if (!enabled) return
        val process = try {
            // --pid limits output to this process and stderr is merged into the same stream; if
            // starting fails the call only logs.
            ProcessBuilder("logcat", "-v", "time", "--pid=${android.os.Process.myPid()}").redirectErrorStream(true).start()
        } catch (e: Exception) {
            Log.w(TAG, e, "logcat not readable")
            return
        }
        logcatProcess = process
        val mainHandler = Handler(Looper.getMainLooper())
        Thread({
            try {
                // Each line is posted to the main looper, so the callback runs there in the order
                // read; errors after destroy() end the thread quietly.
                process.inputStream.bufferedReader().forEachLine { line -> mainHandler.post { callback(line) } }
            } catch (e: Exception) {
                // the process was stopped
            }
        }, "LogcatReader").start()
    }

    /**
     * Kept so the next logcatReader call can destroy the running process.
     */
    private var logcatProcess: java.lang.Process? = null

    /**
     * Set only by registerBatteryStatus.
     */
    lateinit var batteryInfo: BatteryStatusCall.BatteryInfo

    /**
     * Each call number maps to a bound method reference, and each number appears once; with mapOf
     * a repeated key would silently keep only its last handler.
     */
    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
        18 to ::getGlobalInformationCall,
        25 to ::setSetting,
        29 to ::saveEvent,
        32 to ::updateServerData,
        73 to ::setAppCache,
        74 to ::getAppCache,
        79 to ::getSharingAppsCall,
        80 to ::shareContentCall,
        92 to ::updateChaynsIdArea,
        105 to ::handleAppIconBadgeCall,
        107 to ::updateTapp,
        110 to ::uploadFile,
        224 to ::handlePushDataCall,
        119 to ::getLastPushNotificationCall,
        138 to ::registerBatteryStatus,
        240 to ::pageChangeListener,
        247 to ::downloadFile,
        250 to ::setLastUsedDavidServer,
        273 to ::openPDF,
        279 to ::registerShareAttachments,
        126 to ::refreshData,
        288 to ::getPushNotifications,
        291 to ::setUserLanguage,
        207 to ::getCachedFiles,
        208 to ::addToCache,
        209 to ::removeFromCache,
        211 to ::logcatReader
    )
}
