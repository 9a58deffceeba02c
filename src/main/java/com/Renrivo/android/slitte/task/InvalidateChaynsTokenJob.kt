package com.Renrivo.android.slitte.task

import android.content.Context
import java.lang.ref.WeakReference

/**
 * The logout's work: invalidates the tokens at the server, then ends the session and the Facebook
 * login (invalidateTokens). With onlyFB the session stays.
 */
class InvalidateChaynsTokenJob(context: Context, val onlyFB: Boolean) {
    val contextReference = WeakReference(context)

    companion object {
        val TAG: String = InvalidateChaynsTokenJob::class.java.name
    }
}
