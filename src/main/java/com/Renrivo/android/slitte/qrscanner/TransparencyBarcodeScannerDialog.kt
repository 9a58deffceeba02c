/*
 * Runs a camera barcode scanner behind the page's web view, using a single shared instance whose
 * fields keep the last scan options so that restarts can rebuild the session. startCameraPreview
 * stores the options, looks up the preview host view and asks for the camera permission if needed.
 * Once permission is granted, initCamera makes the web view transparent and binds a CameraX
 * preview and image analysis to the activity's lifecycle. Each decoded value passes a duplicate
 * filter before it reaches the web callback, together with the last known geolocation. Start, stop
 * and the first-frame callback all lock syncStartStop, and stopCameraPreview tears the session
 * down again.
 */
package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import androidx.lifecycle.LifecycleOwner
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.DisplayHelper
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.util.concurrent.Executors

class TransparencyBarcodeScannerDialog {

    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraX: Camera? = null
    private var cameraControl: CameraControl? = null

    // Camera State
    var isCameraStarted = false
        private set
    /**
     * Set by stashCameraPreview; restartStashedPreview rebuilds the session only while this is
     * true, and stopCameraPreview clears it.
     */
    private var stashed = false

    // General
    private var mActivity: SlitteActivity? = null
    private var mMainView: View? = null
    private lateinit var displayHelper: DisplayHelper

    // Camera Preview
    private var previewLayoutParams: FrameLayout.LayoutParams? = null
    /**
     * Replaced on every init and called with !! for scan results and for a refused permission.
     */
    private var webCallback: Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse>? = null
    private var barcodeScannerCallback: Callback<String>? = null
    private var firstFrameCallback: Callback<Boolean>? = null

    private var previewView: PreviewView? = null

    // CodeScanning
    private var hasCameraPermission = false
    private var codeType: QRScanCall.CodeType? = null
    private var usingFrontCamera = false
    private var screenWidth = 0
    private var screenHeight = 0

    // Geolocation
    private var geoLocation: RequestGeoLocationCall.GeoLocation? = null
    private var getGeoLocation = false

    /**
     * Last value forwarded to the web callback; a detection equal to it (case ignored) is dropped.
     * initCamera resets it to "", and clearLastDetectionRunnable sets it to null. Example: "ABC"
     * forwarded at t=0, repeats at t=0.5 and t=1.0 each push the clear to two seconds later, so it
     * runs at t=3.0 and the next "ABC" is reported again.
     */
    private var mLastDetectedBarcodeValue: String? = ""
    private val syncStartStop = Any()
    private val clearLastDetectionRunnable = Runnable { mLastDetectedBarcodeValue = null }
    private val lastDetectedValueHandler = Handler(Looper.getMainLooper())
    /**
     * True when the start was forced or a session was already running; firstFrameCallback then
     * leaves the web view as it is.
     */
    private var ignoreFirstFrame = false

    private var flCameraPreview: FrameLayout? = null

    /**
     * Assigned by startCameraPreview, which also sets mActivity through init;
     * restartCameraPreviewIfNecessary reads it only once mActivity is set.
     */
    private lateinit var codeFormats: IntArray

    companion object {
        private var instance: TransparencyBarcodeScannerDialog? = null
        private val syncInstance = Any()
        private const val TAG = "TransparencyBarcodeScannerDialog"

        @JvmStatic
        @JvmName("getInstance")
        fun getInstance(): TransparencyBarcodeScannerDialog {
            // Locking makes concurrent first calls share one instance, so all scanner state lives
            // in a single object.
            synchronized(syncInstance) {
                if (null == instance) {
                    instance = TransparencyBarcodeScannerDialog()
                }

                return instance!!
            }
        }
    }

    /**
     * Runs on every start, rebinding the activity and callback. It throws when the navigation
     * manager or the preview host view is missing; startCameraPreview lets that reach its caller,
     * while restartCameraPreviewIfNecessary catches and logs it.
     */
    private fun init(activity: SlitteActivity,
                     callback: Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse>?) {
        mActivity = activity
        this.webCallback = callback
        displayHelper = DisplayHelper(mActivity!!)
        if (activity.navigationManager == null) {
            throw Exception("activity.getNavigationManager() is null")
        }
        mMainView = activity.navigationManager?.chaynsLocationFragment?.vChaynsSite?.findViewById(R.id.transparency_flCameraPreview)
        if (mMainView == null) {
            throw Exception("mainView is null")
        }

        // Posted to the UI thread, so it runs after init returns and reads mMainView at that time.
        configureDialogStyle()

        barcodeScannerCallback = Callback { barcode ->
            try {
                // Cancelling the pending clear means each repeated detection pushes the reset two
                // more seconds into the future.
                if (HandlerCompat.hasCallbacks(lastDetectedValueHandler, clearLastDetectionRunnable)) {
                    lastDetectedValueHandler.removeCallbacks(clearLastDetectionRunnable)
                }

                // only handle "new" results.
                if (barcode.equals(mLastDetectedBarcodeValue, ignoreCase = true)) {
                    // A duplicate is not forwarded; it only schedules the value to be forgotten
                    // two seconds later.
                    lastDetectedValueHandler.postDelayed(clearLastDetectionRunnable, 2000)
                    return@Callback
                }

                Log.d(TAG, "Barcode detected",
                        LogData().add("barcode", barcode)
                                .add("lastBarcode", mLastDetectedBarcodeValue))

                mLastDetectedBarcodeValue = barcode

                Log.v(TAG, "SetScanResult", LogData().add("rawResult", barcode))

                // geoLocation stays null when geolocation was not requested or no location has
                // arrived yet.
                webCallback!!.callback(TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse(barcode, geoLocation, QRScanCall.ResultStatus.RESULT.ordinal))

            } catch (e: Exception) {
                Log.w(TAG, e, "Failed to handle result")
            }
        }

        // Holds the start/stop lock, so it cannot turn the view transparent halfway through a stop
        // or start.
        firstFrameCallback = Callback {
            synchronized(syncStartStop) {
                if (isCameraStarted && !ignoreFirstFrame) {
                    makeWebviewTransparent()
                }
            }
        }
    }

    /**
     * Without fine location permission it returns silently and geoLocation keeps its previous
     * value. Otherwise the last location arrives asynchronously; its latitude, longitude and speed
     * are stored for results, and longitude and latitude are saved to preferences as strings.
     */
    private fun updateCurrentLocation() {
        // Try to get location from GPS
        if (ContextCompat.checkSelfPermission(SlitteActivity.instance!!,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        GPSManager.getLastLocation { location ->
            geoLocation = RequestGeoLocationCall.GeoLocation(location.latitude, location.longitude, location.speed)
            Preferences.setPreference(SlitteApp.appContext, "PREF_LOCATION_LONG", location.longitude.toString())
            Preferences.setPreference(SlitteApp.appContext, "PREF_LOCATION_LAT", location.latitude.toString())
        }
    }

    /**
     * Both this and createCameraSourceBack delegate to startCameraSource, which picks the camera
     * facing from the usingFrontCamera field.
     */
    private fun createCameraSourceFront(codeType: QRScanCall.CodeType, codeFormats: IntArray) {
        startCameraSource(codeType, codeFormats)
    }

    private fun createCameraSourceBack(codeType: QRScanCall.CodeType, codeFormats: IntArray) {
        startCameraSource(codeType, codeFormats)
    }

    /**
     * The restart stashes the session again once the camera starts, so the flag is cleared
     * afterwards and a second call does nothing until the next stash.
     */
    fun restartStashedPreview() {
        if (stashed) {
            restartCameraPreviewIfNecessary(true)
            stashed = false
        }
    }

    /**
     * With forced false, only a running session is restarted; forced true also rebuilds after a
     * stop, because stopCameraPreview keeps mActivity. The stored options are reused, and
     * forceIgnoreFirstFrame is always true.
     */
    fun restartCameraPreviewIfNecessary(forced: Boolean) {
        try {
            if (mActivity != null && (isCameraStarted || forced)) {
                stopCameraPreview()
                startCameraPreview(
                        mActivity!!, webCallback, codeType, codeFormats,
                        getGeoLocation, usingFrontCamera, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(TAG, e, "restartCameraPreviewIfNecessary failed")
        }
    }

    fun startCameraPreview(activity: SlitteActivity,
                           callback: Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse>?,
                           codeType: QRScanCall.CodeType?,
                           codeFormats: IntArray,
                           getGeoLocation: Boolean,
                           usingFrontCamera: Boolean,
                           forceIgnoreFirstFrame: Boolean) {
        synchronized(syncStartStop) {
            Log.v(TAG, "test: $forceIgnoreFirstFrame")
            // A second start without a stop keeps ignoreFirstFrame set even when the flag is
            // false.
            ignoreFirstFrame = forceIgnoreFirstFrame || isCameraStarted

            init(activity, callback)

            this.codeType = codeType
            this.codeFormats = codeFormats
            this.getGeoLocation = getGeoLocation
            this.usingFrontCamera = usingFrontCamera
            // mMainView is read when the runnable runs, after init has looked it up.
            activity.runOnUiThread { mMainView!!.visibility = View.VISIBLE }
            // Returns immediately while a session runs, so the new options are stored but the
            // camera is not rebound.
            startCamera(codeType, codeFormats, getGeoLocation, usingFrontCamera)

            // isCameraStarted is true here only if initCamera has already run, so only a started
            // session marks itself stashed.
            if (isCameraStarted) {
                stashCameraPreview(true)
            }
        }
    }


    /**
     * The !! chain runs inside the UI runnable, so a missing fragment or web view throws there
     * rather than in the caller. The host view gets the tinted page color, and the transparent web
     * view lets the preview behind it show.
     */
    private fun makeWebviewTransparent() {
        Log.v(TAG, "makeWebviewTransparent")
        mActivity!!.runOnUiThread {
            mMainView!!.setBackgroundColor(getTappBackground(mActivity!!.navigationManager!!.chaynsLocationFragment!!.colorMode,
                    mActivity!!.navigationManager!!.chaynsLocationFragment!!.chaynsSiteMainColor))

            mActivity!!.navigationManager!!.chaynsLocationFragment!!.webView!!.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    fun stashCameraPreview(stash: Boolean) {
        stashed = stash
    }

    /**
     * The flag resets sit outside the try, so they happen even when the teardown throws.
     */
    fun stopCameraPreview() {
        synchronized(syncStartStop) {
            try {
                if (mMainView != null) {
                    try {
                        mActivity!!.setChaynsLocationColors(false)
                        mMainView!!.visibility = View.GONE
                        // Dropping the reference forces the next init to look the host view up
                        // again.
                        mMainView = null

                    } catch (e: Exception) {
                        Log.w(TAG, e, "stopCameraPreview failed")
                    }
                }

                previewView?.visibility = View.GONE
                // Unbinding stops both preview and analysis, and clearing the provider makes the
                // next start fetch it again.
                cameraProvider?.unbindAll()
                cameraProvider = null
            } catch (e: Exception) {
                Log.w(TAG, e, "stopCameraPreview failed (1)")
            }
            isCameraStarted = false
            stashed = false
        }
    }

    /**
     * The location request starts before the permission check, so geoLocation can be filled while
     * the camera permission is still being asked.
     */
    private fun startCamera(codeType: QRScanCall.CodeType?, codeFormats: IntArray,
                            getGeoLocation: Boolean, usingFrontCamera: Boolean) {
        if (isCameraStarted) return
        // Try to get location from GPS
        if (getGeoLocation) updateCurrentLocation()

        if (hasCameraPermission) {
            initCamera(codeType, codeFormats, usingFrontCamera)
        } else {
            PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.CAMERA_SCANNER,
                    IValueCallback<PermissionManager.PermissionStatus> { permissionStatus ->
                try {
                    // ASKED means the user has not answered yet, so nothing happens until a later
                    // status arrives. GRANTED starts the camera; any other status stops the
                    // preview and reports PERMISSION_NOT_GRANTED with no value and no location.
                    if (permissionStatus === PermissionManager.PermissionStatus.ASKED)
                        return@IValueCallback

                    if (permissionStatus === PermissionManager.PermissionStatus.GRANTED)
                        initCamera(codeType, codeFormats, usingFrontCamera)
                    else {
                        hasCameraPermission = false
                        stopCameraPreview()
                        webCallback!!.callback(
                                TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse(
                                        null, null,
                                        QRScanCall.ResultStatus.PERMISSION_NOT_GRANTED.ordinal))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        }
    }

    private fun initCamera(codeType: QRScanCall.CodeType?, codeFormats: IntArray, usingFrontCamera: Boolean) {
        // Set before the asynchronous bind completes, so a startCamera call while the provider is
        // still loading returns early; a bind error in startCameraSource is only logged and does
        // not reset it.
        isCameraStarted = true

        val slidingUpPanelLayout = mActivity?.slidingUpPanelLayout

        // The panel is collapsed here and again after binding, so it is closed whether or not the
        // bind succeeds.
        if( slidingUpPanelLayout != null
                && slidingUpPanelLayout.currentSlidingState !== SlidingUpPanelLayout.SlidingState.COLLAPSED) {
            slidingUpPanelLayout.closeSlidingPanel()
        }

        // Runs before the camera is bound, so the web view becomes transparent without waiting for
        // the first frame.
        makeWebviewTransparent()
        // Default to QR codes if no code type is given
        if (codeType == null) {
            this.codeType = QRScanCall.CodeType.QR
        } else {
            this.codeType = codeType
        }
        if (usingFrontCamera) {
            createCameraSourceFront(this.codeType!!, codeFormats)
        } else {
            createCameraSourceBack(this.codeType!!, codeFormats)
        }

        // reset the last detected value
        mLastDetectedBarcodeValue = ""
    }

    /**
     * The provider future's listener runs on the main executor. It shows trans_preview_view and
     * feeds a Preview into it. An ImageAnalysis with QrCodeAnalyzer hands decoded values to
     * barcodeScannerCallback. Both use cases are bound to the activity's lifecycle.
     */
    private fun startCameraSource(codeType: QRScanCall.CodeType, codeFormats: IntArray) {
        val cameraProviderFuture = mActivity?.let { ProcessCameraProvider.getInstance(it) }

        cameraProviderFuture?.addListener({

            // Used to bind the lifecycle of cameras to the lifecycle owner
            cameraProvider = cameraProviderFuture.get()

            // GET PreviewView
            previewView =
                mActivity?.navigationManager?.chaynsLocationFragment?.vChaynsSite?.findViewById(R.id.trans_preview_view)
            previewView?.visibility = View.VISIBLE

            // PREVIEW
            val preview = Preview.Builder()
                .build()

            preview.setSurfaceProvider(previewView?.surfaceProvider)

            // analysis
            val cameraExecutor = Executors.newSingleThreadExecutor()

            // Each start creates a new single-thread executor and passes it both to setAnalyzer
            // and to the analyzer.
            val imageAnalysis = ImageAnalysis.Builder()
                .build()
            imageAnalysis.setAnalyzer(cameraExecutor, QrCodeAnalyzer(
                { qrcode ->
                    Log.d(TAG, "qrcode: $qrcode")
                    barcodeScannerCallback?.callback(qrcode)
                }, codeType, codeFormats, cameraExecutor)
            )

            // SELECT CAMERA
            val cameraSelector = if (usingFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

            // Unbinding first leaves only this preview and analysis bound. bindToLifecycle throws
            // when no camera matches the selector, and that error is only logged.
            try {
                // Unbind use cases before rebinding
                cameraProvider?.unbindAll()
                // Bind use cases to camera
                cameraX = cameraProvider?.bindToLifecycle(
                    (mActivity as LifecycleOwner), cameraSelector, preview, imageAnalysis)
                cameraControl = cameraX?.cameraControl

                if( mActivity != null ) {

                    val slidingUpPanelLayout = mActivity?.slidingUpPanelLayout

                    if( slidingUpPanelLayout != null && slidingUpPanelLayout.currentSlidingState !== SlidingUpPanelLayout.SlidingState.COLLAPSED) {
                        slidingUpPanelLayout.closeSlidingPanel();
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, e, "Binding failed! :(")
            }

        }, ContextCompat.getMainExecutor(mActivity!!.applicationContext))
    }

    /**
     * On the UI thread, width becomes the longer and height the shorter side when in landscape or
     * when x > y, and the reverse otherwise. Example: 1080x2340 in portrait gives width 1080 and
     * height 2340; 2340x1080 gives width 2340 and height 1080. The layout params fill the parent,
     * with a top margin below the status bar.
     */
    private fun configureDialogStyle() {
        mActivity!!.runOnUiThread {

            flCameraPreview = mMainView!!.findViewById(R.id.transparency_flCameraPreview)

            val size = displayHelper.size

            if (displayHelper.isLandScape || size.x > size.y) {
                screenHeight = Math.min(size.y, size.x)
                screenWidth = Math.max(size.x, size.y)
            } else {
                screenHeight = Math.max(size.y, size.x)
                screenWidth = Math.min(size.x, size.y)
            }

            previewLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

            // statusBarHeight is -1 outside the chayns app, which lowers the margin by one pixel.
            previewLayoutParams!!.topMargin = statusBarHeight + StaticMethods.pxToDp(46)
        }
    }

    /**
     * A null main color yields plain white. Otherwise calculateColor receives a percentage and a
     * base color: 0.07 with white by default, 0.1 with BACKGROUND10 in DARK mode, and 0 in PURE
     * mode. A main color that Color.parseColor rejects is logged and replaced by white.
     */
    private fun getTappBackground(colorMode: ColorManager.MODE?,
                                  mainColorInput: String?): Int {
        val mainColorInput = mainColorInput ?: return Color.WHITE

        var colorWhite = ColorManager.COLORS.WHITE.getColor()

        var percentage = 0.07f

        when (colorMode) {
            ColorManager.MODE.DARK -> {
                percentage = 0.1f
                colorWhite = ColorManager.COLORS.BACKGROUND10.getColor()
            }
            ColorManager.MODE.PURE -> percentage = 0f
            else -> {}
        }

        var newBgColor: Int
        try {
            Log.v("TAG", "mainColor: $mainColorInput")
            newBgColor = ColorManager.getINSTANCE().calculateColor(percentage, Color.parseColor(mainColorInput), colorWhite)
        } catch (e: Exception) {
            Log.w(TAG, e)
            newBgColor = ColorManager.getINSTANCE().calculateColor(percentage, Color.WHITE, colorWhite)
        }

        return newBgColor
    }

    /**
     * Returns -1 outside the chayns app; otherwise it looks up the platform dimension
     * status_bar_height, giving 0 when that resource is not found.
     */
    private val statusBarHeight: Int
        get() {
            return if (!SlitteApp.isChaynsApp) -1 else {
                var result = 0
                val resourceId: Int = SlitteActivity.instance!!.resources
                        .getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) result = SlitteActivity.instance!!.resources
                        .getDimensionPixelSize(resourceId)
                result
            }
        }
}
