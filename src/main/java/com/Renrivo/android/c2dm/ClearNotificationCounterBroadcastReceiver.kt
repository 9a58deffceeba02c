/*
 * Handles a broadcast that lowers or clears the push notification count. If the notification id
 * extra is present, it counts the remaining active notifications and then either refreshes the
 * summary or removes notification 6515, and lowers the stored counter by one. Without the extra,
 * it removes 6515, resets the counter to zero and deletes the stored message list.
 */
package com.Renrivo.android.c2dm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.Renrivo.android.slitte.util.PushView
import com.Renrivo.android.slitte.utils.Preferences.removePreference
import com.renrivo.javaLogger.Log

class ClearNotificationCounterBroadcastReceiver : BroadcastReceiver() {

    companion object {
        val TAG: String = ClearNotificationCounterBroadcastReceiver::class.java.name

        const val INTENT_EXTRA_NOTIFICATION_ID = "INTENT_EXTRA_NOTIFICATION_ID"
    }

    override fun onReceive(_context: Context, _intent: Intent) {
        Log.v(TAG, "onReceive - Loesche Notification Counter")


        // The code checks only that the extra is present; it never reads the extra's value.
        if (_intent.hasExtra(INTENT_EXTRA_NOTIFICATION_ID)) {
            try {
                // Active notifications can be listed only from API 23; on older versions only the
                // counter is lowered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val notificationManager = _context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    if (notificationManager != null) {
                        val activeNotifications = notificationManager.activeNotifications

                        var notOngoingNotificationCount = 0

                        for (notification in activeNotifications) {

                            // skip missing entries and the summary notification itself
                            if (notification == null || notification.id == 6515) continue

                            // A null group key counts as not ongoing, because the safe call gives
                            // null and null != true.
                            if (notification.groupKey?.contains("chayns\u00aeNotificationOngoing") != true) {
                                notOngoingNotificationCount++
                            }
                        }

                        if (notOngoingNotificationCount > 0) {
                            PushView.updateSummary(_context)
                        } else {
                            ChaynsFirebaseMessagingService.removePushById(_context, 6515)
                        }

                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e, "Error in clearing Notifications...")
            } finally {
                // Runs even when listing fails or the version check skips the block, so each such
                // broadcast lowers the counter once.
                C2DMMessageManager.instance.removeNotificationCounter()
            }
        } else {
            ChaynsFirebaseMessagingService.removePushById(_context, 6515)
            C2DMMessageManager.instance.clearNotificationCounter()
            // Only the flat list is removed; the grouped messages stay stored.
            removePreference(_context, "PREFERENCES_NOTIFICATION_MESSAGES")
        }

    }
}
