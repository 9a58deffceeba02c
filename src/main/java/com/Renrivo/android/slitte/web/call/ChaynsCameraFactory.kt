package com.Renrivo.android.slitte.web.call

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.CameraRecorderStartCall
import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall
import com.Renrivo.android.chayns.calls.action.general.QRDetectedCall
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.extensions.requestCameraPermission
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.qrscanner.QrCodeAnalyzer
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.javaLogger.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.reflect.KFunction
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The page's camera calls: the code scan in the sliding scanner (34), the hidden scan without a
 * preview (123), the detected codes of the sliding scanner (244), the external scanner check
 * (245) and the camera recorder (131 start, 132 snap).
 */
class ChaynsCameraFactory(val webView: IChaynsWebView) : ChaynsCallFactory {

    companion object {
        private val TAG = ChaynsCameraFactory::class.java.name
    }

    private val handler = Handler(Looper.getMainLooper())

    // Scan call (34)
    private var scanTimeout: Runnable? = null
    private var geoLocation: RequestGeoLocationCall.GeoLocation? = null

    // Hidden scan (123)
    internal var hiddenScanAnalyzer: QrCodeAnalyzer? = null
    private var hiddenScanExecutor: ExecutorService? = null
    private var hiddenScanAnalysis: ImageAnalysis? = null

    // Camera recorder (131, 132)
    private var recorderCamera: Camera? = null
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recorderSettings: RecorderSettings? = null

    private class RecorderSettings(
        val cameraType: CameraRecorderStartCall.CameraType,
        val videoQuality: CameraRecorderStartCall.VideoQuality,
        val videoDuration: Int,
        val folder: File,
        val snapFileName: String,
        val videoEncoding: CameraRecorderStartCall.VideoEncoding
    )

    /**
     * Opens the sliding scanner for the page; the next code scanned there answers the page
     * instead of being resolved. cancel ends a running scan, timeout (seconds) ends it unanswered.
     */
    fun scanQRCode(cameraType: QRScanCall.CameraType?, callback: (Any?) -> Unit, timeout: Int, cancel: Boolean,
                   enableFlashToggle: Boolean, enableCameraSwitch: Boolean, dialogTitle: String?, dialogSubtitle: String?,
                   ccAnimation: Boolean, geoLocation: Boolean, showInput: Boolean, searchFieldHint: String?,
                   codeType: QRScanCall.CodeType?, codeFormats: IntArray) {
        val page = webView.chaynsWebView
        val activity = webView.activity as? SlitteActivity
        if (cancel) {
            page.qrScannerCallback = null
            endScan(activity)
            activity?.closeSlidingQRScanner()
            callback(QRScanCall.QRScanCallResponse(null, null, QRScanCall.ResultStatus.CANCEL.ordinal))
            return
        }
        // The scan runs in the main screen's sliding scanner; without it there is nothing to scan with.
        if (activity == null || runCatching { activity.cameraPreview; activity.slidingUpPanelLayout }.isFailure) {
            callback(QRScanCall.QRScanCallResponse(null, null, QRScanCall.ResultStatus.FAILED.ordinal))
            return
        }
        if (page.qrScannerCallback != null) {
            callback(QRScanCall.QRScanCallResponse(null, null, QRScanCall.ResultStatus.ALREADY_OPENED.ordinal))
            return
        }
        activity.requestCameraPermission { granted ->
            if (!granted) {
                callback(QRScanCall.QRScanCallResponse(null, null, QRScanCall.ResultStatus.PERMISSION_NOT_GRANTED.ordinal))
                return@requestCameraPermission
            }
            this.geoLocation = null
            if (geoLocation && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                GPSManager.getLastLocation { location ->
                    this.geoLocation = RequestGeoLocationCall.GeoLocation(location.latitude, location.longitude, location.speed)
                }
            }
            page.qrScannerCallback = IValueCallback { result ->
                endScan(activity)
                if (result != null) {
                    callback(QRScanCall.QRScanCallResponse(result as? String, this.geoLocation, QRScanCall.ResultStatus.RESULT.ordinal))
                }
            }
            // The code goes to the page as scanned, without the chayns code lookup.
            activity.isChaynsWebViewCallback = true
            if (timeout > 0) {
                scanTimeout = Runnable {
                    if (page.qrScannerCallback != null) {
                        page.qrScannerCallback = null
                        endScan(activity)
                        activity.closeSlidingQRScanner()
                        callback(QRScanCall.QRScanCallResponse(null, null, QRScanCall.ResultStatus.TIMEOUT.ordinal))
                    }
                }.also { handler.postDelayed(it, timeout * 1000L) }
            }
            activity.cameraPreview.setCodeTypes(codeType ?: QRScanCall.CodeType.QR, codeFormats)
            activity.openSlidingQRScanner()
        }
    }

    private fun endScan(activity: SlitteActivity?) {
        scanTimeout?.let { handler.removeCallbacks(it) }
        scanTimeout = null
        activity?.isChaynsWebViewCallback = false
    }

    /** Scans with the camera and no preview while enabled; each code found goes to the page. */
    fun hiddenQRScan(enabled: Boolean, cameraType: QRScanCall.CameraType, callback: (String) -> Unit) {
        stopHiddenScan()
        if (!enabled) return
        val activity = webView.activity
        activity.requestCameraPermission { granted ->
            if (!granted) return@requestCameraPermission
            val executor = Executors.newSingleThreadExecutor()
            hiddenScanExecutor = executor
            val analyzer = QrCodeAnalyzer({ code -> handler.post { callback(code) } }, QRScanCall.CodeType.ALL, null, executor)
            hiddenScanAnalyzer = analyzer
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(executor, analyzer)
            hiddenScanAnalysis = analysis
            val selector = if (cameraType == QRScanCall.CameraType.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            try {
                val providerFuture = ProcessCameraProvider.getInstance(activity)
                providerFuture.addListener({
                    try {
                        if (hiddenScanAnalysis === analysis) {
                            providerFuture.get().bindToLifecycle(activity as LifecycleOwner, selector, analysis)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, e, "Hidden scan: binding the camera failed")
                    }
                }, ContextCompat.getMainExecutor(activity))
            } catch (e: Exception) {
                Log.e(TAG, e, "Hidden scan: no camera provider")
            }
        }
    }

    private fun stopHiddenScan() {
        val analysis = hiddenScanAnalysis ?: return
        hiddenScanAnalysis = null
        hiddenScanAnalyzer = null
        analysis.clearAnalyzer()
        try {
            if (ProcessCameraProvider.getInstance(webView.activity).isDone) {
                ProcessCameraProvider.getInstance(webView.activity).get().unbind(analysis)
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "Hidden scan: unbinding failed")
        }
        hiddenScanExecutor?.shutdown()
        hiddenScanExecutor = null
    }

    /** Hands the page each code the sliding scanner finds that no scan call waits for. */
    fun detectQRCode(callback: (Any?) -> Unit, searchFieldHint: String?) {
        webView.chaynsWebView.codeForwarder = { result ->
            if (result is String) callback(QRDetectedCall.QRDetectCallResponse(result)) else callback(result)
        }
    }

    /** An external code scanner shows itself as an external keyboard. */
    fun getQrReaderConnection(callback: (Any?) -> Unit) {
        val connected = InputDevice.getDeviceIds().any { id ->
            val device = InputDevice.getDevice(id)
            device != null && !device.isVirtual && device.supportsSource(InputDevice.SOURCE_KEYBOARD) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || device.isExternal)
        }
        callback(GetQrScanConnectionCall.ExternalQRScannerConnectedResponse(connected))
    }

    /**
     * Starts (enabled) or stops recording with the chosen camera. A recording runs at most
     * videoDuration seconds (0: no limit) and goes to folderName in the app's files.
     */
    fun startCameraRecorder(enabled: Boolean, cameraType: CameraRecorderStartCall.CameraType,
                            videoQuality: CameraRecorderStartCall.VideoQuality, videoDuration: Int, folderName: String?,
                            snapFileName: String?, videoEncoding: CameraRecorderStartCall.VideoEncoding) {
        stopRecorder()
        recorderSettings = null
        if (!enabled) return
        val activity = webView.activity
        activity.requestCameraPermission { granted ->
            if (!granted) return@requestCameraPermission
            val folder = File(activity.getExternalFilesDir(null) ?: activity.filesDir, folderName ?: "camerarecorder")
            recorderSettings = RecorderSettings(cameraType, videoQuality, videoDuration, folder, snapFileName ?: "snap", videoEncoding)
            startRecording()
        }
    }

    private fun startRecording() {
        val settings = recorderSettings ?: return
        try {
            val facing = if (settings.cameraType == CameraRecorderStartCall.CameraType.BACK) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
            val info = Camera.CameraInfo()
            val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing }
            val camera = (if (cameraId != null) Camera.open(cameraId) else Camera.open()) ?: run {
                Log.w(TAG, "Camera recorder: no camera")
                return
            }
            recorderCamera = camera
            camera.unlock()
            settings.folder.mkdirs()
            // Each recording goes to its own file, which a snap hands on.
            val file = File(settings.folder, "${settings.snapFileName}_${System.currentTimeMillis()}.${if (settings.videoEncoding == CameraRecorderStartCall.VideoEncoding.H263) "3gp" else "mp4"}")
            val (width, height) = when (settings.videoQuality) {
                CameraRecorderStartCall.VideoQuality.LOW -> 320 to 240
                CameraRecorderStartCall.VideoQuality.MEDIUM -> 640 to 480
                CameraRecorderStartCall.VideoQuality.HIGH -> 1280 to 720
            }
            @Suppress("DEPRECATION")
            val recorder = MediaRecorder()
            recorder.setCamera(camera)
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            recorder.setOutputFormat(if (settings.videoEncoding == CameraRecorderStartCall.VideoEncoding.H263) MediaRecorder.OutputFormat.THREE_GPP else MediaRecorder.OutputFormat.MPEG_4)
            recorder.setVideoEncoder(when (settings.videoEncoding) {
                CameraRecorderStartCall.VideoEncoding.H263 -> MediaRecorder.VideoEncoder.H263
                CameraRecorderStartCall.VideoEncoding.MPEG -> MediaRecorder.VideoEncoder.MPEG_4_SP
                CameraRecorderStartCall.VideoEncoding.H264 -> MediaRecorder.VideoEncoder.H264
            })
            recorder.setVideoSize(width, height)
            recorder.setOutputFile(file.absolutePath)
            if (settings.videoDuration > 0) recorder.setMaxDuration(settings.videoDuration * 1000)
            recorder.prepare()
            recorder.start()
            mediaRecorder = recorder
            recordingFile = file
        } catch (e: Exception) {
            Log.e(TAG, e, "Camera recorder: start failed")
            stopRecorder()
        }
    }

    /** Stops the recording; returns its file, or null when none ran. */
    private fun stopRecorder(): File? {
        val recorder = mediaRecorder
        val file = recordingFile
        mediaRecorder = null
        recordingFile = null
        var recorded = false
        if (recorder != null) {
            recorded = try {
                recorder.stop()
                true
            } catch (e: RuntimeException) {
                Log.w(TAG, e, "Camera recorder: stop failed")
                false
            }
            recorder.release()
        }
        recorderCamera?.let {
            try {
                it.reconnect()
            } catch (e: IOException) {
                Log.w(TAG, e, "Camera recorder: reconnect failed")
            }
            it.release()
        }
        recorderCamera = null
        return if (recorded) file else null
    }

    /**
     * Ends the running recording as snap file and records on into a new one. The page gets the snap's path, or
     * with a videoServerUrl the server's answer to its upload; "" when no recorder runs.
     */
    fun captureCameraRecorder(callback: (String) -> Unit, videoServerUrl: String?) {
        val settings = recorderSettings
        val recorded = stopRecorder()
        if (settings == null || recorded == null) {
            callback("")
            return
        }
        val snap = recorded
        startRecording()
        if (videoServerUrl.isNullOrEmpty()) {
            callback(snap.absolutePath)
            return
        }
        Thread {
            val answer = try {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", snap.name, snap.asRequestBody("video/*".toMediaType()))
                    .build()
                OkHttpClient().newCall(Request.Builder().url(videoServerUrl).post(body).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() ?: "" else ""
                }
            } catch (e: Exception) {
                Log.e(TAG, e, "Camera recorder: upload failed")
                ""
            }
            handler.post { callback(answer) }
        }.start()
    }

    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
            34 to ::scanQRCode,
            123 to ::hiddenQRScan,
            131 to ::startCameraRecorder,
            132 to ::captureCameraRecorder,
            244 to ::detectQRCode,
            245 to ::getQrReaderConnection
        )
    }
}
