package com.Renrivo.android.slitte.privatechaynsspace.models

/**
 * Receives transfer progress; bytes is the count moved since the last call.
 */
interface ProgressListener {
    fun updateProgress(bytes: Long)
}
