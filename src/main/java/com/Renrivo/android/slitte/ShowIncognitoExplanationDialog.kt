/*
 * Suspends until a single-button confirm dialog with the incognito explanation text is closed. Its
 * onResult callback records that the explanation was shown.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal suspend fun SlitteActivity.showIncognitoExplanationDialog() {
    // The coroutine resumes only when WebDialogUtil invokes the final lambda. If it never does,
    // the caller stays suspended until it is cancelled.
    suspendCancellableCoroutine { continuation ->
        WebDialogUtil.createConfirmWebDialog(
            this,
            "",
            TextStrings.General.getIncognitoExplanationText(),
            TextStrings.General.getOk(),
            null,
            object : OnConfirmDialogResultCallback {
                // The flag is stored whatever requestCode is passed, and this is separate from the
                // resume, which happens in the final lambda.
                override fun onResult(requestCode: Int) {
                    Preferences.setPreference(
                        this@showIncognitoExplanationDialog,
                        "PREF_WAS_INCOGNITO_EXPLANATION_SHOWN",
                        true
                    )
                }
            },
            null,
            { continuation.resume(Unit) },
        )
    }
}
