package com.Renrivo.android.extensions

import android.content.Context
import android.content.Intent
import com.renrivo.javaLogger.Log

/**
 * Starts the service the intent names. From Android O on, a start while the app is in the
 * background is refused by the system; that refusal is logged and the request dropped.
 */
fun Context.startServiceIntent(intent: Intent) {
    try {
        startService(intent)
    } catch (e: IllegalStateException) {
        Log.w("ContextExtension", e, "startServiceIntent: service start not allowed (${intent.component?.className})")
    } catch (e: SecurityException) {
        Log.e("ContextExtension", e, "startServiceIntent: no permission to start ${intent.component?.className}")
    }
}
