package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.content.ContentValues
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.service.ScreenRecordService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renrivo.javaLogger.Log
import java.io.File
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Screen recording of a page (screencast call). Keeps the site view's web view whose page is
 * recorded while a site view is shown. A start asks the user for the screen capture and records
 * with [ScreenRecordService]; a stop ends it, saves the video in the gallery and uploads it as
 * asked, answering each step with its status.
 */
class ChaynsScreenRecordingFactory private constructor() {

    /** The web view of the site view shown now; null when none is shown. */
    private var currentChaynsLocationWebview: ChaynsLocationWebView? = null

    fun setCurrentChaynsLocationWebview(webView: ChaynsLocationWebView?) {
        currentChaynsLocationWebview = webView
    }

    fun screencastCall(activity: SlitteActivity, callback: Callback<ScreencastCall.Result>, recording: Boolean, saveInGallery: Boolean, microphoneEnabled: Boolean, uploadUrl: String, formParameterName: String?) {
        if (recording) {
            start(activity, callback, microphoneEnabled)
        } else {
            stop(activity, callback, saveInGallery, uploadUrl, formParameterName)
        }
    }

    private fun start(activity: SlitteActivity, callback: Callback<ScreencastCall.Result>, microphoneEnabled: Boolean) {
        if (SingletonServiceManager.screenRecordService) {
            callback.callback(ScreencastCall.Result(ScreencastCall.Result.Status.RECORDER_ALREADY_RUNNING))
            return
        }
        var launcher: ActivityResultLauncher<android.content.Intent>? = null
        launcher = activity.activityResultRegistry.register(RESULT_KEY, ActivityResultContracts.StartActivityForResult()) { result ->
            launcher?.unregister()
            val data = result.data
            if (result.resultCode != Activity.RESULT_OK || data == null) {
                callback.callback(ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING, "screen capture not allowed"))
                return@register
            }
            ScreenRecordService.start(activity, result.resultCode, data, microphoneEnabled) { started ->
                callback.callback(ScreencastCall.Result(if (started) ScreencastCall.Result.Status.STARTED_RECORDING else ScreencastCall.Result.Status.FAILED_START_RECORDING))
            }
        }
        try {
            launcher.launch(activity.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
        } catch (e: Exception) {
            Log.e(TAG, e, "Screen capture request failed")
            launcher.unregister()
            callback.callback(ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING, e.message))
        }
    }

    private fun stop(activity: SlitteActivity, callback: Callback<ScreencastCall.Result>, saveInGallery: Boolean, uploadUrl: String, formParameterName: String?) {
        if (!SingletonServiceManager.screenRecordService) {
            callback.callback(ScreencastCall.Result(ScreencastCall.Result.Status.NOT_RECORDING))
            return
        }
        val video = ScreenRecordService.stop(activity)
        if (video == null) {
            callback.callback(ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_STOPPED_RECORDING))
            return
        }
        callback.callback(ScreencastCall.Result(ScreencastCall.Result.Status.STOPPED_RECORDING))
        // Saving and uploading run off the main thread; each status is answered on it.
        thread {
            fun answer(result: ScreencastCall.Result) = activity.runOnUiThread { callback.callback(result) }
            if (saveInGallery) {
                answer(ScreencastCall.Result(if (saveInGallery(activity, video)) ScreencastCall.Result.Status.VIDEO_SAVED_IN_GALLERY else ScreencastCall.Result.Status.FAILED_SAVED_VIDEO_IN_GALLERY))
            }
            if (uploadUrl.isNotEmpty()) {
                val response = upload(video, uploadUrl, formParameterName ?: "file")
                answer(if (response != null) ScreencastCall.Result(ScreencastCall.Result.Status.UPLOADED_SUCCESSFULLY, null, arrayListOf(response))
                       else ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_UPLOADING))
            }
            answer(ScreencastCall.Result(ScreencastCall.Result.Status.FINISHED))
        }
    }

    private fun saveInGallery(activity: Activity, video: File): Boolean = try {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "screencast_${System.currentTimeMillis()}.mp4")
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
        }
        val uri = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        uri != null && (activity.contentResolver.openOutputStream(uri)?.use { out -> video.inputStream().use { it.copyTo(out) } } != null)
    } catch (e: Exception) {
        Log.w(TAG, e, "Saving the screencast in the gallery failed")
        false
    }

    private fun upload(video: File, uploadUrl: String, formParameterName: String): JsonObject? = try {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(formParameterName, video.name, video.asRequestBody("video/mp4".toMediaType()))
            .build()
        OkHttpClient().newCall(Request.Builder().url(uploadUrl).post(body).build()).execute().use { response ->
            val text = response.body?.string()
            if (!response.isSuccessful) null
            else runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { JsonObject().apply { addProperty("response", text) } }
        }
    } catch (e: Exception) {
        Log.w(TAG, e, "Uploading the screencast failed")
        null
    }

    companion object {
        private const val TAG = "ChaynsScreenRecordingFactory"
        private const val RESULT_KEY = "screencast"

        private val instance = ChaynsScreenRecordingFactory()

        @JvmStatic
        fun getInstance(): ChaynsScreenRecordingFactory = instance
    }
}
