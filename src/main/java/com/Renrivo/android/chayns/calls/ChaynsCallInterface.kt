/*
 * Bridges JavaScript in a WebView to native call handlers. Construction registers this object
 * under JavaScript interface names chosen by the environment, and the payment name is registered
 * in every environment. Incoming JSON enters through jsonCall or call and is parsed twice with
 * Gson: first as ActionBaseCall to pick the action, then as that action's concrete type. The
 * parsed call is checked for required parameters and given an execute lambda and a handler before
 * call() runs. Failures are logged and, if errorListener is set, reported to it; results go back
 * to the page through injectJavascript.
 */
package com.Renrivo.android.chayns.calls

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import com.Renrivo.android.chayns.calls.action.base.ActionBaseCall
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.ChaynsCallNotImplementedError
import com.Renrivo.android.chayns.calls.action.base.ChaynsCallReturn
import com.Renrivo.android.chayns.calls.action.base.RegisterErrorListenerCall
import com.Renrivo.android.chayns.calls.action.base.RootChaynsCall
import com.Renrivo.android.chayns.calls.commands.IChaynsCallAction
import com.Renrivo.android.chayns.calls.data.CallTypes
import com.Renrivo.android.chayns.calls.data.ICallsWebview
import com.Renrivo.android.chayns.calls.data.ILogger
import com.Renrivo.android.chayns.calls.extensions.getDefaultLogger
import com.Renrivo.android.chayns.calls.processing.ChaynsCallException
import com.Renrivo.android.chayns.calls.processing.deserializers.CallAnnotationDeserializer
import com.Renrivo.android.chayns.calls.processing.serializers.CallAnnotationSerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * callEnvironment is only read in init to pick interface names and is not stored.
 */
class ChaynsCallInterface(
    private val webView: ICallsWebview,
    val chaynsCalls: ChaynsCalls,
    private val log: ILogger = ILogger.getDefaultLogger(),
    callEnvironment: Environment = Environment.ChaynsApp
) {

    enum class Environment { ChaynsAppLocation, ChaynsApp }

    /** Call types for different methods */
    enum class CallType { General, Payment }

    /**
     * RootChaynsCall is deserialized and ChaynsCallReturn is serialized through the annotation
     * adapters; getCallByAction and injectJavascript rely on this configuration.
     */
    private val gson: Gson = GsonBuilder().registerTypeAdapter(
        RootChaynsCall::class.java,
        CallAnnotationDeserializer<RootChaynsCall<*>>()
    ).registerTypeAdapter(
        ChaynsCallReturn::class.java,
        CallAnnotationSerializer<ChaynsCallReturn>()
    ).create()

    /** Only be used for listening on the error callback, can be disposed */
    var errorListener: ((RegisterErrorListenerCall.RegisterErrorListenerCallResponse) -> Unit)? =
        null

    init {
        when (callEnvironment) {
            Environment.ChaynsAppLocation -> webView.addJavascriptInterface(
                this,
                JS_INTERFACE_CHAYNS_APP_LOCATION
            )
            Environment.ChaynsApp -> {
                // Both spellings, "ChaynsApp" and "chaynsApp", are bound to the same object, so
                // scripts using either casing reach the same methods.
                webView.addJavascriptInterface(this, JS_INTERFACE_CHAYNS_APP)
                webView.addJavascriptInterface(this, JS_INTERFACE_CHAYNS_APP_NEW)
            }
        }

        webView.addJavascriptInterface(this, JS_INTERFACE_PAYMENT)
    }

    @JavascriptInterface
    fun jsonCall(jsonCall: String?) {
        // General calls take their action from actionEnum of the parsed base call.
        performCallByType(jsonCall, CallType.General)
    }

    @JavascriptInterface
    fun call(jsonCall: String?) {
        // Payment calls use the same parsing but take their action from paymentAction.
        performCallByType(jsonCall, CallType.Payment)
    }

    private fun performCallByType(jsonCall: String?, callType: CallType) {
        // This is declared outside the try so the catch blocks can name the action; it stays null
        // if parsing failed, and the logs then show an empty name.
        var call: ActionBaseCall? = null

        try {
            // Null or empty input returns silently, with no log entry and no listener call.
            if (jsonCall.isNullOrEmpty()) return

            call = getBaseCall(jsonCall) ?: throw ChaynsCallException(
                "BaseCall may not null",
                RegisterErrorListenerCall.ErrorCodes.INVALID_DATA
            )

            val action = when (callType) {
                CallType.General -> call.actionEnum
                CallType.Payment -> call.paymentAction
            } ?: throw ChaynsCallException(
                "Action may not null",
                RegisterErrorListenerCall.ErrorCodes.INVALID_DATA
            )

            // A failing cast here is not a ChaynsCallException, so it falls into the generic
            // branch and is reported with call -1.
            executeCall(jsonCall, action as IChaynsCallAction)
        } catch (e: ChaynsCallNotImplementedError) {
            // Unimplemented calls are only logged at info level and the errorListener is not
            // notified.
            log.i(
                javaClass.simpleName,
                "Call ${call?.action ?: ""} is not implemented: ${e.message} - Please refer to the documentation."
            )
        } catch (e: ChaynsCallException) {

            log.e(
                javaClass.simpleName,
                "Error while executing call ${call?.action ?: ""}: ${e.message}",
                e
            )

            // The listener gets the raw JSON, the call id carried by the exception, and the parsed
            // error code; UNKNOWN_ERROR is used when parseErrorCode yields null.
            errorListener?.invoke(
                RegisterErrorListenerCall.RegisterErrorListenerCallResponse(
                    jsonCall ?: "",
                    e.call,
                    RegisterErrorListenerCall.ErrorCodes.parseErrorCode(e.errorCode)
                        ?: RegisterErrorListenerCall.ErrorCodes.UNKNOWN_ERROR,
                    e.message ?: ""
                )
            )

        } catch (e: Exception) {

            log.e(
                javaClass.simpleName,
                "Unexpected error while executing call ${call?.action ?: ""}",
                e
            )

            errorListener?.invoke(
                RegisterErrorListenerCall.RegisterErrorListenerCallResponse(
                    jsonCall ?: "",
                    -1,
                    RegisterErrorListenerCall.ErrorCodes.UNKNOWN_ERROR,
                    e.message ?: ""
                )
            )

            e.printStackTrace()
        }

    }

    /**
     * Runs a call from native code without JSON. The unchecked cast to T is erased at runtime, so
     * a wrong T fails only where the result is used as a concrete type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any?> invokeCall(call: IChaynsCallAction, vararg params: Any?): T =
        chaynsCalls.executeCall(
            call.value,
            arrayOf(*params),
            CallTypes.getCallTypeByAction(call)
        ) as T


    fun injectJavascript(value: String) {
        // webView.post runs loadUrl on that view's queue, whatever thread the caller is on.
        webView.post { webView.loadUrl(value) }
    }

    private fun executeCall(jsonCall: String?, action: IChaynsCallAction) {

        // The order is parse, validate, wire, run: chaynsCallExecute and handler are both assigned
        // before call() so they are in place when it runs.
        val callImpl = getCallByAction(action, jsonCall)

        val callType = CallTypes.getCallTypeByAction(action)

        try {
            val requiredParameters = callImpl.filterRequiredParameters()
            // A null requiredParameters array skips this check; any single null entry rejects the
            // call.
            if (requiredParameters?.any { it == null } == true) {
                throw UninitializedPropertyAccessException("required prop is null")
            }
            val optionalRequiredParameters = callImpl.filterOptionalRequiredParameters()
            // For example, [null, null] rejects the call while [null, "x"] passes; a null array
            // also passes.
            if (hasOnlyNullValues(optionalRequiredParameters)) {
                throw UninitializedPropertyAccessException("all optional required props are null")
            }
        } catch (ex: UninitializedPropertyAccessException) {
            // Any UninitializedPropertyAccessException raised in the try, including the two thrown
            // above, becomes INVALID_DATA tagged with the action value so the listener can
            // identify the call.
            throw ChaynsCallException(
                ex.message,
                RegisterErrorListenerCall.ErrorCodes.INVALID_DATA,
                action.value
            )
        }

        // The lambda captures the action value and the callType computed above and forwards the
        // call's arguments to chaynsCalls.
        callImpl.chaynsCallExecute = { args ->
            chaynsCalls.executeCall(
                action.value,
                arrayOf(*args),
                callType
            )
        }

        callImpl.handler = this

        callImpl.call()

        log.v(
            TAG, "Call- ${action.value} - ${callImpl::class.simpleName}"
        )
    }

    /**
     * The JSON is deserialized into action.type through the RootChaynsCall adapter and its value
     * is unwrapped. A null result, or one that is not a BaseChaynsCall, raises UNKOWN_CALL.
     */
    private fun getCallByAction(
        action: IChaynsCallAction, strJSONCall: String?
    ): BaseChaynsCall =
        gson.fromJson<RootChaynsCall<*>?>(
            strJSONCall,
            action.type
        )?.value as? BaseChaynsCall ?: throw ChaynsCallException(
            "Could not parse call: ${action.type}",
            RegisterErrorListenerCall.ErrorCodes.UNKOWN_CALL,
            action.value
        )


    private fun getJSONString(obj: Any?): String {
        return gson.toJson(obj)
    }

    /**
     * First pass: reads only the common fields needed to choose the action.
     */
    private fun getBaseCall(strJSONCall: String?): ActionBaseCall? =
        gson.fromJson(strJSONCall, ActionBaseCall::class.java)


    /**
     * Function that is called from the calls to inject the return value to the client
     *
     * @param callback      Name of the callback function of the frontend that has been called
     * @param retVal        Value to be returned to the frontend
     * @param addJSONParam  Additional params that need to be returned to the frontend
     */
    fun injectJavascript(callback: String?, retVal: Any?, addJSONParam: Any?) {
        // A null or empty callback name means nothing is sent back to the page.
        if (!callback.isNullOrEmpty()) {
            val ccr = ChaynsCallReturn(addJSONParam, retVal)
            // JavascriptInterface methods run off the UI thread, and WebView must be driven from
            // the main thread, so evaluation is posted to the main looper.
            val mHandler = Handler(Looper.getMainLooper())
            mHandler.post {
                // The script walks a dotted path from window, so "a.b" resolves window.a.b and
                // calls it with this set to window.a. If any segment is undefined it logs "Missing
                // _callback". Both arguments are JSON-encoded, so the callback name arrives as a
                // quoted string literal.
                webView.evaluateJavascript(
                    "(function(p, v) { var o = window, t = window, k = p.split('.'); " +
                            "for (var i = 0; i < k.length; i++) { if (o == undefined) break; t = o; o = o[k[i]]; } " +
                            "if (o != undefined) { o.call(t, v); } else { console.log('Missing _callback'); } })(" +
                            getJSONString(callback) + ", " + getJSONString(ccr) + ");",
                    null
                )
            }
        }
    }

    /**
     * Returns false for a null array and true only when every element is null.
     */
    private fun hasOnlyNullValues(values: Array<Any?>?): Boolean = values?.all { it == null } ?: false


    companion object {
        /**
         * Within this class it is used only by the verbose log in executeCall; the other logs use
         * javaClass.simpleName.
         */
        val TAG: String = ChaynsCallInterface::class.java.simpleName
        const val JS_INTERFACE_CHAYNS_APP_LOCATION = "chaynsAppLocation"
        const val JS_INTERFACE_CHAYNS_APP = "ChaynsApp"
        const val JS_INTERFACE_CHAYNS_APP_NEW = "chaynsApp"
        const val JS_INTERFACE_PAYMENT = "chaynsPayment"
    }
}
