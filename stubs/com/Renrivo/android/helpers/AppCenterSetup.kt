/*
 * Stand-in for the Microsoft App Center SDK start (analytics and crash reports, started only after
 * the user granted data privacy consent). App Center is not served by any registry reachable here,
 * so starting it is replaced by a log line; nothing is collected or sent.
 */
package com.Renrivo.android.helpers

import android.app.Application
import com.renrivo.javaLogger.Log

fun setupAppCenterSdk(application: Application) {
    Log.i("AppCenter", "App Center SDK not available; analytics not started for ${application.packageName}")
}
