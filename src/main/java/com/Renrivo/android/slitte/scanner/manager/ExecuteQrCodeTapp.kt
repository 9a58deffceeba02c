package com.Renrivo.android.slitte.scanner.manager

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.qrscanner.ChaynsCode
import com.Renrivo.android.slitte.qrscanner.LocationAutoLoginHelper
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

internal suspend fun QRCodeManager.executeQrCodeTapp(chaynsCode: ChaynsCode) {
    Log.i("ExecuteQrEvent", "Execute in app.", LogData()
        .add("message", "ExecuteQrCode. TAPP"))
    // Same site as the app (case-insensitive): the tapp is selected in place, no new view is
    // created.
    if (chaynsCode.siteId.equals(SlitteApp.siteID, ignoreCase = true)) {
        //Wenn im Chayns Container
        //Wenn eine Tapp vom selben Ort ist
        if (SlitteApp.isChaynsApp) {
            // Inside the Chayns container the tapp is selected by its id natively, passing the
            // code's URL parameters along.
            activity.onSelectTabEvent(
                OnSelectTapEvent(
                    chaynsCode.tappId, chaynsCode.urlParameter,
                    OnSelectTapEvent.TapEventType.TAPPID, false, false, false
                )
            )
        } else {
            //Nicht im Chayns Container, aber für denselben Ort. Deshalb wird per Javascript eine Tapp selektiert,
            // wenn man nicht schon auf der Tapp ist, wird man dadurch auf die dazugehörige Seite navigiert.
            activity.selectTappJavascript(chaynsCode.tappId, chaynsCode.urlParameter)
        }
    } else {
        // Foreign site outside the Chayns container: the raw scanned text goes to the system as a
        // VIEW intent, so another app handles it.
        if (!SlitteApp.isChaynsApp) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(chaynsCode.raw))
            activity.startActivity(intent)
        } else {
            //Eine Tapp, die nicht in der Slitte ist.
            //Wir wechseln auf eine neue WebView Instanz mit der gescannten Tapp
            val url = "https://chayns.net/${chaynsCode.siteId}/tapp/${chaynsCode.tappId}"
            // For siteId "A" and tappId 5 this gives ".../A/tapp/5/tapp/index/5", because it is
            // built on top of url.
            val tappIndexUrl = "$url/tapp/index/${chaynsCode.tappId}"

            val bundle = Bundle()
            bundle.putString("INTENT_EXTRA_URL_EXTERN", url)
            bundle.putString("TAPP_ID_URL", tappIndexUrl)
            bundle.putString("TAPP_ID", chaynsCode.tappId.toString())
            bundle.putString("TAPP_ADDITIONAL_PARAM", chaynsCode.urlParameter)
            bundle.putBoolean("INTENT_LOGIN",
                LocationAutoLoginHelper.shouldAutoLogin(activity, chaynsCode.siteId))
            bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
            bundle.putString("INTENT_EXTRA_TITLE", chaynsCode.locationInfo?.locationName)
            // With no location info this stores the text "null", not a missing value.
            bundle.putString("INTENT_COLOR_MODE", chaynsCode.locationInfo?.colorMode.toString())
            bundle.putString("INTENT_SITEID", chaynsCode.siteId)
            bundle.putString("SITE_TAPP_QRCODE", chaynsCode.code)
            bundle.putBoolean("BUNDLE_PREVENT_SWITCH", true)

            //Use MainColor from the Scanned Site to prevent switch back to old color
            val color = chaynsCode.locationInfo?.color
            if (color != null && !TextUtils.isEmpty(color)) {
                // A color without "#" gets one prepended; a null or empty color sets no main
                // color.
                bundle.putString("INTENT_MAIN_COLOR",
                    if (!color.contains("#")) "#$color" else color)
            }
            activity.createChaynsSiteView(bundle)
        }
    }
}
