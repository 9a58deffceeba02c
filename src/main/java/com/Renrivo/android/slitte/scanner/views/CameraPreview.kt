/*
 * Builds a barcode and QR scanner page that puts a CameraX preview under an overlay holding a mode
 * toggle switch, a centre icon and a lost-connection animation. Builder fills the private fields,
 * and build() applies the colour mode, requests the user image, sets the views, restores the saved
 * toggle id from Preferences and filters the toggle items. onPanelOpening binds the camera through
 * ProcessCameraProvider, and each analysed frame goes through processImageProxy and scanImage to
 * the ML Kit scanner. A new code that passes the filter starts scannerJob, and while that job is
 * active further frames are dropped. onPanelClosed unbinds the camera again. View changes are
 * posted to the main thread through new CoroutineScope launches, and lastSavedToggleId,
 * filteredToggleItems and the touch listener's positions are the state shared between the toggle
 * methods.
 */
package com.Renrivo.android.slitte.scanner.views

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.widget.TextViewCompat
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.extensions.dpToPx
import com.Renrivo.android.extensions.isSystemAnimationEnabled
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.IconDrawable
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.databinding.ScannerViewBinding
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.example.paneltest.cameraPreview.ToggleItem
import com.example.paneltest.listener.ToggleTouchListener
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * @param activity
 * The activity which creates this instance
 */
class CameraPreview(private val activity: Activity) {

    /**
     * Returns the PreviewView associated with the CameraPreview
     * @return The PreviewView of this object.
     */
    val previewView: PreviewView = PreviewView(activity)
    /**
     * Every registered toggle item, kept sorted by the Builder. filteredToggleItems is rebuilt
     * from it in setToggleItemWidth. Positions reported by toggleTouchListener and used in
     * toggleItemCallback index into filteredToggleItems, not into this list.
     */
    private var allToggleItems = ArrayList<ToggleItem>()
    private var filteredToggleItems = listOf<ToggleItem>()
    /**
     * Inflated without a parent when the object is built. The init block inserts previewView at
     * child index 0, so the camera image lies under every overlay view in this layout.
     */
    var scannerViewBinding: ScannerViewBinding = ScannerViewBinding.inflate(LayoutInflater.from(activity))
    /**
     * Set only after bindToLifecycle succeeds in startCamera and cleared in stopCamera. While
     * cameraControl is null the zoom animations return at once, and the torch calls have no effect
     * through the safe call.
     */
    private var cameraX: Camera? = null
    private var cameraControl: CameraControl? = null
    /**
     * Top offset for the centre content, taken from the sliding panel's dragging height in
     * updateViewsDependingOnSlider and used by animateCenterIcon.
     */
    private var centerIconTopMargin = 0
    /**
     * Holds COLOR_MODE_LIGHT or COLOR_MODE_DARK. onColorModeChange compares against it so that an
     * unchanged mode does no work unless isInit is passed.
     */
    private var currentColorMode = COLOR_MODE_LIGHT
    /**
     * Non-null once the walking loop has been built. startDinoAnimation then only replays the
     * Lottie animation, and cancelDinoAnimation sets it back to null.
     */
    private var dinoAnimatorSet: AnimatorSet? = null
    /**
     * Changed only through setCameraStarted. The item filter in setToggleItemWidth reads it to
     * hide items whose requirements need a camera.
     */
    private var isCameraStarted = false
    /**
     * False until the first setCodeTypes call. That call then builds the scanner even when the
     * type and formats equal the defaults.
     */
    private var isCodeTpyeInitialized = false
    private var isPanelOpen = false
    private var keepOverlayUntilLoaded = false
    /**
     * The code most recently handed to scannerJob. A frame that yields the same code again is
     * ignored until resetLastCode sets this back to null. While a web or native dialog is open,
     * frames are only scanned when this is non-null.
     */
    private var lastCode: String? = null
    /**
     * Id of the persisted toggle mode. It is written to Preferences under prefLastToggleId by
     * setLastSavedToggleId and compared with ToggleItem ids and ToggleModes values.
     */
    internal var lastSavedToggleId: String? = null
    /**
     * Set when the code type becomes BARCODE. It makes onUserChanged request the user image again
     * even when the token has not changed.
     */
    internal var resetUserImage = false
    internal var savedUserToken = ""
    /**
     * The job that handles a detected code. While it is active scanImage drops new frames, and
     * onPanelOpening cancels it.
     */
    private var scannerJob: Job? = null
    /**
     * Width in pixels of one toggle slot, that is the switch container width divided by the number
     * of filtered items. setToggleItemWidth compares it with the new value to skip rebuilding.
     */
    internal var toggleButtonWidth = 0
    private var toggleTextJob: Job? = null
    /**
     * Last stream state seen by the observer in init. setOverlayAlpha reads it to hold the overlay
     * while the preview is IDLE.
     */
    private var currentStreamingState = PreviewView.StreamState.IDLE
    /**
     * Last panel percent passed to setOverlayAlpha. The stream observer uses it to restore the
     * overlay once frames arrive.
     */
    private var currentOverlayAlpha = 1f

    /**
     * Zoom ratio the next zoom animation starts from. Only the zoom animations and stopCamera
     * change it.
     */
    private var currentZoom: Float = minZoom

    private var toggleBackgroundAlpha = 0.5f
    /**
     * Milliseconds a toggle description stays visible in showToggleText. The Builder only accepts
     * values above 1000.
     */
    private var toggleTextDuration: Long = 3000
    /**
     * Icon size in pixels for a toggle slot. setToggleItems scales it up when the slot is narrower
     * than this value.
     */
    private var toggleIconPadding = 20.dpToPx()
    /**
     * Handles a selection from the toggle switch at a position in filteredToggleItems. It runs the
     * chosen item's action, persists safe items and highlights the item. Tapping the same position
     * again falls back to the saved item. Leaving a non-safe reset item runs that item's action
     * once more. Positions below zero or with no items are ignored. invokeLastSavedToggleAction
     * calls it directly with the saved position.
     */
    private var toggleItemCallback: (position: Int) -> Unit = {position ->
        /**
         * check if position is not out of bounds
         */
        if(position >= 0 && filteredToggleItems.isNotEmpty()) {
            /**
             * get old selected position
             */
            val oldViewPosition = toggleTouchListener.oldViewPosition
            var itemDescription: String? = null
            var itemId: String? = null
            // A position at or past the list end still reaches the same-position and old-position
            // handling below, only without running an action.
            if(position < filteredToggleItems.size) { // ignore invalid positions
                /**
                 * execute action
                 */
                val currentItem = filteredToggleItems[position]
                // Only safe items become the persisted mode. Choosing one also starts or stops the
                // 24 hour timer, depending on whether the item is the permanent mode.
                if(currentItem.isSafePosition) {
                    setLastSavedToggleId(currentItem.id)
                    checkTimerForPermanentMode(currentItem.id == ToggleModes.PERMANENT_MODE.value)
                }
                itemDescription = currentItem.description
                // Only reset items get highlighted further down. For other items a null id gives
                // position -1 in setToggleOptionActive, so no icon is shown active.
                itemId = if(currentItem.resetAction) currentItem.id else null

                /**
                 * invoke toggle action
                 */
                currentItem.action.invoke(Unit)
            }
            /**
             * check if current selected position equals the old one
             * if yes try to select last saved toggle
             */
            if(oldViewPosition == position) {
                // Same position as before: the switch returns to the saved mode. Its description
                // is shown, its icon is highlighted and the listener is moved back to its slot.
                // For example, a non-safe action item tapped twice ends with the saved mode's slot
                // selected again.
                val selectedId = lastSavedToggleId
                /**
                 * check if selected id is null or empty
                 */
                if(selectedId.isNullOrEmpty()) {
                    /**
                     * do nothing
                     */
                } else {
                    /**
                     * get old toggle option
                     */
                    val oldToggleOption = filteredToggleItems.firstOrNull { it.id == lastSavedToggleId}
                    if(oldToggleOption == null) {
                        /**
                         * do nothing
                         */
                    } else {
                        /**
                         * select old toggle
                         */
                        showToggleText(oldToggleOption.description)
                        setToggleOptionActive(oldToggleOption.id)
                        selectLastSavedTogglePosition(false)
                    }
                }
            } else {
                /**
                 * update active color for text and icon
                 */
                setToggleOptionActive(itemId)
            }
            /**
             * check if old position is not out of bounds
             */
            if(oldViewPosition >= 0 && oldViewPosition != position && oldViewPosition < filteredToggleItems.size) { // ignore invalid positions
                // The previous item is a non-safe reset item, so its action is invoked a second
                // time when the user moves away from it. After that the new item's description is
                // shown.
                val oldToggleItem = filteredToggleItems[oldViewPosition]
                if(!oldToggleItem.isSafePosition && oldToggleItem.resetAction) {
                    filteredToggleItems[oldViewPosition].action.invoke(Unit)
                }
                showToggleText(itemDescription)
            }
        }
    }
    /**
     * Built after scannerViewBinding and toggleItemCallback because property initializers run in
     * declaration order, and this constructor receives both. The callback only reads this field
     * when it is invoked later.
     */
    private var toggleTouchListener: ToggleTouchListener = ToggleTouchListener(scannerViewBinding,
        toggleItemCallback
    )
    /**
     * Default colours for both modes. The Builder setters overwrite them before build() applies
     * them through onColorModeChange.
     */
    private var overlayLightModeColor = Color.parseColor("#FFFFFF")

    private var overlayDarkModeColor = Color.parseColor("#272727")

    private var toggleButtonLightModeColor = Color.parseColor("#005eb8")

    private var toggleButtonDarkModeColor = Color.parseColor("#005eb8")

    private var toggleBackgroundLightModeColor = Color.parseColor("#FFFFFF")
    private var toggleBackgroundDarkModeColor = Color.parseColor("#FFFFFF")
    private var toggleTextLightModeColor = Color.parseColor("#FFFFFF")
    private var toggleTextDarkModeColor = Color.parseColor("#FFFFFF")
    private var toggleOptionIconLightModeColor = Color.parseColor("#000000")

    private var toggleOptionIconDarkModeColor = Color.parseColor("#000000")

    private var toggleOptionIconActiveModeColor = Color.parseColor("#FFFFFF")
    private var internetDinoLightModeColor = Color.parseColor("#CECECE")
    private var internetDinoDarkModeColor = Color.parseColor("#CECECE")
    private var internetTextLightModeColor = Color.parseColor("#FFFFFF")
    private var internetTextDarkModeColor = Color.parseColor("#FFFFFF")

    /**
     * Default client that accepts all formats. setScanner swaps it for one limited to the
     * requested formats and closes the old one.
     */
    private var scanner: BarcodeScanner = BarcodeScanning.getClient()
    internal var scannerTimeout = 2000L
    private var initialUserToken = ""
    /**
     * Shared client with a 1 second connect timeout and a 4 second read timeout. Because it is
     * shared, dispatcher.cancelAll in requestUserQRImage can cancel an earlier user image request.
     */
    private val requestClient = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()
    /**
     * End and start sizes of the centre icon. animateCenterIcon interpolates between them by panel
     * percent, and the end size is also the size Coil loads the user image at.
     */
    private var centerIconEndWidth = 200.dpToPx()
    private var centerIconEndHeight = 200.dpToPx()
    private var centerIconStartWidth = 40.dpToPx()
    private var centerIconStartHeight = 40.dpToPx()
    /**
     * Duration in milliseconds of each of the four walk and turn steps, so one full loop of the
     * walking animation lasts 2400 ms.
     */
    private val dinoWalkingSpeed = 600L
    private var hasInternet = true
    private var internetTextSizeMaxDp = 20
    private var internetTextSizeMinDp = 5
    private var toggleTextSizeMaxDp = 15
    private var toggleTextSizeMinDp = 5
    /**
     * Fixed height of the lost-connection text plus the smallest and largest dino size.
     * animateCenterIcon uses them to decide whether and how large the dino is shown.
     */
    private val internetTextHeight = 90.dpToPx()
    private val internetDinoMinHeight = 50.dpToPx()
    private val internetDinoMaxHeight = 90.dpToPx()
    /**
     * Receives accepted codes. codeFilter must return true for a code to be used, and a null
     * filter accepts every code.
     */
    internal var codeListener: ((String) -> Unit)? = null
    private var codeFilter: ((String) -> Boolean)? = null
    /**
     * Current code type and the requested format ordinals. getPossibleCodeFormats turns them into
     * ML Kit format constants.
     */
    private var qrCodeType: QRScanCall.CodeType = QRScanCall.CodeType.QR
    private var codeFormats: IntArray? = null
    private var togglePermanentTimeoutJob: Job? = null
    private var useFallbackLogo = false
    private var cameraListener: ((hasCamera: Boolean) -> Unit)? = null
    /**
     * One thread runs the image analyzer and every ML Kit result listener, so frame handling and
     * result handling never overlap.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Device zoom limits clamped to the range from minZoom to maxZoom in startCamera. They are the
     * targets of the zoom animations.
     */
    private var cameraMinZoom = minZoom
    private var cameraMaxZoom = maxZoom
    /**
     * Marks if the camera should be zoomed in or out.
     *
     * @return True if the camera is zoomed in.
     */
    var isZoomedIn: Boolean = false
    private var currentZoomAnimation: ValueAnimator? = null
    private var zoomAnimationDuration = 500L
    /**
     * Marks if the torchlight of the camera is active.
     *
     * @return True if torchlight is active.
     */
    var isTorchEnabled: Boolean = false
    /**
     * Set this to true if you don't want to stop the camera on panel closing.
     *
     * @param prevent True if stopping the camera should be prevented.
     */
    var preventCameraStop: Boolean = false
    /**
     * Non-null from the moment the provider listener runs until stopCamera. startCamera and
     * stopCamera both use it as their guard.
     */
    internal var cameraProvider: ProcessCameraProvider? = null

    /**
     * Processes code Types and barcodeFormats
     *
     * @param codeType The QRScanCall code type
     * @param formats The barcode formats as int array
     */
    fun setCodeTypes(codeType: QRScanCall.CodeType, formats: IntArray?) {
        // Arrays.equals compares contents and treats two null arrays as equal, so passing the same
        // formats again does not rebuild the scanner.
        val isChanged = codeType != qrCodeType || !Arrays.equals(codeFormats, formats)
        qrCodeType = codeType
        codeFormats = formats
        if(isChanged || !isCodeTpyeInitialized) {
            isCodeTpyeInitialized = true
            setScanner()
        }
        // Barcode mode replaces the user image with the barcode logo. It flags resetUserImage so
        // that a later QR call requests the user image again even with the same token.
        if(qrCodeType == QRScanCall.CodeType.BARCODE) {
            resetUserImage = true
            CoroutineScope(Dispatchers.Main).launch {
                scannerViewBinding.scannerViewOverlay.centerIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.barcode_logo))
            }
        }
        else {
            // With the saved token and resetUserImage false, onUserChanged requests nothing, so
            // the image already shown stays.
            onUserChanged(savedUserToken)
        }
    }

    /**
     * Checks for every permissions.
     *
     * @return True if every permissions is granted
     */
    fun allPermissionsGranted(): Boolean {
        // Only the camera permission is listed, so this is true exactly when CAMERA is granted.
        return REQUIRED_PERMISSIONS.all {
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, it)
        }
    }

    /**
     * Call this function if the userToken has changed to show the new scannerQR-code.
     *
     * @param userToken The current userToken
     */
    fun onUserChanged(userToken: String) {
        // Requests the image when a reset is flagged or a new non-empty token arrives. For
        // example, an unchanged token or an empty token after logout triggers no request unless
        // resetUserImage is set.
        if (resetUserImage || (savedUserToken != userToken && userToken.isNotEmpty())) {
            CoroutineScope(Dispatchers.IO).launch {
                requestUserQRImage(userToken)
            }
        }
    }

    /**
     * Set this if the connections has changed. This will start or stop the dinoAnimation and show or hide the "no connection" text.
     *
     * @param connectionAvailable True, if the device has a connection.
     * @param force Update the views even if the camera is not started.
     */
    fun onConnectionChanged(connectionAvailable: Boolean, force: Boolean = false) {
        hasInternet = connectionAvailable
        // Without force, an unbound camera only records the state. onPanelOpening passes force =
        // true so the UI matches the connection state before the camera starts.
        if(!force && cameraProvider == null) { // if camera is not working there is no need to update the UI
            return
        }
        if(!connectionAvailable) {
            hideUserQrIcon()
            startDinoAnimation()
        } else {
            showUserQrIcon()
            cancelDinoAnimation()
        }
    }

    /**
     * Call this to update all color related stuff on color mode change
     *
     * @param isDarkMode If true use darkMode
     */
    fun onColorModeChange(isDarkMode: Boolean, isInit: Boolean = false) {
        val isNewColorMode = if(isDarkMode) COLOR_MODE_DARK else COLOR_MODE_LIGHT
        if (isNewColorMode == currentColorMode && !isInit) {
            return
        }
        currentColorMode = isNewColorMode
        // The button drawable is tinted with the button colour and the switch background with the
        // background colour. SRC_ATOP keeps each shape's alpha and replaces its colour.
        val toggleButtonDrawable = ContextCompat.getDrawable(
            activity,
            R.drawable.scanner_toggle_switch_background
        )
        toggleButtonDrawable?.setColorFilter(
            PorterDuffColorFilter(
                if (currentColorMode == COLOR_MODE_DARK) toggleButtonDarkModeColor else toggleButtonLightModeColor,
                PorterDuff.Mode.SRC_ATOP
            )
        )
        val toggleSwitchDrawable =
            ContextCompat.getDrawable(
                activity,
                R.drawable.scanner_toggle_switch_background
            )
        toggleSwitchDrawable?.setColorFilter(
            PorterDuffColorFilter(
                if (currentColorMode == COLOR_MODE_DARK) toggleBackgroundDarkModeColor else toggleBackgroundLightModeColor,
                PorterDuff.Mode.SRC_ATOP
            )
        )
        val toggleTextColor = if (isDarkMode) toggleTextDarkModeColor else toggleTextLightModeColor
        val toggleIconTextColor =
            if (isDarkMode) toggleOptionIconDarkModeColor else toggleOptionIconLightModeColor

        val internetLostTextColor =
            if (isDarkMode) internetTextDarkModeColor else internetTextLightModeColor
        val internetLostDinoColor =
            if (isDarkMode) internetDinoDarkModeColor else internetDinoLightModeColor
        val selectedColorMode = if (isDarkMode) COLOR_MODE_DARK else COLOR_MODE_LIGHT
        // The drawables and colours are computed on the calling thread, and only the view updates
        // are posted to the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            scannerViewBinding.scannerViewOverlay.overlay.setBackgroundColor(
                if (selectedColorMode == COLOR_MODE_LIGHT) {
                    overlayLightModeColor
                } else {
                    overlayDarkModeColor
                }
            )
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleButton.background = toggleButtonDrawable
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleBackground.background = toggleSwitchDrawable
            // This sets a fixed 0.5, while setViews applies toggleBackgroundAlpha. In build() this
            // method runs before setViews, and a later mode change sets 0.5 again.
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleBackground.alpha = 0.5f
            scannerViewBinding.scannerViewOverlay.toggleText.setTextColor(toggleTextColor)
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleItemContainer.children.forEachIndexed { index, it ->

                val toggleItemIcon = it.background as? IconDrawable
                // The icon at the listener's current slot keeps the active colour, and every other
                // slot gets the mode's icon colour.
                toggleItemIcon?.color(if (index == toggleTouchListener.currentViewPosition) toggleOptionIconActiveModeColor else toggleIconTextColor)
            }
            scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostText.setTextColor(
                internetLostTextColor
            )
            // KeyPath("**") matches every layer of the Lottie composition, so the whole dino is
            // tinted with one colour.
            scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                LottieValueCallback(SimpleColorFilter(internetLostDinoColor))
            )
        }
    }

    /**
     * Call this to shut down the camera executor.
     */
    fun cleanUp() {
        // After shutdown the executor takes no more analyzer work, and the scanner is closed, so
        // this object cannot scan again.
        cameraExecutor.shutdown()
        scanner.close()
    }

    /**
     * Call this every time the panel get updated
     *
     * @param percent The alpha of the panel
     */
    fun onPanelHeightUpdate(percent: Float) {
        // Percent runs from closed to open. The overlay fades to 1 - percent while the centre icon
        // grows toward its end size.
        setOverlayAlpha(percent, false)
        animateCenterIcon(percent)
    }

    /**
     * Writes the preference only when the id changes and logs whether the first value was set or
     * an existing one replaced. A repeated null only logs that no preference exists yet. The field
     * is assigned in every case.
     */
    private fun setLastSavedToggleId(value: String?) {
        if(lastSavedToggleId != value) {
            if(lastSavedToggleId == null) {
                Log.i(TAG_SCAN_MODE_EVENT, "Init saved toggle mode", LogData().add("mode", value))
            }
            else {
                Log.i(TAG_SCAN_MODE_EVENT, "Changed saved toggle mode", LogData().add("mode", value))
            }
            Preferences.setPreference(activity, prefLastToggleId, value)
        }
        else if(value == null) {
            Log.i(TAG_SCAN_MODE_EVENT, "Toggle mode preference not yet set.", LogData().add("mode", value))
        }
        lastSavedToggleId = value
    }

    /**
     * Returns the slot of the saved id in filteredToggleItems. If the id is missing but the first
     * item is a reset item, slot 0 is used. For example, saved "TorchMode" while the torch item is
     * filtered out and item 0 is a reset item gives 0. With no saved id, or no match otherwise, it
     * returns null.
     */
    private fun getLastSavedTogglePosition(): Int? {
        val selectedId = lastSavedToggleId
        if(selectedId.isNullOrEmpty()) {
            return null
        }
        return try {

            var lastSavedTogglePosition = filteredToggleItems.indexOfFirst { it.id == lastSavedToggleId}
            if(lastSavedTogglePosition < 0 && filteredToggleItems.isNotEmpty() && filteredToggleItems[0].resetAction) {
                lastSavedTogglePosition = 0
            }
            if(lastSavedTogglePosition >= 0) lastSavedTogglePosition else null
        } catch(e: Exception) {
            e.printStackTrace()
            val logData = LogData()
            logData.add("lastSavedToggleId", lastSavedToggleId)
            logData.add("filteredToggleItemSize", filteredToggleItems.size)
            Log.e(TAG, e, "Failed to get lastSavedTogglePosition", logData)
            null
        }
    }

    /**
     * Hiding is posted to the main thread, so it may run after code that follows the call.
     */
    private fun hideUserQrIcon() {
        CoroutineScope(Dispatchers.Main).launch {
            scannerViewBinding.scannerViewOverlay.centerIcon.visibility = View.GONE
        }
    }

    /**
     * Outside the app mode checked by SlitteApp.isChaynsApp the icon stays as it is. Otherwise the
     * current login token is passed through onUserChanged, which requests the image only under its
     * own conditions.
     */
    private fun showUserQrIcon() {
        if (!SlitteApp.isChaynsApp) {
            return
        }
        val currentToken = LoginManager.instance.currentToken
        onUserChanged(currentToken ?: "")
        CoroutineScope(Dispatchers.Main).launch {
            scannerViewBinding.scannerViewOverlay.centerIcon.visibility = View.VISIBLE
        }
    }

    /**
     * Clearing savedUserToken makes the next non-empty token count as new in onUserChanged. The
     * icon shows the fallback logo only when the fallback is enabled and a connection exists, and
     * is hidden otherwise.
     */
    internal fun userQRImageFailed() {
        savedUserToken = ""
        CoroutineScope(Dispatchers.Main).launch {
            scannerViewBinding.scannerViewOverlay.centerIcon.visibility = if(useFallbackLogo && hasInternet) {
                scannerViewBinding.scannerViewOverlay.centerIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.qr_scanner_logo))
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * The provider future completes on the main executor, so binding and the zoom setup run on the
     * main thread even though the guard runs on IO. The provider is assigned before binding, so a
     * failed bind leaves it set until stopCamera(true) clears it.
     */
    fun startCamera() {
        CoroutineScope(Dispatchers.IO).launch {
            if(cameraProvider != null) {
                return@launch
            }
            val registration = ProcessCameraProvider.getInstance(activity)
            registration.addListener({
                cameraProvider = registration.get()

                val cameraPreview = Preview.Builder()
                    .build()
                cameraPreview.setSurfaceProvider(previewView.surfaceProvider)

                // Asks for 1280x720 frames and keeps only the newest one. Frames that arrive while
                // the analyzer still holds an image are dropped instead of queued.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                imageAnalysis.setAnalyzer(cameraExecutor) { image ->
                    processImageProxy(image)
                }

                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                try {
                    // unbindAll clears any earlier use cases, so binding preview and analysis to
                    // the activity lifecycle starts from an empty set.
                    cameraProvider?.unbindAll()
                    cameraX =
                        cameraProvider?.bindToLifecycle(
                            activity as SlitteActivity,
                            cameraSelector,
                            cameraPreview,
                            imageAnalysis
                        )
                    // Clamps the device range into the range from minZoom to maxZoom. A device
                    // minimum of 1.0 gives 1.5 and a minimum of 2.0 stays 2.0; a maximum of 8
                    // stays 8 and a maximum of 30 gives 10. Without zoom state the constants are
                    // used.
                    cameraMinZoom = (cameraX?.cameraInfo?.zoomState?.value?.minZoomRatio?.let { zoom ->
                        if(zoom > minZoom) zoom else minZoom
                    } ?: minZoom)

                    cameraMaxZoom = (cameraX?.cameraInfo?.zoomState?.value?.maxZoomRatio?.let { zoom ->
                        if(zoom < maxZoom) zoom else maxZoom
                    } ?: maxZoom)
                    cameraControl = cameraX?.cameraControl
                    isZoomedIn = false
                    cameraControl?.setZoomRatio(cameraMinZoom)
                    previewView.visibility = View.VISIBLE
                    setCameraStarted(true)
                } catch (e: Exception) {
                    // A failed bind reports the camera as stopped and forces stopCamera so the
                    // provider and controls are cleared.
                    setCameraStarted(false)
                    Log.e(TAG, e, "startCamera failed")
                    stopCamera(true)
                }
                finally {
                    // Runs on success and on failure, because camera and flash availability decide
                    // which toggle items are shown.
                    setToggleItemWidth(false)
                }
            }, ContextCompat.getMainExecutor(activity))
        }
    }

    /**
     * Returns at once when no provider is set. Otherwise it resets the code type to QR and stops
     * the dino. Unbinding happens unless preventCameraStop is set and force is false, in which
     * case only cameraListener is told false and the camera stays bound.
     */
    fun stopCamera(force: Boolean = false) {
        CoroutineScope(Dispatchers.IO).launch {
            if(cameraProvider == null) {
                return@launch
            }
            resetQrScanType()
            cancelDinoAnimation()
            if(!preventCameraStop || force) {
                withContext(Dispatchers.Main) {
                    cameraProvider?.unbindAll()
                    // Changing the preview of a destroyed SlitteActivity is skipped. Other
                    // activity types always get the preview hidden.
                    if(activity is SlitteActivity) {
                        if(!activity.isActivityDestroyed) {
                            previewView.visibility = View.INVISIBLE
                        }
                    }
                    else {
                        previewView.visibility = View.INVISIBLE
                    }
                }
                // These fields are cleared on the IO thread after the main-thread unbind has
                // finished, because withContext suspends until its block returns.
                cameraProvider = null
                cameraX = null
                cameraControl = null
                currentStreamingState = PreviewView.StreamState.IDLE
                currentZoom = minZoom
                isZoomedIn = false
                isTorchEnabled = false
                cancelZoomAnimation()
                setCameraStarted(false)
            }
            else {
                cameraListener?.invoke(false)
            }
        }
    }

    /**
     * setBarcodeFormats takes one format plus a vararg, so the list is split into its first entry
     * and the rest. The new client is created before the old one is closed, so the scanner field
     * is never left on a closed client.
     */
    private fun setScanner() {
        val formats = getPossibleCodeFormats(qrCodeType, codeFormats)
        val barcodeFormat = formats[0]
        val barcodeFormats = formats.toIntArrayWithoutFirstEntry()
        val options = BarcodeScannerOptions.Builder()
        options.setBarcodeFormats(barcodeFormat, *barcodeFormats)
        val oldScanner = scanner
        scanner = BarcodeScanning.getClient(options.build())
        oldScanner.close()
    }

    /**
     * Maps QRScanCall.BarcodeFormat ordinals to ML Kit constants, and only formats that belong to
     * the code type pass. For example, type QR with the EAN_13 ordinal matches nothing and falls
     * back to QR and Aztec. Type ALL with null formats gives FORMAT_ALL_FORMATS. Each branch of
     * the fallback adds at least one entry, so the result is never empty.
     */
    private fun getPossibleCodeFormats(codeType: QRScanCall.CodeType, codeFormats: IntArray?): List<Int> {
        val result = arrayListOf<Int>()
        if(codeFormats != null && codeFormats.isNotEmpty()) {
            codeFormats.forEach {
                if(codeType == QRScanCall.CodeType.BARCODE || codeType == QRScanCall.CodeType.ALL) {
                    if(it == QRScanCall.BarcodeFormat.CODABAR.ordinal) {
                        result.add(Barcode.FORMAT_CODABAR)
                    }
                    else if(it == QRScanCall.BarcodeFormat.CODE_39.ordinal) {
                        result.add(Barcode.FORMAT_CODE_39)
                    }
                    else if(it == QRScanCall.BarcodeFormat.CODE_93.ordinal) {
                        result.add(Barcode.FORMAT_CODE_93)
                    }
                    else if(it == QRScanCall.BarcodeFormat.CODE_128.ordinal) {
                        result.add(Barcode.FORMAT_CODE_128)
                    }
                    else if(it == QRScanCall.BarcodeFormat.EAN_8.ordinal) {
                        result.add(Barcode.FORMAT_EAN_8)
                    }
                    else if(it == QRScanCall.BarcodeFormat.EAN_13.ordinal) {
                        result.add(Barcode.FORMAT_EAN_13)
                    }
                    else if(it == QRScanCall.BarcodeFormat.ITF.ordinal) {
                        result.add(Barcode.FORMAT_ITF)
                    }
                    else if(it == QRScanCall.BarcodeFormat.UPC_A.ordinal) {
                        result.add(Barcode.FORMAT_UPC_A)
                    }
                    else if(it == QRScanCall.BarcodeFormat.UPC_E.ordinal) {
                        result.add(Barcode.FORMAT_UPC_E)
                    }
                }
                if(codeType == QRScanCall.CodeType.QR || codeType == QRScanCall.CodeType.ALL) {
                    if(it == QRScanCall.BarcodeFormat.QR_CODE.ordinal) {
                        result.add(Barcode.FORMAT_QR_CODE)
                    }
                    else if(it == QRScanCall.BarcodeFormat.AZTEC.ordinal) {
                        result.add(Barcode.FORMAT_AZTEC)
                    }
                }
            }
        }
        if(result.size <= 0) {
            when (codeType) {
                QRScanCall.CodeType.BARCODE -> {
                    result.add(Barcode.FORMAT_CODABAR)
                    result.add(Barcode.FORMAT_CODE_39)
                    result.add(Barcode.FORMAT_CODE_93)
                    result.add(Barcode.FORMAT_CODE_128)
                    result.add(Barcode.FORMAT_EAN_8)
                    result.add(Barcode.FORMAT_EAN_13)
                    result.add(Barcode.FORMAT_ITF)
                    result.add(Barcode.FORMAT_UPC_A)
                    result.add(Barcode.FORMAT_UPC_E)
                }
                QRScanCall.CodeType.ALL -> {
                    result.add(Barcode.FORMAT_ALL_FORMATS)
                }
                else -> {
                    result.add(Barcode.FORMAT_QR_CODE)
                    result.add(Barcode.FORMAT_AZTEC)
                }
            }
        }
        return result
    }

    /**
     * Drops the first element. For example, [a, b, c] gives [b, c], and a list of one or zero
     * elements gives an empty array.
     */
    private fun List<Int>.toIntArrayWithoutFirstEntry(): IntArray{
        if(this.count() <= 1) {
            return intArrayOf()
        }
        val ret = IntArray(this.count() -1 )
        for (i in 1 until this.count()) {
            ret[i - 1] = this[i]
        }
        return ret
    }

    /**
     * Only runs while the web token is valid and SlitteApp.isChaynsApp is set. It sends the token
     * as a Bearer header, reads the returned "code", builds the image address from userQrCodeUrl
     * and lets Coil load it into the centre icon.
     */
    private fun requestUserQRImage(userToken: String) {
        if (!LoginManager.instance.isWebTokenExpired && SlitteApp.isChaynsApp) {
            val request: Request = Request.Builder()
                .url(userQrInfo)
                .header("Authorization", "Bearer $userToken")
                .build()

            // Cancels every call still running on this client so that only the newest token's
            // response is used. OkHttp reports a cancelled call through onFailure.
            requestClient.dispatcher.cancelAll()
            requestClient.newCall(request).enqueue(object : Callback {
                // Network failures and timeouts end here and clear savedUserToken through
                // userQRImageFailed.
                override fun onFailure(call: Call, e: IOException) {
                    println("Could not download user qr image")
                    Log.w(TAG, e, "requestUserQRImage onFailure")
                    userQRImageFailed()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    when (response.code) {
                        200, 201 -> {
                            val body = response.body
                            if (body == null) {
                                println("Missing body response for user qr image")
                                Log.e(TAG, NullPointerException("Missing response body"), "requestUserQRImage failed validation")
                                userQRImageFailed()
                                return
                            }

                            // The body is read as a string and parsed as JSON. Its "code" value is
                            // filled into the %s of userQrCodeUrl.
                            val result = body.string()
                            if (result != null) {
                                val json = JSONObject(result)

                                val userQRImageCode = json.getString("code") ?:
                                return

                                val formattedURL = String.format(userQrCodeUrl, userQRImageCode)

                                // The image is loaded at the end size of the centre icon.
                                // UserQrImageListener receives the load result together with the
                                // token that was used.
                                val requestBuilderForUserQRCode = ImageRequest.Builder(activity)
                                    .data(formattedURL)
                                    .target(scannerViewBinding.scannerViewOverlay.centerIcon)
                                    .size(centerIconEndWidth, centerIconEndHeight)
                                    .listener(UserQrImageListener(this@CameraPreview, userToken))

                                if(useFallbackLogo && SlitteApp.isChaynsApp) {
                                    requestBuilderForUserQRCode.fallback(R.drawable.qr_scanner_logo)
                                }
                                activity.application?.let {
                                    val imageLoader: ImageLoader =
                                        Coil.imageLoader(it)
                                    val request = requestBuilderForUserQRCode.build()
                                    imageLoader.enqueue(request)
                                }

                            }
                        }
                        // A rejected token and every other status close the response and take the
                        // same failure path.
                        401 -> {
                            println("Failed authorization for user qr image")
                            Log.w(TAG, Exception("User token not valid."), "requestUserQRImage failed auth")
                            response.close()
                            userQRImageFailed()
                        }
                        else -> {
                            println("Unknown error for user qr image")
                            Log.e(TAG, Exception("Unknown exception during requestUserQRImage"))
                            response.close()
                            userQRImageFailed()
                        }
                    }
                }
            })
        }
    }

    /**
     * Sizes the centre icon and the lost-connection view from the panel percent and the free space
     * in the overlay. For example, at percent 0.5 with sizes of 40 and 200 the icon becomes 40 +
     * 160 × 0.5 = 120 wide and high. The height is then capped to the space left above the toggle
     * switch and text.
     */
    private fun animateCenterIcon(percent: Float) {
        val currentWidth = (centerIconStartWidth + (centerIconEndWidth - centerIconStartWidth) * percent).toInt()
        var currentHeight = (centerIconStartHeight + (centerIconEndHeight - centerIconStartHeight) * percent).toInt()
        val currentTxtHeight: Int
        val animationLocation = IntArray(2)
        scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleSwitchContainer.getLocationOnScreen(animationLocation)
        val panelLocation = IntArray(2)
        scannerViewBinding.scannerViewOverlay.overlayContainer.getLocationOnScreen(panelLocation)

        // Sum of the bottom margins of the switch container and the toggle text, which the
        // measured heights do not include.
        val toggleSwitchCorrection =
            (scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleSwitchContainer.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin +
            (scannerViewBinding.scannerViewOverlay.toggleText.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        // Overlay height minus switch, text, top margin and margins. For example, 600 - 60 - 30 -
        // 0 - 40 = 470 px of room for the icon.
        val animationAvailableSpace =
            scannerViewBinding.scannerViewOverlay.overlay.height - scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleSwitchContainer.height -
            scannerViewBinding.scannerViewOverlay.toggleText.height - centerIconTopMargin - toggleSwitchCorrection
        val maxAvailableSpace =
            scannerViewBinding.scannerViewOverlay.overlay.height - toggleSwitchCorrection -
                    scannerViewBinding.scannerViewOverlay.toggleText.height -
                    scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleSwitchContainer.height -
                    centerIconTopMargin

        if (currentHeight > animationAvailableSpace) {
            currentHeight = animationAvailableSpace
        }

        // Distance from the panel top to the switch, minus the icon's final height, or the
        // available space if that is smaller, plus half the top margin. Half of a positive result
        // becomes the icon's top margin so that it is centred in the gap.
        val positionCorrection = (animationLocation[1] - panelLocation[1]) -
                (if (centerIconEndHeight < animationAvailableSpace) centerIconEndHeight else animationAvailableSpace) +
                (if (centerIconTopMargin != 0) centerIconTopMargin / 2 else 0)

        // The margin grows with percent. For example, a correction of 100 at percent 0.4 gives 100
        // / 2 × 0.4 = 20 px. When the correction is not positive, the top margin scaled by percent
        // is used.
        val currentMargin = ((if (positionCorrection > 0) positionCorrection / 2 else centerIconTopMargin) * percent).toInt()

        // The icon is hidden when even its start size does not fit. The info view is hidden only
        // when the space is negative.
        val imageAlpha = if (animationAvailableSpace < centerIconStartHeight) 0f else 1f
        val infoAlpha = if (maxAvailableSpace < 0) 0f else 1f
        val internetLostVisibility =
            if (maxAvailableSpace < internetDinoMinHeight + internetTextHeight) View.GONE else View.VISIBLE
        // Despite its name this is the dino size. With thresholds of text 90 and dino 50 to 90:
        // more than 180 of space gives 90, less than 140 gives 0 and the dino is hidden, and 160
        // gives 160 - 90 = 70.
        currentTxtHeight = when {
            maxAvailableSpace > internetTextHeight + internetDinoMaxHeight -> {
                internetDinoMaxHeight
            }
            maxAvailableSpace < internetDinoMinHeight + internetTextHeight -> {
                0
            }
            else -> {
                maxAvailableSpace - internetTextHeight
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            scannerViewBinding.scannerViewOverlay.centerDino.layoutParams.height = maxAvailableSpace
            scannerViewBinding.scannerViewOverlay.centerIcon.alpha = imageAlpha
            scannerViewBinding.scannerViewOverlay.lostInternetView.lostInternetViewContainer.alpha = infoAlpha
            scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation.visibility = internetLostVisibility

            if (internetLostVisibility == View.VISIBLE) {
                (scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostText.layoutParams as? RelativeLayout.LayoutParams)?.let {
                    it.height = internetTextHeight
                }

                (scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation.layoutParams as? RelativeLayout.LayoutParams)?.let {
                    it.height = currentTxtHeight
                }

                (scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation.layoutParams as? RelativeLayout.LayoutParams)?.also {
                    it.width = currentTxtHeight
                }
            } else {
                (scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostText.layoutParams as? RelativeLayout.LayoutParams)?.let {
                    it.height = RelativeLayout.LayoutParams.MATCH_PARENT
                }
            }

            val contentParams = scannerViewBinding.scannerViewOverlay.centerContent.layoutParams as ViewGroup.MarginLayoutParams
            contentParams.topMargin = currentMargin

            // A hidden icon keeps its last size, because only the alpha matters while it cannot be
            // seen.
            if (imageAlpha == 0f) {
                return@launch
            }

            scannerViewBinding.scannerViewOverlay.centerIcon.layoutParams?.width = currentWidth
            scannerViewBinding.scannerViewOverlay.centerIcon.layoutParams?.height = currentHeight
            scannerViewBinding.scannerViewOverlay.centerIcon.requestLayout()
        }
    }

    /**
     * With system animations off it hides the view instead. Otherwise it shows the lost-connection
     * view, loops the Lottie animation and builds the walking loop once. Later calls reuse it
     * while dinoAnimatorSet is set.
     */
    private fun startDinoAnimation() {
        if(!activity.isSystemAnimationEnabled()) {
            cancelDinoAnimation()
            return
        }
        scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation.repeatCount = LottieDrawable.INFINITE
        CoroutineScope(Dispatchers.Main).launch {
            // Text auto-sizes between 5 and 20 dp in steps of 2 dp to fit its fixed height.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostText,
                internetTextSizeMinDp,
                internetTextSizeMaxDp,
                2,
                TypedValue.COMPLEX_UNIT_DIP
            )

            scannerViewBinding.scannerViewOverlay.lostInternetView.lostInternetViewContainer.visibility = View.VISIBLE
            scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation.playAnimation()
        }
        if(dinoAnimatorSet != null) {
            return
        }
        dinoAnimatorSet = AnimatorSet()
        // The dino walks 50 dp to the right, turns, walks back 50 dp and turns again. Each step
        // takes dinoWalkingSpeed.
        val dinoXTranslation = 50.dpToPx().toFloat()
        val animationLocation = IntArray(2)
        scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostText.getLocationOnScreen(animationLocation)
        val walkRightAnimation = ObjectAnimator.ofFloat(scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation, "translationX", -dinoXTranslation, dinoXTranslation).setDuration(dinoWalkingSpeed)
        val turnRightAnimation = ObjectAnimator.ofFloat(scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation, "rotationY", 0f, 180f).setDuration(dinoWalkingSpeed)
        val turnLeftAnimation = ObjectAnimator.ofFloat(scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation, "rotationY", 180f, 0f).setDuration(dinoWalkingSpeed)
        val walkLeftAnimation = ObjectAnimator.ofFloat(scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostAnimation, "translationX", dinoXTranslation, -dinoXTranslation).setDuration(dinoWalkingSpeed)

        // restart the walking loop whenever the sequence has finished
        dinoAnimatorSet?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                dinoAnimatorSet?.start()
            }
        })
        // The sequence is set and started on the main thread because animators start from the
        // thread that calls start.
        CoroutineScope(Dispatchers.Main).launch {
            dinoAnimatorSet?.playSequentially(walkRightAnimation, turnRightAnimation, walkLeftAnimation, turnLeftAnimation)
            dinoAnimatorSet?.start()
        }
    }

    /**
     * Stops the walking dino and hides the lost-internet view. The set is dropped, not only
     * cancelled, because its end listener would restart it; startDinoAnimation builds a new one.
     */
    private fun cancelDinoAnimation() {
        val animatorSet = dinoAnimatorSet
        // The field is cleared before the cancel is posted, so a startDinoAnimation that follows
        // at once builds a fresh set instead of returning early.
        dinoAnimatorSet = null
        CoroutineScope(Dispatchers.Main).launch {
            animatorSet?.removeAllListeners()
            animatorSet?.cancel()
            with(scannerViewBinding.scannerViewOverlay.lostInternetView) {
                internetLostAnimation.cancelAnimation()
                internetLostAnimation.translationX = 0f
                internetLostAnimation.rotationY = 0f
                lostInternetViewContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Request the QR-Code from image gallery.
     * @param resultLauncher The resultLauncher for handling the result.
     */
    fun requestQRPhoto(resultLauncher: ActivityResultLauncher<Intent>) {
        val getQRPhotoIntent = Intent(Intent.ACTION_GET_CONTENT)
        getQRPhotoIntent.type = "image/*"
        val pickQRPhotoIntent = Intent(Intent.ACTION_PICK)
        pickQRPhotoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        val chooserIntent = Intent.createChooser(getQRPhotoIntent, null)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(pickQRPhotoIntent))
        try {
            // An exception from launch, for example when no app handles the intents, is logged and
            // nothing else happens.
            resultLauncher.launch(chooserIntent)
        } catch(e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "requestQRPhoto failed")
        }

    }

    /**
    * Processes an image under an uri.
    * @param uri The uri of an image.
    */
    fun scanUri(uri: Uri?) {
        // A null uri from a cancelled picker is ignored. Picked images pass showErrorDialog =
        // true, so an image without a code shows the dialog. No cleanup is passed because there is
        // no camera frame to release.
        if(uri == null) {
            return
        }
        try {
            val file = InputImage.fromFilePath(activity, uri)
            scanImage(file,true)
        } catch(e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "scanUri failed")
        }
    }

    /**
     * The previous job is cancelled first so that its pending hide cannot clear newer text.
     * Non-empty text stays for toggleTextDuration, 3000 ms by default, and an empty or null text
     * hides the view at once.
     */
    private fun showToggleText(text: String?) {
        toggleTextJob?.cancel()
        if(text == null || text.isEmpty()) {
            toggleTextJob = CoroutineScope(Dispatchers.Main).launch {
                scannerViewBinding.scannerViewOverlay.toggleText.text = null
                scannerViewBinding.scannerViewOverlay.toggleText.visibility = View.INVISIBLE
            }
        }
        else {
            toggleTextJob = CoroutineScope(Dispatchers.Main).launch {
                scannerViewBinding.scannerViewOverlay.toggleText.text = text
                scannerViewBinding.scannerViewOverlay.toggleText.visibility = View.VISIBLE
                delay(toggleTextDuration)
                // A cancel during delay already ends the coroutine. This check also stops the hide
                // when the job was cancelled after the delay returned.
                if (!isActive) {
                    return@launch
                }
                scannerViewBinding.scannerViewOverlay.toggleText.text = null
                scannerViewBinding.scannerViewOverlay.toggleText.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Rebuilds filteredToggleItems from every item. An item stays when its camera and flash needs
     * are met, and with isInit every item stays. It then chooses a default saved id, selects the
     * saved slot and resizes the slots. For example, a 300 px container with 3 items gives 100 px
     * per slot. When the width and the count are unchanged, the views are not rebuilt.
     */
    private fun setToggleItemWidth(isInit: Boolean = false) {
        val prevListSize = filteredToggleItems.size
        filteredToggleItems = allToggleItems.filter {
            return@filter ((!it.requirements.needsCamera || isCameraStarted) && (!it.requirements.needsFlash || cameraX?.cameraInfo?.hasFlashUnit() == true)) || isInit
        }
        // With nothing saved, the first safe item becomes the saved mode and is written to
        // Preferences.
        if (lastSavedToggleId == null) {
            filteredToggleItems.firstOrNull { item -> item.isSafePosition }?.id?.let { safeId ->
                setLastSavedToggleId(safeId)
            }
        }
        selectLastSavedTogglePosition(true)
        val currentToggleButtonWidth = if(filteredToggleItems.isNotEmpty()) {
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleSwitchContainer.width / filteredToggleItems.size
        }
        else {
            0
        }
        if (currentToggleButtonWidth == toggleButtonWidth && prevListSize == filteredToggleItems.size) {
            return
        }
        toggleButtonWidth = currentToggleButtonWidth
        setToggleItems()
        CoroutineScope(Dispatchers.Main).launch {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                scannerViewBinding.scannerViewOverlay.toggleText,
                toggleTextSizeMinDp,
                toggleTextSizeMaxDp,
                2,
                TypedValue.COMPLEX_UNIT_DIP
            )

            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleItemContainer.children.forEach {
                val item = it
                item.layoutParams.width = toggleButtonWidth
                item.requestLayout()
            }
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleButton.layoutParams.width = toggleButtonWidth
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleButton.requestLayout()
        }
    }

    /**
     * The overlay alpha is 1 - alpha, so a panel at 0.3 gives 0.7. While keepOverlayUntilLoaded is
     * set and the stream is IDLE, only the value is stored, and the stream observer applies it
     * with forceAlpha once frames arrive.
     */
    private fun setOverlayAlpha(alpha: Float, forceAlpha:Boolean) {
        currentOverlayAlpha = alpha
        if(keepOverlayUntilLoaded && currentStreamingState == PreviewView.StreamState.IDLE && !forceAlpha) {
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            scannerViewBinding.scannerViewOverlay.overlay.alpha = (1-alpha)
            scannerViewBinding.scannerViewOverlay.overlay.requestLayout()
        }
    }

    private fun setToggleItems() {
        // The icon keeps toggleIconPadding unless the slot is narrower. For example, 60 px of
        // padding in a 40 px slot gives 60 × 60 / 40 = 90 px. A width of 0 gives an infinite
        // factor before the cast to Int.
        val imageSize = (toggleIconPadding * if(toggleButtonWidth < toggleIconPadding) {
            toggleIconPadding.toFloat()/toggleButtonWidth
        }
        else {
            1f
        }).toInt()
        CoroutineScope(Dispatchers.Main).launch {
            // removeAllViews is posted before the per-item posts, and the main dispatcher runs
            // them in posting order, so the new icons are added to an empty container.
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleItemContainer.removeAllViews()
        }
        filteredToggleItems.forEach { it ->
            val toggleOption = ImageView(activity)
            val icon = FAIconManager.getInstance(activity).getIconDrawable(activity, it.icon, Iconify.FAIconStyle.REGULAR, toggleButtonWidth, toggleButtonWidth,
                if(currentColorMode == COLOR_MODE_DARK) toggleOptionIconDarkModeColor else toggleOptionIconLightModeColor,false, imageSize)
            CoroutineScope(Dispatchers.Main).launch {
                setToggleItemView(toggleOption, icon, this@CameraPreview)
            }
        }
        // The touch listener learns the new slot count so that touches map to positions inside
        // filteredToggleItems.
        toggleTouchListener.updateToggleItemSize(filteredToggleItems.size)
    }

    internal fun setToggleOptionActive(id: String?) {
        // A null or unknown id gives -1, which matches no index, so every icon gets the normal
        // colour of the current mode.
        val position = filteredToggleItems.indexOfFirst { item -> item.id == id }
        CoroutineScope(Dispatchers.Main).launch {
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleItemContainer.children.forEachIndexed { index, view ->
                val icon = view.background as? IconDrawable
                icon?.color(
                    if (index == position) toggleOptionIconActiveModeColor else
                        if (currentColorMode == COLOR_MODE_DARK) {
                            toggleOptionIconDarkModeColor
                        } else {
                            toggleOptionIconLightModeColor
                        }
                )
            }
        }
    }

    /**
     * cameraListener fires only on a real change, so repeated stop calls do not report false
     * twice.
     */
    private fun setCameraStarted(isStarted: Boolean) {
        if(isStarted != isCameraStarted)
            cameraListener?.invoke(isStarted)
        isCameraStarted = isStarted
    }

    private fun setViews() {
        // Uses the full item count, since the filtered list is not built yet when build() calls
        // this method.
        toggleTouchListener.updateToggleItemSize(allToggleItems.size)
        val toggleTextLoc = IntArray(2)
        scannerViewBinding.scannerViewOverlay.toggleText.getLocationOnScreen(toggleTextLoc)
        val contentLoc = IntArray(2)
        scannerViewBinding.scannerViewOverlay.overlay.getLocationOnScreen(contentLoc)

        // Resets the centre icon to its start size and hides it until the connection or user image
        // logic shows it.
        CoroutineScope(Dispatchers.Main).launch {
            scannerViewBinding.scannerViewOverlay.centerIcon.layoutParams?.width = centerIconStartWidth
            scannerViewBinding.scannerViewOverlay.centerIcon.layoutParams?.height = centerIconStartHeight
            scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleBackground.alpha = toggleBackgroundAlpha
            scannerViewBinding.scannerViewOverlay.centerIcon.visibility = View.GONE
        }
    }

    private fun processImageProxy(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image ?: return
        // The frame's rotation is passed on so that ML Kit reads the image upright. The proxy is
        // closed through the cleanup callback once scanning finishes.
        val rotation = imageProxy.imageInfo.rotationDegrees
        val image = InputImage.fromMediaImage(mediaImage, rotation)
        scanImage(image, false, imageProxyCleanup(imageProxy))
    }

    /**
     * Closing the proxy hands the frame back to CameraX, which delivers no new frame before that.
     */
    private fun imageProxyCleanup(imageProxy: ImageProxy): () -> Unit = { imageProxy.close() }

    /**
     * Frames are skipped while a scan job runs, and also while a web or native dialog is open
     * unless a code was already taken. Otherwise the image goes to the scanner. An empty result
     * resets lastCode and may show the no-code dialog. The first new, accepted code is stored in
     * lastCode and handed to scanImageWithDelay on IO.
     */
    private fun scanImage(image: InputImage, showErrorDialog: Boolean = false, cleanUp: (() -> Unit)? = null) {
        if(isScanJobActive()) {
            cleanUp?.invoke()
            return
        }
        // The dialog state is read once per image, so a dialog opened while ML Kit works is only
        // seen by the next frame.
        val isWebDialogOpen = WebDialogWrapper.instance?.isWebDialogShown == true
        val hasNativeQrDialog = isWebDialogOpen || NativeDialog.isDialogOpen()

        if(lastCode == null && hasNativeQrDialog) {
            cleanUp?.invoke()
            return
        }

        // All listeners run on cameraExecutor, the same thread as the analyzer, so lastCode and
        // scannerJob are changed by one thread here.
        scanner.process(image)
            .addOnSuccessListener(cameraExecutor) { barcodes ->
                if(isScanJobActive()) {
                    cleanUp?.invoke()
                    return@addOnSuccessListener
                }
                // An empty result resets lastCode, so showing the same code to the camera again
                // starts a new scan.
                if(barcodes.size <= 0) {
                    resetLastCode()
                    if(hasNativeQrDialog) {
                        return@addOnSuccessListener
                    }
                    if(showErrorDialog) {
                        // HTML for the web dialog: an animated red cross drawn as SVG above the
                        // localized no-code text.
                        val value = "<html><style>@keyframes checkmark { 0% { stroke-dashoffset: 50px } 100% { stroke-dashoffset: 0 } } " +
                                "@keyframes checkmark-circle { 0% { stroke-dashoffset: 240px } 100% { stroke-dashoffset: 480px } } " +
                                "</style> <svg xmlns='http://www.w3.org/2000/svg' width='72px' height='72px' " +
                                "style='display: block; margin: auto;'> <g fill='none' stroke='#AE0000' stroke-width='3'> " +
                                "<circle cx='36' cy='36' r='34' " +
                                "style='stroke-dasharray:240px, 240px; " +
                                "stroke-dashoffset: 480px; " +
                                "animation: checkmark-circle 0.6s ease-in-out backwards;'></circle> " +
                                "<path d='M23.28,48.7L48.72,23.3' " +
                                "style='stroke-dasharray: 50, 50; " +
                                "animation: checkmark 0.25s ease-in-out 0.7s backwards;' " +
                                "transform='translate(0 0)'></path> " +
                                "<path d='M23.28,23.3L48.72,48.7' " +
                                "style='stroke-dasharray: 50, 50; animation: checkmark 0.25s ease-in-out 0.7s backwards;' " +
                                "transform='translate(0 0)'></path> " +
                                "</g> " +
                                "</svg>" +
                                "<p style='text-align: center; margin-top: 15px;'>${TextStrings.QRScanner.Scan.noCodeFound}</p>" +
                                "</html>"

                        WebDialogUtil.createConfirmWebDialog(activity, "",
                            value,
                            TextStrings.General.ok,
                            null,
                            ScanNoCodeDialogCallback(),
                            null)
                    }
                }
                else {
                    for (barcode in barcodes) {
                        val code = barcode.rawValue
                        // A code is taken only if it is non-null, differs from lastCode and passes
                        // codeFilter. For example, the same code seen in ten frames in a row
                        // starts one job.
                        if (code != null && lastCode != code && (codeFilter == null || codeFilter?.invoke(code) == true)) {
                            if(hasNativeQrDialog) {
                                resetLastCode()
                                break
                            }
                            if(isScanJobActive()) {
                                cleanUp?.invoke()
                                break
                            }
                            // lastCode is set before the job starts, so frames that finish while
                            // it launches already see the code as handled.
                            lastCode = code
                            scannerJob = CoroutineScope(Dispatchers.IO).launch {
                                scanImageWithDelay(this@CameraPreview, code)
                            }
                        }
                    }
                }
            }
            .addOnFailureListener(cameraExecutor) {
                Log.e(TAG, it, "Failed to scan image")
            }
            .addOnCompleteListener(cameraExecutor) {
                cleanUp?.invoke()
            }
    }

    private fun isScanJobActive(): Boolean {
        // A job that is null, finished or cancelled counts as inactive.
        return scannerJob != null && scannerJob?.isActive == true
    }

    /**
     * Update all toggle texts.
     *
     * @param list A list from Pair<String, String> where the first value is the unique id and the second the language.
     */
    fun updateToggleLanguage(list: ArrayList<Pair<String, String>>) {
        // Replaces the description of every item whose id matches the first value of a pair.
        // Unknown ids are skipped, and text already on screen keeps its old value.
        try {
            list.forEach { language ->
                allToggleItems.forEach { allToggle ->
                    if (allToggle.id == language.first) allToggle.description = language.second
                }

                filteredToggleItems.forEach { filteredToggle ->
                    if (filteredToggle.id == language.first) filteredToggle.description = language.second
                }
            }
        } catch(e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "Failed to update Toggle Language")
        }
    }

    /**
     * Update text for the dino animation.
     *
     * @param text The new text.
     */
    fun setInternetText(text: String) {
        CoroutineScope(Dispatchers.Main).launch {
            scannerViewBinding.scannerViewOverlay.lostInternetView.internetLostText.text = text
        }
    }

    /**
     * Set this to update all views depending on the slidingUpPanelLayout height.
     *
     * @param slidingUpPanelLayout The panel to compare with.
     */
    fun updateViewsDependingOnSlider(slidingUpPanelLayout: SlidingUpPanelLayout) {
        // The top margin equals the dragging view's height only when the panel hides that view
        // behind content. Otherwise it is 0.
        centerIconTopMargin = (if (slidingUpPanelLayout.hideDraggingViewForContent) slidingUpPanelLayout.draggingHeight else 0)

        CoroutineScope(Dispatchers.Main).launch {
            val params = scannerViewBinding.scannerViewOverlay.centerContent.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = centerIconTopMargin
        }
    }

    /**
     * Resets the [lastCode] variable
     *
     * This will reset the scan history for facilitating the rescan of a QR-Code
     */
    fun resetLastCode() {
        // Setting lastCode to null also lets frames be scanned while a dialog is open again,
        // because scanImage skips such frames only when lastCode is null.
        lastCode = null
    }

    /**
     * Forces a zoom in to the maximum possible zoom.
     */
    fun animateZoomIn() {
        // Animates from currentZoom to the clamped maximum over zoomAnimationDuration, 500 ms by
        // default. If the camera stops during the animation, the next update sets currentZoom to
        // the target and cancels the animation.
        if(cameraControl == null) {
            return
        }
        cancelZoomAnimation()
        isZoomedIn = true
        currentZoomAnimation = ValueAnimator.ofFloat(currentZoom, cameraMaxZoom)
        currentZoomAnimation?.addUpdateListener {
            if(cameraControl == null) {
                currentZoom = cameraMaxZoom
                cancelZoomAnimation()
                return@addUpdateListener
            }
            val animatedValue = it.animatedValue
            // animatedValue is an Any, and only Float values from ofFloat are applied to the
            // camera.
            if(animatedValue is Float) {
                cameraControl?.setZoomRatio(animatedValue)
                currentZoom = animatedValue
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            currentZoomAnimation?.setDuration(zoomAnimationDuration)?.start()
        }
    }

    /**
     * Forces a zoom out to the min possible zoom.
     */
    fun animateZoomOut() {
        // Mirrors animateZoomIn with the clamped minimum as the target and isZoomedIn set to
        // false.
        if(cameraControl == null) {
            return
        }
        cancelZoomAnimation()
        isZoomedIn = false
        currentZoomAnimation = ValueAnimator.ofFloat(currentZoom, cameraMinZoom)
        currentZoomAnimation?.addUpdateListener {
            if(cameraControl == null) {
                currentZoom = cameraMinZoom
                cancelZoomAnimation()
                return@addUpdateListener
            }
            val animatedValue = it.animatedValue
            if(animatedValue is Float) {
                cameraControl?.setZoomRatio(animatedValue)
                currentZoom = animatedValue
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            currentZoomAnimation?.setDuration(zoomAnimationDuration)?.start()
        }
    }

    private fun cancelZoomAnimation() {
        // The animator is captured before the post, so an animation assigned later is not the one
        // cancelled here.
        val animation = currentZoomAnimation
        CoroutineScope(Dispatchers.Main).launch {
            if(animation != null) {
                animation.cancel()
            }
        }
    }

    /**
     * Enables the torchlight of the camera.
     */
    fun enableTorch() {
        // The flag is set at once, while the torch call is posted. Without a bound camera only the
        // flag changes.
        isTorchEnabled = true
        CoroutineScope(Dispatchers.Main).launch {
            cameraControl?.enableTorch(true)
        }
    }

    /**
     * Disables the torchlight of the camera.
     */
    fun disableTorch() {
        isTorchEnabled = false
        CoroutineScope(Dispatchers.Main).launch {
            cameraControl?.enableTorch(false)
        }
    }

    /**
     * Call this function if the panel is opening. This will start the camera and reset some variables.
     */
    fun onPanelOpening() {
        // Order matters here. The permanent-mode timer is checked on IO, old codes and jobs are
        // cleared, and the connection UI is forced. The camera starts asynchronously, so
        // setToggleItemWidth(true) shows every item until the bind's finally block filters them.
        // The saved toggle action then runs.
        isPanelOpen = true
        CoroutineScope(Dispatchers.IO).launch {
            onPanelOpeningWork()
        }
        toggleTouchListener.allowPointer = false
        resetLastCode()
        scannerJob?.cancel("Panel is opening")
        setToggleOptionActive(lastSavedToggleId)
        onConnectionChanged(hasInternet,true)
        startCamera()
        setToggleItemWidth(true)
        invokeLastSavedToggleAction()
    }

    /**
     * Call this function if the panel had been closed. This will stop the camera and reset some variables.
     *
     * @param force Force the camera be closed.
     */
    fun onPanelClosed(force: Boolean = false) {
        // Resets the code type, then stops the camera unless preventCameraStop holds and force is
        // false. After that the switch returns to the saved slot and the saved item's action runs
        // again.
        isPanelOpen = false
        toggleTouchListener.allowPointer = false
        resetQrScanType()
        stopCamera(force)
        selectLastSavedTogglePosition(true)
        invokeLastSavedToggleAction()
    }

    /**
     * Background part of onPanelOpening: a permanent mode restored from the preferences gets its
     * 24 hour timer; a running timer is kept.
     */
    private fun onPanelOpeningWork() {
        Log.i(TAG_SCAN_MODE_EVENT, "Panel opening", LogData().add("mode", lastSavedToggleId))
        checkTimerForPermanentMode(lastSavedToggleId == ToggleModes.PERMANENT_MODE.value)
    }

    private fun selectLastSavedTogglePosition(isInit: Boolean = false) {
        // A missing position is passed as -1 so that the listener selects no slot.
        toggleTouchListener.updatePosition(getLastSavedTogglePosition() ?: -1, isInit)
    }

    fun invokeLastSavedToggleAction() {
        // Despite its name this holds a slot position. The callback then runs as if the user had
        // chosen that slot.
        val lastSavedToggleId = getLastSavedTogglePosition()
        if(lastSavedToggleId != null) {
            toggleItemCallback.invoke(lastSavedToggleId)
        }
    }

    private fun resetQrScanType() {
        setCodeTypes(QRScanCall.CodeType.QR, null)
    }

    /**
     * A running timer is kept when the permanent mode is chosen again. Choosing any other mode
     * cancels it, and choosing the permanent mode with no running timer starts a new one.
     */
    private fun checkTimerForPermanentMode(isPermanentMode: Boolean) {
        if(isPermanentMode && togglePermanentTimeoutJob?.isActive == true) {
            return
        }
        togglePermanentTimeoutJob?.cancel()
        if(!isPermanentMode) {
            return
        }
        // After 24 hours it switches the saved mode to normal, moves the switch and runs that
        // action. If the panel is closed, it also repeats the closing steps. ensureActive stops
        // the work if the job was cancelled during the delay.
        val job = CoroutineScope(Dispatchers.Default).launch {
            delay(TimeUnit.DAYS.toMillis(1))
            ensureActive()
            Log.i(TAG_SCAN_MODE_EVENT, "Reset permanent mode. Reached over 24h.")
            setLastSavedToggleId(ToggleModes.NORMAL_MODE.value)
            toggleTouchListener.updatePosition(getLastSavedTogglePosition() ?: 0)
            invokeLastSavedToggleAction()
            if(!isPanelOpen) {
                onPanelClosed(false)
            }
        }
        togglePermanentTimeoutJob = job
    }

    /**
     * Builder class for [CameraPreview]
     */
    class Builder(private val activity: Activity) {
        private val cameraPreview = CameraPreview(activity)

        /**
         * Set the initialUserToken for the builder. This will be used to request the qr code of the user
         * which is shown in the center icon.
         *
         * @param token The user token to request the qr code.
         */
        fun setInitialUserToken(token: String?): Builder {
            // A null or empty token is ignored, and initialUserToken keeps its default.
            if(token == null || token.isEmpty()) {
                return this
            }
            cameraPreview.initialUserToken = token
            return this
        }

        /**
         * Set the initial color mode for the related views.
         *
         * @param isDarkMode True if DarkMode is enabled.
         */
        fun setInitialColorMode(isDarkMode: Boolean): Builder {
            cameraPreview.currentColorMode = if(isDarkMode) COLOR_MODE_DARK else COLOR_MODE_LIGHT
            return this
        }

        /**
         * Set the initial connection mode for related views
         *
         * @param connectionAvailable True if the device has a connection.
         */
        fun setInitialConnectionMode(connectionAvailable: Boolean): Builder {
            cameraPreview.hasInternet = connectionAvailable
            return this
        }

        /**
         * Add a listener which will be called whenever the camera is started or stopped.
         * @param listener The listener which will be called.
         */
        fun setCameraListener(listener: (hasCamera: Boolean) -> Unit): Builder {
            cameraPreview.cameraListener = listener
            return this
        }

        /**
         * Set the overlay colors for light- and dark-mode
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The overlay color in light-mode as color int.
         * @param darkModeColor The overlay color in dark-mode as color int.
         */
        fun setOverlayColors(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            if(lightModeColor != null) {
                cameraPreview.overlayLightModeColor = lightModeColor
            }
            if(darkModeColor != null) {
                cameraPreview.overlayDarkModeColor = darkModeColor
            }
            return this
        }

        /**
         * Set the overlay colors for light- and dark-mode
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The overlay color in light-mode as resource value.
         * @param darkModeColor The overlay color in dark-mode as resource value.
         */
        fun setOverlayColorsResource(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            try{
                if(lightModeColor != null) {
                    cameraPreview.overlayLightModeColor = ContextCompat.getColor(activity, lightModeColor)
                }
                if(darkModeColor != null) {
                    cameraPreview.overlayDarkModeColor = ContextCompat.getColor(activity, darkModeColor)
                }
            } catch(e: Exception) {
                e.printStackTrace()
                val logData = LogData()
                logData.add("lightModeColor", lightModeColor)
                logData.add("darkModeColor", darkModeColor)
                Log.e(TAG, e, "setOverlayColorsResource failed", logData)
            }
            return this
        }

        /**
         * Set the toggle option icon color for light- and dark-mode.
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The icon color in light-mode as color int.
         * @param darkModeColor The icon color in dark-mode as color int.
         * @param activeColor The icon color of the active option as color int.
         */
        fun setToggleOptionIconColors(lightModeColor: Int? = null, darkModeColor: Int? = null, activeColor: Int? = null): Builder {
            if(lightModeColor != null) {
                cameraPreview.toggleOptionIconLightModeColor = lightModeColor
            }
            if(darkModeColor != null) {
                cameraPreview.toggleOptionIconDarkModeColor = darkModeColor
            }
            if(activeColor != null) {
                cameraPreview.toggleOptionIconActiveModeColor = activeColor
            }
            return this
        }

        /**
         * Set the toggle option icon color for light- and dark-mode.
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The icon color in light-mode as resource value.
         * @param darkModeColor The icon color in dark-mode as resource value.
         * @param activeColor The icon color of the active option as resource value.
         */
        fun setToggleOptionIconColorsResource(lightModeColor: Int? = null, darkModeColor: Int?, activeColor: Int? = null): Builder {
            try{
                if(lightModeColor != null) {
                    cameraPreview.toggleOptionIconLightModeColor = ContextCompat.getColor(activity, lightModeColor)
                }
                if(darkModeColor != null) {
                    cameraPreview.toggleOptionIconDarkModeColor = ContextCompat.getColor(activity, darkModeColor)
                }
                if(activeColor != null) {
                    cameraPreview.toggleOptionIconActiveModeColor = ContextCompat.getColor(activity, activeColor)
                }
            } catch(e: Exception) {
                e.printStackTrace()
                val logData = LogData()
                logData.add("lightModeColor", lightModeColor)
                logData.add("darkModeColor", darkModeColor)
                Log.e(TAG, e, "setToggleOptionIconColorsResource failed", logData)
            }
            return this
        }

        /**
         * Set the button color for light- and dark-mode.
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The button color in light-mode as color int.
         * @param darkModeColor The button color in dark-mode as color int.
         */
        fun setToggleButtonColors(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            if(lightModeColor != null) {
                cameraPreview.toggleButtonLightModeColor = lightModeColor
            }
            if(darkModeColor != null) {
                cameraPreview.toggleButtonDarkModeColor = darkModeColor
            }
            return this
        }

        /**
         * Set the button color for light- and dark-mode.
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The button color in light-mode as resource value.
         * @param darkModeColor The button color in dark-mode as resource value.
         */
        fun setToggleButtonColorsResource(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            try{
                if(lightModeColor != null) {
                    cameraPreview.toggleButtonLightModeColor = ContextCompat.getColor(activity, lightModeColor)
                }
                if(darkModeColor != null) {
                    cameraPreview.toggleButtonDarkModeColor = ContextCompat.getColor(activity, darkModeColor)
                }
            } catch(e: Exception) {
                e.printStackTrace()
                val logData = LogData()
                logData.add("lightModeColor", lightModeColor)
                logData.add("darkModeColor", darkModeColor)
                Log.e(TAG, e, "setToggleButtonColorsResource failed", logData)
            }
            return this
        }

        /**
         * Set th background color of the toggle buttons view for light- and dark-mode.
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The background color in light-mode as color int.
         * @param darkModeColor The background color in dark-mode as color int.
         */
        fun setToggleBackgroundColors(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            if(lightModeColor != null) {
                cameraPreview.toggleBackgroundLightModeColor = lightModeColor
            }
            if(darkModeColor != null) {
                cameraPreview.toggleBackgroundDarkModeColor = darkModeColor
            }
            return this
        }

        /**
         * Set th background color of the toggle buttons view for light- and dark-mode.
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The background color in light-mode as resource value.
         * @param darkModeColor The background color in dark-mode as resource value.
         */
        fun setToggleBackgroundColorsResource(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            try{
                if(lightModeColor != null) {
                    cameraPreview.toggleBackgroundLightModeColor = ContextCompat.getColor(activity, lightModeColor)
                }
                if(darkModeColor != null) {
                    cameraPreview.toggleBackgroundDarkModeColor = ContextCompat.getColor(activity, darkModeColor)
                }
            } catch(e: Exception) {
                e.printStackTrace()
                val logData = LogData()
                logData.add("lightModeColor", lightModeColor)
                logData.add("darkModeColor", darkModeColor)
                Log.e(TAG, e, "setToggleBackgroundColorsResource failed", logData)
            }
            return this
        }

        /**
         * Set the alpha of the toggle background.
         * @param alpha The alpha of the background.
         */
        fun setToggleBackgroundAlpha(alpha: Float): Builder {
            cameraPreview.toggleBackgroundAlpha = alpha
            return this
        }

        /**
         * Add the toggle item to the list. The list will be sorted by [ToggleItemOrder].
         *
         * @param item The toggle item which will be added to the list.
         */
        fun addToggleItem(item: ToggleItem): Builder {
            cameraPreview.allToggleItems.add(item)
            // The list is sorted again after every addition, and with a single item no sort is
            // needed.
            cameraPreview.allToggleItems.takeIf {it.size > 1}?.sortWith(
                ToggleItemOrder()
            )
            return this
        }

        /**
         * Add all toggle items from the first parameter and sorts the list by [ToggleItemListOrder.compare].
         *
         * @param items The toggle item list which will be added to the list.
         */
        fun addToggleItemList(items: ArrayList<ToggleItem>): Builder {
            cameraPreview.allToggleItems.addAll(items)
            cameraPreview.allToggleItems.takeIf {it.size > 1}?.sortWith(ToggleItemListOrder())
            return this
        }

        /**
         * Set the text color of the toggle text for light- and dark mode
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The text color in light mode as color int.
         * @param darkModeColor The text color in dark mode as color int.
         */
        fun setToggleTextColor(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            if(lightModeColor != null) {
                cameraPreview.toggleTextLightModeColor = lightModeColor
            }
            if(darkModeColor != null) {
                cameraPreview.toggleTextDarkModeColor = darkModeColor
            }
            return this
        }

        /**
         * Set the text color of the toggle text for light- and dark mode
         * if the parameter value is null it won't be overwritten.
         *
         * @param lightModeColor The text color in light-mode as resource value.
         * @param darkModeColor The text color in dark-mode as resource value.
         */
        fun setToggleTextColorResource(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            try{
                if(lightModeColor != null) {
                    cameraPreview.toggleTextLightModeColor = ContextCompat.getColor(activity, lightModeColor)
                }
                if(darkModeColor != null) {
                    cameraPreview.toggleTextDarkModeColor = ContextCompat.getColor(activity, darkModeColor)
                }
            } catch(e: Exception) {
                e.printStackTrace()
                val logData = LogData()
                logData.add("lightModeColor", lightModeColor)
                logData.add("darkModeColor", darkModeColor)
                Log.e(TAG, e, "setToggleTextColorResource failed", logData)
            }
            return this
        }

        /**
         * Set the text color of the text which will appear whenever there is no connection.
         *
         * @param lightModeColor The text color in light-mode as color int.
         * @param darkModeColor The text color in dark-mode as color int.
         */
        fun setInternetTextColor(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            if(lightModeColor != null) {
                cameraPreview.internetTextLightModeColor = lightModeColor
            }
            if(darkModeColor != null) {
                cameraPreview.internetTextDarkModeColor = darkModeColor
            }
            return this
        }

        /**
         * Set the text color of the text which will appear whenever there is no connection.
         *
         * @param lightModeColor The text color in light-mode as resource value.
         * @param darkModeColor The text color in dark-mode as resource value.
         */
        fun setInternetTextColorResource(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            try{
                if(lightModeColor != null) {
                    cameraPreview.internetTextLightModeColor = ContextCompat.getColor(activity, lightModeColor)
                }
                if(darkModeColor != null) {
                    cameraPreview.internetTextDarkModeColor = ContextCompat.getColor(activity, darkModeColor)
                }
            } catch(e: Exception) {
                e.printStackTrace()
                val logData = LogData()
                logData.add("lightModeColor", lightModeColor)
                logData.add("darkModeColor", darkModeColor)
                Log.e(TAG, e, "setInternetTextColorResource failed", logData)
            }
            return this
        }

        /**
         * Set the color of the dino lost internet animation.
         *
         * @param lightModeColor The dino color in light-mode as color int.
         * @param darkModeColor The dino color in dark-mode as color int.
         */
        fun setInternetDinoColor(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            if(lightModeColor != null) {
                cameraPreview.internetDinoLightModeColor = lightModeColor
            }
            if(darkModeColor != null) {
                cameraPreview.internetDinoDarkModeColor = darkModeColor
            }
            return this
        }

        /**
         * Set the color of the dino lost internet animation.
         *
         * @param lightModeColor The dino color in light-mode as resource value.
         * @param darkModeColor The dino color in dark-mode as resource value.
         */
        fun setInternetDinoColorResource(lightModeColor: Int? = null, darkModeColor: Int? = null): Builder {
            try{
                if(lightModeColor != null) {
                    cameraPreview.internetDinoLightModeColor = ContextCompat.getColor(activity, lightModeColor)
                }
                if(darkModeColor != null) {
                    cameraPreview.internetDinoDarkModeColor = ContextCompat.getColor(activity, darkModeColor)
                }
            } catch(e: Exception) {
                e.printStackTrace()
                val logData = LogData()
                logData.add("lightModeColor", lightModeColor)
                logData.add("darkModeColor", darkModeColor)
                Log.e(TAG, e, "setInternetDinoColorResource failed", logData)
            }
            return this
        }

        /**
         * Set the time which the toggle text will be shown before it hides.
         *
         * @param duration The new duration in milli seconds.
         */
        fun setToggleTextDuration(duration: Long): Builder {
            // Values of 1000 ms or less are ignored. For example, 800 keeps the 3000 default and
            // 1500 is applied.
            if(duration <= 1000) {
                return this
            }
            cameraPreview.toggleTextDuration = duration
            return this
        }

        /**
         * Adds a code listener to the camera
         * @param codeListener The listener to apply to the camera.
         */
        fun addCodeListener(codeListener: ((String) -> Unit)?): Builder {
            cameraPreview.codeListener = codeListener
            return this
        }

        /**
         * Set a filter which will be used to check code strings.
         * The code will be accepted if the code filter return true.
         *
         * @param codeFilter The code filter.
         */

        fun addCodeFilter(codeFilter: ((String) -> Boolean)?): Builder {
            cameraPreview.codeFilter = codeFilter
            return this
        }

        /**
         * Use this to set a new scanner timeout.
         *
         * @param timeout The new timeout.
         */
        fun setScannerTimeout(timeout: Long): Builder {
            cameraPreview.scannerTimeout = timeout
            return this
        }

        /**
         * If the user qr code can't be loaded the center icon falls back to the default qr logo.
         *
         * @param enableFallback Use the fallback logo.
         */
        fun useUserFallbackImage(enableFallback: Boolean): Builder {
            cameraPreview.useFallbackLogo = enableFallback
            return this
        }

        /**
         * Set if the overlay should be kept visible until the previewView starts.
         *
         * @param keep Keep the overlay.
         */
        fun keepOverlayUntilLoaded(keep: Boolean): Builder {
            cameraPreview.keepOverlayUntilLoaded = keep
            return this
        }

        /**
         * Builds your [CameraPreview] object
         *
         * @return The build [CameraPreview] object
         */
        fun build(): CameraPreview {
            // Order matters. Colours are applied with isInit so that the first call is never
            // skipped, then the user image is requested and the views are reset. The saved id is
            // restored from Preferences before the items are filtered with every item kept.
            cameraPreview.onColorModeChange(cameraPreview.currentColorMode == COLOR_MODE_DARK, true)
            cameraPreview.onUserChanged(cameraPreview.initialUserToken)
            cameraPreview.setViews()
            cameraPreview.setLastSavedToggleId(Preferences.getPreference(cameraPreview.activity, prefLastToggleId, null))
            cameraPreview.setToggleItemWidth(true)
            return cameraPreview
        }
    }

    /**
     * Each constant carries an integer value. The values are not contiguous: 13, 14 and 17 to 99
     * are not used.
     */
    enum class ChaynsCodeType(val value: Int) {
        BLANK(0),
        SITE(1),
        TAPP(2),
        URL(3),
        REQUEST(4),
        PERSON(5),
        SHOP(6),
        FIXEDTRANSACTION(7),
        SHOPORTRANSACTION(8),
        SENDMONEYTOLOCATION(9),
        REMOTELOCK(10),
        DIALOGIFRAME(11),
        DIALOGIFRAMEWITHTAPPFALLBACK(12),
        UNITYMODEL(15),
        OPEN_DOCUMENT_SCANNER(16),
        BLANKORDER(100),
        SALESPLATFORMBLANKARTICLE(101)
    }

    /**
     * The string values are the ids compared with ToggleItem ids and stored under
     * prefLastToggleId.
     */
    enum class ToggleModes(val value: String) {
        NORMAL_MODE("NormalMode"),
        PERMANENT_MODE("PermanentMode"),
        TORCH_MODE("TorchMode"),
        ZOOM_MODE("ZoomMode"),
        FILE_MODE("FileMode")
    }

    companion object {
        /**
         * Resets the permanent mode to the normal mode.
         *
         * @param context The context will be used to check to which mode it should be set.
         */
        fun resetPermanentMode(context: Context) {
            // Changes the stored mode only when it is the permanent mode, so every other saved
            // mode stays.
            if(Preferences.getPreference(context, prefLastToggleId, null) != ToggleModes.PERMANENT_MODE.value) {
                return
            }
            Preferences.setPreference(context, prefLastToggleId, ToggleModes.NORMAL_MODE.value)
        }

        const val prefLastToggleId = "PREF_LAST_TOGGLE_ID"

        var intentQrCodeResult = "INTENT_QR_CODE_RESULT"

        private const val TAG_SCAN_MODE_EVENT = "ScanModeChange"

        const val TAG_DETECT_CODE_EVENT = "DetectQrEvent"

        const val TAG_EXECUTE_QR = "ExecuteQrEvent"

        var requestImageCapture = 44812
        internal const val TAG = "CameraPreview"
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA
        )
        private const val userQrCodeUrl = "https://qr.example/qr-code-generator/v1.0/png?value=https://code.example/%s&scannerPreview=1"
        private const val userQrInfo = "https://api.example/CodeAdministration/v1.0/Code/Person"
        /**
         * Bounds that clamp the camera's zoom range. The minimum is also the starting zoom after
         * every bind.
         */
        private const val maxZoom = 10f
        private const val minZoom = 1.5f
        private const val COLOR_MODE_LIGHT = 0
        private const val COLOR_MODE_DARK = 1
    }

    /**
     * Puts the preview under the overlay, wires the toggle touches and observes the preview
     * stream. When the stream returns to IDLE, the overlay is forced fully opaque and the
     * requested alpha is kept. When frames start, that alpha is applied again. For example, a
     * panel at 1.0 gives an opaque overlay while idle and a clear one once streaming.
     */
    init {
        previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
        // The camera image lies below the overlay in the scanner page.
        scannerViewBinding.root.addView(previewView, 0)
        scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleBackground.setOnTouchListener(toggleTouchListener)
        previewView.previewStreamState.observe(activity as SlitteActivity){ state ->
            if (currentStreamingState != state) {
                if(state == PreviewView.StreamState.IDLE) {
                    val requestedAlpha = currentOverlayAlpha
                    setOverlayAlpha(0f, true)
                    currentOverlayAlpha = requestedAlpha
                }
                else {
                    setOverlayAlpha(currentOverlayAlpha, true)
                }
                currentStreamingState = state
            }
        }
    }
}
