package com.Renrivo.android.slitte.utils.callbacks

/**
 * Delivers one value, for example a location or a value the web view registered a callback for.
 */
fun interface IValueCallback<T> {
    fun callback(value: T)
}
