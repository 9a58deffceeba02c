/*
 * Invalidates each given token, then logs out in order: unless onlyFB is set, the session and,
 * without Google Play services, the alternative push token; then Facebook; then local logout and
 * cached push data. All runs on the IO dispatcher, and an Exception in the outer block stops the
 * later steps and is only logged.
 */
package com.Renrivo.android.slitte.task

import com.Renrivo.android.sdk.login.facebook.NewFacebookManager
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.amazon.AmazonMessageJobBase
import com.Renrivo.android.slitte.manager.FacebookSDKManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.HuaweiMessageService
import com.renrivo.javaLogger.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InvalidateChaynsTokenJob.invalidateTokens(tokens: Array<String>) {
    withContext(Dispatchers.IO) {
        // Tokens go one at a time; invalidateToken swallows its own failures, so one bad token
        // does not stop the rest.
        for (token in tokens) {
            invalidateToken(token)
        }

        try {
            if (!onlyFB) {
                // If the context is gone or there is no session, !! throws and the outer catch
                // skips every later step.
                LoginManager.getInstance(contextReference.get()!!).tobitSession!!.logout()

                // Without Google Play services the push token of the alternative provider is removed
                try {
                    if (SettingsManager.getINSTANCE(contextReference.get()).isForceLogin && !SlitteApp.isGooglePlayServicesAvailable() && SlitteApp.isChaynsApp()) {
                        if (HuaweiMessageService.isHuaweiServicesAvailable()) {
                            HuaweiMessageService.deleteHuaweiToken()
                        } else if (AmazonMessageJobBase.isAmazonDevice()) {
                            AmazonMessageJobBase.deleteAmazonRegistrationId()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } catch (e: NoClassDefFoundError) {
                    e.printStackTrace()
                }

            }

            if (contextReference.get() != null && FacebookSDKManager.isInitialized()) {
                NewFacebookManager.getINSTANCE().logout()
            }

            LoginManager.getInstance().postLogout()
            MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas()
        } catch (e: Exception) {
            Log.e(InvalidateChaynsTokenJob.TAG, e, "facebook_logout failed")
        }
    }
}
