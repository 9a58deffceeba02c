package com.Renrivo.android.interfaces

/**
 * Result of a permission request. Implementations override either onGranted/onDenied or
 * onPermissionResult; the defaults route the one form to the other.
 */
interface PermissionCallback {
    fun onGranted() = onPermissionResult(true)

    fun onDenied() = onPermissionResult(false)

    fun onPermissionResult(granted: Boolean) {}
}

/**
 * Builds a PermissionCallback from a lambda that gets the result as a Boolean.
 */
fun PermissionCallback(onResult: (granted: Boolean) -> Unit): PermissionCallback =
    object : PermissionCallback {
        override fun onPermissionResult(granted: Boolean) = onResult(granted)
    }
