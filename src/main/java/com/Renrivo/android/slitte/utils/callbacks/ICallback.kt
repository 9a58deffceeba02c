package com.Renrivo.android.slitte.utils.callbacks

/**
 * Signals that something happened, without a value (a click, a closed toast, a finished refresh).
 */
fun interface ICallback {
    fun callback()
}
