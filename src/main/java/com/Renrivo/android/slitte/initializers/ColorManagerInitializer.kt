/*
 * Builds the app-wide ColorManager at startup from the saved theme color and mode. Test
 * preferences can override both, and it runs after SettingsManagerInitializer.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import android.graphics.Color

import androidx.startup.Initializer

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences

class ColorManagerInitializer : Initializer<ColorManager> {
	override fun create(context: Context): ColorManager {
		var themeColor = SettingsManager.getINSTANCE(context).themeColor
		if (themeColor == null) {
			// fall back to the color scheme configured in the resources
			themeColor = when (context.resources.getInteger(R.integer.colorsheme)) {
				4 -> "#0055A4"
				5 -> "#37913C"
				6 -> "#AC0000"
				7 -> "#836849"
				8 -> "#ff811a"
				9 -> "#5E4883"
				10 -> "#707FAF"
				11 -> "#009EE0"
				else -> "#6E6E6E"
			}
		}

		// A stored PREF_COLOR_TEST value replaces the parsed theme color, and Color.parseColor
		// throws IllegalArgumentException on a malformed color string.
		val parsedColor = Preferences.getPreference(context, "PREF_COLOR_TEST", Color.parseColor(themeColor))
		var colorScheme = SettingsManager.getINSTANCE(context).themeMode
		// The existence check keeps the saved mode when the test flag is unset, rather than
		// forcing LIGHT through the false default.
		if (Preferences.exists(context, "PREF_DARK_MODE_TEST")) {
			colorScheme = if (Preferences.getPreference(context, "PREF_DARK_MODE_TEST", false)) ColorManager.MODE.DARK else ColorManager.MODE.LIGHT
		}

		return ColorManager.initialize(parsedColor, colorScheme)
	}

	override fun dependencies(): List<Class<out Initializer<*>>> {
		return listOf(SettingsManagerInitializer::class.java)
	}
}
