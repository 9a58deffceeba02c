/*
 * Starts an InvalidateChaynsTokenJob with the stored context and hands it the long and the short
 * token in that order, with each null replaced by an empty string.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.task.InvalidateChaynsTokenJob
import com.Renrivo.android.slitte.task.invalidateTokens

internal suspend fun LoginManager.invalidateChaynsTokens(onlyFB: Boolean, chaynsLongToken: String?, chaynsShortToken: String?) {
    val job = InvalidateChaynsTokenJob(LoginManager.context!!, onlyFB)
    job.invalidateTokens(arrayOf(
        chaynsLongToken ?: "",
        chaynsShortToken ?: ""
    ))
}
