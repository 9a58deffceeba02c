/*
 * Runs ShowHideErrorHeaderPing on the IO dispatcher and suspends until it finishes.
 */
package com.Renrivo.android.slitte

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShowHideErrorHeaderIo {
    suspend fun execute() {
        withContext(Dispatchers.IO) {
            ShowHideErrorHeaderPing().execute()
        }
    }
}
