/*
 * Coordinates two WebDialog instances, one built from the standard layout and one from the custom
 * layout, behind a single object obtained through getInstance(). Creating either dialog hides the
 * other, records the new one as the top instance and snapshots the current tapp id from
 * TabManager. Most other operations fan out to both instances in array order, standard first.
 * Dismissal either closes the top dialog and brings a still-open one forward, or closes both;
 * handleCloseDialogWebview picks between these by parsing the result as a confirm result.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.view.View
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.webdialog.confirm.ConfirmDialog
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.manager.TabManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.squareup.otto.Subscribe
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class WebDialogWrapper {

    private val className = WebDialogWrapper::class.java.name
    /**
     * The ids 1 and 2 are what dismissTopInstance compares to tell the instances apart.
     */
    private val webDialogInstance = WebDialog(1, R.layout.web_dialog_layout)
    private val customWebDialogInstance = WebDialog(2, R.layout.web_dialog_custom_layout)
    /**
     * Array order fixes iteration order everywhere below, so the standard dialog is handled before
     * the custom one, and the custom one wins when a loop overwrites a value.
     */
    private val allInstances = arrayOf(webDialogInstance, customWebDialogInstance)
    /**
     * Null until a create method runs, then reassigned by the create methods and by
     * dismissTopInstance.
     */
    private var onTopInstance: WebDialog? = null

    /**
     * Tapp id read from TabManager at the most recent dialog creation; it can only be written
     * inside this class.
     */
    var currentTappId = 0
        private set

    /**
     * Locks on the wrapper, as createWebDialog does, so two creations cannot interleave; the
     * custom dialog is built first, then the standard one is set to GONE, leaving the custom one
     * as the only visible top dialog.
     */
    @Synchronized
    fun createCustomWebDialog(
        activity: Activity,
        callback: Callback<JsonObject>,
        showTappBar: Boolean,
        blur: Boolean,
        fixOrientation: Boolean,
        dialogServerUrl: String?,
        dialogContent: Any?,
        postMessageCallback: Callback<String?>?,
        qrCode: String?
    ) {
        Log.v(className, "createWebDialog (custom)")
        customWebDialogInstance.createWebDialog(
            activity,
            callback,
            showTappBar,
            blur,
            fixOrientation,
            dialogServerUrl,
            dialogContent,
            postMessageCallback,
            qrCode
        )
        currentTappId = TabManager.INSTANCE.currentTappId
        webDialogInstance.setVisibility(View.GONE)
        onTopInstance = customWebDialogInstance
    }

    /**
     * Mirror of createCustomWebDialog for the standard instance; only this path forwards
     * onDialogLoaded.
     */
    @Synchronized
    fun createWebDialog(
        activity: Activity,
        callback: Callback<JsonObject>,
        showTappBar: Boolean,
        blur: Boolean,
        fixOrientation: Boolean,
        dialogServerUrl: String?,
        dialogContent: Any?,
        postMessageCallback: Callback<String?>?,
        qrCode: String?,
        onDialogLoaded: (() -> Unit)? = null
    ) {
        Log.v(className, "createWebDialog (normal)")
        webDialogInstance.createWebDialog(
            activity,
            callback,
            showTappBar,
            blur,
            fixOrientation,
            dialogServerUrl,
            dialogContent,
            postMessageCallback,
            qrCode,
            onDialogLoaded
        )
        currentTappId = TabManager.INSTANCE.currentTappId
        customWebDialogInstance.setVisibility(View.GONE)
        onTopInstance = webDialogInstance
    }

    /**
     * Stops at the first instance that reports itself shown.
     */
    val isWebDialogShown: Boolean
        get() {
            for (instance in allInstances) {
                if (instance.isWebDialogShown) return true
            }
            return false
        }

    fun setDOMReady() {
        for (instance in allInstances) {
            instance.setDOMReady()
        }
    }

    fun checkReloadOnRenewToken() {
        for (instance in allInstances) {
            instance.checkReloadOnRenewToken()
        }
    }

    fun reloadToken() {
        for (instance in allInstances) {
            instance.reloadToken()
        }
    }

    fun setWebViewDialogServerUrl() {
        for (instance in allInstances) {
            instance.setWebViewDialogServerUrl()
        }
    }

    fun returnDefaultValue() {
        for (instance in allInstances) {
            instance.returnDefaultValue()
        }
    }

    fun setVisibility(visibility: Int) {
        for (instance in allInstances) {
            instance.setVisibility(visibility)
        }
    }

    fun dismissWithAnimation() {
        for (instance in allInstances) {
            instance.dismissWithAnimation()
        }
    }

    /**
     * Closes only the recorded top dialog and hides it, then looks for another instance that is
     * neither that one nor dismissed or reset and makes it visible and top.
     */
    fun dismissTopInstance(dialogResult: Any?, keepOpened: Boolean) {
        val mOnTopInstance = getTopInstance()
        Log.v(
            className,
            "dismissCustomWebViewDialog, keepOpened: " + keepOpened + ", mOnTopInstance id: " + mOnTopInstance?.id
        )
        if (mOnTopInstance != null) {
            mOnTopInstance.dismissWebViewDialog(dialogResult, keepOpened)
        }
        // INVISIBLE keeps the dismissed dialog's layout space, unlike the GONE used when a new
        // dialog is created.
        mOnTopInstance?.setVisibility(View.INVISIBLE)
        if (mOnTopInstance != null) {
            // bring another dialog that is still open to the front
            for (instance in allInstances) {
                if (instance.id == mOnTopInstance.id || instance.isDismissedOrResetted()) continue
                onTopInstance = instance
                instance.setVisibility(View.VISIBLE)
            }
        }
    }

    fun dismissAll(dialogResult: Any?, keepOpened: Boolean) {
        for (instance in allInstances) {
            instance.dismissWebViewDialog(dialogResult, keepOpened)
        }
    }

    /**
     * Filters on isWebDialogShown, whereas dismissWebViewDialogIfExists below filters on whether a
     * webViewDialog object exists.
     */
    fun dismissIfWebDialogShown(dialogResult: Any?, keepOpened: Boolean) {
        for (instance in allInstances) {
            if (instance.isWebDialogShown) {
                instance.dismissWebViewDialog(dialogResult, keepOpened)
            }
        }
    }

    fun dismissWebViewDialogIfExists(dialogResult: Any?, keepOpened: Boolean) {
        for (instance in allInstances) {
            if (instance.webViewDialog != null) {
                instance.dismissWebViewDialog(dialogResult, keepOpened)
            }
        }
    }

    fun hideShowWebDialog(show: Boolean) {
        for (instance in allInstances) {
            instance.hideShowWebDialog(show)
        }
    }

    fun resetWebDialogs() {
        for (instance in allInstances) {
            instance.resetWebDialogs()
        }
    }

    /**
     * Only instances that still hold a webViewDialog are touched, and for each one the default
     * value is returned before the reset.
     */
    fun returnDefaultValueAndReset() {
        for (instance in allInstances) {
            if (instance.webViewDialog != null) {
                instance.returnDefaultValue()
                instance.resetWebDialogs()
            }
        }
    }

    /**
     * Uses Kotlin equality, so a null code matches an instance whose qrCode is null.
     */
    fun hasQrCode(code: String?): Boolean {
        for (instance in allInstances) {
            if (code == instance.qrCode) {
                return true
            }
        }
        return false
    }

    /**
     * Does not stop at the first match: both dialogs' web views can receive the result. The
     * callback is removed after firing, so a later call with the same type finds nothing and
     * returns false.
     */
    fun executeCallbackAndCloseScanner(
        callbackType: ChaynsWebViewCallback,
        result: Any?
    ): Boolean {
        var index = 0
        var callbackExists = false
        for (instance in allInstances) {
            val webViewDialog = instance.webViewDialog
            val chaynsWebView = webViewDialog?.chaynsWebView
            if (chaynsWebView != null && chaynsWebView.hasCallback(callbackType)) {
                val data = LogData()
                data.add("message", "WebDialogWrapper")
                // The logged index is 0 for the standard dialog and 1 for the custom one.
                data.add("index", index)
                Log.i("ExecuteQrEvent", "Callback to web", data)
                val callback = instance.webViewDialog?.chaynsWebView?.getCallback(callbackType)
                callback?.callback(result)
                val slitteInstance = SlitteActivity.instance
                // The scanner is closed once per matching dialog, and only when SlitteActivity has
                // an instance.
                slitteInstance?.closeSlidingQRScanner()
                instance.webViewDialog?.chaynsWebView?.removeCallback(callbackType)
                callbackExists = true
            }
            index++
        }
        return callbackExists
    }

    /**
     * Only dialogs currently shown are considered, and unlike executeCallbackAndCloseScanner the
     * callback stays registered and can fire again.
     */
    fun executeCallbackIfDialogIsShown(
        callback: ChaynsWebViewCallback,
        strParams: String?
    ) {
        for (instance in allInstances) {
            if (instance.isWebDialogShown) {
                val chaynsWebView = instance.webViewDialog?.chaynsWebView
                if (chaynsWebView != null && chaynsWebView.hasCallback(callback)) {
                    val valueCallback = chaynsWebView.getCallback(callback)
                    valueCallback?.callback(strParams)
                }
            }
        }
    }

    /**
     * Returns the instance recorded by the last create call or by dismissTopInstance; the loop's
     * results are not used.
     */
    private fun getTopInstance(): WebDialog? {
        for (instance in allInstances) {
            instance.isDismissedOrResetted()
        }
        return onTopInstance
    }

    /**
     * Otto delivers this only while the wrapper is registered on a bus, and it is forwarded to
     * both instances.
     */
    @Subscribe
    fun onKeyboardShown(event: OnShowKeyboardEvent?) {
        for (instance in allInstances) {
            instance.onKeyboardShown(event)
        }
    }

    @Subscribe
    fun onBackPressed(event: OnBackPressedEvent?) {
        for (instance in allInstances) {
            instance.onBackPressed(event)
        }
    }

    /**
     * Round-trips dialogResult through JSON into ConfirmDialog.Result. For example,
     * {"buttonType":-1} or {"buttonType":0} closes both dialogs, while {"buttonType":1} falls
     * through to closing only the top one.
     */
    fun handleCloseDialogWebview(dialogResult: Any?, keepOpened: Boolean) {
        try {
            Log.v(
                className,
                "handleCloseDialogWebview, dialogResult: " + gson.toJson(dialogResult) + ", keepOpened: " + keepOpened
            )
            val result = gson.fromJson(gson.toJson(dialogResult), ConfirmDialog.Result::class.java)
            if (result.buttonType == 0 || result.buttonType == -1) {
                dismissAll(dialogResult, keepOpened)
                return
            }
        } catch (ex: Exception) {
            Log.v(className, "handleCloseDialogWebview, result is not a confirm result")
        }
        dismissTopInstance(dialogResult, keepOpened)
    }

    companion object {
        /** Null until getInstance() first creates the wrapper. */
        @Volatile
        @JvmField
        var instance: WebDialogWrapper? = null

        @Synchronized
        fun getInstance(): WebDialogWrapper {
            if (instance == null) {
                instance = WebDialogWrapper()
            }
            return instance!!
        }

        /**
         * Shared Gson used only by handleCloseDialogWebview for logging and parsing.
         */
        private val gson = Gson()
        private const val TAG = "WebDialogWrapper"
    }
}
