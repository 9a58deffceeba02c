/*
 * Models a beacon action that opens a site, optionally a tapp inside it with an extra query
 * string, and can hold it back until the infocenter page has loaded. openIfPossible gives up when
 * there is no activity, when a site view already exists or when the first tab is not selected. If
 * the infocenter DOM has never been ready, it stores a copy as the single pending action;
 * otherwise it clears the pending slot and calls open. openPendingLocation later opens that copy
 * only if it is at most 10000 ms old, and then clears the slot. Every read or write of the slot
 * takes the shared lock, and the slot only ever stores and hands out copies.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction

import android.os.Bundle
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.renrivo.javaLogger.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ChaynsLocation - Beacon action model class for Chayns location
 */
class ChaynsLocation : BeaconAction() {

    /**
     * ChaynsLocation - Id of the site to open
     */
    var siteId: String? = null
        private set

    /**
     * ChaynsLocation - Id of the tapp to open
     */
    var tappId: Int = 0
        private set

    /**
     * ChaynsLocation - Query parameter of the site to open
     */
    var queryParameter: String? = null
        private set

    /**
     * ChaynsLocation - epoch time stamp at creation
     */
    var creationTime: Long = System.currentTimeMillis()
        private set


    /**
     * Replaces any earlier pending action, so only the latest one is kept; the copy keeps the
     * original creationTime, so its age is counted from when the action was made.
     */
    private fun setPendingLocationAction() {
        synchronized(syncPendingOpenLocationAction) {
            ChaynsLocation.pendingOpenLocationAction = getCopy(this)
        }
    }


    fun openIfPossible() {
        val activity = SlitteActivity.getInstance()

        if (activity != null) {
            if (activity.isChaynsSiteViewCreated()) {
                Log.v(TAG, "chayns site view already created, don't switch to other location")
                return
            } else if (!SlitteActivity.isFirstTabSelected()) {
                Log.v(TAG, "don't open location, because first tab is not selected")
                return
            }
        } else {
            return
        }

        // A site cannot be opened before the infocenter DOM has been ready once, so the action is
        // parked for openPendingLocation to pick up.
        if (!ChaynsWebView.getInfocenterDomWasOnceReady()) {
            setPendingLocationAction()
            return
        }
        // Clearing here stops an older parked action from being opened later on top of this one.
        removePendingLocationAction()

        open()
    }


    fun open() {

        // this action requires the site id
        if (siteId.isNullOrEmpty()) {
            return
        }

        val bundle = Bundle()

        var integrationUrl: String? = "https://portal.example/" + siteId

        // A tappId of zero or less leaves out the tapp path, and TAPP_ID is then not put into the
        // bundle either.
        if (tappId > 0) {
            integrationUrl += "/tapp/index/" + tappId
        }

        if (!queryParameter.isNullOrEmpty()) {
            integrationUrl += queryParameter
            bundle.putString("TAPP_ADDITIONAL_PARAM", queryParameter)
        } else {
            bundle.putString("TAPP_ADDITIONAL_PARAM", null)
        }

        bundle.putString("INTENT_SITEID", siteId)

        if (tappId > 0) {
            bundle.putString("TAPP_ID", "" + tappId)
        }

        bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", false)
        bundle.putString("INTENT_EXTRA_TITLE", null)
        bundle.putString("TAPP_ID_URL", null)
        bundle.putString("INTENT_MAIN_COLOR", null)
        bundle.putString("INTENT_EXTRA_URL_EXTERN", integrationUrl)
        bundle.putBoolean("INTENT_NOPUSHNOTIFICATION", false)

        val activity = SlitteActivity.getInstance()

        if( activity != null ) {
            // Builds a new scope with no parent job, so the task on the main thread is not tied to
            // any lifecycle.
            CoroutineScope(Dispatchers.Main).launch(block = OpenLocationTask(bundle, activity, this@ChaynsLocation ))
        }
    }




    companion object {

        /**
         * ChaynsLocation - TAG for tobitLogging
         */
        const val TAG = "ChaynsLocation"

        /**
         * ChaynsLocation - pending location object to switch location, if location isn't loaded, yet
         */
        private var pendingOpenLocationAction: ChaynsLocation? = null

        /**
         * ChaynsLocation - synchronize current pending location
         */
        private val syncPendingOpenLocationAction = Any()


        /**
         * Copies siteId, tappId, queryParameter and creationTime; type keeps its default.
         */
        private fun getCopy(other: ChaynsLocation): ChaynsLocation {
            val otherCopy = ChaynsLocation()
            otherCopy.siteId = other.siteId
            otherCopy.tappId = other.tappId
            otherCopy.queryParameter = other.queryParameter
            otherCopy.creationTime = other.creationTime
            return otherCopy
        }



        fun openPendingLocation() {

            try {
                val copy = getPendingLocationActionCopy()
                if (copy != null) {
                    val currentTime = System.currentTimeMillis()
                    // Example: an action created at t and picked up at t+12000 is too old, so it
                    // is dropped without being opened.
                    if (currentTime - copy.creationTime <= 10000) {
                        copy.openIfPossible()
                    }
                    // The slot is cleared after the attempt, whether or not the location was
                    // opened.
                    removePendingLocationAction()
                }
            } catch (e: java.lang.Exception) {
                Log.w(TAG, e, "Beacon - open pending location error")
                removePendingLocationAction()
            }
        }


        private fun getPendingLocationActionCopy(): ChaynsLocation? {
            synchronized(syncPendingOpenLocationAction) {
                return if (pendingOpenLocationAction == null) null else getCopy(pendingOpenLocationAction!!)
            }
        }

        private fun removePendingLocationAction() {
            synchronized(syncPendingOpenLocationAction) {
                pendingOpenLocationAction = null
            }
        }
    }
}
