/*
 * Turns notification taps into PendingIntents that open the splash screen activity, and records
 * push interactions. getPendingIntent and executePush both parse the optional "jsonPush" extra
 * with Gson into a JsonPushKeyModel. Both copy the push action and URL into the incoming intent
 * and look up the push category in SettingsManager. getPendingIntent then builds a site bundle
 * from MyChaynsPushData and uses the action type to decide whether to return an intent, while
 * executePush hands tapp pushes to C2DMMessageManager and clears the notification counter.
 * emailBundle is shared companion state: getPendingIntent sets it and startSplashScreenActivity
 * attaches and clears it.
 */
package com.Renrivo.android.slitte.manager

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.RemoteInput
import com.Renrivo.android.c2dm.C2DMMessageManager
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
import com.Renrivo.android.slitte.network.NetworkHelper
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

class PushManager {
    companion object {
        /**
         * Set when an email-opening intent is seen and cleared by startSplashScreenActivity after
         * one use; a second email intent before that overwrites it.
         */
        var emailBundle: Bundle? = null
        /**
         * Boolean extra key that marks splash intents built by startSplashScreenActivity.
         */
        val extraFrom: String = "isFromPushManager"

        /**
         * Returns null for positive action types other than 1, and for type 3 when the matching
         * category button is not in active mode; otherwise it returns a splash screen
         * PendingIntent. code is the request code and flags go unchanged to
         * PendingIntent.getActivity.
         */
        fun getPendingIntent(intent: Intent?, code: Int, flags: Int): PendingIntent? {

            try {
                if (intent != null && intent.action != null) {
                    // The email ids are stashed in emailBundle, which startSplashScreenActivity
                    // later attaches in place of any site bundle.
                    if (intent.action == "INTENT_ACTION_OPEN_EMAIL") {

                        val emailId = intent.getStringExtra("NOTIFICATION_EMAIL_ID")
                        val chaynsId = intent.getStringExtra("NOTIFICATION_SERVER_SITEID")
                        val folderId = intent.getStringExtra("NOTIFICATION_FOLDER_ID")

                        emailBundle = Bundle()
                        emailBundle?.putString("NOTIFICATION_EMAIL_ID", emailId)
                        emailBundle?.putString("NOTIFICATION_SERVER_SITEID", chaynsId)
                        emailBundle?.putString("NOTIFICATION_FOLDER_ID", folderId)
                    }
                }

                // A null intent fails here with a NullPointerException; the finally block still
                // runs but skips the beacon hand-off because of its own null check.
                intent!!

                // These stay null when there is no "jsonPush" extra, so such a tap falls through
                // to a plain splash intent with no site bundle.
                var pushBaseModelTmp: JsonPushBaseModel? = null
                var tp1Model: JsonPushTp1Model? = null
                var category: PushCategory? = null
                var jsonPushCategory: JsonPushCategory? = null
                var beaconlist: MyChaynsPushData? = null
                var bundle: Bundle? = null

                // If json push is included in push we handle it as a tobit push
                if (intent.hasExtra("jsonPush")) {
                    val gson = Gson()
                    // Build Push model which is mostly only used to determine tapp events
                    val pushKeyModel =
                        gson.fromJson(intent.getStringExtra("jsonPush"), JsonPushKeyModel::class.java)
                    pushBaseModelTmp = pushKeyModel

                    val aps = pushKeyModel.aps
                    tp1Model = pushKeyModel.tp1

                    // Add push action type to intent if push action content is included
                    val action: String? = pushKeyModel.t

                    if(action != null)
                        intent.putExtra("INTENT_EXTRA_PUSH_ACTION", action)

                    var actions: Array<JsonPushAModel>? = null
                    var pushCategoryKey: String? = null
                    if (tp1Model != null) {
                        actions = tp1Model.actions
                        pushCategoryKey = aps?.category
                        // Add external url to intent if push action content is included as url
                        intent.putExtra("INTENT_EXTRA_URL_EXTERN", tp1Model.url)
                    }

                    // The category is looked up only when the push carries actions and a non-empty
                    // aps category key; the PushCategory found here later decides whether action
                    // type 3 opens the app.
                    if (actions != null && !TextUtils.isEmpty(pushCategoryKey)) {
                        category =
                            SettingsManager.getINSTANCE(SlitteApp.appContext)
                                .getPushCategory(pushCategoryKey)
                        jsonPushCategory =
                            SettingsManager.getINSTANCE(SlitteApp.appContext)
                                .getJsonPushCategory(pushCategoryKey)
                    }

                    if (tp1Model != null && (tp1Model.locationId != null || tp1Model.siteId != null)) {
                        // The string is parsed only in the else branch below, where siteId is null
                        // and the condition above guarantees locationId is set.
                        val locationId1: String =
                            tp1Model.locationId.toString()
                        val siteId = tp1Model.siteId
                        val tappId = tp1Model.tappId
                        var tappUrl = tp1Model.url

                        val myChaynsPushManager = MyChaynsPushManager.getINSTANCE()
                        // A site id takes precedence over the location id when both are present.
                        beaconlist = if (tp1Model.siteId != null) {
                            myChaynsPushManager.getMyChaynsPushData(siteId)
                        } else {
                            myChaynsPushManager
                                .getMyChaynsPushData(locationId1.toInt())
                        }

                        // Build the bundle for the splash screen
                        bundle = Bundle()
                        // These defaults are written whether or not push data is found: no in or
                        // out animation, the no-push-notification flag set, and null tapp URL and
                        // extra parameter.
                        bundle.putBoolean(
                            "BUNDLE_SHOW_ANIMATION_IN", false
                        )
                        bundle.putBoolean(
                            "BUNDLE_SHOW_ANIMATION_OUT", false
                        )
                        bundle.putString("TAPP_ID_URL", null)
                        bundle.putBoolean(
                            "INTENT_NOPUSHNOTIFICATION",
                            true
                        )
                        bundle.putString(
                            "TAPP_ADDITIONAL_PARAM",
                            null
                        )

                        // If a location was found we fill the bundle with its data
                        if (beaconlist?.siteId != null) {
                            // If link is empty we build the default link
                            if (tappUrl == null) {
                                tappUrl = "https://chayns.net/" + beaconlist.siteId
                                if (tappId != null) {
                                    tappUrl =
                                        tappUrl + "/tapp/index/" + tappId
                                }
                            }

                            // Add the chayns url to the bundle
                            bundle.putString(
                                "INTENT_EXTRA_URL_EXTERN", tappUrl
                            )

                            // If a title exists we add it to the bundle
                            val title = beaconlist.name
                            if (title != null) {
                                bundle.putString(
                                    "INTENT_EXTRA_TITLE", title
                                )
                            }

                            val mainColor = beaconlist.color
                            // If mainColor is not null we add it to the bundle
                            if (mainColor != null) {
                                // Add '#' character to color if not already available
                                if (!mainColor.contains("#")) {
                                    bundle.putString(
                                        "INTENT_MAIN_COLOR",
                                        "#$mainColor"
                                    )
                                } else {
                                    bundle.putString(
                                        "INTENT_MAIN_COLOR",
                                        mainColor
                                    )
                                }
                            }

                            val colorMode = beaconlist.colorMode
                            // If colorMode is set we add it to the bundle
                            if (colorMode > 0) {
                                bundle.putString(
                                    "INTENT_COLOR_MODE",
                                    colorMode.toString()
                                )
                            }

                            // Add siteId and tobIt login to bundle
                            bundle.putString(
                                "INTENT_SITEID", beaconlist.siteId
                            )
                            bundle.putBoolean("INTENT_LOGIN", true)

                            // Set should open location extra to true
                            bundle.putBoolean(
                                "BUNDLE_FORCE_SELECT_LOCATION",
                                true
                            )

                            val iconUrl = beaconlist.iconUrl
                            if (iconUrl != null) {
                                try {
                                    // The icon is downloaded synchronously on the calling thread,
                                    // and use closes the stream even if reading fails. On any
                                    // failure only a warning is logged and no "icon" key is
                                    // written, whereas a missing URL stores an explicit null.
                                    val iconURL = URL(iconUrl)
                                    val `is` = iconURL.content as InputStream
                                    bundle.putByteArray("icon", `is`.use { readBytes(it) })
                                } catch (ignore: Exception) {
                                    val tag = SlitteSplashScreenActivity.TAG
                                    Log.w(tag, ignore, "Failed to read push icon stream")
                                }
                            } else {
                                bundle.putByteArray("icon", null)
                            }
                        }
                    }
                }// If json push was not included, we directly open the splash screen activity without any modifications

                // -1 marks a missing button id or action type.
                var directReplyInput: String? = null
                var actionId = -1
                var actionType = -1
                // RemoteInput carries the text typed into an inline notification reply; only the
                // DIRECT_REPLY_KEY entry is read.
                val directReplyBundle = RemoteInput.getResultsFromIntent(intent)
                if (directReplyBundle != null && directReplyBundle.isEmpty.not()) {
                    directReplyInput = directReplyBundle.getString("DIRECT_REPLY_KEY")
                }

                if (intent.hasExtra("buttonId"))
                    actionId = intent.getIntExtra("buttonId", -1)
                if (intent.hasExtra("actionType"))
                    actionType = intent.getIntExtra("actionType", -1)

                if (tp1Model != null && !TextUtils.isEmpty(tp1Model.tappId) && (beaconlist == null || beaconlist.siteId == null || beaconlist.siteId == SlitteApp.siteID && SlitteApp.isChaynsApp())) {
                    val event = JsonPushEventModel()
                    event.push = pushBaseModelTmp
                    event.category = jsonPushCategory
                    event.actionId = actionId
                    event.value = directReplyInput
                } else if (beaconlist != null && beaconlist.siteId != null) {
                    val event = JsonPushEventModel()
                    event.push = pushBaseModelTmp
                    event.category = jsonPushCategory
                    event.actionId = actionId
                    event.value = directReplyInput
                }

                // Action types apply only to JSON pushes: type 1 always opens the splash screen,
                // type 3 opens it only if the clicked button is in active mode, and any other
                // positive type returns null. Without tp1 data, or with no positive action type,
                // the tap falls through to the plain splash intent.
                if (tp1Model != null && actionType > 0) {
                    if (actionType == 1) {
                        return startSplashScreenActivity(intent.extras, bundle, code, flags)
                    } else if (actionType == 3) {
                        // Defaults to opening when no category was found or no button id matches,
                        // for example buttonId -1 from a missing extra.
                        var inputAction = true
                        if (category != null) {
                            for (button in category.buttons) {
                                if (button.id == actionId) {
                                    inputAction = button.isActiveMode
                                    break
                                }
                            }
                        }
                        if (inputAction) {
                            if (!TextUtils.isEmpty(directReplyInput)) {
                                // Copying the reply into the intent makes it part of
                                // intent.extras, which is what the splash intent receives.
                                intent.putExtra(
                                    "DIRECT_REPLY_KEY",
                                    directReplyInput
                                )
                            }
                            return startSplashScreenActivity(intent.extras, bundle, code, flags)
                        } else {
                            return null
                        }
                    }
                    return null
                }
                return startSplashScreenActivity(intent.extras, bundle, code, flags)
            } finally {
                // Runs on every exit path, including returns and exceptions, so beacon action
                // content is forwarded even when no PendingIntent is built.
                if (intent != null && intent.hasExtra("beacon_actionContent")) {
                    (BeaconPushActionReceiver.getInstance()).onReceive(intent)
                }
            }
        }

        /**
         * Handles a push interaction without opening any UI. A JSON push with a non-empty tapp id
         * becomes a JsonPushEventModel carrying the button id and reply text, grouped by tapp id
         * in C2DMMessageManager.
         */
        fun executePush(intent: Intent?) {
            // A null intent returns at once, so it also skips the beacon hand-off in finally.
            if (intent == null) return

            try {
                var pushBaseModel: JsonPushKeyModel? = null
                var tp1Model: JsonPushTp1Model? = null
                var category: JsonPushCategory? = null
                if (intent.hasExtra("jsonPush")) {
                    val gson = Gson()
                    val pushKeyModel =
                        gson.fromJson(intent.getStringExtra("jsonPush"), JsonPushKeyModel::class.java)
                    pushBaseModel = pushKeyModel

                    val aps = pushKeyModel.aps
                    tp1Model = pushKeyModel.tp1

                    // Add push action type to intent if push action content is included
                    val action: String? = pushKeyModel.t

                    if(action != null)
                        intent.putExtra("INTENT_EXTRA_PUSH_ACTION", action)

                    var actions: Array<JsonPushAModel>? = null
                    var pushCategoryKey: String? = null
                    if (tp1Model != null) {
                        actions = tp1Model.actions
                        pushCategoryKey = aps?.category
                        // Add external url to intent if push action content is included as url
                        intent.putExtra("INTENT_EXTRA_URL_EXTERN", tp1Model.url)
                    }

                    if (actions != null && !TextUtils.isEmpty(pushCategoryKey)) {
                        SettingsManager.getINSTANCE(SlitteApp.appContext)
                            .getPushCategory(pushCategoryKey)
                        category =
                            SettingsManager.getINSTANCE(SlitteApp.appContext)
                                .getJsonPushCategory(pushCategoryKey)
                    }
                }

                var buttonId = -1
                if (intent.hasExtra("buttonId")) {
                    buttonId = intent.getIntExtra("buttonId", -1)
                }

                var directReplyInput: String? = null
                val directReplyBundle = RemoteInput.getResultsFromIntent(intent)
                if (directReplyBundle != null && directReplyBundle.isEmpty.not()) {
                    directReplyInput = directReplyBundle.getString("DIRECT_REPLY_KEY")
                }

                if (tp1Model != null && !TextUtils.isEmpty(tp1Model.tappId)) {
                    val event = JsonPushEventModel()
                    event.push = pushBaseModel
                    event.category = category
                    event.actionId = buttonId
                    event.value = directReplyInput

                    // The isEmpty check above guarantees this is non-null.
                    val tappID = tp1Model.tappId!!

                    C2DMMessageManager.getInstance().addGroupedPushMessage(event, tappID)
                }

                // Reached for every non-null intent whose parsing succeeded, JSON push or not; a
                // Gson parse failure propagates past it after the finally block has run.
                C2DMMessageManager.getInstance().clearNotificationCounter()
            } finally {
                // Beacon action content is forwarded even when parsing throws.
                if (intent.hasExtra("beacon_actionContent")) {
                    (BeaconPushActionReceiver.getInstance()).onReceive(intent)
                }
            }
        }

        @Suppress("unused")
        private fun postEvent(url: String?, data: JsonPushEventModel?, subscriber: ObservableEmitter<*>?) {
            val dataJson = Gson().toJson(data)

            NetworkHelper.POST(url, dataJson, SlitteApp.appContext!!)
        }

        @Suppress("unused")
        private fun getPostUrl(model: JsonPushKeyModel?, buttonId: Int): String? {
            if (model == null) return null
            if (model.tp1 == null) return null
            if (model.tp1!!.actions == null) return null

            for (x in model.tp1!!.actions!!) {
                if (x.buttonId == buttonId) return x.url
            }

            return null
        }

        @Throws(IOException::class)
        fun readBytes(inputStream: InputStream): ByteArray {
            val byteBuffer = ByteArrayOutputStream()
            val bufferSize = 1024
            val buffer = ByteArray(bufferSize)

            var len = 0
            while ((inputStream.read(buffer).also { len = it }) != -1) {
                byteBuffer.write(buffer, 0, len)
            }
            return byteBuffer.toByteArray()
        }

        private fun startSplashScreenActivity(
            extras: Bundle?,
            bundle: Bundle?, code: Int, flags: Int
        ): PendingIntent {
            // extras!! throws when the tapped intent carries no extras. The email bundle wins over
            // the site bundle and is cleared once attached, so it is delivered only once.
            val myIntent = Intent(SlitteApp.appContext, SlitteSplashScreenActivity::class.java)
            myIntent.putExtras(extras!!)
            myIntent.putExtra(extraFrom, true)
            if (emailBundle != null) {
                myIntent.putExtra("emailBundle", emailBundle)
                emailBundle = null
            } else if (bundle != null) {
                myIntent.putExtra("chaynsSite", bundle)
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the intent is built from the application
            // context rather than from an activity.
            myIntent.setAction("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION")
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            return PendingIntent.getActivity(SlitteApp.appContext, code, myIntent, flags)
        }
    }
}
