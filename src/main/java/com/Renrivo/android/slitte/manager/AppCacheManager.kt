package com.Renrivo.android.slitte.manager

import android.content.Context
import android.content.SharedPreferences

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.AppCacheValue
import com.google.gson.Gson
import com.renrivo.javaLogger.Log

import java.util.concurrent.ConcurrentHashMap

/**
 * Key/value store that tapps use through the app cache calls. Entries are kept as JSON in their
 * own SharedPreferences file, so they survive restarts until clearInstance().
 */
class AppCacheManager private constructor(context: Context) {

	/**
	 * Who may read an entry. The ordinals are the access modes of the calls: 0 public, 1
	 * protected, 2 private.
	 */
	enum class AppCacheType {
		/** every tapp */
		PUBLIC,
		/** the writing tapp and the tapps listed in tappIds */
		PROTECTED,
		/** only the writing tapp; each tapp has its own entry per key */
		PRIVATE
	}

	private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
	private val gson = Gson()
	private val cache = ConcurrentHashMap<String, AppCacheValue>()

	init {
		for ((storeKey, json) in preferences.all) {
			try {
				gson.fromJson(json as? String, AppCacheValue::class.java)?.let { cache[storeKey] = it }
			} catch (e: Exception) {
				Log.w(TAG, e, "Dropping unreadable cache entry $storeKey")
				preferences.edit().remove(storeKey).apply()
			}
		}
	}

	fun setValue(value: AppCacheValue) {
		val storeKey = storeKey(value.key, value.tappId, value.type)
		cache[storeKey] = value
		preferences.edit().putString(storeKey, gson.toJson(value)).apply()
	}

	/**
	 * The entry under key that tappId may read, or null.
	 */
	fun getValue(key: String, tappId: Int, type: AppCacheType): AppCacheValue? {
		val value = cache[storeKey(key, tappId, type)] ?: return null
		if (type == AppCacheType.PROTECTED && value.tappId != tappId && value.tappIds?.contains(tappId) != true) {
			return null
		}
		return value
	}

	/**
	 * Deletes all entries; the next getINSTANCE starts with an empty cache.
	 */
	fun clearInstance() {
		cache.clear()
		preferences.edit().clear().apply()
		synchronized(AppCacheManager::class.java) {
			INSTANCE = null
		}
	}

	private fun storeKey(key: String, tappId: Int, type: AppCacheType): String {
		return if (type == AppCacheType.PRIVATE) "${type.name}|$tappId|$key" else "${type.name}|$key"
	}

	companion object {
		private const val TAG = "AppCacheManager"
		private const val PREFERENCES_NAME = "AppCache"

		@Volatile
		private var INSTANCE: AppCacheManager? = null

		@JvmStatic
		fun getINSTANCE(context: Context?): AppCacheManager {
			INSTANCE?.let { return it }
			synchronized(AppCacheManager::class.java) {
				INSTANCE?.let { return it }
				val appContext = requireNotNull(context?.applicationContext ?: SlitteApp.appContext) { "No context for AppCacheManager" }
				return AppCacheManager(appContext).also { INSTANCE = it }
			}
		}
	}
}
