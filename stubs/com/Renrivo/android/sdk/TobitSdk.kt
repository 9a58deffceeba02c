/*
 * Stand-in for the maker's login SDK entry point (com.Renrivo.android.sdk, not served by any
 * registry). It only keeps the logger the app hands to its libraries.
 */
package com.Renrivo.android.sdk

import com.renrivo.loggerInterface.LogInstance

object TobitSdk {
    @JvmStatic
    var logger: LogInstance? = null
        private set

    @JvmStatic
    fun setLogger(logger: LogInstance) {
        this.logger = logger
    }
}
