/*
 * Gets a location access token for a site before a code's POST request is sent. The request goes
 * out through sendPostRequest only when the token call returns code 200 and a non-empty token. In
 * any other case the code logs the response code and the scanned code, then shows a native error
 * dialog whose OK button dismisses it.
 */
package com.Renrivo.android.slitte.scanner.manager

import android.content.Intent

import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.qrscanner.ChaynsCode
import com.Renrivo.android.slitte.util.TextStrings
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

internal suspend fun QRCodeManager.preparePostRequestLoginCheck(siteId: String,
    result: Intent,
    chaynsCode: ChaynsCode) {

    // The pair holds the HTTP-style response code first and the token second, which may be null.
    val (first, second) = LoginManager.instance.getLocationAccessToken(siteId)
    val responseCode = first

    val locationAccessToken = second
    // Both checks must pass, so a 200 with an empty token still leads to the error dialog, and so
    // does a 401.
    if (responseCode == 200 && !locationAccessToken.isNullOrEmpty()) {
        sendPostRequest(result, chaynsCode, locationAccessToken)
    } else {
        Log.i("ExecuteQrEvent",
            "Could not execute in app.",
            LogData()
                .add("message", "Type Request. LocationAccessToken failed")
                .add("responseCode", responseCode)
                .add("code", chaynsCode.code))

        //Fehlerdialog
        NativeDialog.Builder(activity)
            .setMessage(TextStrings.QRScanner.resolveError)
            .addButton(TextStrings.General.ok) { dialog ->
                dialog.dismiss()
            }
            .build()
            .show()
    }
}
