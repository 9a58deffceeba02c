/*
 * Sets the app context and starts the data service, then returns the SettingsManager instance.
 * Meanwhile a background coroutine records whether the app is in the foreground and asks the data
 * service for the current settings.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context

import androidx.startup.Initializer

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.widgets.ForegroundCheckTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsManagerInitializer : Initializer<SettingsManager>{

	override fun create(context: Context): SettingsManager {
		// The app context is stored before the data service and the settings manager are created.
		SlitteApp.setAppContext(context)

		SlitteDataService.initialize(context)

		// The coroutine runs on Dispatchers.Default and is not awaited, so create returns before
		// the foreground check or the settings request finishes.
		CoroutineScope(Dispatchers.Default).launch {
			// initialize the app foreground flag to have a valid value immediately
			ForegroundCheckTask().executeTask(context, Callback<Boolean> { foreground ->
				SlitteApp.setAppForeground(foreground)
			})

			// request the current settings from the data service
			context.startServiceIntent(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings))
		}

		return SettingsManager.getINSTANCE(context)
	}

	/**
	 * TextStringsInitializer runs first, and every other initializer shown here depends on this
	 * one.
	 */
	override fun dependencies(): List<Class<out Initializer<*>>> {
		return listOf(TextStringsInitializer::class.java)
	}
}
