/*
 * Forwards a single location fix to the service's onNewLocation and turns any exception it throws
 * into a log entry, so nothing escapes to the caller.
 */
package com.Renrivo.android.slitte.service

import android.location.Location
import com.Renrivo.android.slitte.service.LocationTrackingService.LoggedOutException
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

suspend fun LocationTrackingService.handleLocationChanged(lastLocation: Location) {
                try {
                    onNewLocation(lastLocation)
                } catch (e: IllegalStateException) {
                    // The current tracking params are serialized into the log data, so the entry
                    // shows which settings were in effect when the state check failed.
                    Log.e(
                        LocationTrackingService.TAG,
                        e,
                        "Invalid settings state",
                        LogData().add("settings", Gson().toJson(params))
                    )
                } catch (e: LoggedOutException) {
                    Log.w(LocationTrackingService.TAG, e, "User logged out while LocationTrackingService was running")
                    // Logout is the only caught case that stops the service; the other two only
                    // log and let tracking continue.
                    stopService()
                } catch (e: Exception) {
                    Log.e(LocationTrackingService.TAG, e, "Unexpected exception in onNewLocation")
                }
            }
