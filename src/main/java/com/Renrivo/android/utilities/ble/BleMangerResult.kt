package com.renrivo.android.utilities.ble

/**
 * Outcome of an asynchronous BleManager request.
 */
interface BleMangerResult {
    fun onSuccess()

    fun onError(message: String, e: Exception? = null)
}
