package com.Renrivo.android.slitte.web

import android.app.Activity
import android.webkit.ValueCallback
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall.AddErrorListenerCallResponse
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.facebook.CallbackManager

/**
 * What the call factories see of the web view a call came from: its activity and tab, the page's
 * long-lived callbacks, and the native features a page switches on and off.
 * An abstract class rather than an interface so both [setCallback] forms can live side by side.
 * The features that need the device managers or the host activity are in IChaynsWebViewFeatures.kt.
 */
abstract class IChaynsWebView {

    /** Implemented by the screen that hosts a web view; handed down to the web view it creates. */
    interface CallBridge

    /** Callers use both forms, `activity` and `getActivity()`. */
    abstract fun getActivity(): Activity
    @get:JvmName("activityProperty")
    val activity: Activity
        get() = getActivity()
    abstract val tab: Tab
    abstract val chaynsWebView: BaseChaynsWebView

    val tag: Any?
        get() = chaynsWebView.tag

    fun post(action: Runnable): Boolean = chaynsWebView.post(action)

    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) =
        chaynsWebView.evaluateJavascript(script, resultCallback)

    // region page callbacks
    private val callbacks = HashMap<ChaynsWebViewCallback, IValueCallback<Any?>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> setCallback(callbackType: ChaynsWebViewCallback, callback: IValueCallback<T>) {
        synchronized(callbacks) { callbacks[callbackType] = callback as IValueCallback<Any?> }
    }

    /** For lambdas that take whatever value the callback is fired with. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("setAnyCallback")
    fun setCallback(callbackType: ChaynsWebViewCallback, callback: IValueCallback<Any>) {
        synchronized(callbacks) { callbacks[callbackType] = callback as IValueCallback<Any?> }
    }

    /** The registered callback; a no-op one when the page registered none. */
    fun getCallback(callbackType: ChaynsWebViewCallback): IValueCallback<Any?> =
        synchronized(callbacks) { callbacks[callbackType] } ?: IValueCallback { }

    fun hasCallback(callbackType: ChaynsWebViewCallback): Boolean =
        synchronized(callbacks) { callbacks.containsKey(callbackType) }

    fun removeCallback(callbackType: ChaynsWebViewCallback) {
        synchronized(callbacks) { callbacks.remove(callbackType) }
    }

    /** Drops all callbacks of the page (its fragment is removed). */
    fun removeCallbacks() {
        synchronized(callbacks) { callbacks.clear() }
    }

    /** Fires the callback if one is registered; true if it was. */
    fun fireCallback(callbackType: ChaynsWebViewCallback, value: Any?): Boolean {
        val callback = synchronized(callbacks) { callbacks[callbackType] } ?: return false
        callback.callback(value)
        return true
    }
    // endregion

    abstract var fbPermissions: ArrayList<String>?
    abstract val facebookCallbackManager: CallbackManager
    abstract var showHotCards: Boolean
    abstract var fileUploadServerUrl: String?
    abstract var backgroundColor: Int
    abstract var overScrollMode: Int
    /** Set while live location updates go to the page (see startLiveGeoLocation). */
    var isGPSScanning: Boolean = false
    abstract val nfcRecognitionInterval: Int
    abstract val nfcRecognitionVibrate: Boolean

    fun setFBPermissions(permissions: ArrayList<String>?) {
        fbPermissions = permissions
    }

    abstract fun showFabButton(
        text: String?, textSize: Int, icon: String?, color: String?, colorText: String?,
        progress: UpdateFloatingActionButtonCall.Progress?,
        position: UpdateFloatingActionButtonCall.FAB_POSITION, animationTimeout: Int,
        callback: () -> Unit, badge: String?
    )

    abstract fun hideFabButton()
    abstract fun addErrorListener(filter: String, listener: (AddErrorListenerCallResponse) -> Unit)
    abstract fun setTappActionCallback(callback: (Map<String, Any?>) -> Unit)
    abstract fun setActionCallback(callback: (Map<String, Any?>) -> Unit, actionType: SetActionCallbackCall.ActionTypes)
    abstract fun setKeepScreenOn(keepScreenOn: Boolean)
    abstract fun setNFCRecognitionInterval(interval: Int)
    abstract fun setNFCRecognitionVibrate(vibrate: Boolean)
    abstract fun setNFCSilentDisconnectCallback(callback: String?)
    abstract fun setTobitLoginExtraParams(origin: String?)
    abstract fun setIsChoosePicture(choosePicture: Boolean)
    abstract fun setIsChaynsWebsite(chaynsWebsite: Boolean)
    abstract fun isChaynsWeb(): Boolean
    abstract fun setDOMReady()
    abstract fun tappVisibilityChanged(vararg states: String)
}
