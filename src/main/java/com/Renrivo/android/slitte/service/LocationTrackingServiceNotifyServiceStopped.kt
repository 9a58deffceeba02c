package com.Renrivo.android.slitte.service

import com.Renrivo.android.slitte.service.LocationTrackingService.LoggedOutException
import com.renrivo.javaLogger.Log

suspend fun LocationTrackingService.notifyServiceStopped() {
            try {
                // Unlike the other handlers, a logout is ignored here and does not call
                // stopService.
                onEvent("Location tracking service stopped.")
            } catch (e: LoggedOutException) {
                // ignored
            } catch (e: Exception) {
                Log.e(LocationTrackingService.TAG, e, "Unexpected exception in onEvent")
            }
        }
