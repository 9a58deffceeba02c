/*
 * Handles dialog-related chayns calls coming from a web view: initFactory maps numeric call ids to
 * the handler methods, and each handler opens a native dialog, date or time picker, snackbar,
 * custom web dialog or rating request, then reports back through the callback it was given. Most
 * handlers take the activity from the nullable webView and return without calling back when it is
 * absent. The handlers that close, open or hide a custom web dialog all act on the shared
 * WebDialogWrapper.instance and do nothing while it is null. Messages from a custom web dialog are
 * forwarded to the page with window.postMessage.
 */
package com.Renrivo.android.slitte.web.call

import android.content.Intent
import android.view.View
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.DateTimePickerCall
import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall.RequestResult
import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall.RequestStatusCodes
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.slitte.NewPushPreferenceActivity
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.dialog.SlitteDatePicker
import com.Renrivo.android.slitte.dialog.SlitteTimePicker
import com.Renrivo.android.slitte.manager.AppReviewManager
import com.Renrivo.android.slitte.manager.SnackbarManager
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.slitte.web.activityResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import kotlin.reflect.KFunction

/**
 * The web view may be null; every handler that needs it checks it first.
 */
class ChaynsDialogFactory(private val webView: IChaynsWebView?) : ChaynsCallFactory {

    companion object {
        private val TAG = ChaynsDialogFactory::class.java.name
    }

    fun showDialog(dialog: ShowDialogCall.Dialog, callback: (ShowDialogCall.ButtonTypes) -> Unit) {
        // With no activity, this returns before the callback runs, so the caller gets no reply.
        if (webView?.activity == null) return
        NativeDialog.Builder(webView.activity)
                .setTitle(dialog.title)
                .setMessage(dialog.message)
                .apply {
                    for (button in dialog.buttons)
                        // A button whose getButtonType returns null is reported as NEGATIVE when
                        // clicked.
                        addButton(button.text, { callback(button.getButtonType() ?: ShowDialogCall.ButtonTypes.NEGATIVE) })
                }
                .build()
                .show()
    }

    /**
     * The date and time types each open one picker. The dateTime type chains a date picker into a
     * time picker, and only the time picker's result reaches the callback.
     */
    fun handleDateTimePickerCall(type: DateTimePickerCall.DatePickerType, title: String, message: String, minuteInterval: Int, selectedDate: Long, minDate: Long, maxDate: Long, callback: (DateTimePickerCall.DateTimePickerCallResponse) -> Unit) {
        when (type) {
            DateTimePickerCall.DatePickerType.date -> showDateDialog(selectedDate, minDate, maxDate, title, message, object : Callback<Long> {
                override fun callback(time: Long) {
                    callback(DateTimePickerCall.DateTimePickerCallResponse(time))
                }
            }, minuteInterval)
            DateTimePickerCall.DatePickerType.time -> showTimeDialog(selectedDate, minDate, maxDate, true, title, message, object : Callback<Long> {
                override fun callback(time: Long) {
                    callback(DateTimePickerCall.DateTimePickerCallResponse(time))
                }
            }, minuteInterval)
            DateTimePickerCall.DatePickerType.dateTime -> showDateDialog(selectedDate, minDate, maxDate, title, message, object : Callback<Long> {
                override fun callback(time: Long) {
                    // A negative value from the date picker goes straight to the callback, and no
                    // time picker opens.
                    if (time >= 0L) {
                        // The date result is multiplied by 1000 to become the time picker's
                        // preselected value, so 86400 becomes 86400000. resetDate is false here
                        // and true for a time-only pick.
                        showTimeDialog(time * 1000, minDate, maxDate, false, title, message, object : Callback<Long> {
                            override fun callback(time: Long) {
                                callback(DateTimePickerCall.DateTimePickerCallResponse(time))
                            }
                        }, minuteInterval)
                    } else {
                        callback(DateTimePickerCall.DateTimePickerCallResponse(time))
                    }
                }
            }, minuteInterval)
        }
    }

    fun showSnackbar(message: String?, messageColor: Int, icon: String?, iconColor: Int, button: String?, buttonColor: Int, backgroundColor: Int, permanent: Boolean, duration: Int, callback: (ShowSnackbarCall.Response) -> Unit) {
        // Both the activity result and its snackbar container must exist; otherwise no snackbar is
        // shown and no callback is made.
        val activityResult = webView?.activityResult ?: return
        val container = activityResult.snackbarContainer ?: return

        val options = SnackbarManager.Options()
                .setMessage(message)
                .setMessageColor(messageColor)
                .setIcon(icon)
                .setIconStyle(null)
                .setIconColor(iconColor)
                .setAction(button)
                .setActionColor(buttonColor)
                .setBackgroundColor(backgroundColor)
                .setPermanent(permanent)
                .setDuration(duration)
        // The two listeners report mirrored flags: the first sends (false, true), the second sends
        // (true, false).
        SnackbarManager.getINSTANCE().showSnackbar(container, options, {
            callback(ShowSnackbarCall.Response(false, true))
        }, {
            callback(ShowSnackbarCall.Response(true, false))
        })
    }

    /**
     * Two checks run independently, so an open web dialog and an open native dialog are both
     * closed in one call.
     */
    fun closeDialog() {
        if (WebDialogWrapper.instance != null) {
            WebDialogWrapper.instance!!.dismissAll(null, false)
        }
        if (NativeDialog.isDialogOpen()) {
            NativeDialog.dismiss()
        }
    }

    fun openDialogWebview(callback: (callbackResult: JsonObject) -> Unit, showTabbar: Boolean, blur: Boolean, fixOrientation: Boolean, dialogServerUrl: String?, dialogContent: Any?) {
        // Without an activity or a wrapper instance, the dialog is not created and the callback is
        // never invoked.
        if (webView?.activity != null && WebDialogWrapper.instance != null) {
            WebDialogWrapper.instance!!.createCustomWebDialog(webView.activity,
                    callback,
                    showTabbar, blur, fixOrientation, dialogServerUrl, dialogContent, object : Callback<String?> {
                override fun callback(message: String?) {
                    // Null messages from the dialog are dropped; the others are relayed to the
                    // page.
                    message?.let { postMessageToTapp(it) }
                }
            }, null)
        }
    }

    fun closeDialogWebview(dialogResult: Any, keepOpened: Boolean) {
        if (webView?.activity != null && WebDialogWrapper.instance != null) {
            // Closing is posted to the activity's UI thread, not run on the calling thread.
            webView.activity.runOnUiThread {
                WebDialogWrapper.instance!!.handleCloseDialogWebview(dialogResult, keepOpened)
            }
        }
    }

    fun setDialogHidden(setDialogHidden: Boolean) {
        if (WebDialogWrapper.instance != null) {
            // INVISIBLE hides the dialog but keeps its layout space, unlike GONE.
            WebDialogWrapper.instance!!.setVisibility(if (setDialogHidden) View.INVISIBLE else View.VISIBLE)
        }
    }

    fun requestRatingDialog(force: Boolean, callback: (RequestResult) -> Unit) {
        if (webView?.activity == null) return

        // check whether google play services is missing
        val availability = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(webView.activity)
        // Only SERVICE_MISSING stops the request here. Other non-success availability results fall
        // through to the normal flow.
        if (availability == ConnectionResult.SERVICE_MISSING) {
            // don't open if the device is missing google play services
            callback(RequestResult(false, RequestStatusCodes.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.code))
            return
        }

        // A forced request opens the store rating through SlitteActivity.openAppRating. Any other
        // activity type is reported as FETCHING_STORE_URL_FAILED.
        if (force) {
            if (webView.activity is SlitteActivity) {
                val opened = (webView.activity as SlitteActivity).openAppRating()
                if (opened) {
                    callback(RequestResult(true, RequestStatusCodes.SUCCESS.code))
                } else {
                    callback(RequestResult(false, RequestStatusCodes.FETCHING_STORE_URL_FAILED.code))
                }
            } else {
                callback(RequestResult(false, RequestStatusCodes.FETCHING_STORE_URL_FAILED.code))
            }
        } else {
            // A request that is not forced goes through the in-app review flow. The manager is
            // looked up with the application context, while the activity is passed for the dialog
            // itself.
            AppReviewManager.getInstance(webView.activity.applicationContext)
                    .requestReviewDialog(webView.activity) { success ->
                        if (success) {
                            callback(RequestResult(true, RequestStatusCodes.SUCCESS.code))
                        } else {
                            callback(RequestResult(false, RequestStatusCodes.REQUESTING_REVIEW_DIALOG_FAILED.code))
                        }
                    }
        }
    }

    /**
     * Opens the notification settings of MyChayns: the push settings screen, which lists the
     * notifications of each site.
     */
    fun showMyChaynsNotificationsDialog(siteId: String, locationId: String?) {
        // Without an activity, nothing is started.
        val activity = webView?.activity ?: return
        activity.startActivity(Intent(activity, NewPushPreferenceActivity::class.java))
    }

    private fun postMessageToTapp(message: String) {
        // Text that parses as JSON is re-serialized as it is, so {"a":1} stays an object. Text
        // that fails to parse is wrapped as a quoted JSON string, so the script always gets a
        // literal it can evaluate.
        val payload = try {
            JsonParser().parse(message).toString()
        } catch (e: JsonParseException) {
            JsonPrimitive(message).toString()
        }
        // The script is evaluated on the UI thread, and its result is ignored because the result
        // callback is null.
        webView?.activity?.runOnUiThread { webView.evaluateJavascript(String.format("window.postMessage(%s, '*')", payload), null) }
    }

    private fun showTimeDialog(selectedTime: Long, min: Long, max: Long, resetDate: Boolean, title: String, message: String, callback: Callback<Long>, period: Int) {
        if (webView?.activity == null) return
        // The Callback is adapted into a lambda, and period is passed on as the picker's minute
        // interval.
        SlitteTimePicker(webView.activity, selectedTime, { time -> callback.callback(time) }, resetDate, min, max, title, message, period)
    }

    private fun showDateDialog(selectedTime: Long, min: Long, max: Long, title: String, message: String, callback: Callback<Long>, period: Int) {
        if (webView?.activity == null) return
        // The date picker takes no resetDate flag; its chosen value reaches the callback through
        // the same lambda adaptation.
        SlitteDatePicker(webView.activity, selectedTime, { time -> callback.callback(time) }, min, max, title, message)
    }

    // maps chayns call ids to their handlers
    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            16 to ::showDialog,
            30 to ::handleDateTimePickerCall,
            109 to ::showSnackbar,
            113 to ::closeDialog,
            143 to ::showMyChaynsNotificationsDialog,
            184 to ::openDialogWebview,
            185 to ::closeDialogWebview,
            248 to ::setDialogHidden,
            274 to ::requestRatingDialog
    )
}
