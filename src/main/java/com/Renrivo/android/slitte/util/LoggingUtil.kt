/*
 * Hands one logger instance to five external libraries and SDKs through their setLogger methods,
 * so all of them use the same instance.
 */
package com.Renrivo.android.slitte.util

import com.Renrivo.android.ChaynsUtils
import com.Renrivo.android.sdk.TobitSdk
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.documentscanner.domain.DocumentScannerUtilities
import com.renrivo.javaLogger.Log
import com.renrivo.labs.ride.MelexUtilities
import com.renrivo.loggerInterface.LogInstance

object LoggingUtil {

    fun addLoggerToExternalLibraries(logger: Log.LogInstance) {
        // The as cast throws ClassCastException if the instance is not a loggerInterface
        // LogInstance; after it Kotlin smart-casts logger, so the remaining setters receive it as
        // that type.
        TobitSdk.setLogger(logger as LogInstance)
        MelexUtilities.setLogger(logger)
        BleManager.setLogger(logger)
        DocumentScannerUtilities.setLogger(logger)
        ChaynsUtils.setLogger(logger)
    }
}
