/*
 * Watches the WebView of a Google OAuth2 dialog. When a navigation has an invalid URL or a code or
 * error query parameter, the dialog is dismissed. When a page finishes with a code, the code is
 * stored on the LoginManager and sent off in an asynchronous token request whose result goes to
 * GoogleTokenCallback.
 */
package com.Renrivo.android.slitte.manager

import android.app.Dialog
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.Renrivo.android.helpers.OkHttpClientHelper
import com.Renrivo.android.slitte.manager.Google.GoogleData
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class GoogleAuthWebViewClient(
    private val authDialog: Dialog,
    private val manager: LoginManager
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (!URLUtil.isValidUrl(request.url.toString()) || !TextUtils.isEmpty(request.url.getQueryParameter("code")) || !TextUtils.isEmpty(request.url.getQueryParameter("error"))) {
            authDialog.dismiss()
        }

        // Returning false lets the WebView load every URL itself, so this override only closes the
        // dialog.
        return false
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (url.contains("code=")) {
            manager.oAuth2Code = Uri.parse(url).getQueryParameter("code")
        } else if (url.contains("error=")) {
            Log.w(LoginManager.TAG, "Google OAuth2 login failed", LogData().add("url", url))
        }

        // This checks the stored code, not only this URL, so a code kept from an earlier page also
        // lets the request go ahead.
        if (TextUtils.isEmpty(manager.oAuth2Code)) {
            return
        }

        val client = OkHttpClientHelper.getCertificateClient()
        // post() replaces the earlier head(), so the call goes out as a POST with an empty body to
        // the token URL built from the code.
        client.newCall(
            Request.Builder()
                .url(GoogleData.getTokenUrl(manager.oAuth2Code!!))
                .head()
                .post(ByteArray(0).toRequestBody())
                .build()
        ).enqueue(GoogleTokenCallback(manager))
    }
}
