/*
 * Calls NetworkUtils.ping with argument 5 from a suspending function.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.helpers.NetworkUtils

class AppForegroundPing {
    suspend fun execute() {
        NetworkUtils.ping(5)
    }
}
