package com.Renrivo.android.slitte.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.Renrivo.android.ChaynsUtils
import com.renrivo.loggerInterface.LogData

import java.util.Collections
import java.util.SortedMap
import java.util.TreeMap

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused", "name_shadowing", "UNCHECKED_CAST")
object Preferences {

    private const val TAG = "Preferences"

    /**
     * Returns whether a given key exists in preferences
     * @param _context current Context
     * @param _strPreferenceName key
     * @return true if exists, false if not
     */
    @JvmStatic
    fun exists(_context: Context?, _strPreferenceName: String): Boolean {
        // A missing Context and a missing key both give false.
        if (_context == null)
            return false
        return PreferenceManager.getDefaultSharedPreferences(_context).contains(_strPreferenceName)
    }

    /**
     * getter function for string preferences.
     * @param _context current Context.
     * @param _strPreferenceName key of requested preference value.
     * @param _strDefault default value if preference does not exist.
     * @return value of preference
     */
    @JvmStatic
    fun getPreference(_context: Context?, _strPreferenceName: String, _strDefault: String?): String? {
        if (_context == null)
            return _strDefault

        val pref = PreferenceManager.getDefaultSharedPreferences(_context)

        // getString throws ClassCastException when the key holds another type, and the default is
        // returned then.
        return try {
            pref.getString(_strPreferenceName, _strDefault)
        } catch (_ex: Exception) {
            _ex.printStackTrace()
            _strDefault
        }
    }

    /**
     * remove the value of a key in preferences
     * @param _context current Context
     * @param _strPreferenceName key to remove
     */
    @JvmStatic
    fun removePreference(_context: Context?, _strPreferenceName: String) {
        // Blank keys are ignored by removal and the setters, but the getters and exists() still
        // accept them.
        if (_context == null || _strPreferenceName.isBlank())
            return

        val preferenceEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit()
        preferenceEditor.remove(_strPreferenceName)
        // commit() writes synchronously on the calling thread, and its boolean result is not
        // checked.
        preferenceEditor.commit()
    }

    /**
     * remove all preferences.
     * @param _context current Context
     */
    @JvmStatic
    fun removeAllPreferences(_context: Context?) {
        if (_context == null)
            return

        val preferenceEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit()
        // This clears every key in the default preferences file, not only the keys written through
        // this object.
        preferenceEditor.clear()
        preferenceEditor.commit()
    }

    /**
     * setter function for string preferences.
     * @param _context current Context.
     * @param _strPreferenceName key of preference value
     * @param _strPreferenceValue value to save
     */
    @JvmStatic
    fun setPreference(_context: Context?, _strPreferenceName: String, _strPreferenceValue: String?): Unit {
        if (_context == null || _strPreferenceName.isBlank())
            return

        try {
            val preferenceEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit()
            preferenceEditor.putString(_strPreferenceName, _strPreferenceValue)
            preferenceEditor.commit()
        } catch (t: Throwable) {
            // Only the length of the value is logged, not the string itself.
            ChaynsUtils.log?.e(TAG, t, "set string preference failed", LogData()
                    .add("key", _strPreferenceName)
                    .add("value_length", _strPreferenceValue?.length ?: "null"))
            // Exceptions are logged and swallowed, while Errors are logged and then rethrown.
            if (t !is Exception) {
                throw t
            }
        }
    }

    /**
     * getter function for integer preferences.
     * @param _context current Context.
     * @param _strPreferenceName key of requested preference value.
     * @return value of preference
     */
    @JvmStatic
    fun getPreference(_context: Context?, _strPreferenceName: String, _nDefault: Int): Int {
        if (_context == null)
            return _nDefault

        val pref = PreferenceManager.getDefaultSharedPreferences(_context)

        // A key stored with another type gives the default instead of an exception.
        return try {
            pref.getInt(_strPreferenceName, _nDefault)
        } catch (_ex: Exception) {
            _ex.printStackTrace()
            _nDefault
        }
    }

    /**
     * getter function for long preferences.
     * @param _context current Context.
     * @param _strPreferenceName key of requested preference value.
     * @return value of preference
     */
    @JvmStatic
    fun getPreference(_context: Context?, _strPreferenceName: String, _lDefault: Long): Long {
        if (_context == null)
            return _lDefault

        val pref = PreferenceManager.getDefaultSharedPreferences(_context)

        return try {
            pref.getLong(_strPreferenceName, _lDefault)
        } catch (_ex: Exception) {
            _ex.printStackTrace()
            _lDefault
        }
    }

    /**
     * setter function for integer preferences.
     * @param _context current Context.
     * @param _strPreferenceName key of preference value
     * @param _nPreferenceValue value to save
     */
    @JvmStatic
    fun setPreference(_context: Context?, _strPreferenceName: String, _nPreferenceValue: Int): Unit {
        if (_context == null || _strPreferenceName.isBlank())
            return

        try {
            val preferenceEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit()
            preferenceEditor.putInt(_strPreferenceName, _nPreferenceValue)
            preferenceEditor.commit()
        } catch (t: Throwable) {
            ChaynsUtils.log?.e(TAG, t, "set integer preference failed", LogData()
                    .add("key", _strPreferenceName)
                    .add("value", _nPreferenceValue))
            if (t !is Exception) {
                throw t
            }
        }
    }

    @JvmStatic
    fun setPreference(_context: Context?, _strPreferenceName: String, _lPreferenceValue: Long): Unit {
        if (_context == null || _strPreferenceName.isBlank())
            return

        try {
            val preferenceEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit()
            preferenceEditor.putLong(_strPreferenceName, _lPreferenceValue)
            preferenceEditor.commit()
        } catch (t: Throwable) {
            ChaynsUtils.log?.e(TAG, t, "set long preference failed", LogData()
                .add("key", _strPreferenceName)
                .add("value", _lPreferenceValue))
            if (t !is Exception) {
                throw t
            }
        }
    }

    /**
     * getter function for boolean preferences.
     * @param _context current Context.
     * @param _strPreferenceName key of requested preference value.
     * @return value of preference
     */
    @JvmStatic
    fun getPreference(_context: Context?, _strPreferenceName: String, _fDefault: Boolean): Boolean {
        if (_context == null)
            return _fDefault

        val pref = PreferenceManager.getDefaultSharedPreferences(_context)

        return try {
            pref.getBoolean(_strPreferenceName, _fDefault)
        } catch (_ex: Exception) {
            _ex.printStackTrace()
            _fDefault
        }
    }

    /**
     * setter function for boolean preferences.
     * @param _context current Context.
     * @param _strPreferenceName key of preference value
     * @param _fPreferenceValue value to save
     */
    @JvmStatic
    fun setPreference(_context: Context?, _strPreferenceName: String, _fPreferenceValue: Boolean) {
        if (_context == null || _strPreferenceName.isBlank())
            return

        try {
            val preferenceEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit()
            preferenceEditor.putBoolean(_strPreferenceName, _fPreferenceValue)
            preferenceEditor.commit()
        } catch (t: Throwable) {
            ChaynsUtils.log?.e(TAG, t, "set boolean preference failed", LogData()
                    .add("key", _strPreferenceName)
                    .add("value", _fPreferenceValue))
            if (t !is Exception) {
                throw t
            }
        }
    }

    /**
     * getter function for orders of favourites
     * @param _context current Context.
     * @return SortedMap<Long, JSONArray> mapped {<timestamp, order>}
     */
    @JvmStatic
    fun getFavoriteOrders(_context: Context?, _favourites: String, _favouritesCount: String?): SortedMap<Long, JSONArray>? {
        if (_context == null)
            return null

        val pref = PreferenceManager.getDefaultSharedPreferences(_context)

        return try {
            // fetch number of stored orders
            val size = pref.getInt(_favouritesCount, 0)
            // With no stored orders the result is null, never an empty map.
            if (size == 0) return null

            // map orders to timestamp (ranked descending)
            val mapFavoriteOrders: SortedMap<Long, JSONArray> = TreeMap(Collections.reverseOrder())
            for (i in 0 until size) {
                val order: String? = pref.getString(_favourites + i, null)
                // A missing slot makes this throw, and the catch below then returns null for the
                // whole read, never a partial map.
                val jObj = JSONObject(order!!)
                val timestamp: Long = jObj.getLong("timestamp")
                val jArr: JSONArray = jObj.getJSONArray("order")

                mapFavoriteOrders[timestamp] = jArr
            }

            mapFavoriteOrders
        } catch (_ex: Exception) {
            _ex.printStackTrace()
            null
        }
    }

    /**
     * setter function for order of favourites at a given timestamp key
     * store ranked order by most recently used, due to limited storage.
     * @param _context current Context.
     * @param _jsonArrayOrder JSONArray order to save
     * @param _lTimestamp long timestamp to save favorite switch as key.
     * @param _favouritesmaxCount int Max amount of stored orders.
     */
    @JvmStatic
    fun setFavoriteOrder(_context: Context?, _jsonArrayOrder: JSONArray?, _lTimestamp: Long, _favourites: String,
                         _favouritesCount: String?, _favouritesmaxCount: Int): Unit {
        if (_context == null)
            return

        val pref = PreferenceManager.getDefaultSharedPreferences(_context)
        val size: Int = pref.getInt(_favouritesCount, 0)
        // This one time is the key of the new or renewed order.
        var time: Long = System.currentTimeMillis()
        val preferenceEditor = pref.edit()
        try {
            // A positive timestamp renews an existing switch. Zero or negative adds a new order.
            if (_lTimestamp > 0) { // existing switch will be renewed

                // Renewing without a readable stored order, or with a timestamp that is not stored,
                // changes nothing.
                val mapfavoriteOrders = this.getFavoriteOrders(_context, _favourites, _favouritesCount) ?: return

                // update timestamp, keep order of referenced switch
                val array = mapfavoriteOrders[_lTimestamp] ?: return
                // The renewed order is re-keyed with the current time, so it sorts to slot 0.
                // Example: keys 300, 200, 100 with 200 renewed at time 400 become 400, 300, 100 in
                // slots 0, 1, 2.
                mapfavoriteOrders.remove(_lTimestamp)
                (mapfavoriteOrders as MutableMap<Long, JSONArray?>)[time] = array

                // apply combined map to preferences
                preferenceEditor.putInt(_favouritesCount, mapfavoriteOrders.size)
                for (i in 0 until mapfavoriteOrders.size) {
                    // One slot is rewritten per stored order, and the stored count is set to that
                    // number.
                    val lkey: Long = mapfavoriteOrders.keys.toTypedArray()[i]
                    val jObj = JSONObject()
                    jObj.put("order", mapfavoriteOrders[lkey])
                    jObj.put("timestamp", lkey)

                    preferenceEditor.putString(_favourites + i, jObj.toString())
                }
            } else if (size < _favouritesmaxCount) { // create new switch/order
                // A new order is appended at slot size without re-sorting. The slots are put in
                // order only when read back through the reverse-ordered map.
                val jObj = JSONObject()
                jObj.put("order", _jsonArrayOrder)
                jObj.put("timestamp", time)

                preferenceEditor.putInt(_favouritesCount, size + 1)
                preferenceEditor.putString(_favourites + size, jObj.toString())
            } else { //_lTimestamp <=0 && size >= _favouritesmaxCount

                // remove oldest switch (= last item: least recently used -> free storage)
                val mapfavoriteOrders = this.getFavoriteOrders(_context, _favourites, _favouritesCount)!!
                // The oldest order is dropped before the new one is added, so the stored count
                // stays at the maximum. Example with a maximum of 3: 300, 200, 100 plus a new
                // order at time 400 become 400, 300, 200.
                mapfavoriteOrders.remove(mapfavoriteOrders.lastKey())

                // update timestamp, set position to first
                (mapfavoriteOrders as MutableMap<Long, JSONArray?>)[time] = _jsonArrayOrder

                // apply combined map to preferences
                for (i in 0 until _favouritesmaxCount) {
                    // This stops early when the map holds fewer entries than the maximum, for
                    // example after equal timestamps collapsed.
                    if (mapfavoriteOrders.keys.toTypedArray().size <= i)
                        break
                    val lkey: Long = mapfavoriteOrders.keys.toTypedArray()[i]
                    val jObj = JSONObject()
                    jObj.put("order", mapfavoriteOrders[lkey])
                    jObj.put("timestamp", lkey)

                    preferenceEditor.putString(_favourites + i, jObj.toString())
                }
            }
            // All slot writes and the count update reach storage together in this single commit.
            preferenceEditor.commit()
        } catch (_ex: JSONException) {
            _ex.printStackTrace()
        }
    }

    /**
     * Will check if stored order contains provided article id, delete it.
     * While deleting, the remaining favorite switches have to be (iterated and) updated in preferences.
     * @param _context current Context.
     * @param _lKey long article_id to remove.
     */
    @JvmStatic
    fun deleteArticleFromFavoriteOrder(_context: Context?, _lKey: Long, _favourites: String, _favouritesCount: String?) {
        if (_context == null)
            return

        val preferenceEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit()
        val mapFavoriteOrders: SortedMap<Long, JSONArray> = getFavoriteOrders(_context, _favourites, _favouritesCount)
                ?: return
        val keys: Set<Long> = mapFavoriteOrders.keys

        // find switch which contains provided catalog->article to delete
        var index = 0
        // -1 means no match. Stored timestamps come from System.currentTimeMillis() and are
        // positive.
        var lDeleteTimestamp: Long = -1
        if (mapFavoriteOrders.isNotEmpty()) {
            val iter: Iterator<JSONArray> = mapFavoriteOrders.values.iterator()
            while (iter.hasNext()) {
                val jsonobjectOrder = iter.next()
                try {
                    val orderstring: String? = jsonobjectOrder.toJSONObject(jsonobjectOrder)?.toString()
                    if (orderstring != null) {
                        // This is a text search on the serialized order. When several switches
                        // match, the last one iterated, the oldest, is the one removed.
                        if (Regex("\"ArticleID\":$_lKey(?!\\d)").containsMatchIn(orderstring)) {
                            // Keys and values of a SortedMap iterate in the same order, so index
                            // pairs this value with its timestamp.
                            lDeleteTimestamp = keys.toTypedArray()[index]
                        }
                    }
                } catch (_e: JSONException) {
                    _e.printStackTrace()
                }
                index++
            }
        }

        // if switch/order is found, remove from map
        if (lDeleteTimestamp != -1L) {
            mapFavoriteOrders.remove(lDeleteTimestamp)

            // apply updated map to preferences,
            // have to update indices and maxSwitches[FAVORITESCOUNT], one order less is stored.
            index = 0
            // The remaining orders are rewritten newest first into slots 0 up to their count minus
            // one.
            val iter: Iterator<JSONArray> = mapFavoriteOrders.values.iterator()
            while (iter.hasNext()) {
                iter.next()
                val longKey = mapFavoriteOrders.keys.toTypedArray()[index]
                val jsonObjectOrder = JSONObject()
                try {
                    jsonObjectOrder.put("order", mapFavoriteOrders[longKey])
                    jsonObjectOrder.put("timestamp", longKey)

                    preferenceEditor.putString(_favourites + index, jsonObjectOrder.toString())
                } catch (_e: JSONException) {
                    _e.printStackTrace()
                }

                index++
            }
            preferenceEditor.putInt(_favouritesCount, index)
            preferenceEditor.remove(_favourites + index)
        }
        // This commit also runs when no switch matched, and then it writes no changes.
        preferenceEditor.commit()
    }
}
