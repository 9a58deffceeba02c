package com.Renrivo.android.slitte.data.model.BeaconAction

import android.os.Bundle
import com.Renrivo.android.slitte.SlitteActivity
import com.renrivo.javaLogger.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the site of a beacon's chayns location in the activity's site view; launched on the main
 * dispatcher. Nothing happens if the activity is finishing meanwhile.
 */
class OpenLocationTask(
    private val bundle: Bundle,
    private val activity: SlitteActivity,
    private val location: ChaynsLocation
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (activity.isFinishing) return
        Log.v(ChaynsLocation.TAG, "open location " + location.siteId)
        activity.createChaynsSiteView(bundle)
    }
}
