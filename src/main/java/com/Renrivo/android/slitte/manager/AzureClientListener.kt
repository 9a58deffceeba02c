/*
 * Receives the result of creating a multiple-account MSAL client. On success it stores the
 * application on the LoginManager and reports true to the optional callback. On failure it logs
 * the exception and reports false.
 */
package com.Renrivo.android.slitte.manager

import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import com.renrivo.javaLogger.Log

internal class AzureClientListener(private val manager: LoginManager, private val callback: ((Boolean) -> Unit)?) : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {

    override fun onCreated(application: IMultipleAccountPublicClientApplication) {
        // The client is stored before the callback fires, so code run by the callback can already
        // use azureClientApp.
        manager.azureClientApp = application
        callback?.invoke(true)
    }

    override fun onError(ex: MsalException) {
        Log.e(LoginManager.TAG, ex, "Failed to create Azure SSO client")
        callback?.invoke(false)
    }
}
