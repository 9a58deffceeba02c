/*
 * Stand-in for the entry object of the chayns utilities library, which is not part of this
 * source tree and not served by any registry. The app hands it the logger it gives to all its
 * libraries (LoggingUtil), and the shared Preferences helper logs its failures through it.
 */
package com.Renrivo.android

import com.renrivo.loggerInterface.LogInstance

object ChaynsUtils {
    /** null until the app has set its logger; callers log with `log?.`. */
    @JvmStatic
    var log: LogInstance? = null
        private set

    @JvmStatic
    fun setLogger(logger: LogInstance) {
        log = logger
    }
}
