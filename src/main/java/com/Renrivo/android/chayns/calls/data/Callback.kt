package com.Renrivo.android.chayns.calls.data

/**
 * Hands one result back to whoever started an action, for example a call factory answering a
 * web page. Java callers implement it as an anonymous class, Kotlin callers as `Callback { }`.
 */
fun interface Callback<T> {
    fun callback(value: T)
}
