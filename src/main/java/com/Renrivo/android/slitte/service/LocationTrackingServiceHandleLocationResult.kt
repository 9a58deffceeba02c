/*
 * Takes a batch of location updates and passes only its most recent fix to onNewLocation. Failures
 * are handled the same way as in handleLocationChanged: settings errors and unexpected exceptions
 * are logged, and a logout stops the service.
 */
package com.Renrivo.android.slitte.service

import com.Renrivo.android.slitte.service.LocationTrackingService.LoggedOutException
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

suspend fun LocationTrackingService.handleLocationResult(locationResult: LocationResult) {
                    try {
                        // A result whose lastLocation is null is skipped silently, with no call to
                        // onNewLocation and nothing logged.
                        locationResult.lastLocation?.let { onNewLocation(it) }
                    } catch (e: IllegalStateException) {
                        Log.e(
                            LocationTrackingService.TAG,
                            e,
                            "Invalid settings state",
                            LogData().add("settings", Gson().toJson(params))
                        )
                    } catch (e: LoggedOutException) {
                        Log.w(LocationTrackingService.TAG, e, "User logged out while LocationTrackingService was running")
                        stopService()
                    } catch (e: Exception) {
                        Log.e(LocationTrackingService.TAG, e, "Unexpected exception in onNewLocation")
                    }
                }
