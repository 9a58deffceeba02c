package com.Renrivo.android.slitte.web

import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactoryMyChaynsExtension

/** Where the hosting activity takes call results that need its views (snackbars, uploads). */
val IChaynsWebView.activityResult: BaseFragmentActivity.IActivityResult?
    get() = (activity as? BaseFragmentActivity)?.activityResult

/** Lets the page take codes the app scans (chayns codes API). */
fun IChaynsWebView.injectChaynsCodeAPI() {
    ChaynsCodesHelper.prepareCodesAPI(chaynsWebView.context, this)
}

/** Sends each location fix to the page's GEO_LOCATION callback until stopped. */
fun IChaynsWebView.startLiveGeoLocation() {
    isGPSScanning = true
    GPSManager.startLiveLocationData { location -> if (location != null) fireCallback(ChaynsWebViewCallback.GEO_LOCATION, location) }
}

fun IChaynsWebView.stopLiveGeoLocation() {
    isGPSScanning = false
    GPSManager.stopLiveLocationData()
}

/** Starts (or with enable false stops) the search for nearby app users. */
fun IChaynsWebView.startBleBeaconSearch(
    enable: Boolean, callback: Callback<FindBleAirdentifyCall.FindBleDevicesRetValue>?, filter: Int?, msg: String?
) {
    ChaynsBluetoothFactoryMyChaynsExtension.getInstance().startBleBeaconSearch(enable, callback, filter, activity, msg)
}

fun IChaynsWebView.getBleDevices(callback: Callback<GetBleDevicesCall.GetBleDevicesRetValue>, filter: Int?) {
    ChaynsBluetoothFactoryMyChaynsExtension.getInstance().getBleDevices(callback, filter, this)
}
