/*
 * Handles a scanned code that points to a site, as an extension on QRCodeManager that works
 * through its activity. If the code's site is the one the app already shows, the activity selects
 * its first tapp. Otherwise the code fills a Bundle with the scanned site's URL, title, auto-login
 * flag, color mode, site id, raw code and flags that force the location and prevent switching. It
 * then hands that Bundle to the activity to open a new site view.
 */
package com.Renrivo.android.slitte.scanner.manager

import android.os.Bundle
import android.text.TextUtils

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.qrscanner.ChaynsCode
import com.Renrivo.android.slitte.qrscanner.LocationAutoLoginHelper
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import kotlinx.coroutines.Dispatchers

internal suspend fun QRCodeManager.executeQrCodeSite(chaynsCode: ChaynsCode) {
    Log.i("ExecuteQrEvent", "Execute in app.", LogData()
        .add("message", "ExecuteQrCode. SITE"))
    // The match ignores case, so a scanned "ABC-12" counts as the current site "abc-12".
    if (chaynsCode.siteId.equals(SlitteApp.siteID, ignoreCase = true)) {
        activity.selectFirstTapp()
    } else {
        val url = "https://chayns.net/${chaynsCode.siteId}"
        val color = chaynsCode.locationInfo?.color

        val bundle = Bundle()
        bundle.putString("INTENT_EXTRA_URL_EXTERN", url)
        bundle.putString("INTENT_EXTRA_TITLE", chaynsCode.locationInfo?.locationName)
        // The auto-login flag depends on both the activity and the scanned site id.
        bundle.putBoolean("INTENT_LOGIN",
            LocationAutoLoginHelper.shouldAutoLogin(activity, chaynsCode.siteId))
        bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
        bundle.putString("INTENT_COLOR_MODE", chaynsCode.locationInfo?.colorMode.toString())
        bundle.putString("INTENT_SITEID", chaynsCode.siteId)
        bundle.putString("SITE_TAPP_QRCODE", chaynsCode.code)
        bundle.putBoolean("BUNDLE_PREVENT_SWITCH", true)

        //Use MainColor from the Scanned Site to prevent switch back to old color
        if (color != null && !TextUtils.isEmpty(color)) {
            // Adds the "#" prefix when it is missing, so "ff0000" becomes "#ff0000" and "#ff0000"
            // stays as it is.
            bundle.putString("INTENT_MAIN_COLOR",
                if (!color.contains("#")) "#$color" else color)
        }
        Dispatchers.Main.run { activity.createChaynsSiteView(bundle) }
    }
}
