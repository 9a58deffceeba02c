package com.Renrivo.android.interfaces

/**
 * Called only when the requested permissions were granted; a refusal calls nothing.
 */
fun interface PermissionSuccessCallback {
    fun onSuccess()
}
