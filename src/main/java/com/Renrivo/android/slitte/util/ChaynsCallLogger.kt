/*
 * Adapts the ILogger interface to the shared Log class: each of the five level methods passes the
 * message and throwable straight through, reordering them so the throwable comes before the
 * message, and substitutes this class's own tag when the caller gives none.
 */
package com.Renrivo.android.slitte.util

import com.Renrivo.android.chayns.calls.data.ILogger
import com.renrivo.javaLogger.Log

class ChaynsCallLogger : ILogger {

    override fun e(tag: String?, message: String, throwable: Throwable?) {
        Log.e(tag ?: TAG, throwable, message)
    }

    override fun w(tag: String?, message: String, throwable: Throwable?) {
        Log.w(tag ?: TAG, throwable, message)
    }

    override fun i(tag: String?, message: String, throwable: Throwable?) {
        Log.i(tag ?: TAG, throwable, message)
    }

    override fun v(tag: String?, message: String, throwable: Throwable?) {
        Log.v(tag ?: TAG, throwable, message)
    }

    override fun d(tag: String?, message: String, throwable: Throwable?) {
        Log.d(tag ?: TAG, throwable, message)
    }

    companion object {
        private const val TAG = "ChaynsCallLogger"
    }
}
