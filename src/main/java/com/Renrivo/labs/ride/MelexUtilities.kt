package com.renrivo.labs.ride

import com.renrivo.loggerInterface.LogInstance

/**
 * Holds the logger the app hands to the ride library (LoggingUtil); null until set, so the
 * library logs with `log?.`.
 */
object MelexUtilities {
    @JvmStatic
    var log: LogInstance? = null
        private set

    @JvmStatic
    fun setLogger(logger: LogInstance) {
        log = logger
    }
}
