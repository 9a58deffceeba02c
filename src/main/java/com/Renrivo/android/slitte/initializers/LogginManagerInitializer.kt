/*
 * Gives androidx.startup the shared LoggingManager instance for the context, and the library
 * creates it only after SettingsManagerInitializer has run.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context

import androidx.startup.Initializer

import com.Renrivo.android.slitte.manager.LoggingManager

class LogginManagerInitializer : Initializer<LoggingManager> {
    override fun create(context: Context): LoggingManager {
        return LoggingManager.getINSTANCE(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(SettingsManagerInitializer::class.java)
    }
}
