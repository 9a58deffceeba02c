package com.Renrivo.android.slitte.manager

import android.content.Context
import android.graphics.Typeface

/**
 * The typefaces of the app's own texts (menu entries and titles). The app uses the system
 * sans-serif family; FontManagerInitializer calls initialize at process start.
 */
class FontManager private constructor() {

	companion object {
		@Volatile
		private var INSTANCE: FontManager? = null

		/** Regular text; the platform default until initialize has run. */
		var NORMAL: Typeface = Typeface.DEFAULT
			private set

		/** Bold text, e.g. the selected menu entry. */
		var BOLD: Typeface = Typeface.DEFAULT_BOLD
			private set

		@Suppress("UNUSED_PARAMETER")
		@Synchronized
		@JvmStatic
		fun initialize(context: Context) {
			if (INSTANCE != null) return
			NORMAL = Typeface.create("sans-serif", Typeface.NORMAL)
			BOLD = Typeface.create("sans-serif", Typeface.BOLD)
			INSTANCE = FontManager()
		}

		/**
		 * Only valid after initialize.
		 */
		@JvmStatic
		fun getINSTANCE(): FontManager {
			return INSTANCE ?: throw IllegalStateException("FontManager.initialize(context) has not been called")
		}
	}
}
