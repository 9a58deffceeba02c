/*
 * Logs the outcome of an Amazon logout, at verbose level on success and as an error carrying the
 * AuthError on failure, and does nothing else.
 */
package com.Renrivo.android.slitte.manager

import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.renrivo.javaLogger.Log

internal class AmazonLogoutListener : Listener<Void?, AuthError> {
    override fun onSuccess(response: Void?) {
        Log.v(LoginManager.TAG, "amazon_logout succeed")
    }

    override fun onError(authError: AuthError) {
        Log.e(LoginManager.TAG, authError, "amazon_logout failed")
    }
}
