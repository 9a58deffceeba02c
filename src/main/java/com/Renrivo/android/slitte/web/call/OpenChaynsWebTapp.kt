/*
 * Builds the launch extras for a site view and starts it on the main thread. When a site id is
 * known, or no custom domain is given, it starts the view directly with startSiteActivity.
 * Otherwise SlitteURLHelper.isChaynsSite resolves the custom domain in a callback, and the site id
 * is read from the returned link. The URL and the site-dependent extras are then rebuilt and the
 * view is started with startSiteActivityFromLogin. The caller's url holder is overwritten during
 * resolution.
 */
package com.Renrivo.android.slitte.web.call

import android.net.Uri
import android.os.Bundle
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.qrscanner.LocationAutoLoginHelper
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun openChaynsWebTapp(
    siteId: String?,
    checkedCustomDomain: String?,
    url: Ref.ObjectRef<String>,
    param: String?,
    titleArg: Ref.ObjectRef<String>,
    colorArg: Ref.ObjectRef<String>,
    colorMode: Int,
    noPushCheck: Boolean,
    login: Boolean?,
    factory: ChaynsUIActionFactory,
    tappIdUrl: String?,
    paramArg: Ref.ObjectRef<String>,
    forceUrl: Ref.BooleanRef
) {
    val extras = Bundle().apply {
        putString("INTENT_EXTRA_URL_EXTERN", SlitteURLHelper.checkAndCorrectUrl(url.element, param))
        putString("INTENT_EXTRA_TITLE", titleArg.element)
        putString("INTENT_MAIN_COLOR", colorArg.element)
        putString("INTENT_COLOR_MODE", colorMode.toString())
        putString("INTENT_SITEID", siteId)
        putBoolean("INTENT_NOPUSHNOTIFICATION", noPushCheck)
        // An explicit login value wins; only null falls back to shouldAutoLogin, which here may be
        // given a null siteId.
        val autoLogin = login ?: LocationAutoLoginHelper
            .shouldAutoLogin(factory.webView.activity, siteId)
        putBoolean("INTENT_LOGIN", autoLogin)
        putString("TAPP_ID_URL", tappIdUrl)
        putString("TAPP_ADDITIONAL_PARAM", paramArg.element)
        putBoolean("BUNDLE_FORCE_SELECT_LOCATION", forceUrl.element)
        putString("BUNDLE_CUSTOM_DOMAIN", checkedCustomDomain)
    }

    // If both siteId and checkedCustomDomain are null, this still takes the direct path, with null
    // site id and null domain extras.
    if (siteId != null || checkedCustomDomain == null) {
        withContext(Dispatchers.Main) {
            startSiteActivity(factory, extras)
        }
    } else {
        // Without a site id, resolve it from the custom domain first
        SlitteURLHelper.isChaynsSite(checkedCustomDomain) { s ->
            if (s.lowercase(Locale.ROOT).startsWith("chayns-6002108989://") && SlitteActivity.getInstance() != null) {
                val uri = Uri.parse(s)
                val newSiteId = uri.getQueryParameter("siteId")
                // A link without a siteId query parameter ends silently, with no log and no
                // launch.
                if (newSiteId != null) {
                    // This is a fresh scope not tied to the caller, so openChaynsWebTapp can
                    // return before the view is started.
                    CoroutineScope(Dispatchers.IO).launch {
                        url.element = "https://chayns.net/$newSiteId"
                        if (tappIdUrl != null) {
                            url.element += tappIdUrl
                        }

                        // Only the site-dependent entries are replaced; title, colors,
                        // BUNDLE_CUSTOM_DOMAIN and the rest keep their first values.
                        extras.putString("INTENT_SITEID", newSiteId)
                        extras.putString(
                            "INTENT_EXTRA_URL_EXTERN",
                            SlitteURLHelper.checkAndCorrectUrl(url.element, param)
                        )
                        // This is recomputed because the first auto-login check ran with a null
                        // site id.
                        val autoLogin = login ?: LocationAutoLoginHelper
                            .shouldAutoLogin(factory.webView.activity, newSiteId)
                        extras.putBoolean("INTENT_LOGIN", autoLogin)

                        withContext(Dispatchers.Main) {
                            startSiteActivityFromLogin(factory, extras)
                        }
                    }
                }
            } else {
                Log.w(
                    ChaynsUIActionFactory.TAG,
                    "Could not resolve siteId for call 142",
                    LogData().add("checkedCustomDomain", checkedCustomDomain)
                )
            }
        }
    }
}
