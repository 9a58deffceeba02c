package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Starts or stops the location tracking in the background. Without params, the call asks for the
 * status and is told about later changes. Every answer (ActionValue, StatusValue or ErrorValue)
 * goes to the callback.
 *
 * The params are stored by the tracking service as JSON, so their field names must stay.
 * Callers read them both as properties and through getters, hence the JvmName on the properties.
 */
class ProvideLocationTrackingCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var params: TrackingParams? = null

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute(params) { value: Any? ->
            injectJavascript(callback, value)
        }
    }

    /**
     * @property enabled Starts the tracking if true, stops it otherwise
     * @property trackingSettings Needed to start
     * @property dialogSettings A dialog asking the user to agree; none starts at once
     * @property notificationSettings Texts of the notification shown while tracking
     */
    class TrackingParams(
        @get:JvmName("enabledValue") val enabled: Boolean = false,
        @get:JvmName("trackingSettingsValue") val trackingSettings: TrackingSettings? = null,
        @get:JvmName("dialogSettingsValue") val dialogSettings: DialogSettings? = null,
        val notificationSettings: NotificationSettings? = null
    ) {
        fun getEnabled() = enabled
        fun getTrackingSettings() = trackingSettings
        fun getDialogSettings() = dialogSettings
    }

    /**
     * @property postUrl Url the locations are posted to
     * @property interval Time in ms between two locations
     * @property siteId Site the location token is requested for
     * @property expirationDuration Time in ms after which the tracking ends
     * @property includesVelocity Sends the speed too
     */
    class TrackingSettings(
        @get:JvmName("postUrlValue") val postUrl: String? = null,
        @get:JvmName("intervalValue") val interval: Long = 0,
        @get:JvmName("siteIdValue") val siteId: String? = null,
        val expirationDuration: Long? = null,
        val includesVelocity: Boolean? = null
    ) {
        fun getPostUrl() = postUrl
        fun getInterval() = interval
        fun getSiteId(): String = siteId ?: ""
    }

    class DialogSettings(
        private val title: String? = null,
        private val text: String? = null,
        private val btnOk: String? = null,
        private val btnCancel: String? = null
    ) {
        fun getTitle() = title
        fun getText() = text
        fun getBtnOk() = btnOk
        fun getBtnCancel() = btnCancel
    }

    class NotificationSettings(
        val title: String? = null,
        val text: String? = null
    )

    /**
     * The answer to starting or stopping; [message] says why it failed.
     */
    class ActionValue(
        val params: TrackingParams?,
        val success: Boolean,
        val message: String? = null
    )

    /**
     * The answer to a status request; [running] is true while the tracking runs.
     */
    class StatusValue(
        val params: TrackingParams?,
        val running: Boolean
    )

    /**
     * Sent when posting a location failed; [statusCode] is the HTTP status, if there was one.
     */
    class ErrorValue(
        val params: TrackingParams?,
        val statusCode: Int?,
        val message: String?
    )
}
