package com.Renrivo.android.slitte.web.call

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.Call
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.chayns.calls.action.general.HotCardActionsCall
import com.Renrivo.android.chayns.calls.action.general.HotCardUpdatesCall
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall
import com.Renrivo.android.chayns.calls.action.general.ScanDocumentCall
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.action.general.ShowToast
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomHeader
import com.Renrivo.android.extensions.requestCameraPermission
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.interfaces.PermissionCallback
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.BaseFragmentWebActivity
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.documentscanner.DocumentScannerActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewClient
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.widgets.CustomToast
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import java.util.ArrayList
import kotlin.reflect.KFunction

class ChaynsUIFactory(
        private val webView: IChaynsWebView,
        private val webviewType: WebviewType)
    : ChaynsCallFactory {
    enum class WebviewType(val type: Int) {
        MAIN_WEBVIEW(0), CHAYNSLOCATION_WEBVIEW(1)
    }

    val test: KFunction<Unit> = ChaynsUIFactory::enablePTR

    val test2: KFunction<Unit> = this::enablePTR

    /**
     * Enables or disables pull to refresh on the activity of the webview
     *
     * @param enabled If pull to refresh should be enabled
     */
    fun enablePTR(enabled: Boolean) {
        when (webView.activity) {
            is SlitteActivity -> {
                val tappId = webView.tab?.tappID ?: TabManager.INSTANCE.currentTappId
                (webView.activity as SlitteActivity).pullToRefresh(enabled, webviewType, tappId)
            }
            is BaseFragmentWebActivity -> (webView.activity as BaseFragmentWebActivity).pullToRefresh(enabled)
            is IntercomThreadActivity -> (webView.activity as IntercomThreadActivity).pullToRefresh(enabled)
        }
    }

    /**
     * This function shows a hint not collapse the action bar
     *
     * @param show If the action bar hint should be visible, .
     * @param timeout Timeout after the hint disappears
     * @param text Text to be show
     * @param progress Percent done of the current progress (0-100)
     * @param progressText Information to the current progress
     * @param disappearTimeout Timeout in ms after which the hint is hidden
     */
    fun showWaitCursor(show: Boolean, timeout: Long?, text: String?, progress: Int?, progressText: String?, disappearTimeout: Long) {
        val activity = webView.activity

        if (activity !is BaseFragmentActivity) {
            return
        }

        if (show) {
            activity.showWaitCursor(timeout, text, progress, progressText)
        } else {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ activity.hideWaitCursor(disappearTimeout) }, 20)
        }
    }

    /**
     * Here you can define a function that is executed upon back pressing
     *
     * @param enabled Should the callback be called
     * @param callback Callback on back pressed
     */
    fun registerBackButtonClick(enabled: Boolean, callback: () -> Unit) {
        if (enabled) {
            this.webView.setCallback(ChaynsWebViewCallback.BACK_BUTTON) { _ -> callback() }
        } else {
            this.webView.removeCallback(ChaynsWebViewCallback.BACK_BUTTON)
        }
    }


    /**
     * Injection: This call will route the onBackPress event
     *
     */
    fun onBackButtonPressed() {
        webView.activity.runOnUiThread {
            if (webView.activity !is TobitLoginActivity) {
                (webView.activity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
            } else {
                (webView.activity as TobitLoginActivity).onBackPressedCall()
            }
        }
    }


    /**
     * This function shows a floating action button
     *
     * @param enabled If the floating action button should be visible.
     * @param text Text show on the button.
     * @param textSize Size of the text
     * @param icon Illustrates what kind of icon should be shown
     * @param color Hex color of the background
     * @param colorText Hex color of the text
     * @param progress Should display a progress spinner around the button
     * @param position FAB position on the view
     * @param animationTimeout FAB Show animation handles the bouncing
     * @param badge Badge shown on the button
     * @param callback Function called on click
     */
    fun handleUpdateFloatingActionButton(
            enabled: Boolean,
            text: String?,
            textSize: Int,
            icon: String?,
            color: String?,
            colorText: String?,
            progress: UpdateFloatingActionButtonCall.Progress?,
            position: UpdateFloatingActionButtonCall.FAB_POSITION,
            animationTimeout: Int,
            badge: String?,
            callback: () -> Unit,
    ) {
        if (enabled) {
            showFABButton(text, textSize, icon, color, colorText, progress, position, animationTimeout, callback, badge)
        } else {
            hideFABButton()
        }
    }

    /**
     * Here you can define a function that is executed upon switch toggling
     *
     * @param callback Callback on switched
     */
    fun registerSetAdminSwitch(callback: ((Int) -> Unit)?) {
        if (callback == null) {
            this.webView.removeCallback(ChaynsWebViewCallback.ADMIN_SWITCH)
        } else {
            this.webView.setCallback(ChaynsWebViewCallback.ADMIN_SWITCH, IValueCallback<Int> { t -> callback(t) })
        }
    }


    /**
     * Shows or hides the title bar image.
     *
     * @param show Shows the top title bar image if true
     */
    fun toggleTitleImage(show: Boolean) {
        if (this.webView.activity is SlitteActivity) {
            this.webView.tab?.hideTitleImage = !show
        }
    }

    /**
     * Disables screen lock
     *
     * @param keepScreenOn Specifies if PowerManager locks screen.
     */
    fun setKeepScreenOn(keepScreenOn: Boolean) {
        Handler(Looper.getMainLooper()).postDelayed({webView.setKeepScreenOn(keepScreenOn)}, 2000)
    }


    /**
     * Set screen orientation
     *
     * @param orientation ID of the orientation
     *
     */
    fun handleSetScreenOrientationCall(orientation: Int) {
        if (this.savedScreenOrientation == NO_SAVED_ORIENTATION) {
            saveScreenOrientation(this.screenOrientation)
        }
        when (orientation) {
            1 -> this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            3 -> this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            4 -> this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            5 -> this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            6 -> this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> if (this.savedScreenOrientation != NO_SAVED_ORIENTATION) {
                this.screenOrientation = this.savedScreenOrientation
                saveScreenOrientation(NO_SAVED_ORIENTATION)
            }
        }
    }


    /**
     * Opens app's info screen in settings.
     */
    fun showAppInfo() {
        if (webView.activity is SlitteActivity) {
            val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", this.webView.activity.packageName, null))

            this.webView.activity.startActivity(myAppSettings)
        }
    }


    /**
     * Gets location permission status from user.
     *
     * @param showAppInfo Controls whether user will be redirected to the settings.
     * @param askForPermission Controls whether the permission is requested if not granted yet.
     */
    fun geoLocationRequest(showAppInfo: Boolean, askForPermission: Boolean, callback: (Boolean) -> Unit) {
        if (this.webView.activity !is SlitteActivity) {
            return
        }

        val permissionCheck = ContextCompat.checkSelfPermission(this.webView.activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionCheck1 = ContextCompat.checkSelfPermission(this.webView.activity, Manifest.permission.ACCESS_COARSE_LOCATION)

        if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck1 == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }

        if (!askForPermission) {
            callback(false)
            return
        }

        PermissionManager.checkPermission(this.webView.activity, PermissionManager.PERMISSIONS.LOCATION, true, false) { permission ->
            if (permission) {
                callback(true)
            } else {
                if (!PermissionManager.isGeoNeverShowAgain()) {
                    callback(false)
                    return@checkPermission
                }

                if (showAppInfo) {
                    this.showAppInfo()
                }
                callback(false)
            }
        }

    }


    /**
     * Here you can define a function that is executed upon pull to refresh
     *
     * @param callback Callback on ptr
     */
    fun registerRefreshRequest(callback: (() -> Unit)?) {
        if (callback == null) {
            webView.removeCallback(ChaynsWebViewCallback.REFRESH_REQUESTED)
        } else {
            webView.setCallback(ChaynsWebViewCallback.REFRESH_REQUESTED) { _ -> callback() }
        }
    }


    /**
     * Reloads the webview and injects the chayns call API
     *
     */
    fun forceRerenderWebview() {
        this.webView.activity.runOnUiThread {
            if (this.webView.activity is SlitteActivity) {
                (this.webView.activity as SlitteActivity).forceReRenderWebview()
            }
        }
    }

    /**
     * Returns whether pull to refresh is enabled.
     *
     * @return Pull to refresh status
     */
    fun getIsPtrEnabledCall(): Boolean = try {
        when (val activity = this.webView.activity) {
            is SlitteActivity -> activity.isPTREnabled(webviewType)
            is BaseFragmentWebActivity -> activity.isPTREnabled
            else -> BaseNavigationManager.getInstance().isPTREnabled
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e(TAG, e, "isPTREnabled")
        false
    }

    /**
     * Requests the given permission
     *
     * @param permission Permission type defined in @RequestPermissionCall.PERMISSIONS
     */
    fun requestPermission(permission: RequestPermissionCall.PERMISSIONS, callback: (Boolean) -> Unit) {
        if (this.webView.activity !is SlitteActivity) {
            return
        }

        if (permission == RequestPermissionCall.PERMISSIONS.BLUETOOTH) {
            PermissionManager.requestBluetoothPermissionsWithResult(this.webView.activity, true, null,
                    PermissionCallback { granted -> callback(granted) })
        } else {
            PermissionManager.checkPermissionRequest(this.webView.activity, permission) { granted ->
                callback(granted)
            }
        }

    }

    /**
     * Opens selected SlitteActivity by activityNo
     *
     * @param activityNo Defines which activity is opened
     */
    fun startInternalActivity(activityNo: Int) {
        if (this.webView.activity is SlitteActivity) {
            val activity = SlitteActivity.ACTIVITIES.values()[activityNo]
            SlitteActivity.getInstance()!!.startInternalActivity(activity)
        }
    }


    /**
     * Will display the flashing borders by calling the function startScreenBlinker from ScreenBlinkManager
     *
     *
     * @param enabled Starts the screen blinker if true
     * @param pattern Defines the pattern in which the border blinks
     * @param count Defines how often the pattern should be repeated
     * @param color Color in which the border should blink
     * @param callback Callback on blinker stop
     */
    fun startScreenBlinker(enabled: Boolean, pattern: ArrayList<Int>?, count: Int, color: String?, callback: (Any) -> (Unit)) {
        try {
            if (!SlitteApp.isChaynsApp()) {
                return
            }
            if (this.webView.activity is SlitteActivity) {
                val screenBlinkManager = (this.webView.activity as SlitteActivity).screenBlinkManager

                if (screenBlinkManager == null) {
                    Log.w(TAG, "startScreenBlinker, screenBlinkManager is null")
                } else {
                    screenBlinkManager.startScreenBlinker(enabled, pattern, count, color, callback)
                }
            } else {
                Log.w(TAG, "startScreenBlinker, webview activity is not slitteActivity")
            }
        } catch (e: Exception) {
            Log.e(TAG, e, "startScreenBlinker error")
        }
    }

    /**
     * Gets information about the currently playing radio stream
     *
     * @param callback Callback on info
     */
    fun getRadioInfo(callback: (GetRadioInfoCall.GetRadioInfoRetValue) -> Unit) {
        webView.setCallback(ChaynsWebViewCallback.RADIO_INFO_CHANGED, IValueCallback<GetRadioInfoCall.GetRadioInfoRetValue> { t -> callback(t) })

        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null) != null) {
            val intent = Intent(this.webView.activity, AudioStreamService::class.java)
            intent.action = "com.Renrivo.android.slitte.RADIO_INFO"

            // adding stream Url to intent to start a Service if null
            intent.putExtra("INTENT_EXTRA_STREAM_URL", "info")
            this.webView.activity.startServiceIntent(intent)
            SingletonServiceManager.audioStreamService = true
        } else if (SettingsManager.getINSTANCE(this.webView.activity).streamURL != null) {
            val intent = Intent(this.webView.activity, AudioStreamService::class.java)

            intent.action = "com.Renrivo.android.slitte.RADIO_INFO"

            // adding stream Url to intent to start a Service if null
            intent.putExtra("INTENT_EXTRA_STREAM_URL", "info")
            this.webView.activity.startServiceIntent(intent)
            SingletonServiceManager.audioStreamService = true
        } else {
            callback(GetRadioInfoCall.GetRadioInfoRetValue(null, 1, "no radio source"))
        }
    }


    /**
     * Registers a listener for the device orientation
     *
     * @param interval Interval for OrientationListener
     * @param ongoing If ongoing is false, it will get called once
     * @param callback Callback with the orientation info
     */
    fun orientationListener(interval: Int, ongoing: Boolean, callback: (OrientationListenerCall.OrientationInfo) -> Unit) {
        // noinspection MissingPermission
        if (this.webView.activity is SlitteActivity) {
            (this.webView.activity as SlitteActivity).orientationListener(this.webviewType, interval, ongoing, Callback(callback))
        }
    }


    /**
     * Gets storage permission status from user.
     *
     * @param showAppInfo Controls whether user will be redirected to the settings.
     */
    fun storageRequest(showAppInfo: Boolean, callback: (Int) -> Unit) {
        if (this.webView.activity !is SlitteActivity && this.webView.activity !is IntercomThreadActivity) {
            return
        }

        PermissionManager.checkPermission(this.webView.activity, PermissionManager.storagePermission) { permission ->
            if (permission) {
                callback(1)
            } else {
                val showRequestPermissionRationaleRead = ActivityCompat.shouldShowRequestPermissionRationale(this.webView.activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                val showRequestPermissionRationaleWrite = ActivityCompat.shouldShowRequestPermissionRationale(this.webView.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)

                if (showRequestPermissionRationaleRead || showRequestPermissionRationaleWrite) {
                    // User has already denied without checking the never show again box
                    callback(2)
                } else {
                    callback(3)
                }

                if (showAppInfo) {
                    this.showAppInfo()
                }
            }
        }
    }

    /**
     * Opens settings acitvity
     *
     */
    fun openSettingsActivity(callback: (Boolean) -> Unit) {
        if (this.webView.activity is SlitteActivity) {
            val activity = SlitteActivity.ACTIVITIES.values()[0]
            SlitteActivity.getInstance()!!.startInternalActivity(activity)
            callback(true)
        }
    }


    /**
     * Sets the bottom tapps of the navigation drawer.
     *
     * @param tapps List of Tapp's to show
     * @param selectedTapId ID of the tapp which should be highlighted
     * @param iconStyle Select the icon preference
     */
    fun setBottomTapps(tapps: ArrayList<Tapp>, selectedTapId: Int, iconStyle: SetBottomTappsCall.IconStyle) {
        if (this.webView.activity is SlitteActivity) {
            (this.webView.activity as SlitteActivity).setBottomNavigationItems(tapps, selectedTapId, iconStyle)
        }
    }


    /**
     * Disables and enables swipe gestures that are used for back navigation (Full view)
     *
     * @param enabled If true disables swipe gestures while not fullview webview on activity is open
     */
    fun disableSwipeBackGesture(callback: () -> Unit, enabled: Boolean) {
        if (enabled) {
            this.webView.setCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION) { callback() }
        } else {
            webView.removeCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)
        }
    }

    /**
     * Opens a communication activity
     *
     * @param viewId Mode in which the activity should be launched.
     * @param url URL of the Webview
     * @param replace If true the intercom view is opened on top of the backstack.
     * @param header Header that should be displayed
     * @param shadowVisibleOnScroll If true the header shadow becomes visible on scroll
     * @param onViewChange Callback if the view was changes
     * @param onBackClick Callback on back click
     * @param callback Callback when the communication view is closed
     * @param customContent Any content that should be passed to the iframe in the init call
     */
    fun openCommunicationActivity(
        viewId: String,
        url: String?,
        replace: Boolean,
        header: IntercomHeader?,
        shadowVisibleOnScroll: Boolean,
        onViewChange: String?,
        onBackClick: String?,
        callback: (String) -> Unit,
        customContent: Any?)
    {

        val customContentJson = try {
            Gson().toJson(customContent)
        } catch (e: Exception) {
            null
        }

        val intercomBundle = Bundle().apply {
            putString("VIEW_ID", viewId)
            putString("VIEW_URL", url)
            putParcelable("INTERCOM_HEADER", header)
            putBoolean("SHADOW_VISIBLE", shadowVisibleOnScroll)
            putString("ON_VIEW_CHANGE", onViewChange)
            putString("ON_BACK", onBackClick)
            putString("TAPP_ICON", webView.tab?.icon)
            putBoolean("REPLACE_STACK", replace)
        }

        webView.setCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW, IValueCallback<String> { t -> callback(t) })

        if (customContentJson != null) {
            intercomBundle.putString("CUSTOM_CONTENT", customContentJson)
        }

        if (webView.activity is SlitteActivity && SlitteActivity.getInstance() != null) {
            SlitteActivity.getInstance()!!.startIntercomActivity(intercomBundle)
        } else if (webView.activity is IntercomThreadActivity)  {
            val activityIsInResumedState =
                    (IntercomThreadActivity.getInstance()?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
            if (!activityIsInResumedState && SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()!!.startIntercomActivity(intercomBundle)
            } else {


            if (webView.tag is Tab) {
                intercomBundle.putParcelable("WV_TAG", (webView.tag as Tab))
            }

            intercomBundle.putBoolean("POP_BACKSTACK", true)

            if (IntercomThreadActivity.getInstance() != null) {
                if (LoginManager.getInstance().isWebTokenExpired) {

                    if (SlitteActivity.getInstance() != null) {
                        SlitteActivity.getInstance()!!.lastIntercomBundle = intercomBundle
                    }
                } else {
                    IntercomThreadActivity.getInstance()!!
                            .setBundle(intercomBundle, true)

                    if (SlitteActivity.getInstance() != null) {
                        SlitteActivity.getInstance()!!.lastIntercomBundle = intercomBundle
                    }
                }
            }
            }
        }

    }


    /**
     *  call checks if permission already granted.
     *
     * @param permissions permission code from chayns webapp
     */
    fun isPermissionGranted(permissions: IsPermissionGrantedCall.PERMISSIONS, callback: (IsPermissionGrantedCall.IsPermissionGrantedCallResponse) -> Unit) {
        if (this.webView.activity == null) {
            return
        }

        PermissionManager.isPermissionAlreadyGranted(this.webView.activity, permissions.ordinal) { permissionGrantedResponse ->
            callback(permissionGrantedResponse)
        }
    }


    /**
     * Shows a toast message to the user
     *
     * @param title Title of the Toast will be rendered in boldblack with font size 14px
     * @param description Toasts' description that will be shown with font size 12px and color rgba(0, 0, 0, 0.5)
     * @param linkText Text that appears in a link form under the Toasts' description
     * @param icon Image to be appended to the Toast not exceeding 100px in width or 100px in height
     * @param type Defines the type of the toast (.success, .error)
     * @param showDurationBar If true will display a bar which shows the duration of the Toast being shown
     * @param showCloseIcon If true, a cross icon will be rendered on the top right corner of the Toast
     * @param permanent If the toast is permanent
     * @param show If the toast should be shown
     * @param duration Duration in ms
     * @param callback Callback on linkText click
     * @param onCloseCallback Callback on toast dismiss
     */
    fun showToast(title: String?,
                  description: String?,
                  linkText: String?,
                  icon: String?,
                  type: ShowToast.ToastTypes,
                  showDurationBar: Boolean,
                  showCloseIcon: Boolean,
                  permanent: Boolean,
                  show: Boolean,
                  duration: Long,
                  callback: String?,
                  onCloseCallback: String?) {
        if (this.webView.activity == null) {
            return
        }

        if (TextUtils.isEmpty(description) && TextUtils.isEmpty(title)) {
            return
        }

        // Callback on link text click
        var clickCallback: ICallback? = null
        if (callback != null) {
            clickCallback = ICallback {
                webView.activity.runOnUiThread {webView.evaluateJavascript("${callback}()", null)}
            }
        }

        // Callback on dismiss
        var closeCallback: ICallback? = null
        if (onCloseCallback != null) {
            closeCallback = ICallback {
                webView.activity.runOnUiThread {webView.evaluateJavascript("${onCloseCallback}()", null)}
            }
        }

        CustomToast.getCustomToast(this.webView.activity).setCustomToast(title, description, linkText, icon, type, showDurationBar, false, showCloseIcon, permanent, show, duration, clickCallback, closeCallback)
    }


    /**
     * Open local document scanner.
     *
     * @param uploadToPrivateChaynsSpace If the scanned documents should also be uploaded to the users PrivateChaynsSpace
     * @param directExport Direct export settings
     * @param callback A webviewcall with the result base-64 encoded image is returned.
     */
    fun scanDocument(uploadToPrivateChaynsSpace: Boolean, directExport: ScanDocumentCall.DirectExport?, callback: (String) -> Unit) {
        // Check for camera permissions
        this.webView.activity.requestCameraPermission { granted ->
            if (granted) {
                (this.webView.activity as? BaseFragmentActivity)?.let {
                    DocumentScannerActivity.launchWithUpload(it, uploadToPrivateChaynsSpace, directExport, callback)
                }
            }
        }
    }


    /**
     * Show HotCard
     *
     * @param callback A webview callback is returned with the answers defined in the action
     * @param action Defines the type of message which will be shown in the callback
     */
    @Call(id = 289)
    fun hotCardUpdates(callback: (Any) -> Unit, action: HotCardUpdatesCall.ActionType) {
        when (action) {
            HotCardUpdatesCall.ActionType.APPEVENT -> {
                this.webView.setCallback(ChaynsWebViewCallback.HOTCARD_EVENT) { a -> callback(a) }
            }
            HotCardUpdatesCall.ActionType.HEIGHT -> {
                this.webView.setCallback(ChaynsWebViewCallback.HOTCARD_HEIGHT) { a -> callback(a) }
                val slActivity = when (this.webView.activity) {
                    is SlitteActivity -> this.webView.activity as? SlitteActivity
                    else -> null
                }
                slActivity?.hotCardsHeight // current hotcard height
            }
            HotCardUpdatesCall.ActionType.STATUS -> {
                callback(HotCardUpdatesCall.ReturnStatus(when (this.webView.showHotCards) {
                    true -> HotCardUpdatesCall.LayoutStatus.SHOWN
                    false -> HotCardUpdatesCall.LayoutStatus.HIDDEN
                }))
            }
        }
    }

    /**
     * Shows or hides the HotCards
     *
     * @param action Action to execute on the HotCards
     */
    @Call(id = 290)
    fun hotCardsActions(action: HotCardActionsCall.ActionType) {
        when (action) {
            HotCardActionsCall.ActionType.HIDE_HOTCARDS -> {
                this.webView.showHotCards = false
            }
            HotCardActionsCall.ActionType.SHOW_HOTCARDS -> {
                this.webView.showHotCards = true
            }
            else -> {
            }
        }
        val slActivity = when (this.webView.activity) {
            is SlitteActivity -> this.webView.activity as? SlitteActivity
            else -> null
        }
        slActivity?.hotCardsAction(action)
    }


    private fun showFABButton(
            text: String?,
            textSize: Int,
            icon: String?,
            color: String?,
            colorText: String?,
            progress: UpdateFloatingActionButtonCall.Progress?,
            position: UpdateFloatingActionButtonCall.FAB_POSITION,
            animationTimeout: Int,
            callback: () -> Unit,
            badge: String?
    ) {
        this.webView.showFabButton(text, textSize, icon, color, colorText, progress, position, animationTimeout, { callback() }, badge)
    }

    fun hideFABButton() {
        this.webView.hideFabButton()
    }

    fun saveScreenOrientation(orientation: Int) {
        SlitteApp.setCurrentScreenOrientation(orientation)
    }

    var screenOrientation: Int
        get() = this.webView.activity.requestedOrientation
        set(value) {
            this.webView.activity.requestedOrientation = value
        }

    val savedScreenOrientation: Int
        get() = SlitteApp.getCurrentScreenOrientation()

    /**
     * Sets the brightness of the screen while the app is shown (calls 163 and 215).
     *
     * @param brightness Brightness in percent; a negative value gives the brightness back to the system
     */
    fun setScreenBrightness(brightness: Int) {
        val window = webView.activity.window
        window.attributes = window.attributes.apply { screenBrightness = brightness / 100f }
    }

    /**
     * Selects a tapp of the bottom bar.
     *
     * @param tappId ID of the tapp to select
     */
    fun selectBottomTapp(tappId: Int) {
        val activity = webView.activity as? SlitteActivity ?: return
        activity.getBottomTabById(tappId)?.let { activity.selectTapp(it, null) }
    }

    /**
     * Returns the tapps of the location, with the names the page's tapp objects use.
     */
    fun getTapps(callback: (Any?) -> Unit) {
        callback(TabManager.INSTANCE.getTapps().map {
            mapOf("id" to it.tappID, "internalName" to it.name, "showName" to it.text, "icon" to it.icon,
                "url" to it.url, "sortId" to it.sortId, "type" to it.type)
        })
    }

    /**
     * Turns the offline view (the error page shown when the page cannot be loaded) off or on again.
     */
    fun disableOfflineViews(disabled: Boolean) {
        (webView.chaynsWebView.webViewClient as? ChaynsWebViewClient)?.setDisableErrorPage(disabled)
    }

    private var interactionIndicator: View? = null
    private val indicatorHandler = Handler(Looper.getMainLooper())

    /**
     * Shows an indicator over the screen after [delay] ms, for [duration] ms (0: until touched). A touch
     * on it hides it and answers the page; with [resetOnInteraction] it shows again after the delay.
     */
    fun showInteractionIndicator(
        enabled: Boolean, duration: Int, delay: Int, resetOnInteraction: Boolean,
        foregroundColor: String?, backgroundColor: String?, callback: (Any?) -> Unit
    ) {
        val content = webView.activity.findViewById<ViewGroup>(android.R.id.content)
        indicatorHandler.removeCallbacksAndMessages(null)
        interactionIndicator?.let { content.removeView(it) }
        interactionIndicator = null
        if (!enabled) return
        val indicator = View(webView.activity).apply {
            background = GradientDrawable().apply {
                setColor(parseColor(backgroundColor, 0x40000000))
                setStroke(12, parseColor(foregroundColor, Color.WHITE))
            }
            visibility = View.GONE
        }
        val hide = Runnable { indicator.visibility = View.GONE }
        val show = Runnable {
            indicator.visibility = View.VISIBLE
            if (duration > 0) indicatorHandler.postDelayed(hide, duration.toLong())
        }
        indicator.setOnClickListener {
            indicatorHandler.removeCallbacks(hide)
            hide.run()
            callback(true)
            if (resetOnInteraction) indicatorHandler.postDelayed(show, delay.toLong())
        }
        content.addView(indicator, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        interactionIndicator = indicator
        indicatorHandler.postDelayed(show, delay.toLong())
    }

    private fun parseColor(color: String?, default: Int): Int =
        try { color?.let { Color.parseColor(it) } ?: default } catch (e: IllegalArgumentException) { default }

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            0 to ::enablePTR,
            1 to ::showWaitCursor,
            10 to ::registerBackButtonClick,
            20 to ::onBackButtonPressed,
            72 to ::handleUpdateFloatingActionButton,
            88 to ::registerSetAdminSwitch,
            89 to ::toggleTitleImage,
            94 to ::setKeepScreenOn,
            96 to ::handleSetScreenOrientationCall,
            117 to ::showInteractionIndicator,
            151 to ::showAppInfo,
            152 to ::geoLocationRequest,
            159 to ::registerRefreshRequest,
            161 to ::forceRerenderWebview,
            163 to ::setScreenBrightness,
            172 to ::getIsPtrEnabledCall,
            182 to ::requestPermission,
            183 to ::startInternalActivity,
            188 to ::startScreenBlinker,
            193 to ::selectBottomTapp,
            194 to ::getTapps,
            214 to ::getRadioInfo,
            215 to ::setScreenBrightness,
            220 to ::disableOfflineViews,
            228 to ::orientationListener,
            239 to ::storageRequest,
            241 to ::openSettingsActivity,
            243 to ::setBottomTapps,
            249 to ::disableSwipeBackGesture,
            253 to ::openCommunicationActivity,
            268 to ::isPermissionGranted,
            276 to ::showToast,
            281 to ::scanDocument,
            289 to ::hotCardUpdates,
            290 to ::hotCardsActions
    )

    companion object {
        private const val TAG = "ChaynsUIFactory"

        // Marks that no screen orientation has been saved
        private const val NO_SAVED_ORIENTATION = -2
    }
}
