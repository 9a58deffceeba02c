/*
 * Serves two numbered web calls for AR. Call 272 checks whether a model URL can be shown in AR,
 * and call 282 launches an AR view. initFactory maps the call IDs to method references, which the
 * caller dispatches by number. showARModel runs its checks in a fixed order: activity present,
 * AppCompatActivity, supported file, device AR support, components installed. Each failure goes to
 * onError with a negative code. openARView picks the launcher from positionType: 1 starts the
 * Unity player directly, and 2 first checks the device's OpenGL ES version.
 */
package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.OpenARViewCall
import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.ar.ArActivity
import com.Renrivo.android.slitte.ar.ImageTrackingFragment
import com.Renrivo.android.slitte.unity.ChaynsUnityPlayerActivity
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import kotlin.reflect.KFunction

/**
 * Every check and launch uses the web view's activity as its context.
 */
class ChaynsARFactory(val webView: IChaynsWebView) : ChaynsCallFactory {

    companion object {
        private val TAG = ChaynsARFactory::class.java.name
    }

    fun showARModel(modelUrl: Uri,
                    onError: (errorCode: Int) -> Unit,
                    onSuccess: (models: ArrayList<ShowARModelCall.MediaResult>) -> Unit) {
        // A null activity ends the call with code -1 before any other check runs.
        val context = webView.activity ?: run {
            Log.e(TAG, "Context null during call 272")
            onError(-1)
            return
        }

        // Only an AppCompatActivity passes this check; any other activity type also gives -1.
        if (webView.activity !is AppCompatActivity) {
            Log.e(TAG, "Call 272 can only get called from AppCompatActivity!")
            onError(-1)
            return
        }

        if (!ArActivity.isFileSupported(modelUrl)) {
            Log.i(TAG, "Unable to show AR model", LogData().add("modelUrl", modelUrl))
            onError(-4) //Not Supported URL
            return
        }

        // The support result reaches the lambda as it. A false value gives -3 and stops there, so
        // the install check runs only on devices that report AR support.
        ArActivity.isARSupported(context) {
            if (!it) {
                Log.i(TAG, "Device does not support AR!")
                onError(-3) //Not Supported Device
                return@isARSupported
            }
            if (!ArActivity.isARInstalled(webView.activity)) {
                Log.i(TAG, "Device is missing components!")
                onError(-5) //Not installed
            }
        }

    }

    fun openARView(models: List<OpenARViewCall.Model>,
                   positionType: Int,
                   positionValue: OpenARViewCall.PositionValue,
                   useDebug: Boolean,
                   gestureSettings: OpenARViewCall.GestureSettings) {
        // Without a BaseFragmentActivity the call returns with nothing launched and no error
        // reported.
        val context = (webView.activity as? BaseFragmentActivity) ?: return
        // positionType chooses the launcher and is also passed on unchanged; values other than 1
        // and 2 launch nothing.
        when (positionType) {
            1 -> {
                ChaynsUnityPlayerActivity.launch(activity = context,
                                                 models = models,
                                                 positionType = positionType,
                                                 positionValue = positionValue,
                                                 useDebug = useDebug,
                                                 gestureSettings = gestureSettings)
            }

            2 -> {
                // On failure the dialog is shown on the app's screen, and nothing is launched.
                if (!checkIsSupportedDeviceOrFinish(context)) return
                ImageTrackingFragment.launch(activity = context,
                                             models = models,
                                             positionType = positionType,
                                             positionValue = positionValue,
                                             useDebug = useDebug,
                                             gestureSettings = gestureSettings)
            }
        }
    }

    private fun checkIsSupportedDeviceOrFinish(activity: Activity): Boolean {
        val openGlVersionString = (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .deviceConfigurationInfo
            .glEsVersion

        if (openGlVersionString.toDouble() < 3.0) {
            Log.e(TAG, "Sceneform requires OpenGL ES 3.0 later")
            // The OK button has an empty handler, and the method returns false right after show
            // without waiting for the user.
            NativeDialog.Builder(activity)
                .setMessage(TextStrings.UnityPlayer.Dialog.arNotSupported)
                .addButton(TextStrings.General.ok) {
                }
                .build()
                .show()
            return false
        }
        return true
    }

    /**
     * The keys are the numeric call IDs: 282 dispatches to openARView and 272 to showARModel.
     */
    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(282 to ::openARView,
                     272 to ::showARModel)
    }

}
