/*
 * Stand-in for the login SDK's Facebook part (SDK not served). It reads and clears the Facebook
 * access token of facebook-core. The Facebook login dialog itself (facebook-login, not on the
 * class path) is not part of it: a login without a current token answers null, as a cancel does.
 */
package com.Renrivo.android.sdk.login.facebook

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookSdk

class NewFacebookManager private constructor() {

    val isLoggedIn: Boolean
        get() = FacebookSdk.isInitialized() && AccessToken.isCurrentAccessTokenActive()

    val accessToken: String?
        get() = if (isLoggedIn) AccessToken.getCurrentAccessToken()?.token else null

    /** Answers the current token once it carries all permissions, else null. */
    fun login(activity: Activity?, callbackManager: CallbackManager?, permissions: List<String>?, callback: (String?) -> Unit) {
        val granted = if (isLoggedIn) AccessToken.getCurrentAccessToken()?.permissions.orEmpty() else emptySet()
        callback(if (granted.containsAll(permissions.orEmpty())) accessToken else null)
    }

    fun logout() {
        if (FacebookSdk.isInitialized()) AccessToken.setCurrentAccessToken(null)
    }

    fun clearInstance() {
        INSTANCE = null
    }

    companion object {
        private var INSTANCE: NewFacebookManager? = null

        @JvmStatic
        fun getINSTANCE(): NewFacebookManager = INSTANCE ?: NewFacebookManager().also { INSTANCE = it }
    }
}
