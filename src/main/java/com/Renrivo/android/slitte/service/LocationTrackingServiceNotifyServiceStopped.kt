/*
 * Sends a final stop event through onEvent. Unlike the other handlers, a LoggedOutException here
 * is swallowed without logging or calling stopService.
 */
package com.Renrivo.android.slitte.service

import com.Renrivo.android.slitte.service.LocationTrackingService.LoggedOutException
import com.renrivo.javaLogger.Log
import kotlin.coroutines.cancellation.CancellationException

suspend fun LocationTrackingService.notifyServiceStopped() {
            try {
                onEvent("Location tracking service stopped.")
            } catch (e: LoggedOutException) {
                // ignored
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch, so coroutine cancellation
                // still propagates instead of being logged as an error.
                throw e
            } catch (e: Exception) {
                Log.e(LocationTrackingService.TAG, e, "Unexpected exception in onEvent")
            }
        }
