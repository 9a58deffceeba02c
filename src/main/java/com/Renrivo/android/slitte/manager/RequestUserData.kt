/*
 * Asks SlitteDataService to load user data by starting a data request intent, and does nothing
 * while LoginManager has no context.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.service.SlitteDataService

internal suspend fun LoginManager.requestUserData() {
    val context = LoginManager.context
    if (context != null) {
        val intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.User)
        context.startServiceIntent(intent)
    }
}
