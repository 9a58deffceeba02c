/*
 * Shows confirm dialogs through the shared WebDialogWrapper and reports which button was pressed
 * to an OnConfirmDialogResultCallback. One path builds a ConfirmDialog from plain texts; the other
 * passes a caller-supplied JSONObject after filling in missing keys. Both paths convert the raw
 * result the same way, with the companion's single Gson instance. If WebDialogWrapper.instance is
 * null, nothing is shown and the callback never fires.
 */
package com.Renrivo.android.helpers.webdialog

import android.app.Activity
import android.text.TextUtils
import com.Renrivo.android.helpers.webdialog.confirm.ConfirmButton
import com.Renrivo.android.helpers.webdialog.confirm.ConfirmDialog
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import org.json.JSONObject

class WebDialogUtil {
    companion object {
        fun createConfirmWebDialog(
            activity: Activity,
            title: String,
            message: String,
            btnOkText: String,
            btnCancelText: String?,
            callback: OnConfirmDialogResultCallback,
            qrCode: String?,
            onDialogLoaded: (() -> Unit)? = null
        ) {
            // Delegates with resetProminentDisclosureDialogShown set to true, so this overload
            // always clears the recorded disclosure state before showing the dialog.
            createConfirmWebDialog(
                activity,
                title,
                message,
                btnOkText,
                btnCancelText,
                true,
                callback,
                qrCode,
                onDialogLoaded
            )
        }

        fun createConfirmWebDialog(
            activity: Activity,
            title: String,
            message: String,
            btnOkText: String,
            btnCancelText: String?,
            resetProminentDisclosureDialogShown: Boolean,
            callback: OnConfirmDialogResultCallback,
            qrCode: String?,
            onDialogLoaded: (() -> Unit)? = null
        ) {
            // The OK button is always present and carries button type 1.
            var buttons = arrayOf(
                ConfirmButton(
                    btnOkText,
                    1
                )
            )

            // A cancel button of type 0 is added only for non-null, non-empty text. For example,
            // btnCancelText null gives [OK(1)], while "Cancel" gives [OK(1), Cancel(0)].
            if (!TextUtils.isEmpty(btnCancelText)) {
                buttons = buttons.plus(
                    ConfirmButton(
                        btnCancelText!!,
                        0
                    )
                )
            }

            val dialog = ConfirmDialog(title, message, buttons)
            // Forget which permission type's disclosure was already shown
            if (resetProminentDisclosureDialogShown)
                ProminentDisclosureUtil.resetActivePermissionTypeShown()

            // The callback is invoked only for a non-null result.
            WebDialogWrapper.instance?.let {
                it.createWebDialog(
                    activity,
                    { result ->
                        if (result != null) {
                            try {
                                // Serializes the untyped result to JSON and parses it back so that
                                // any shape the wrapper returns, such as a map, becomes a
                                // ConfirmDialog.Result.
                                val resultObject =
                                    gson.fromJson(
                                        gson.toJson(result),
                                        ConfirmDialog.Result::class.java
                                    )
                                callback.onResult(resultObject.buttonType)
                            } catch (ex: Exception) {
                                // A result that cannot be converted is logged, and the callback is
                                // not called.
                                Log.w(TAG, ex, "web dialog confirm result execption")
                            }
                        }
                    },
                    false,
                    false,
                    false, null,
                    dialog,
                    null,
                    qrCode,
                    onDialogLoaded
                )
            }
        }

        /**
         * Unlike the typed path, this neither resets disclosure state nor accepts an
         * onDialogLoaded hook, and the callback may be null.
         */
        fun createWebDialogJson(
            activity: Activity,
            jsonObject: JSONObject,
            callback: OnConfirmDialogResultCallback?,
            qrCode: String?
        ) {
            // Defaults are added only when the key is absent, so caller values win. The passed
            // jsonObject itself is modified.
            if (!jsonObject.has("tappIframeName"))
                jsonObject.put("tappIframeName", "")
            if (!jsonObject.has("callType"))
                jsonObject.put("callType", 191)

            WebDialogWrapper.instance?.let {
                it.createWebDialog(
                    activity,
                    { result ->
                        if (result != null) {
                            try {
                                val resultObject =
                                    gson.fromJson(
                                        gson.toJson(result),
                                        ConfirmDialog.Result::class.java
                                    )
                                // With a null callback, the result is still parsed and then
                                // discarded.
                                callback?.onResult(resultObject.buttonType)
                            } catch (ex: Exception) {
                                Log.w(TAG, ex, "web dialog confirm result execption")
                            }
                        }
                    },
                    false,
                    false,
                    false, null,
                    jsonObject,
                    null,
                    qrCode
                )
            }
        }

        internal val TAG = WebDialogUtil::class.java.simpleName
        /**
         * One Gson instance is shared by both result handlers.
         */
        internal val gson = Gson()
    }
}
