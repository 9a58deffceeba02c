package com.Renrivo.android.slitte

import com.Renrivo.android.helpers.NetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Run this task in onConfigurationChanged to check the internet connection again with a ping on the IO dispatcher.
 */
class SlitteActivityConfigurationChangeTask {
    suspend operator fun invoke() {
        // Ping with a count of 2 on the IO dispatcher so the blocking network call stays off the
        // main thread.
        withContext(Dispatchers.IO) { NetworkUtils.ping(2) }
    }
}
