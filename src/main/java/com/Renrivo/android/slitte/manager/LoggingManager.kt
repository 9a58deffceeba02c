package com.Renrivo.android.slitte.manager

import android.content.Context

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.javaLogger.Log
import com.renrivo.javaLogger.LogstashSettingsBase
import com.renrivo.javaLogger.OfflineLogDir
import com.renrivo.javaLogger.getStackTraceString
import com.renrivo.loggerInterface.LogData
import com.renrivo.utilities.logger.LogstashSettings

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Sets up the app's logging beyond logcat. The Tobit logger (info and above, with device and app
 * details) is switched on only with data privacy consent; apps that do not ask for consent have it
 * from the start.
 */
class LoggingManager private constructor(private val context: Context) {

	private var tobitLog: TobitLog? = null

	init {
		if (Preferences.getPreference(context, "PREF_DATA_PRIVACY_GRANTED", !SlitteApp.isChaynsApp)) {
			initTobitLogger()
		}
	}

	/**
	 * Registers the Tobit logger with Log; a second call does nothing.
	 */
	@Synchronized
	fun initTobitLogger() {
		if (tobitLog != null) return
		try {
			val settings = LogstashSettings.Builder(context)
				.setAppName(context.packageName)
				.build()
			val log = TobitLog(settings)
			Log.addInstance(log)
			tobitLog = log
		} catch (e: Exception) {
			Log.e(TAG, e, "initTobitLogger failed")
		}
	}

	/**
	 * Writes each entry as a JSON line into the settings' file buffer, where the entries wait to
	 * be sent; OfflineLogDir keeps the buffer below MAX_BUFFER_SIZE.
	 */
	private class TobitLog(private val settings: LogstashSettingsBase) : Log.LogInstance() {
		private val bufferDir: File? = settings.fileBufferLocation?.apply { mkdirs() }
		private val offlineLogDir = OfflineLogDir.tryGetInstance(MAX_BUFFER_SIZE, true, bufferDir, 60)
		private val executor = Executors.newSingleThreadExecutor()
		private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

		override fun isLoggable(level: Int): Boolean = level >= Log.INFO

		override fun log(bundle: Log.LogInstance.LogBundle) {
			val dir = bufferDir ?: return
			val entry = LogData()
				.add("timestamp", System.currentTimeMillis())
				.add("level", bundle.level)
				.add("tag", bundle.tag)
				.add("message", bundle.message)
				.add("data", bundle.data)
				.add("exception", bundle.throwable?.getStackTraceString())
				.add("machineName", settings.machineName)
				.add("appName", settings.appName)
				.add("appVersion", settings.appVersion)
				.add("sysVersion", settings.sysVersion)
				.add("identifier", settings.identifier)
				.toJson(false)
			executor.execute {
				try {
					val file = File(dir, dayFormat.format(Date()) + ".log")
					FileWriter(file, true).use { it.write(entry + "\n") }
					offlineLogDir?.increaseDirSize(entry.length + 1L)
				} catch (e: Exception) {
					// never log from here, that would come back to this instance
					e.printStackTrace()
				}
			}
		}

		override fun flush() {}

		override fun close() {
			executor.shutdown()
		}
	}

	companion object {
		private const val TAG = "LoggingManager"
		private const val MAX_BUFFER_SIZE = 10 * 1024 * 1024

		@Volatile
		private var INSTANCE: LoggingManager? = null

		@JvmStatic
		fun getINSTANCE(context: Context?): LoggingManager {
			INSTANCE?.let { return it }
			synchronized(LoggingManager::class.java) {
				INSTANCE?.let { return it }
				val appContext = requireNotNull(context?.applicationContext ?: SlitteApp.appContext) { "No context for LoggingManager" }
				return LoggingManager(appContext).also { INSTANCE = it }
			}
		}
	}
}
