/*
 * Turns taps on push notifications (opens, buttons, direct replies, email actions) into follow-up
 * work on a single background worker. Email button intents are answered by an authorized HTTP call
 * and finish in finishButtonAction, which shows a toast on failure or removes the notification and
 * broadcasts a counter reset on success. Other intents carry a push as JSON: it is parsed,
 * optionally resolved to a site whose extras are collected into a Bundle, grouped as an event
 * model, and then, depending on actionType, posted to a button URL, dismissed, and/or passed on to
 * the splash screen. The emailBundle field carries an opened email's ids from one intent to the
 * next splash screen start.
 */
package com.Renrivo.android.slitte.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import com.Renrivo.android.c2dm.C2DMMessageManager
import com.Renrivo.android.c2dm.ClearNotificationCounterBroadcastReceiver
import com.Renrivo.android.chayns.api.models.PushCategory
import com.Renrivo.android.chayns.calls.data.push.JsonPushAModel
import com.Renrivo.android.chayns.calls.data.push.JsonPushBaseModel
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel
import com.Renrivo.android.slitte.manager.Beacon.BeaconPushActionReceiver
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.network.NetworkHelper
import com.Renrivo.android.slitte.util.TextStrings
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * IntentService delivers intents one at a time on one worker thread, so the state kept in
 * emailBundle is never touched by two intents at once.
 */
class PushProcessorService : IntentService("PushProcessorService") {
    /**
     * Set by an open-email intent and consumed (then cleared) by the next
     * startSplashScreenActivity call, so it may outlive the intent that created it.
     */
    private var emailBundle: Bundle? = null

    override fun onCreate() {
        Log.v(TAG, "onCreate")
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            // An email notification was opened: keep its ids for the splash screen
            if (intent != null && intent.action != null && intent.action == "INTENT_ACTION_OPEN_EMAIL") {
                val emailId : String? = intent.getStringExtra("NOTIFICATION_EMAIL_ID")
                val serverSiteId : String? = intent.getStringExtra("NOTIFICATION_SERVER_SITEID")
                val folderId : String? = intent.getStringExtra("NOTIFICATION_FOLDER_ID")
                emailBundle = Bundle().apply {
                    putString("NOTIFICATION_EMAIL_ID", emailId)
                    putString("NOTIFICATION_SERVER_SITEID", serverSiteId)
                    putString("NOTIFICATION_FOLDER_ID", folderId)
                }
            }

            // Check if the intent refers to an email notification button action.
            if (intent != null && intent.action != null && (intent.action == "INTENT_ACTION_EMAIL_MARK_AS_READ" || intent.action == "INTENT_ACTION_EMAIL_DELETE" || intent.action == "INTENT_ACTION_EMAIL_AGREE")) {
                val emailId : String? = intent.getStringExtra("NOTIFICATION_EMAIL_ID")
                val serverSiteId : String? = intent.getStringExtra("NOTIFICATION_SERVER_SITEID")
                val subject = intent.getStringExtra("INTENT_ACTION_SUBJECT")
                val notificationId = intent.getIntExtra("NOTIFICATION_ID", -1)

                // The mail server base URL is looked up per site id; without one none of the three
                // email actions can be built, so the intent is dropped after logging.
                val server = SlitteApp.getDefaultDavidServerUrls(serverSiteId)
                if (server == null) {
                    Log.e(TAG, "Email mark as read event, server is null", LogData().add("serverSiteId", serverSiteId))
                    return
                }

                when (intent.action) {
                    "INTENT_ACTION_EMAIL_MARK_AS_READ" -> {
                        if (emailId != null)
                            // The URL is the server base followed by v1.0/me/Mails/ and the email
                            // id, so the base is expected to end in a slash.
                            markEmailAsRead(server + "v1.0/me/Mails/" + emailId, notificationId, subject)
                        else
                            Log.w(TAG, "Email mark as read event, but emailId is null")
                    }
                    "INTENT_ACTION_EMAIL_DELETE" -> deleteMail(server + "v1.0/" + LoginManager.getInstance().personID + "/Mails/" + emailId + "/Move", notificationId, subject)
                    "INTENT_ACTION_EMAIL_AGREE" -> agreeMail(server + "v1.0/" + LoginManager.getInstance().personID + "/Comments/Mail/" + emailId, notificationId, subject)
                }
                // Email button intents never reach the push parsing below, but the finally block
                // still runs the beacon check.
                return
            }

            var jsonPushCategory: JsonPushCategory? = null
            var pushCategory: PushCategory? = null

            var jsonPush: JsonPushKeyModel? = null
            var jsonPushTp1: JsonPushTp1Model? = null
            var siteIdModel: MyChaynsPushData? = null
            var siteIdExtras: Bundle? = null

            // Everything from here on assumes a non-null intent; the push JSON is optional, and
            // without it every push-derived value stays null and control falls through to the
            // plain splash screen start.
            if (intent!!.hasExtra("jsonPush")) {
                val gson = Gson()
                jsonPush = gson.fromJson(intent.getStringExtra("jsonPush"), JsonPushKeyModel::class.java)
                jsonPushTp1 = jsonPush.tp1
                val aPS = jsonPush.aps
                val t = jsonPush.t
                if (t != null)
                    // Stored back on the intent so the splash screen receives it through
                    // intent.extras in startSplashScreenActivity.
                    intent.putExtra("INTENT_EXTRA_PUSH_ACTION", t)

                val pushActions: Array<out JsonPushAModel?>?
                if (jsonPushTp1 != null) {
                    pushActions = jsonPushTp1.actions
                    intent.putExtra("INTENT_EXTRA_URL_EXTERN", jsonPushTp1.url)
                } else
                    pushActions = null

                val category : String? = aPS?.category
                // Category settings are looked up only when the push defines actions and names a
                // non-empty aps category; otherwise both category values stay null.
                if (pushActions != null && !TextUtils.isEmpty(category)) {
                    pushCategory = SettingsManager.getINSTANCE(SlitteApp.getAppContext()).getPushCategory(category)
                    jsonPushCategory = SettingsManager.getINSTANCE(SlitteApp.getAppContext()).getJsonPushCategory(category)
                }

                if (jsonPushTp1 != null && (jsonPushTp1.locationId != null || jsonPushTp1.siteId != null)) {
                    // Only used when siteId is null, in which case the condition above guarantees
                    // locationId is set; for example locationId 1234 becomes "1234" and is parsed
                    // back to 1234.
                    val siteIdStr = jsonPushTp1.locationId.toString() + ""
                    val siteId = jsonPushTp1.siteId
                    val tapp = jsonPushTp1.tappId
                    var url = jsonPushTp1.url

                    if (jsonPushTp1.siteId != null)
                        // A site id takes priority over the location id when both are present.
                        siteIdModel = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId)
                    else
                        siteIdModel = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(siteIdStr))

                    // Built whenever the push names a site or location, even if no site model is
                    // found; in that case it holds only the defaults set here.
                    siteIdExtras = Bundle()
                    siteIdExtras.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
                    siteIdExtras.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false)
                    siteIdExtras.putString("TAPP_ID_URL", null)
                    siteIdExtras.putBoolean("INTENT_NOPUSHNOTIFICATION", true)
                    siteIdExtras.putString("TAPP_ADDITIONAL_PARAM", null)

                    if (siteIdModel != null && siteIdModel.siteId != null) {
                        // With no URL in the push, one is built from the site id, with
                        // /tapp/index/ and the tapp id appended when the push has a tapp id.
                        if (url == null) {
                            url = "https://chayns.net/" + siteIdModel.siteId

                            if (tapp != null)
                                url += "/tapp/index/" + tapp
                        }

                        siteIdExtras.putString("INTENT_EXTRA_URL_EXTERN", url)

                        if (siteIdModel.name != null)
                            siteIdExtras.putString("INTENT_EXTRA_TITLE", siteIdModel.name)
                        if (siteIdModel.color != null) {
                            var mainColor: String? = siteIdModel.color

                            // A colour without a hash gets one prefixed, so "ff0000" becomes
                            // "#ff0000" while "#ff0000" is left as is.
                            if (mainColor?.contains("#") == false)
                                mainColor = "#$mainColor"

                            siteIdExtras.putString("INTENT_MAIN_COLOR", mainColor)
                        }
                        // Only positive colour modes are passed on, as text, so a mode of 2
                        // becomes "2" and 0 is omitted.
                        if (siteIdModel.colorMode > 0)
                            siteIdExtras.putString("INTENT_COLOR_MODE", siteIdModel.colorMode.toString() + "")

                        siteIdExtras.putString("INTENT_SITEID", siteIdModel.siteId)
                        siteIdExtras.putBoolean("INTENT_LOGIN", true)
                        siteIdExtras.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)

                        val iconURL = siteIdModel.iconUrl

                        if (iconURL == null) {
                            siteIdExtras.putByteArray("icon", null)
                        } else {
                            // Runs on the service's worker thread; a failed download only logs a
                            // warning and leaves the icon entry unset.
                            try {
                                val url = URL(iconURL)
                                val inputStream = url.content as InputStream
                                siteIdExtras.putByteArray("icon", inputStream.use { readBytes(it) })
                            } catch (e: Exception) {
                                Log.w(TAG, e, "Failed to read push icon stream")
                            }
                        }
                    }
                }
            }

            // Text typed into a notification's direct reply field arrives as RemoteInput results
            // under DIRECT_REPLY_KEY; it stays null when there is no reply.
            val notification = RemoteInput.getResultsFromIntent(intent)
            var text: String? = null
            if (notification != null && !notification.isEmpty)
                text = notification.getString("DIRECT_REPLY_KEY")

            // Both values fall back to -1 when the extra is missing, which makes actionType fall
            // into the final else branch.
            val buttonId = if (intent.hasExtra("buttonId")) intent.getIntExtra("buttonId", -1) else -1
            val actionType = if (intent.hasExtra("actionType")) intent.getIntExtra("actionType", -1) else -1
            var pushEventModel: JsonPushEventModel? = null

            // Since && binds tighter than ||, the event is grouped under the tapp id when the push
            // has one and either no site was resolved or the site equals the app's own site id
            // while SlitteApp.isChaynsApp is set; otherwise it is grouped under the resolved site
            // id, if any.
            if (jsonPushTp1 != null && !TextUtils.isEmpty(jsonPushTp1.tappId) && (siteIdModel == null || siteIdModel.siteId == null || siteIdModel.siteId == SlitteApp.getSiteID() && SlitteApp.isChaynsApp)) {
                pushEventModel = JsonPushEventModel()
                pushEventModel.push = jsonPush as JsonPushBaseModel
                pushEventModel.category = jsonPushCategory
                pushEventModel.actionId = buttonId
                pushEventModel.value = text
                C2DMMessageManager.getInstance().addGroupedPushMessage(pushEventModel, jsonPushTp1.tappId!!)
            } else if (siteIdModel != null && siteIdModel.siteId != null) {
                pushEventModel = JsonPushEventModel()
                pushEventModel.push = jsonPush as JsonPushBaseModel
                pushEventModel.category = jsonPushCategory
                pushEventModel.actionId = buttonId
                pushEventModel.value = text
                C2DMMessageManager.getInstance().addGroupedPushMessage(pushEventModel, siteIdModel.siteId!!)
            }

            // actionType 1 opens the app, 2 posts in the background and dismisses, 3 posts and
            // opens depending on the button's active mode; other positive values only do the
            // grouping above, while non-positive values or pushes without tp1 open the app.
            if (jsonPushTp1 != null && actionType > 0) {
                if (actionType == 1) {
                    C2DMMessageManager.getInstance().clearNotificationCounter()
                    startSplashScreenActivity(intent.extras!!, siteIdExtras)
                } else if (actionType == 2) {
                    val activeModeUrl = getPostUrl(jsonPush, buttonId)
                    val finalPushEventModelA = pushEventModel
                    if (!TextUtils.isEmpty(activeModeUrl))
                        // The observable never emits; subscribing on the io scheduler is only a
                        // way to run the blocking POST of the event model, serialized as JSON, off
                        // the worker thread without waiting for it.
                        Observable.create(ObservableOnSubscribe<Any> { emitter -> NetworkHelper.POST(activeModeUrl, Gson().toJson(finalPushEventModelA), applicationContext) }).subscribeOn(Schedulers.io()).subscribe()
                    val manager = NotificationManagerCompat.from(applicationContext)
                    manager.cancel(jsonPush!!.pushId)
                    // The notification with the fixed id 6515 is cancelled too when the counter is
                    // at most one, before the counter is decremented.
                    if (C2DMMessageManager.getInstance().notificationCounter <= 1) manager.cancel(6515)
                    C2DMMessageManager.getInstance().removeNotificationCounter()
                } else if (actionType == 3) {
                    val isActiveMode = if (pushCategory != null)
                        // A missing category or a button id without a matching button counts as
                        // active mode.
                        pushCategory.buttons.firstOrNull { it.id == buttonId }?.isActiveMode ?: true
                    else
                        true

                    if (isActiveMode)
                        C2DMMessageManager.getInstance().clearNotificationCounter()

                    val activeModeUrl = getPostUrl(jsonPush, buttonId)
                    val finalPushEventModelB = pushEventModel

                    if (!TextUtils.isEmpty(activeModeUrl)) {
                        // The notification is dismissed only when the user actually sent reply
                        // text.
                        if (!TextUtils.isEmpty(text)) {
                            val manager = NotificationManagerCompat.from(applicationContext)
                            manager.cancel(jsonPush!!.pushId)
                            if (C2DMMessageManager.getInstance().notificationCounter <= 1) manager.cancel(6515)
                            C2DMMessageManager.getInstance().removeNotificationCounter()
                        }

                        Observable.create(ObservableOnSubscribe<Any> { emitter -> NetworkHelper.POST(activeModeUrl, Gson().toJson(finalPushEventModelB), applicationContext) }).subscribeOn(Schedulers.io()).subscribe()
                    }

                    if (isActiveMode) {
                        C2DMMessageManager.getInstance().clearNotificationCounter()
                        // Put back on the intent so the reply reaches the splash screen with the
                        // other extras.
                        if (!TextUtils.isEmpty(text)) intent.putExtra("DIRECT_REPLY_KEY", text)
                        startSplashScreenActivity(intent.extras!!, siteIdExtras)
                    }
                }
            } else {
                C2DMMessageManager.getInstance().clearNotificationCounter()
                startSplashScreenActivity(intent.extras!!, siteIdExtras)
            }
        } finally {
            // Being in finally, beacon handling runs after every branch, including the early
            // returns and any thrown exception.
            if (intent != null && intent.hasExtra("beacon_actionContent"))
                BeaconPushActionReceiver.getInstance().onReceive(intent)
        }
    }

    /**
     * Returns the URL of the first action whose buttonId equals the pressed button, or null when
     * the push, tp1 or its actions are missing or none match; a missing button extra (-1) only
     * matches an action whose buttonId is -1.
     */
    private fun getPostUrl(jsonPush: JsonPushKeyModel?, buttonId: Int): String? {
        if (jsonPush == null) return null
        if (jsonPush.tp1 == null) return null
        if (jsonPush.tp1!!.actions == null) return null

        for (jsonPushaModel in jsonPush.tp1!!.actions!!) {
            if (jsonPushaModel.buttonId == buttonId)
                return jsonPushaModel.url
        }

        return null
    }

    @Throws(IOException::class)
    fun readBytes(inputStream: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len: Int

        while (true) {
            len = inputStream.read(buffer)
            if (len == -1) break
            byteBuffer.write(buffer, 0, len)
        }

        return byteBuffer.toByteArray()
    }

    /**
     * Email ids take precedence over site extras, so when both exist only emailBundle is attached;
     * clearing it ensures it is delivered with a single splash screen start.
     */
    private fun startSplashScreenActivity(extras: Bundle, siteIdExtras: Bundle?) {
        val intent = Intent(applicationContext, SlitteSplashScreenActivity::class.java)
        intent.putExtras(extras)

        if (emailBundle != null) {
            intent.putExtra("emailBundle", emailBundle)
            emailBundle = null
        } else if (siteIdExtras != null)
            intent.putExtra("chaynsSite", siteIdExtras)

        intent.action = "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION"
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(intent)
    }

    /**
     * Sends a PATCH with isRead set to true; enqueue returns at once and the result is handled on
     * an OkHttp thread through finishButtonAction.
     */
    private fun markEmailAsRead(url: String, notificationID: Int, subject : String?) {
        val client: OkHttpClient = OkHttpClient()
        val body = "{\"isRead\":true}".toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
                .header("Authorization", "Bearer " + LoginManager.getInstance().webToken)
                .url(url)
                .head()
                .patch(body)
                .build()
        // The subject is wrapped in bold tags because the failure text is rendered as HTML in the
        // toast.
        val failed = TextStrings.Notifications.Email.Actions.getMarkAsReadFailed("<b>$subject</b>")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "MarkEmailAsRead., onFailure")
                finishButtonAction(notificationID, false, failed)
            }

            override fun onResponse(call: Call, response: Response) {
                val data = LogstashData().add("code", response.code)
                response.close()

                // Any status of 300 or above counts as a failure, including redirects.
                if (response.code >= 300) {
                    Log.e(TAG, "MarkEmailAsRead, response failed", data)
                    finishButtonAction(notificationID, false, failed)
                } else {
                    finishButtonAction(notificationID, true, null)
                }
            }
        })
    }

    /**
     * Moves the mail by posting the trash bin as destination; a transport failure shows the
     * failure text, while an HTTP error status passes no text and so shows no toast.
     */
    private fun deleteMail(url: String, notificationID: Int, subject : String?) {
        val client: OkHttpClient = OkHttpClient()
        val body = "{\"destinationId\":\"trashbin\"}".toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
                .header("Authorization", "Bearer " + LoginManager.getInstance().webToken)
                .url(url)
                .head()
                .post(body)
                .build()
        val failed = TextStrings.Notifications.Email.Actions.getDeleteFailed("<b>$subject</b>")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "DeleteMail., onFailure")
                finishButtonAction(notificationID, false, failed)
            }

            override fun onResponse(call: Call, response: Response) {
                val data = LogstashData().add("code", response.code)
                response.close()

                if (response.code >= 300) {
                    Log.e(TAG, "DeleteMail, response failed", data)
                    finishButtonAction(notificationID, false, null)
                    return
                }

                finishButtonAction(notificationID, true, null)
            }
        })
    }

    /**
     * Posts a comment of type agree whose message is the localized agree text placed directly into
     * the JSON body.
     */
    private fun agreeMail(url: String, notificationID: Int, subject : String?) {
        val client: OkHttpClient = OkHttpClient()
        val agree = TextStrings.Notifications.Email.Actions.getAgree()
        val failed = TextStrings.Notifications.Email.Actions.getAgreeFailed("<b>$subject</b>")
        val body = "{\"message\": \"$agree\", \"commentType\":\"agree\"}".toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
                .header("Authorization", "Bearer " + LoginManager.getInstance().webToken)
                .url(url)
                .head()
                .post(body)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "AgreeMail., onFailure")
                finishButtonAction(notificationID, false, failed)
            }

            override fun onResponse(call: Call, response: Response) {
                val data = LogstashData().add("code", response.code)
                response.close()

                if (response.code >= 300) {
                    Log.e(TAG, "AgreeMail, response failed", data)
                    finishButtonAction(notificationID, false, failed)
                    return
                }

                finishButtonAction(notificationID, true, null)
            }
        })
    }

    /**
     * OkHttp callbacks run off the main thread, so the failure toast is posted to the main looper;
     * a null or empty text skips the toast entirely.
     */
    private fun finishButtonAction(notificationID: Int, success : Boolean, failText: String?) {
        if (!success) {
            val context: Context = applicationContext
            if (context == null || TextUtils.isEmpty(failText))
                return
            Handler(Looper.getMainLooper()!!).post {
                // Below Android N only the single-argument Html.fromHtml exists; newer versions
                // take a flags argument, here 0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    Toast.makeText(context, Html.fromHtml(failText), Toast.LENGTH_LONG).show()
                else
                    Toast.makeText(context, Html.fromHtml(failText, 0), Toast.LENGTH_LONG).show()
            }
            return
        }

        // On success the notification is removed and ClearNotificationCounterBroadcastReceiver is
        // told which notification id was handled.
        ChaynsFirebaseMessagingService.removePushById(applicationContext, notificationID)
        val intent = Intent(applicationContext, ClearNotificationCounterBroadcastReceiver::class.java)
        intent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", notificationID)
        sendBroadcast(intent)
    }

    companion object {
        /**
         * Uses the fully qualified class name as the log tag.
         */
        private val TAG = PushProcessorService::class.java.name
    }
}
