package com.Renrivo.android.chayns.calls.data

/** Logging used by the call interface. */
interface ILogger {
    fun e(tag: String?, message: String, throwable: Throwable? = null)
    fun w(tag: String?, message: String, throwable: Throwable? = null)
    fun i(tag: String?, message: String, throwable: Throwable? = null)
    fun v(tag: String?, message: String, throwable: Throwable? = null)
    fun d(tag: String?, message: String, throwable: Throwable? = null)

    companion object
}
