package com.Renrivo.android.slitte.data.model.BeaconAction

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel
import com.Renrivo.android.slitte.manager.Beacon.BeaconPushActionReceiver
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.renrivo.javaLogger.Log

/**
 * LocalPush - Beacon action model class for a notification shown near a beacon. Tapping it runs
 * actionContent, another beacon action (e.g. open a chayns location), through
 * BeaconPushActionReceiver.
 */
class LocalPush : BeaconAction() {

    @SerializedName("title")
    var title: String? = null
        private set

    @SerializedName("message")
    var message: String? = null
        private set

    @SerializedName("actionContent")
    var actionContent: JsonElement? = null
        private set

    /** The beacon this push belongs to, set by mapBeaconId. */
    var beaconId: String? = null
        private set

    /** The id of the shown notification, 0 before show. */
    var pushId: Int = 0
        private set

    /** When the push was shown last (epoch ms). */
    var shownTime: Long = 0
        private set

    fun mapBeaconId(beaconId: String?) {
        this.beaconId = beaconId
    }

    /**
     * Shows the push as a new notification in the beacon channel.
     */
    fun show() {
        showWithId(null)
    }

    /**
     * Shows the push in place of the notification pushId, so it is not shown twice.
     */
    fun overrideDisplayedPush(pushId: Int) {
        showWithId(pushId)
    }

    private fun showWithId(id: Int?) {
        val context: Context = SlitteApp.getAppContext() ?: return
        val text = message
        if (text.isNullOrEmpty()) {
            Log.w(TAG, "local push without message")
            return
        }
        val push = JsonPushKeyModel().apply {
            aps = JsonPushAPSModel(alert = text)
            title = this@LocalPush.title
            if (id != null) setPushId(id) else setPushId()
        }
        pushId = push.pushId
        shownTime = System.currentTimeMillis()

        val extras = Intent()
        actionContent?.let { extras.putExtra(BeaconPushActionReceiver.EXTRA_ACTION_CONTENT, Gson().toJson(it)) }
        beaconId?.let { extras.putExtra(BeaconPushActionReceiver.EXTRA_BEACON_ID, it) }

        ChaynsFirebaseMessagingService.showNotificationInner(
            context,
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager,
            Gson(),
            push,
            PUSH_TYPE,
            -1L,
            null,
            false,
            true,
            -1,
            true,
            extras,
            true
        )
    }

    /** Same beacon and same text: the same push. */
    fun isSamePush(other: LocalPush): Boolean =
        beaconId == other.beaconId && title == other.title && message == other.message

    companion object {
        private const val TAG = "LocalPush"
        private const val PUSH_TYPE = "BeaconLocalPush"
    }
}
