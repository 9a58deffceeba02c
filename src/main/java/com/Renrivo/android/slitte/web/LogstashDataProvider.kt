/*
 * Builds a new log payload on each call, tagged with a login-dialog marker and the device
 * manufacturer only when isChaynsApp() is true and no user is logged in.
 */
package com.Renrivo.android.slitte.web

import android.os.Build
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.renrivo.loggerInterface.LogstashData

object LogstashDataProvider : () -> LogstashData {
    override fun invoke(): LogstashData {
        val logstashData = LogstashData()
        if (SlitteApp.isChaynsApp() && !LoginManager.getInstance().isLoggedIn) {
            logstashData.customText = "LOGIN_DIALOG"
            logstashData.add("Manufacturer", Build.MANUFACTURER)
        }
        return logstashData
    }
}
