/*
 * Pushes the current web token to reachable watches that advertise the login capability. It
 * returns early when Google Play services are missing or when neither of two watch companion
 * packages is installed, and the package version lookups act as those installation checks. The
 * version strings and the Play services version are collected only for the error log. The
 * capability query and the sends run on a new thread because Tasks.await blocks.
 */
package com.Renrivo.android.slitte.manager

import android.content.Context
import com.Renrivo.android.slitte.SlitteApp
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.Wearable
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

/**
 * This class handles the login of the Wearos app.
 */
object WearManager {
    private val TAG: String = WearManager::class.java.simpleName

    private const val loginCapabilityInfoName = "remote_chayns_login_watch"
    private const val loginCapabilityInfoPath = "/remote_chayns_login_watch"


    fun updateWearLogin(context: Context) {
        if (!SlitteApp.isGooglePlayServicesAvailable()) return

        // "-1" stays in the log data whenever a package or version lookup fails.
        var versionNumberWearOs = "-1"
        var versionNumberWatchManager = "-1"
        var gps = -1

        var wearOsFound = true
        var samsungFound = true
        try {
            versionNumberWearOs = SlitteApp.appContext!!.packageManager.
            getPackageInfo("com.google.android.wearable.app", 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, e, "No WearOS by Google found")
            wearOsFound = false
        }

        try {
            versionNumberWatchManager = SlitteApp.appContext!!.packageManager.
            getPackageInfo("com.samsung.android.waterplugin", 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, e, "No WatchManager by Samsung found")
            samsungFound = false
        }

        // Example: with one companion package installed the method goes on; with neither it
        // returns before any watch is contacted.
        if (!wearOsFound && !samsungFound) return

        try {
            gps = SlitteApp.googlePlayServiceVersion
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "Failed to get googlePlayServiceVersion for update")
        }

        // An expired token is never sent; the message then goes out with a null payload.
        val webToken: String? = if (LoginManager.getInstance().isWebTokenExpired) {
            null
        } else {
            LoginManager.getInstance().webToken
        }

        Thread {
            try {
                // FILTER_REACHABLE limits the result to nodes reachable at this moment.
                val capabilityInfo: CapabilityInfo = Tasks.await(
                    Wearable.getCapabilityClient(context).getCapability(loginCapabilityInfoName, CapabilityClient.FILTER_REACHABLE)
                )
                if (capabilityInfo.nodes != null && capabilityInfo.nodes!!.isNotEmpty()) {
                    // One message per node on loginCapabilityInfoPath; each send runs on its own
                    // and its result is not waited for.
                    for (deviceNode in capabilityInfo.nodes) {
                        val wearableID = deviceNode.id
                        val sendTaskWear = Wearable.getMessageClient(context).sendMessage(
                            wearableID, loginCapabilityInfoPath, webToken?.encodeToByteArray()
                        )
                        sendTaskWear.addOnSuccessListener { }
                        sendTaskWear.addOnFailureListener  { }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                // The Play services version and both package versions are attached to help
                // diagnose the failure.
                Log.e(
                    TAG,
                    exception,
                    "Update WearLogin failed",
                    LogData().add("gps", gps).add("wearOS", versionNumberWearOs).add("watchManager", versionNumberWatchManager)
                )
            }
        }.start()
    }
}
