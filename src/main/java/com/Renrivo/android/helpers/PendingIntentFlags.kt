package com.Renrivo.android.helpers

import android.app.PendingIntent
import android.os.Build

/**
 * Adds the mutability flag Android requires from S on (and accepts from M on) to [flags]: mutable
 * only when the receiver must fill in the intent, e.g. for a direct reply.
 */
fun getPendingIntentFlag(flags: Int, mutable: Boolean): Int {
    return when {
        mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
        mutable -> flags
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> flags or PendingIntent.FLAG_IMMUTABLE
        else -> flags
    }
}
