/*
 * Keeps push notification state in app preferences as JSON: a counter, a flat list of messages and
 * a map of message lists keyed by a grouping key. Every read parses the stored string again, so
 * callers get a fresh copy, and each change is a read, modify and write back through
 * setPreference. A grouped message can instead go to a listener registered in memory under its
 * key, and then it is not stored. All callers share one lazily created instance.
 */
package com.Renrivo.android.c2dm

import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel
import com.Renrivo.android.slitte.utils.Preferences.getPreference
import com.Renrivo.android.slitte.utils.Preferences.setPreference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class C2DMMessageManager private constructor() {

    val notificationCounter: Int
        get() = getPreference(SlitteApp.appContext, "PREFERENCES_NOTIFICATION_COUNTER", 0)
    private val gson: Gson = Gson()
    /**
     * Held only in memory, so registrations last only as long as this instance, unlike the
     * persisted messages.
     */
    private val pushNotificationListener: HashMap<String, (notifications: ArrayList<JsonPushEventModel>) -> Unit> = HashMap()
    val allNotifications: ArrayList<JsonPushKeyModel>
        get() {
            Log.v(TAG, "getAllNotifications")

            // A parse failure and a stored value that parses to null both give an empty list, so
            // callers can add to the result directly.
            return try {
                gson.fromJson<ArrayList<JsonPushKeyModel>>(
                    getPreference(SlitteApp.appContext, "PREFERENCES_NOTIFICATION_MESSAGES", "[]"),
                    object : TypeToken<ArrayList<JsonPushKeyModel>>() {

                    }.type
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: ArrayList()
        }

    private val groupedNotifications: HashMap<String, ArrayList<JsonPushEventModel>>?
        get() {
            Log.v(TAG, "getGroupedNotifications")

            // With nothing stored the default is null, and Gson returns null for a null string; a
            // parse failure also gives null.
            return try {
                gson.fromJson<HashMap<String, ArrayList<JsonPushEventModel>>>(
                    getPreference(SlitteApp.appContext, "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED", null),
                    object : TypeToken<HashMap<String, ArrayList<JsonPushEventModel>>>() {

                    }.type
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

        }

    fun addNotificationCounter() {
        setPreference(SlitteApp.appContext, "PREFERENCES_NOTIFICATION_COUNTER", notificationCounter + 1)
    }

    fun removeNotificationCounter() {
        var counter = notificationCounter
        // Never goes below zero: 3 becomes 2, and 0 stays 0.
        if (counter > 0) counter--

        setPreference(SlitteApp.appContext, "PREFERENCES_NOTIFICATION_COUNTER", counter)
    }

    fun clearNotificationCounter() {
        setPreference(SlitteApp.appContext, "PREFERENCES_NOTIFICATION_COUNTER", 0)
    }

    fun getGroupedNotifications(tappId: String): ArrayList<JsonPushEventModel>? {
        Log.v(TAG, "getGroupedNotifications", LogData().add("tappId", tappId))
        val groupedMessages = groupedNotifications
        return if (groupedMessages != null && groupedMessages.size > 0)
            groupedMessages[tappId]
        else
            null
    }

    fun getAndRemoveGroupedNotifications(groupingKey: String): ArrayList<JsonPushEventModel>? {
        Log.v(TAG, "getAndRemoveGroupedNotifications", LogData().add("groupingKey", groupingKey))

        var ret: ArrayList<JsonPushEventModel>? = null
        val groupedMessages = groupedNotifications

        if (groupedMessages != null && groupedMessages.size > 0) {
            // The list comes from this parsed copy; removePushMessageGroup then reads the
            // preferences again and writes them back without the key.
            ret = groupedMessages[groupingKey]
            removePushMessageGroup(groupingKey)
        }
        return ret

    }

    fun addPushMessages(_message: JsonPushKeyModel) {

        val pushBaseModels = allNotifications
        pushBaseModels.add(_message)

        try {
            setPreference(SlitteApp.appContext, "PREFERENCES_NOTIFICATION_MESSAGES", gson.toJson(pushBaseModels))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "addPushMessages", LogData().add("pushBaseModels", gson.toJson(pushBaseModels)))
        }

    }

    fun removePushMessageByKey(id: Int) {
        val pushBaseModels = allNotifications

        // Removes every entry whose key matches, and writes the list back even when nothing
        // matched.
        pushBaseModels.removeIf { it.key == id }

        setPreference(SlitteApp.appContext, "PREFERENCES_NOTIFICATION_MESSAGES", gson.toJson(pushBaseModels))
    }

    fun addGroupedPushMessage(_pushBaseModel: JsonPushEventModel, groupingKey: String) {
        val groupedPushMessages = groupedNotifications ?: HashMap()

        // Taking the group out of the map gives its existing list, or a new one for an unknown
        // key, so a first message yields a list of one.
        val pushMessages = groupedPushMessages.remove(groupingKey) ?: ArrayList()

        pushMessages.add(_pushBaseModel)

        val listener = pushNotificationListener[groupingKey]

        // When a listener exists, only the listener gets the combined list. The edited map is
        // thrown away, so the stored group stays as it was.
        if (listener != null) {
            listener.invoke(pushMessages)
        } else {
            groupedPushMessages[groupingKey] = pushMessages
            setPreference(
                SlitteApp.appContext,
                "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED",
                gson.toJson(groupedPushMessages)
            )
        }


    }

    fun addNotificationListener(key: String, listener: (notifications: ArrayList<JsonPushEventModel>) -> Unit) {
        pushNotificationListener[key] = listener
    }

    fun removeNotificationListener(key: String): ((notifications: ArrayList<JsonPushEventModel>) -> Unit)? {
        return pushNotificationListener.remove(key)
    }

    private fun removePushMessageGroup(groupingKey: String) {
        val groupedPushMessages = groupedNotifications ?: return

        if (groupedPushMessages.containsKey(groupingKey)) {
            groupedPushMessages.remove(groupingKey)

            setPreference(
                SlitteApp.appContext,
                "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED",
                gson.toJson(groupedPushMessages)
            )
        }
    }

    companion object {
        private val TAG = C2DMMessageManager::class.java.name

        private val instanceDelegate = lazy { C2DMMessageManager() }

        /**
         * The getter is renamed because its default JVM name would clash with getInstance below;
         * both return the same lazy instance.
         */
        @get:JvmName("instanceValue")
        val instance: C2DMMessageManager by instanceDelegate

        @JvmStatic
        fun getInstance(): C2DMMessageManager = instance
    }
}
