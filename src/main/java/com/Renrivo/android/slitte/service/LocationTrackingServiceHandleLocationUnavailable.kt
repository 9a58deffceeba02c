/*
 * Reports lost location availability as an event string through onEvent. A logout raised while
 * reporting stops the service, and any other exception is only logged.
 */
package com.Renrivo.android.slitte.service

import com.Renrivo.android.slitte.service.LocationTrackingService.LoggedOutException
import com.renrivo.javaLogger.Log

suspend fun LocationTrackingService.handleLocationUnavailable() {
                try {
                    onEvent("Location information unavailable.")
                } catch (e: LoggedOutException) {
                    Log.w(LocationTrackingService.TAG, e, "User logged out while LocationTrackingService was running")
                    stopService()
                } catch (e: Exception) {
                    Log.e(LocationTrackingService.TAG, e, "Unexpected exception in onEvent")
                }
            }
