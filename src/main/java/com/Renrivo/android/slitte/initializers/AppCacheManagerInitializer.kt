/*
 * Hands androidx.startup the shared AppCacheManager instance for the given context.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context

import androidx.startup.Initializer

import com.Renrivo.android.slitte.manager.AppCacheManager

class AppCacheManagerInitializer : Initializer<AppCacheManager> {
	override fun create(context: Context): AppCacheManager {
		return AppCacheManager.getINSTANCE(context)
	}

	/**
	 * Listing SettingsManagerInitializer here makes the startup library run it before this
	 * initializer.
	 */
	override fun dependencies(): List<Class<out Initializer<*>>> {
		return listOf(SettingsManagerInitializer::class.java)
	}
}
