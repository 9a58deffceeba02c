/*
 * Decides whether a site should be logged into automatically by checking a set of site ids against
 * a companion-level cache. The cache is backed by shared preferences and refreshed from a server
 * endpoint. shouldAutoLogin consults the cache first, filling it from the stored JSON on first
 * use, and only on a miss does it perform a conditional GET with the stored ETag. A 200 response
 * replaces the stored ETag, the stored JSON and the cache together. preload runs the same fetch in
 * the background so that later checks can hit the cache.
 */
package com.Renrivo.android.slitte.qrscanner

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class LocationAutoLoginHelper {

    companion object {

        private val TAG = LocationAutoLoginHelper::class.java.name

        /**
         * Request URL to fetch the raw sites
         */
        private const val AUTO_LOGIN_REQUEST_URL =
            "https://sites.example/springboard/api/Items/RawSites"

        /**
         * Preference key for autologin location ids.
         */
        private const val PREFERENCE_IDS_KEY = "autoLoginSiteIds"

        /**
         * ETAG for autologin location ids
         */
        private const val PREFERENCE_ETAG_KEY = "autoLoginSiteIdsETAG"

        /**
         * Cache for site ids which should be logged in automatically.
         */
        private var autoLoginSiteIds: HashSet<String>? = null

        /**
         * Returns the saved site ids.
         */
        private suspend fun getSavedAutoLoginSiteIds(context: Context): HashSet<String>? {
            // Preferences are read only while the cache is null; once it is set, only
            // loadAutoLoginSiteIds replaces it.
            if (autoLoginSiteIds == null) {
                val json = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREFERENCE_IDS_KEY, null)
                if (json != null) {
                    autoLoginSiteIds = deserializeSiteIdArray(json)
                }
            }
            return autoLoginSiteIds
        }

        /**
         * Saves the site ids to preferences.
         */
        @VisibleForTesting
        internal fun saveAutoLoginSiteIds(context: Context, siteIds: String?) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREFERENCE_IDS_KEY, siteIds)
                .apply()
        }

        /**
         * Returns the last ETAG for the autologin site ids
         */
        private fun getLastETAG(context: Context): String? {
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFERENCE_ETAG_KEY, null)
        }

        /**
         * Save new ETAG for autologin site ids
         */
        private fun saveETAG(context: Context, eTag: String?) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREFERENCE_ETAG_KEY, eTag)
                .apply()
        }

        /**
         * Decodes the site id array asynchronous.
         */
        @VisibleForTesting
        internal suspend fun deserializeSiteIdArray(json: String): HashSet<String> {
            return withContext(Dispatchers.Default) {
                Gson().fromJson<HashSet<String>>(json, object : TypeToken<HashSet<String>>() {}.type)
            }
        }

        /**
         * Loads the rawSites from the server.
         */
        @VisibleForTesting
        @Suppress("BlockingMethodInNonBlockingContext")
        suspend fun loadAutoLoginSiteIds(context: Context): HashSet<String>? {
            // A client is built per call; the 500 ms connect and 1500 ms read timeouts bound how
            // long a cache miss in shouldAutoLogin can wait before the catch returns null.
            val client = OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.MILLISECONDS)
                .readTimeout(1500, TimeUnit.MILLISECONDS)
                .build()

            val requestBuilder = Request.Builder()
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${LoginManager.getInstance(context).currentToken}")

            val lastETAG = getLastETAG(context)
            // With a stored ETag the server may answer 304; any code other than 200 returns null
            // and leaves the cache and stored JSON untouched.
            if (lastETAG != null) {
                requestBuilder.header("If-None-Match", lastETAG)
            }

            val request = requestBuilder
                .url(AUTO_LOGIN_REQUEST_URL)
                .get()
                .build()

            try {
                // execute blocks, so it runs on the IO dispatcher; use closes the response when
                // the block ends.
                val response = withContext(Dispatchers.IO) {
                    client.newCall(request).execute()
                }
                return response.use { if (response.code == 200) {
                    // If the header is absent, null is written, which clears the stored ETag so
                    // the next request is unconditional.
                    saveETAG(context, response.headers["etag"])
                    withContext(Dispatchers.Default) {
                        // The raw body is persisted before parsing; if parsing throws, the catch
                        // returns null and the cache keeps its old value.
                        val json = response.body?.string()
                        saveAutoLoginSiteIds(context, json)
                        // A null body stores null and also resets the cache to null, so the next
                        // lookup rereads preferences.
                        json?.let { deserializeSiteIdArray(it) }.also { autoLoginSiteIds = it }
                    }
                } else {
                    null
                } }
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Triggers the asynchronous loading of the sites to autologin.
         */
        fun preload(context: Context) {
            // Fire-and-forget: the result is persisted to preferences and cached, not returned.
            CoroutineScope(Dispatchers.IO).launch {
                loadAutoLoginSiteIds(context)
            }
        }

        /**
         * Returns true as soon as either the cached set or a fresh fetch contains siteId; null
         * never matches.
         */
        suspend fun shouldAutoLogin(context: Context, siteId: String?): Boolean {
            if (siteId == null) {
                return false
            }

            getSavedAutoLoginSiteIds(context)?.let {
                if (it.contains(siteId)) {
                    Log.v(TAG, "Found siteId in cache.")
                    return true
                }
            }
            // Reached only on a cache miss, so each miss costs a request. Example: cache {"a"},
            // siteId "b", server replies 304: fetch returns null and the result is false.
            loadAutoLoginSiteIds(context)?.let {
                if (it.contains(siteId)) {
                    Log.v(TAG, "Fetch siteId after fetching.")
                    return true
                }
            }

            Log.v(TAG, "User shouldn't get logged in automatically.")
            return false
        }
    }
}
