package com.Renrivo.android.slitte.web

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall

/** A web view that takes the results of the app's code scanner (QR codes, chayns codes). */
interface ChaynsCodesWebView {
    val chaynsWebView: IChaynsWebView

    fun fireQRCodeResult(result: Any?, geoLocation: RequestGeoLocationCall.GeoLocation? = null, addJSONParam: Any? = null)
}
