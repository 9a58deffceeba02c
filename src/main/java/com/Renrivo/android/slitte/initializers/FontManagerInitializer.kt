/*
 * Registers FontManager with androidx.startup and runs it only after SettingsManagerInitializer.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context

import androidx.startup.Initializer

import com.Renrivo.android.slitte.manager.FontManager

class FontManagerInitializer : Initializer<FontManager> {
	override fun create(context: Context): FontManager {
		// initialize receives the context before getINSTANCE is read, so the instance returned is
		// already set up.
		FontManager.initialize(context)
		return FontManager.getINSTANCE()
	}

	override fun dependencies(): List<Class<out Initializer<*>>> {
		return listOf(SettingsManagerInitializer::class.java)
	}
}
