/*
 * Logs a warning with the web dialog URL, the custom domain and the parsed URL when a custom
 * domain holds more than a bare domain.
 */
package com.Renrivo.android.slitte.web.call

import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.net.URL

internal fun warnWrongCustomDomain(webDialogUrl: String, customDomain: String, cUrl: URL) {
    // The exception is only attached to the log entry and is never thrown.
    Log.w(
        ChaynsUIActionFactory.TAG,
        IllegalArgumentException("CustomDomain should only be domain"),
        "Wrong custom domain",
        LogData()
            .add("webViewUrl", webDialogUrl)
            .add("customDomain", customDomain)
            .add("cUrl", cUrl)
    )
}
