/*
 * Stand-in for the entry object of the maker's document scanner library, which is not part of this
 * source tree and not served by any registry. The app hands it the logger it gives to all its
 * libraries (LoggingUtil); it only keeps it.
 */
package com.renrivo.documentscanner.domain

import com.renrivo.loggerInterface.LogInstance

object DocumentScannerUtilities {
    @JvmStatic
    var log: LogInstance? = null
        private set

    @JvmStatic
    fun setLogger(logger: LogInstance) {
        log = logger
    }
}
