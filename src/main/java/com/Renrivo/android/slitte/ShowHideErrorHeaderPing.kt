/*
 * Calls NetworkUtils.ping with argument 2 from a suspending function.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.helpers.NetworkUtils

class ShowHideErrorHeaderPing {
    suspend fun execute() {
        NetworkUtils.ping(2)
    }
}
