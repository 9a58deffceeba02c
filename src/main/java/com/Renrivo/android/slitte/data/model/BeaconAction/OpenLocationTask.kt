package com.Renrivo.android.slitte.data.model.BeaconAction

import android.os.Bundle
import com.Renrivo.android.slitte.SlitteActivity
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import kotlinx.coroutines.CoroutineScope

/** The coroutine that opens a beacon's site ([bundle]) in the main screen's site view. */
@Suppress("FunctionName")
fun OpenLocationTask(bundle: Bundle, activity: SlitteActivity, location: ChaynsLocation): suspend CoroutineScope.() -> Unit = {
    Log.v("OpenLocationTask", "open beacon location", LogData().add("siteId", location.siteId))
    activity.createChaynsSiteView(bundle)
}
