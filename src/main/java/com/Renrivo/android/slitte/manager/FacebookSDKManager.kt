package com.Renrivo.android.slitte.manager

import com.facebook.FacebookSdk

/**
 * The state of the Facebook SDK; the Facebook login is only touched once the SDK is initialized.
 */
object FacebookSDKManager {
    @JvmStatic
    fun isInitialized(): Boolean = FacebookSdk.isInitialized()
}
