package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebChromeClient
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.action.base.ChaynsCallNotImplementedError
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall.AddErrorListenerCallResponse
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall
import com.Renrivo.android.chayns.calls.data.CallTypes
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.Renrivo.android.slitte.widgets.CounterFab
import com.facebook.CallbackManager
import com.renrivo.javaLogger.Log
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import kotlin.reflect.KFunction

/**
 * The native side of one web view: it owns the call factories, runs the function a call names
 * (on the main thread, as the factories build views) and keeps the page's registrations.
 */
class ChaynsCallsImpl(
    override val chaynsWebView: BaseChaynsWebView,
    private val fabButton: CounterFab? = null,
    val callBridge: CallBridge? = null
) : IChaynsWebView(), ChaynsCalls {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val emptyTab = Tab()

    /** Handlers of the general calls, merged from every factory's map. */
    private val generalCalls: Map<Int, KFunction<*>> by lazy {
        HashMap<Int, KFunction<*>>().apply { createFactories().forEach { putAll(it.initFactory()) } }
    }

    /**
     * The factories are looked up by name: each one that is part of the build takes calls, so a
     * factory that needs a missing device library leaves only its own calls unanswered.
     */
    private fun createFactories(): List<ChaynsCallFactory> = FACTORIES.mapNotNull { name ->
        try {
            val cls = Class.forName("$FACTORY_PACKAGE.$name")
            val factory = if (name == "ChaynsUIFactory") {
                val typeClass = Class.forName("$FACTORY_PACKAGE.ChaynsUIFactory\$WebviewType")
                val type = typeClass.enumConstants!![if (chaynsWebView is ChaynsLocationWebView) 1 else 0]
                cls.getConstructor(IChaynsWebView::class.java, typeClass).newInstance(this, type)
            } else {
                cls.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(IChaynsWebView::class.java)) }
                    ?.newInstance(this) ?: cls.getConstructor().newInstance()
            }
            factory as ChaynsCallFactory
        } catch (e: ReflectiveOperationException) {
            Log.w(TAG, e, "call factory $name not available")
            null
        } catch (e: LinkageError) {
            Log.w(TAG, e, "call factory $name not available")
            null
        }
    }

    override fun executeCall(action: Int, params: Array<Any?>, callType: CallTypes): Any? {
        val calls = if (callType == CallTypes.GENERAL) generalCalls else paymentCalls
        val function = calls[action] ?: throw ChaynsCallNotImplementedError("no handler for $callType call $action")
        if (Looper.myLooper() == Looper.getMainLooper()) return invoke(function, params)
        // Calls arrive on the WebView's JavaBridge thread; the handler runs on the main thread
        // and its result is handed back.
        val task = FutureTask { invoke(function, params) }
        mainHandler.post(task)
        return try {
            task.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    private fun invoke(function: KFunction<*>, params: Array<Any?>): Any? = try {
        function.call(*params)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    override fun getActivity(): Activity {
        var context: Context? = chaynsWebView.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        throw IllegalStateException("web view is not shown in an activity")
    }

    override val tab: Tab
        get() = chaynsWebView.tag as? Tab ?: emptyTab

    override var fbPermissions: ArrayList<String>? = null

    override val facebookCallbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    override var showHotCards: Boolean = false

    override var fileUploadServerUrl: String? = null

    private var webViewBackgroundColor = Color.TRANSPARENT

    override var backgroundColor: Int
        get() = webViewBackgroundColor
        set(value) {
            webViewBackgroundColor = value
            chaynsWebView.setBackgroundColor(value)
        }

    override var overScrollMode: Int
        get() = chaynsWebView.overScrollMode
        set(value) {
            chaynsWebView.overScrollMode = value
        }

    override var nfcRecognitionInterval: Int = 0
        private set

    override var nfcRecognitionVibrate: Boolean = false
        private set

    /** The page's function called when an NFC card is taken away during recognition. */
    var nfcSilentDisconnectCallback: String? = null
        private set

    /** The origin a page gave for a Tobit login it started. */
    var tobitLoginExtraParams: String? = null
        private set

    var isChoosePicture = false
        private set

    private var chaynsWebsite = false
    private var domReady = false
    private var tappActionCallback: ((Map<String, Any?>) -> Unit)? = null
    private val actionCallbacks = HashMap<SetActionCallbackCall.ActionTypes, (Map<String, Any?>) -> Unit>()
    private val errorListeners = ArrayList<Pair<String, (AddErrorListenerCallResponse) -> Unit>>()

    override fun showFabButton(
        text: String?, textSize: Int, icon: String?, color: String?, colorText: String?,
        progress: UpdateFloatingActionButtonCall.Progress?,
        position: UpdateFloatingActionButtonCall.FAB_POSITION, animationTimeout: Int,
        callback: () -> Unit, badge: String?
    ) {
        val fab = fabButton ?: return
        fab.post {
            fab.show(text ?: icon, parseColor(color), parseColor(colorText), position.ordinal, badge, animationTimeout.toLong())
            fab.setOnClickListener { callback() }
        }
    }

    override fun hideFabButton() {
        val fab = fabButton ?: return
        fab.post { fab.hide() }
    }

    private fun parseColor(color: String?): Int? = try {
        color?.let { Color.parseColor(it) }
    } catch (e: IllegalArgumentException) {
        null
    }

    override fun addErrorListener(filter: String, listener: (AddErrorListenerCallResponse) -> Unit) {
        synchronized(errorListeners) { errorListeners.add(filter to listener) }
    }

    /** A page's JS error, handed to each listener whose filter the file name contains. */
    fun onJavascriptError(line: Int, column: Int, fileName: String, message: String) {
        val listeners = synchronized(errorListeners) { errorListeners.toList() }
        for ((filter, listener) in listeners) {
            if (filter.isEmpty() || fileName.contains(filter)) {
                listener(AddErrorListenerCallResponse(line, column, fileName, message))
            }
        }
    }

    override fun setTappActionCallback(callback: (Map<String, Any?>) -> Unit) {
        tappActionCallback = callback
    }

    override fun setActionCallback(callback: (Map<String, Any?>) -> Unit, actionType: SetActionCallbackCall.ActionTypes) {
        actionCallbacks[actionType] = callback
    }

    /** Hands a tapp action (the query parameters of a tapp selected again) to the page; false if it has no callback. */
    fun executeTappActionCallback(parameters: Map<String, Any?>): Boolean {
        val callback = tappActionCallback ?: actionCallbacks[SetActionCallbackCall.ActionTypes.TAPP_ACTION] ?: return false
        callback(parameters)
        return true
    }

    override fun setKeepScreenOn(keepScreenOn: Boolean) {
        val window = activity.window
        if (keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun setNFCRecognitionInterval(interval: Int) {
        nfcRecognitionInterval = interval
    }

    override fun setNFCRecognitionVibrate(vibrate: Boolean) {
        nfcRecognitionVibrate = vibrate
    }

    override fun setNFCSilentDisconnectCallback(callback: String?) {
        nfcSilentDisconnectCallback = callback
    }

    override fun setTobitLoginExtraParams(origin: String?) {
        tobitLoginExtraParams = origin
    }

    override fun setIsChoosePicture(choosePicture: Boolean) {
        isChoosePicture = choosePicture
    }

    override fun setIsChaynsWebsite(chaynsWebsite: Boolean) {
        this.chaynsWebsite = chaynsWebsite
    }

    override fun isChaynsWeb(): Boolean = chaynsWebsite

    override fun setDOMReady() {
        domReady = true
        chaynsWebView.onDOMReady?.invoke()
        if (chaynsWebView is ChaynsWebView && chaynsWebView.context is SlitteActivity) ChaynsWebView.onInfocenterDomReady()
    }

    val isDOMReady: Boolean
        get() = domReady

    /** Tells the page's ON_TAPP_VISIBILITY_CHANGED callback the states, e.g. "onLoad,onFocus"; none means hidden. */
    override fun tappVisibilityChanged(vararg states: String) {
        fireCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED, states.joinToString(","))
    }

    /** Shows the page's JS errors to its error listeners. */
    internal val chromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(message: android.webkit.ConsoleMessage): Boolean {
            if (message.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.ERROR) {
                onJavascriptError(message.lineNumber(), 0, message.sourceId() ?: "", message.message() ?: "")
            }
            return super.onConsoleMessage(message)
        }

        override fun onProgressChanged(view: android.webkit.WebView, newProgress: Int) {
            chaynsWebView.onProgress(newProgress)
        }
    }

    /** Handlers of the payment calls (window.chaynsPayment); their numbers overlap the general ones. */
    private val paymentCalls: Map<Int, KFunction<*>> by lazy { ChaynsPaymentFactory(this).initFactory() }

    companion object {
        private val TAG = ChaynsCallsImpl::class.java.simpleName
        private const val FACTORY_PACKAGE = "com.Renrivo.android.slitte.web.call"

        /** Every factory of call handlers; their maps have disjoint keys. */
        private val FACTORIES = listOf(
            "ChaynsUIFactory", "ChaynsUIActionFactory", "ChaynsDialogFactory", "ChaynsDataFactory",
            "ChaynsTappFactory", "ChaynsLoginFactory", "ChaynsAudioFactory", "ChaynsNFCFactory",
            "ChaynsBluetoothFactory", "ChaynsBleDevicesFactory", "ChaynsBeaconFactory", "ChaynsGeoLocationFactory",
            "ChaynsDeviceFactory", "ChaynsCompassFactory", "ChaynsARFactory", "ChaynsOtaFactory",
            "ChaynsBonPrinterFactory", "ChaynsSpotifyFactory", "ChaynsCameraFactory"
        )
    }
}
