package com.Renrivo.android.slitte.data.model.BeaconAction

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.network.NetworkHelper
import com.Renrivo.android.utils.thread.TaskExecutor
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * RequestUrl - Beacon action model class that calls a URL when the beacon is found; the server
 * gets the beacon id.
 */
class RequestUrl : BeaconAction() {

    @SerializedName("url")
    var url: String? = null
        private set

    /**
     * Posts {"beaconId": ...} to url in the background; the answer is not used.
     */
    fun execute(beaconId: String?) {
        val target = url
        val context = SlitteApp.getAppContext()
        if (target.isNullOrEmpty() || context == null) return
        val body = Gson().toJson(mapOf("beaconId" to beaconId))
        TaskExecutor.executeAsynchronous(Runnable { NetworkHelper.POST(target, body, context) })
    }
}
