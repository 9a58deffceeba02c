/*
 * When the service binds with no tracking params in memory, this restores the settings saved in
 * preferences as JSON. If the restored settings are enabled, it starts tracking again on the main
 * thread. Malformed stored JSON is logged with the raw value and otherwise ignored.
 */
package com.Renrivo.android.slitte.service

import com.Renrivo.android.chayns.calls.action.general.ProvideLocationTrackingCall
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LocationTrackingService.restoreTrackingOnBind() {
                // Both conditions are required: params already in memory are never overwritten,
                // and with no stored key there is nothing to restore.
                if (
                    params == null &&
                    Preferences.exists(applicationContext, "PREF_LOCATION_TRACKING_SETTINGS")
                ) {
                    try {
                        params = Gson().fromJson(
                            Preferences.getPreference(
                                applicationContext,
                                "PREF_LOCATION_TRACKING_SETTINGS",
                                ""
                            ),
                            ProvideLocationTrackingCall.TrackingParams::class.java
                        )

                        // Only enabled settings restart tracking. Disabled ones are still kept in
                        // params, so a later bind skips the restore entirely.
                        if (params!!.enabled) {
                            Log.i(
                                LocationTrackingService.TAG,
                                "Starting location tracking in onBind. It's likely the service has been incorrectly terminated before."
                            )

                            // startService runs on the main dispatcher, and this coroutine
                            // suspends until it returns.
                            withContext(Dispatchers.Main) { startService(params!!) }
                        }
                    } catch (e: JsonSyntaxException) {
                        // On malformed JSON the assignment never happens, so params stays null and
                        // the next bind tries again. The stored string is read a second time only
                        // to attach it to the warning.
                        Log.w(
                            LocationTrackingService.TAG,
                            e,
                            "Failed to parse location tracking settings from preferences",
                            LogData().add(
                                "value",
                                Preferences.getPreference(
                                    applicationContext,
                                    "PREF_LOCATION_TRACKING_SETTINGS",
                                    ""
                                )
                            )
                        )
                    }
                }
            }
