/*
 * Builds and posts Android notifications for two kinds of push, e-mail pushes and general app
 * pushes, and keeps a group summary notification in step with them. Both entry points lay out the
 * message in portrait and landscape RemoteViews on API 24+ (inbox style below that), create their
 * PendingIntents and hand everything to one shared builder, then post with NotificationManager.
 * The e-mail path may first load the sender domain's favicon through Coil and post later from a
 * callback. After a regular post, updateSummary recounts the active grouped notifications and
 * reposts the summary under id 6515. The channel used by the e-mail path is stored in the
 * SELECTED_CHANNEL_ID preference, and both the app push path and the summary read it back, so
 * e-mail posts decide the channel for later posts.
 */
package com.Renrivo.android.slitte.util

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.format.Time
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.text.HtmlCompat

import coil.Coil
import coil.request.ImageRequest

import com.Renrivo.android.c2dm.C2DMMessageManager
import com.Renrivo.android.c2dm.ClearNotificationCounterBroadcastReceiver
import com.Renrivo.android.chayns.api.models.PushCategory
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.getPendingIntentFlag
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel
import com.Renrivo.android.slitte.manager.NotificationChannelManager
import com.Renrivo.android.slitte.manager.PushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.PushProcessorService
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.util.ArrayList
import java.util.Locale

import kotlin.jvm.JvmStatic

/**
 * Stateless singleton; every member works only from its arguments, the system NotificationManager
 * and the SELECTED_CHANNEL_ID preference, so its methods can be called from Java through the
 * object instance or, for updateSummary, as a static.
 */
object PushView {
    /**
     * RemoteInput result key under which the system stores the text typed into the direct-reply
     * action built in notifyChaynsPush.
     */
    const val DIRECT_REPLY_KEY = "DIRECT_REPLY_KEY"

    /**
     * Group key for ongoing app pushes; it does not end with NOTIFICATION_GROUP_KEY, so
     * updateSummary leaves these out of its count.
     */
    const val NOTIFICATION_GROUP_KEY_ONGOING = "chayns®NotificationOngoing"
    const val NOTIFICATION_GROUP_KEY = "chayns®Notification"
    /**
     * Extra and bundle keys that carry the e-mail's ids into the open intent, the action intents
     * and the notification extras.
     */
    const val NOTIFICATION_PERSON_ID = "NOTIFICATION_PERSON_ID"
    const val NOTIFICATION_SERVER_SITEID = "NOTIFICATION_SERVER_SITEID"
    const val NOTIFICATION_FOLDER_ID = "NOTIFICATION_FOLDER_ID"
    const val NOTIFICATION_EMAIL_ID = "NOTIFICATION_EMAIL_ID"

    /**
     * Bundle and intent key for the Int id the notification was posted under, used so a handler
     * can cancel the matching notification.
     */
    const val NOTIFICATION_ID = "NOTIFICATION_ID"

    /**
     * Intent actions for the e-mail notification: the open action goes to the splash activity, the
     * other three go to PushProcessorService.
     */
    const val INTENT_ACTION_OPEN_EMAIL = "INTENT_ACTION_OPEN_EMAIL"
    const val INTENT_ACTION_EMAIL_MARK_AS_READ = "INTENT_ACTION_EMAIL_MARK_AS_READ"
    const val INTENT_ACTION_EMAIL_DELETE = "INTENT_ACTION_EMAIL_DELETE"
    const val INTENT_ACTION_EMAIL_AGREE = "INTENT_ACTION_EMAIL_AGREE"

    /**
     * Extra key that carries the subject, or the "no subject" text, on each e-mail action intent.
     */
    const val INTENT_ACTION_SUBJECT = "INTENT_ACTION_SUBJECT"

    /**
     * Posts one e-mail notification with agree, mark-as-read and delete actions; on API 24+ it
     * builds custom views with a sender image, and when no preview bitmap is given but a domain is
     * known it returns early and posts from the Coil callback instead. currentNotificationId
     * becomes the notification id, and emailPriority is passed as the explicit priority. uri is
     * used as the sound.
     */
    fun notifyEmailPush(
        context: Context,
        notificationManager: NotificationManager,
        mailId: String?,
        mailFolderId: String?,
        personId: String?,
        currentNotificationId: Int,
        serverSiteId: String?,
        subject: String?,
        hasComments: Boolean,
        allowComments: Boolean,
        mBodyPreview: String?,
        previewBitmap: Bitmap?,
        domain: String?,
        from: String?,
        channelId: String,
        emailPriority: Int,
        canceled: Boolean,
        uri: Uri?,
    ) {
        // A null subject becomes the empty string, so the formatting below and the "no subject"
        // choice both work on a non-null value.
        var infoText = subject
        if (infoText == null) {
            infoText = ""
        }
        // Wraps the subject in strong tags and parses it as HTML, so markup in the subject is
        // interpreted. The bold styling survives only where the SpannableString itself is used
        // (the inbox line below); every toString() call passes plain text.
        var infoTextSpanned: Spanned
        // FROM_HTML_MODE_COMPACT exists only from API 24; older devices use the one-argument
        // overload.
        if (Build.VERSION.SDK_INT >= 24) {
            infoTextSpanned = Html.fromHtml(
                String.format(
                    Locale.getDefault(),
                    "<strong>%s</strong>",
                    infoText
                ), Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            @Suppress("DEPRECATION")
            infoTextSpanned = Html.fromHtml(
                String.format(
                    Locale.getDefault(),
                    "<strong>%s</strong>",
                    infoText
                )
            )
        }
        // Keeps the parsed subject as a SpannableString so InboxStyle.addLine gets the styled
        // text.
        val infoTextString = SpannableString(infoTextSpanned)
        // Tapping the notification opens the splash activity with the mail, folder, site and
        // person ids plus the notification id, so the opened screen can find the mail and the
        // notification.
        val mIntent = Intent(context, SlitteSplashScreenActivity::class.java)
        mIntent.putExtra(NOTIFICATION_EMAIL_ID, mailId)
        mIntent.putExtra(NOTIFICATION_FOLDER_ID, mailFolderId)
        mIntent.putExtra(NOTIFICATION_SERVER_SITEID, serverSiteId)
        mIntent.putExtra(NOTIFICATION_PERSON_ID, personId)
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a notification
        // rather than from an existing activity task.
        mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mIntent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", currentNotificationId)
        // The action marks this launch as an e-mail open request for the receiving activity.
        mIntent.action = INTENT_ACTION_OPEN_EMAIL

        //Pending Intent für's Öffnen
        val contentIntent = PushManager.getPendingIntent(
            mIntent, System.currentTimeMillis().toInt(),
            getPendingIntentFlag(0, false)
        )

        //////////////////// Löschen ////////////////////////////////////////////////
        //Intent für's Löschen/Zurückziehen
        val deleteIntent = Intent(context, ClearNotificationCounterBroadcastReceiver::class.java)
        // The dismiss broadcast gets only the notification id; createNotification later wraps this
        // intent in a broadcast PendingIntent with the same id as its request code.
        deleteIntent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", currentNotificationId)

        // Extras attached to the notification itself, so the e-mail and site ids can be read from
        // the posted notification.
        val extras = Bundle()
        extras.putString(NOTIFICATION_EMAIL_ID, mailId)
        extras.putString(NOTIFICATION_SERVER_SITEID, serverSiteId)
        extras.putInt(NOTIFICATION_ID, currentNotificationId)
        extras.putString(NOTIFICATION_PERSON_ID, personId)
        // Action handlers get a readable subject: for example, a null or empty subject is sent as
        // the "no subject" text.
        val subjectText =
            if (infoText.isNotEmpty()) infoText else TextStrings.Notifications.Email.noSubject
        // Each action intent targets PushProcessorService with its own action and the same mail,
        // subject, site and notification-id extras.
        val markAsReadIntent = Intent(context, PushProcessorService::class.java)
        markAsReadIntent.action = INTENT_ACTION_EMAIL_MARK_AS_READ
        markAsReadIntent.putExtra(NOTIFICATION_EMAIL_ID, mailId)
        markAsReadIntent.putExtra(INTENT_ACTION_SUBJECT, subjectText)
        markAsReadIntent.putExtra(NOTIFICATION_SERVER_SITEID, serverSiteId)
        markAsReadIntent.putExtra(NOTIFICATION_ID, currentNotificationId)
        // Request codes requestCode + 1, + 2 and + 3 keep the three service PendingIntents
        // separate, so FLAG_UPDATE_CURRENT on one does not rewrite the extras of another.
        val requestCode = System.currentTimeMillis().toInt()
        val markAsReadPendingIntent = PendingIntent.getService(context, requestCode + 1, markAsReadIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
        val deleteMailIntent = Intent(context, PushProcessorService::class.java)
        deleteMailIntent.action = INTENT_ACTION_EMAIL_DELETE
        deleteMailIntent.putExtra(NOTIFICATION_EMAIL_ID, mailId)
        deleteMailIntent.putExtra(INTENT_ACTION_SUBJECT, subjectText)
        deleteMailIntent.putExtra(NOTIFICATION_SERVER_SITEID, serverSiteId)
        deleteMailIntent.putExtra(NOTIFICATION_ID, currentNotificationId)
        val deleteMailPendingIntent = PendingIntent.getService(context, requestCode + 2, deleteMailIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
        val agreeIntent = Intent(context, PushProcessorService::class.java)
        agreeIntent.action = INTENT_ACTION_EMAIL_AGREE
        agreeIntent.putExtra(NOTIFICATION_EMAIL_ID, mailId)
        agreeIntent.putExtra(INTENT_ACTION_SUBJECT, subjectText)
        agreeIntent.putExtra(NOTIFICATION_SERVER_SITEID, serverSiteId)
        agreeIntent.putExtra(NOTIFICATION_ID, currentNotificationId)
        val agreePendingIntent = PendingIntent.getService(context, requestCode + 3, agreeIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
        // Action order is agree (only when comments exist or are allowed), then mark-as-read, then
        // delete, so there are two or three buttons.
        val actions = ArrayList<NotificationCompat.Action>()
        if (hasComments || allowComments) {
            actions.add(
                NotificationCompat.Action.Builder(
                    null,
                    TextStrings.Notifications.Email.Actions.agree,
                    agreePendingIntent
                ).build()
            )
        }
        actions.add(
            NotificationCompat.Action.Builder(
                null,
                TextStrings.Notifications.Email.Actions.markAsRead,
                markAsReadPendingIntent
            ).build()
        )
        // The delete label is HTML with a font colour set to the Int value of the
        // notification_action_red resource, which shows the delete action in that colour.
        val action = NotificationCompat.Action.Builder(
            null,
            HtmlCompat.fromHtml(
                "<font color=\"" + ContextCompat.getColor(
                    context,
                    R.color.notification_action_red
                ) + "\">" + TextStrings.Notifications.Email.Actions.delete + "</font>",
                0
            ),
            deleteMailPendingIntent
        ).build()
        actions.add(action)
        // style is assigned in both branches; the two RemoteViews stay null below API 24, where
        // createNotification skips custom views.
        val style: NotificationCompat.Style
        var collapsedRemoteView: RemoteViews? = null
        var expandedRemoteView: RemoteViews? = null
        // From API 24 the notification uses DecoratedCustomViewStyle with custom collapsed and
        // expanded layouts in place of InboxStyle.
        if (Build.VERSION.SDK_INT >= 24) {
            val activeNotificationCount = notificationManager.activeNotifications.size
            // The one-line preview row for the collapsed layouts; a null body preview becomes an
            // empty string before HTML parsing.
            val notificationGroupRemoteView = RemoteViews(
                context.packageName,
                R.layout.notification_group_message
            )
            notificationGroupRemoteView.setTextViewText(
                R.id.message_text,
                HtmlCompat.fromHtml(String.format(Locale.getDefault(), "%s", mBodyPreview ?: ""), 0)
            )
            // Collapsed and expanded layouts each exist in a portrait and a landscape variant;
            // later they are joined with the two-argument RemoteViews constructor, which picks the
            // variant by orientation.
            val collapsedRemoteViewPortrait = RemoteViews(
                context.packageName,
                R.layout.notification_collapsed_portrait
            )
            val collapsedRemoteViewLandscape = RemoteViews(
                context.packageName,
                R.layout.notification_collapsed_landscape
            )
            // The same preview row is added to both collapsed variants, and each gets the subject
            // as plain-text title.
            collapsedRemoteViewPortrait.addView(
                R.id.notification_group_messages_container,
                notificationGroupRemoteView
            )
            collapsedRemoteViewPortrait.setTextViewText(R.id.message_title, infoTextString.toString())
            collapsedRemoteViewLandscape.addView(
                R.id.notification_group_messages_container,
                notificationGroupRemoteView
            )
            collapsedRemoteViewLandscape.setTextViewText(R.id.message_title, infoTextString.toString())
            // The expanded layouts use the notification_message row in place of the one-line group
            // row, with the same body preview.
            val notificationMessageRemoteView = RemoteViews(context.packageName, R.layout.notification_message)
            notificationMessageRemoteView.setTextViewText(
                R.id.message_text,
                HtmlCompat.fromHtml(String.format(Locale.getDefault(), "%s", mBodyPreview ?: ""), 0)
            )
            val expandedRemoteViewPortrait = RemoteViews(
                context.packageName,
                R.layout.notification_expanded_portrait
            )
            expandedRemoteViewPortrait.addView(
                R.id.notification_group_messages_container,
                notificationMessageRemoteView
            )
            expandedRemoteViewPortrait.setTextViewText(R.id.message_title, infoTextString.toString())
            val expandedRemoteViewLandscape = RemoteViews(
                context.packageName,
                R.layout.notification_expanded_landscape
            )
            expandedRemoteViewLandscape.addView(
                R.id.notification_group_messages_container,
                notificationMessageRemoteView
            )
            expandedRemoteViewLandscape.setTextViewText(R.id.message_title, infoTextString.toString())
            // Set before the image branch because both the immediate post and the deferred favicon
            // post use it.
            style = NotificationCompat.DecoratedCustomViewStyle()
            // With a preview bitmap, or with no domain to load a favicon from, the images are set
            // now and the notification is posted synchronously below; for example, previewBitmap
            // null and domain null gives the sender-letter image right away.
            if (previewBitmap != null || domain == null) {
                setRemoteViewImage(collapsedRemoteViewPortrait, from, previewBitmap)
                setRemoteViewImage(collapsedRemoteViewLandscape, from, previewBitmap)
                setRemoteViewImage(expandedRemoteViewPortrait, from, previewBitmap)
                setRemoteViewImage(expandedRemoteViewLandscape, from, previewBitmap)
                // The landscape variant is the first argument and the portrait variant the second,
                // as the RemoteViews(landscape, portrait) constructor expects.
                collapsedRemoteView = RemoteViews(collapsedRemoteViewLandscape, collapsedRemoteViewPortrait)
                expandedRemoteView = RemoteViews(expandedRemoteViewLandscape, expandedRemoteViewPortrait)
            } else {
                // Favicon address of the sender domain: the template's ##domain## placeholder is
                // passed to the URL helper together with domain as its value.
                val url =
                    SlitteURLHelper.checkAndCorrectUrl(
                        "https://##domain##/favicon.ico",
                        null,
                        placeholders = arrayOf(
                            "##domain##" to domain
                        )
                    )

                // Shows the notification once the favicon of the sender domain is loaded (or failed to load)
                fun notifyWithPreview(preview: Bitmap?) {
                    // The image is set on all four views before any of them are combined, so the
                    // collapsed and expanded layouts show the same sender image.
                    setRemoteViewImage(collapsedRemoteViewPortrait, from, preview)
                    setRemoteViewImage(collapsedRemoteViewLandscape, from, preview)
                    setRemoteViewImage(expandedRemoteViewPortrait, from, preview)
                    setRemoteViewImage(expandedRemoteViewLandscape, from, preview)
                    // Same arguments as the synchronous post below, except that the combined views
                    // are built here from the views that now carry the loaded image.
                    val n: Notification = createNotification(
                        context, channelId, contentIntent, deleteIntent, extras, currentNotificationId, null, actions,
                        mBodyPreview, infoTextString.toString(), null, false, emailPriority, style,
                        previewBitmap, RemoteViews(expandedRemoteViewLandscape, expandedRemoteViewPortrait),
                        RemoteViews(collapsedRemoteViewLandscape, collapsedRemoteViewPortrait), null, uri, false,
                        NOTIFICATION_GROUP_KEY, null, false
                    )
                    // A canceled push is posted after 100 ms and any other push immediately, the
                    // same as in the synchronous path.
                    val delay = if (canceled) 100L else 0L
                    // The Handler uses the looper of the thread running the Coil callback, or the
                    // main looper if that thread has none.
                    Handler(Looper.myLooper() ?: Looper.getMainLooper())
                        .postDelayed({
                            notificationManager.notify(currentNotificationId, n)
                            // Counter update, channel save and summary refresh happen only after
                            // notify, so updateSummary sees the new notification among the active
                            // ones.
                            C2DMMessageManager.getInstance().addNotificationCounter()
                            Preferences.setPreference(context, "SELECTED_CHANNEL_ID", channelId)
                            updateSummary(context)
                        }, delay)
                }

                // On error the fallback is previewBitmap, which is always null in this branch, so
                // setRemoteViewImage draws the sender's first letter or the app icon.
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .target(
                        onError = {
                            notifyWithPreview(previewBitmap)
                        },
                        onSuccess = { result ->
                            notifyWithPreview(result.toBitmap())
                        }
                    )
                    .build()
                // The request is queued and this call returns at once; the notification is posted
                // only from the success or error callback.
                Coil.imageLoader(context).enqueue(request)
                // Prevents the synchronous post below from posting a second notification without
                // the favicon.
                return
            }
        } else {
            // Below API 24 no custom views are built; the inbox lines show the bold subject, then
            // the body preview.
            style = NotificationCompat.InboxStyle()
                .addLine(infoTextString)
                .addLine(mBodyPreview)
        }
        // Synchronous post used below API 24 and on API 24+ when the image was known up front; the
        // RemoteViews are null below 24.
        val n: Notification = createNotification(
            context, channelId, contentIntent, deleteIntent, extras, currentNotificationId, null, actions,
            mBodyPreview, infoTextString.toString(), null, false, emailPriority, style,
            previewBitmap, expandedRemoteView, collapsedRemoteView, null, uri, false, NOTIFICATION_GROUP_KEY,
            null, false
        )
        // Both paths use a Handler, so notify always runs on a later loop pass, even when the
        // delay is 0.
        val delay = if (canceled) 100L else 0L

        Handler(Looper.myLooper() ?: Looper.getMainLooper())
            .postDelayed({
                notificationManager.notify(currentNotificationId, n)

                // Füge den neuen Push direkt eine Benachrichtigung hinzu
                C2DMMessageManager.getInstance().addNotificationCounter()
                // Saves this e-mail's channel as the selected channel, which notifyChaynsPush and
                // updateSummary read back.
                Preferences.setPreference(context, "SELECTED_CHANNEL_ID", channelId)
                // Runs after the new notification is posted so the summary count includes it.
                updateSummary(context)
            }, delay)
    }

    /**
     * Posts a general push: it builds custom views unless a big picture is wanted, works out sound
     * and vibration, adds direct-reply or button actions from the push category, chooses ongoing
     * and timeout rules, then posts under pushId. IntercomNoti pushes return before anything is
     * posted. The channel comes from the SELECTED_CHANNEL_ID preference, with channel_id1 as
     * default.
     */
    fun notifyChaynsPush(
        context: Context,
        notificationManager: NotificationManager,
        _jsonPushMessage: JsonPushKeyModel,
        strMessage: String?,
        strTitle: String? = "",
        bitmap: Bitmap?,
        notificationIntent: Intent,
        _style: NotificationCompat.Style?,
        tp1: JsonPushTp1Model?,
        addVibrate: Boolean,
        addSound: Boolean,
        bigPicture: Boolean,
        _bPlaySoundAndVibrate: Boolean,
        _strType: String?,
        _tappName: String?,
        alertOnlyOnce: Boolean?,
        _fIsHighPrio: Boolean,
    ) {
        // Body text, HTML-parsed wherever it is shown; on API 24+ without a big picture it is
        // replaced below by a version with newlines turned into line breaks, and that version is
        // what the action intents and the content text receive.
        var strMessage1 = strMessage ?: ""
        val infoText = strTitle ?: ""

        // The caller's style is used unless custom views are built, in which case it becomes
        // DecoratedCustomViewStyle.
        var style = _style
        var collapsedRemoteView: RemoteViews? = null
        var expandedRemoteView: RemoteViews? = null

        // Custom views are skipped when bigPicture is true, so the caller's style (for example a
        // big-picture style) is kept.
        if (Build.VERSION.SDK_INT >= 24 && !bigPicture) {
            // Wenn mindestens Android 7.0
            val notificationGroupRemoteView =
                RemoteViews(context.packageName, R.layout.notification_group_message)
            // The collapsed row uses the body before newline conversion, so line breaks are not
            // turned into br tags in the one-line view.
            notificationGroupRemoteView.setTextViewText(
                R.id.message_text,
                HtmlCompat.fromHtml(strMessage1, 0)
            )

            // Collapsed Remote View
            val collapsedRemoteViewPortrait = RemoteViews(
                context.packageName,
                R.layout.notification_collapsed_portrait
            )
            collapsedRemoteViewPortrait.addView(
                R.id.notification_group_messages_container,
                notificationGroupRemoteView
            )
            // The title doubles as the sender name for the letter image when no bitmap is given;
            // for example, a title of "news" with no bitmap gives a white "N" on its colour.
            setRemoteViewImage(collapsedRemoteViewPortrait, infoText, bitmap)
            collapsedRemoteViewPortrait.setTextViewText(R.id.message_title, infoText)
            val collapsedRemoteViewLandscape = RemoteViews(
                context.packageName,
                R.layout.notification_collapsed_landscape
            )
            collapsedRemoteViewLandscape.addView(
                R.id.notification_group_messages_container,
                notificationGroupRemoteView
            )
            setRemoteViewImage(collapsedRemoteViewLandscape, infoText, bitmap)
            collapsedRemoteViewLandscape.setTextViewText(R.id.message_title, infoText)

            // Expanded Remote View
            strMessage1 = strMessage?.replace("\n", "<br />") ?: ""

            // HTML treats a plain newline as a space, so the expanded view gets the br version;
            // for example, "a\nb" becomes "a<br />b" and shows on two lines.
            val notificationMessageRemoteView =
                RemoteViews(context.packageName, R.layout.notification_message)
            notificationMessageRemoteView.setTextViewText(
                R.id.message_text,
                HtmlCompat.fromHtml(strMessage1, 0)
            )
            val expandedRemoteViewPortrait = RemoteViews(
                context.packageName,
                R.layout.notification_expanded_portrait
            )
            expandedRemoteViewPortrait.addView(
                R.id.notification_group_messages_container,
                notificationMessageRemoteView
            )
            setRemoteViewImage(expandedRemoteViewPortrait, infoText, bitmap)
            expandedRemoteViewPortrait.setTextViewText(R.id.message_title, infoText)
            val expandedRemoteViewLandscape = RemoteViews(
                context.packageName,
                R.layout.notification_expanded_landscape
            )
            expandedRemoteViewLandscape.addView(
                R.id.notification_group_messages_container,
                notificationMessageRemoteView
            )
            setRemoteViewImage(expandedRemoteViewLandscape, infoText, bitmap)
            expandedRemoteViewLandscape.setTextViewText(R.id.message_title, infoText)
            // Each pair is joined landscape-first, so the system picks the layout by orientation.
            collapsedRemoteView = RemoteViews(collapsedRemoteViewLandscape, collapsedRemoteViewPortrait)
            expandedRemoteView = RemoteViews(expandedRemoteViewLandscape, expandedRemoteViewPortrait)
            style = NotificationCompat.DecoratedCustomViewStyle()
        }

        // Vibration and sound apply only when _bPlaySoundAndVibrate is true; otherwise both stay
        // null and createNotification does not set them.
        val vibrate: LongArray?
        var sound: Uri? = null
        if (_bPlaySoundAndVibrate) {
            // The pattern is a 0 ms wait, then 100 ms of vibration.
            vibrate = if (addVibrate) longArrayOf(0, 100) else null
            // The sound name comes from the push's aps block; getSound turns it into a
            // raw-resource URI or returns null when it is empty.
            sound = if (addSound) getSound(context, _jsonPushMessage.aps?.sound) else null
        } else {
            vibrate = null
        }

        // IntercomNoti pushes stop here, so no notification, counter change or summary update
        // happens; the comparison ignores case and is false for a null type.
        if (_strType.equals("IntercomNoti", ignoreCase = true)) {
            return
        }

        // Button actions are collected here and added by createNotification; a direct-reply
        // action, when built, goes in replyAction instead, and the branches below fill only one of
        // the two.
        val actions: ArrayList<NotificationCompat.Action> = arrayListOf()
        var replyAction: NotificationCompat.Action? = null

        // Actions are built only when the push has tp1 data with actions and a non-empty aps
        // category.
        if (tp1 != null) {
            // A non-empty tappId is passed to the opened activity through the content intent.
            val tappId = tp1.tappId ?: ""
            if (!TextUtils.isEmpty(tappId)) {
                notificationIntent.putExtra("tappId", tappId)
            }

            if (tp1.actions != null) {
                if (!TextUtils.isEmpty(_jsonPushMessage.aps?.category)) {
                    val replyIntent = tp1.actions?.toList()
                    // Wenn eine Aktion definiert wurde, bei der die App geöffnet werden soll, wird das mitgegeben
                    replyIntent?.filter {
                        // A tp1 action with buttonId -1 is not a button; its actionType is put on
                        // the tap intent, and only the first such match is used.
                        it.buttonId == -1
                    }?.getOrNull(0)?.let {
                        notificationIntent.putExtra("actionType", it.actionType)
                    }

                    // Wenn eine (oder mehrere) Aktion(en) enthalten sind
                    val pushCategory: PushCategory? =
                        SettingsManager.getINSTANCE(SlitteApp.getAppContext()).getPushCategory(_jsonPushMessage.aps?.category!!)
                    // The category's button definitions come from the settings manager by category
                    // name; without a known category, or without buttons, no actions are added.
                    if (pushCategory != null && pushCategory.buttons != null) {
                        // A category with text-input label on API 24+ gets a single direct-reply
                        // action in place of separate buttons.
                        if (!TextUtils.isEmpty(pushCategory.textInput) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val remoteInput: RemoteInput = RemoteInput.Builder(DIRECT_REPLY_KEY)
                                .setLabel(pushCategory.textInput)
                                .build()

                            // The reply action carries the first button's id, and that button's
                            // actionType from tp1, or -1 if no tp1 action matches it.
                            val buttonId = pushCategory.buttons!![0].id
                            val actionType = replyIntent?.firstOrNull { it.buttonId == buttonId }?.actionType ?: -1
                            // The full push is serialised with Gson so PushProcessorService gets
                            // all its data along with the typed reply.
                            val intent = Intent(context, PushProcessorService::class.java).apply {
                                putExtra("text", strMessage1)
                                putExtra("type", _strType)
                                putExtra("tappname", _tappName)
                                putExtra("buttonId", buttonId)
                                putExtra("actionType", actionType)
                                putExtra("jsonPush", Gson().toJson(_jsonPushMessage))
                            }
                            // mutable: the system fills the typed reply into this intent
                            val pendingIntent = PendingIntent.getService(
                                context,
                                System.currentTimeMillis().toInt(),
                                intent,
                                getPendingIntentFlag(0, true)
                            )

                            // Icon id -1 is passed as the action icon, here and for the buttons.
                            val action = NotificationCompat.Action.Builder(-1, pushCategory.textInput, pendingIntent)
                                .addRemoteInput(remoteInput)
                                .build()
                            replyAction = action
                        } else if (pushCategory.buttons != null) {
                            // Otherwise each category button becomes its own action, with the
                            // actionType of the tp1 action whose buttonId equals the button's id,
                            // or -1.
                            pushCategory.buttons?.forEachIndexed { index, it ->
                                val actionType =
                                    replyIntent?.firstOrNull { reply -> reply.buttonId == it.id }?.actionType ?: -1
                                val intent = Intent(context, PushProcessorService::class.java).apply {
                                    putExtra("text", strMessage1)
                                    putExtra("type", _strType)
                                    putExtra("tappname", _tappName)
                                    putExtra("buttonId", it.id)
                                    putExtra("actionType", actionType)
                                    putExtra("jsonPush", Gson().toJson(_jsonPushMessage))
                                }
                                // PendingIntent matching ignores extras, so the index offset gives
                                // each button its own request code; without it, all buttons would
                                // share one PendingIntent and send the last button's extras.
                                val pendingIntent = PendingIntent.getService(
                                    context,
                                    System.currentTimeMillis().toInt() + index,
                                    intent,
                                    getPendingIntentFlag(0, false)
                                )
                                // Only title, icon and intent of these actions are used;
                                // createNotification rebuilds each with addAction(icon, title,
                                // intent).
                                val action = NotificationCompat.Action(-1, it.title, pendingIntent)
                                actions.add(action)
                            }
                        }
                    }
                }
            }
        }

        /////////////Pending Intent für's Öffnen////////////////////
        val contentIntent = PushManager.getPendingIntent(
            notificationIntent,
            System.currentTimeMillis().toInt(),
            getPendingIntentFlag(0, false)
        )

        /////////////// Löschen ////////////////////////////////////////////////
        //Intent für's Löschen/Zurückziehen
        val deleteIntent = Intent(context, ClearNotificationCounterBroadcastReceiver::class.java).apply {
            // The dismiss broadcast gets the pushId, which is also the notification id used below.
            putExtra("INTENT_EXTRA_NOTIFICATION_ID", _jsonPushMessage.pushId)
        }

        // Timeout rules: for example, a regular push times out after 5 × 24 × 3600 × 1000 =
        // 432,000,000 ms; an ongoing push without a positive timeout is not treated as ongoing; an
        // ongoing push asking for more than 604,800,000 ms (7 days) is capped there.
        var isOngoing = _jsonPushMessage.tp1?.ongoing == true
        var timeOutAfter: Long? = _jsonPushMessage.tp1?.timeOutAfter

        // Standardtimeout 5 Tage
        if (!isOngoing) {
            timeOutAfter = 5 * 24 * 3600 * 1000L
        } else if (timeOutAfter == null || timeOutAfter <= 0) {
            // An ongoing push with no timeout would never leave by itself, so it is posted as a
            // regular push with no timeout.
            isOngoing = false
            timeOutAfter = null
        } else if (timeOutAfter > 7 * 24 * 3600 * 1000L) {
            timeOutAfter = 7 * 24 * 3600 * 1000L
        }

        // Reads the channel that the last e-mail push saved, with channel_id1 as default both in
        // the lookup and for a null result.
        val currentChannelI = Preferences.getPreference(context, "SELECTED_CHANNEL_ID", "channel_id1")

        // Ongoing pushes go to a separate group key, which keeps them out of the summary grouping
        // that updateSummary counts.
        val n: Notification = createNotification(
            context,
            currentChannelI ?: "channel_id1",
            contentIntent,
            deleteIntent,
            null,
            _jsonPushMessage.pushId,
            replyAction,
            actions,
            strMessage1,
            infoText,
            alertOnlyOnce,
            _fIsHighPrio,
            null,
            style,
            bitmap,
            expandedRemoteView,
            collapsedRemoteView,
            vibrate,
            sound,
            false,
            if (isOngoing) NOTIFICATION_GROUP_KEY_ONGOING else NOTIFICATION_GROUP_KEY,
            timeOutAfter = timeOutAfter,
            ongoing = isOngoing,
        )
        // Posting under the same pushId replaces any existing notification with that id.
        notificationManager.notify(_jsonPushMessage.pushId, n)

        // Füge den neuen Push direkt eine Benachrichtigung hinzu
        C2DMMessageManager.getInstance().addNotificationCounter()
        // Ongoing pushes are not counted by updateSummary, so the summary is refreshed only for
        // regular ones.
        if (!isOngoing) {
            updateSummary(context)
        }
    }

    /**
     * Fills the image slot of one notification layout: it shows the bitmap if there is one,
     * otherwise a coloured tile with the sender's first letter, otherwise the app icon.
     */
    private fun setRemoteViewImage(
        remoteView: RemoteViews,
        sender: String?,
        previewBitmap: Bitmap?,
    ) {
        // With a bitmap, the letter tile is hidden and the method ends before any letter or colour
        // is worked out.
        if (previewBitmap != null) {
            remoteView.setViewVisibility(R.id.notification_message_image, View.VISIBLE)
            remoteView.setViewVisibility(
                R.id.notification_message_image_fallback,
                View.GONE
            )
            remoteView.setImageViewBitmap(
                R.id.notification_message_image,
                previewBitmap
            )
            return
        }
        // Trims spaces and control characters and upper-cases with Locale.ROOT, so for example "
        // anna" gives "A" on every device locale; a sender of only spaces trims to empty, indexing
        // throws, and the catch turns it into "".
        var firstLetter = try {
            if (!sender.isNullOrEmpty()) {
                sender.trim { it <= ' ' }.uppercase(Locale.ROOT)[0].toString()
            } else {
                Log.w("PushView", "Failed to get first letter, no sender", serializedData = LogData().add("sender", sender))

                ""
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.w("PushView", ex, "Failed to get first letter", serializedData = LogData().add("sender", sender))
            ""
        }
        // Each Latin letter A to Z has its own colour; digits, other scripts and the empty string
        // take the default colour below.
        val color: Int
        when (firstLetter) {
            "A" -> color = Color.rgb(232, 78, 64)
            "B" -> color = Color.rgb(236, 64, 122)
            "C" -> color = Color.rgb(171, 71, 188)
            "D" -> color = Color.rgb(126, 87, 194)
            "E" -> color = Color.rgb(5, 198, 188)
            "F" -> color = Color.rgb(115, 143, 254)
            "G" -> color = Color.rgb(41, 182, 246)
            "H" -> color = Color.rgb(38, 198, 218)
            "I" -> color = Color.rgb(38, 166, 154)
            "J" -> color = Color.rgb(43, 175, 43)
            "K" -> color = Color.rgb(124, 179, 66)
            "L" -> color = Color.rgb(175, 180, 43)
            "M" -> color = Color.rgb(251, 192, 45)
            "N" -> color = Color.rgb(255, 179, 0)
            "O" -> color = Color.rgb(251, 140, 0)
            "P" -> color = Color.rgb(255, 112, 67)
            "Q" -> color = Color.rgb(141, 110, 99)
            "R" -> color = Color.rgb(158, 158, 158)
            "S" -> color = Color.rgb(120, 144, 156)
            "T" -> color = Color.rgb(186, 104, 200)
            "U" -> color = Color.rgb(77, 115, 255)
            "V" -> color = Color.rgb(0, 176, 255)
            "W" -> color = Color.rgb(18, 199, 0)
            "X" -> color = Color.rgb(255, 171, 64)
            "Y" -> color = Color.rgb(161, 136, 127)
            "Z" -> color = Color.rgb(144, 164, 174)
            else -> {
                color = Color.rgb(0, 184, 212)
            }
        }
        // Uses luma with 0.299/0.587/0.114 weights: for "A" (232, 78, 64), 1 − 122.45/255 ≈ 0.52
        // is not below 0.5, so text is white; for the default (0, 184, 212), 1 − 132.18/255 ≈
        // 0.48, so text is black.
        val colorIsLight =
            1 - (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255 < 0.5
        val textColor = if (colorIsLight)
            Color.BLACK
        else
            Color.WHITE
        // An empty letter means no usable sender, so the app icon is shown in the image slot and
        // the colours worked out above are not used.
        if (firstLetter.isEmpty()) {
            // Fallback, kein Text, Absender nicht erkannt deshalb nur das Icon anzeigen
            remoteView.setViewVisibility(R.id.notification_message_image, View.VISIBLE)
            remoteView.setViewVisibility(
                R.id.notification_message_image_fallback,
                View.GONE
            )
            remoteView.setImageViewResource(
                R.id.notification_message_image,
                R.drawable.app_icon
            )
        } else {
            // Otherwise the text fallback view replaces the image view, showing the letter in the
            // chosen text colour over the letter's background colour.
            remoteView.setViewVisibility(R.id.notification_message_image, View.GONE)
            remoteView.setViewVisibility(
                R.id.notification_message_image_fallback,
                View.VISIBLE
            )
            // The letter is passed through the HTML parser before it is set as text.
            remoteView.setTextViewText(
                R.id.notification_message_image_fallback,
                HtmlCompat.fromHtml(String.format(Locale.getDefault(), "%s", firstLetter), 0)
            )
            remoteView.setTextColor(
                R.id.notification_message_image_fallback,
                textColor.toInt()
            )
            // setBackgroundColor is called by name through RemoteViews.setInt, which the
            // notification host runs on the fallback view.
            remoteView.setInt(
                R.id.notification_message_image_fallback,
                "setBackgroundColor",
                color
            )
        }
    }

    /**
     * Shared builder for all posts here: it applies the small icon, lights, colour, group,
     * timeout, ongoing flag, delete broadcast, text, custom views, style and actions, and leaves
     * out each optional argument that is null.
     */
    private fun createNotification(
        context: Context,
        channel: String,
        contentIntent: PendingIntent?,
        deleteIntent: Intent?,
        extras: Bundle?,
        pushId: Int,
        replyAction: NotificationCompat.Action?,
        buttonActions: ArrayList<NotificationCompat.Action>?,
        message: String?,
        title: String?,
        alertOnlyOnce: Boolean?,
        isHighPrio: Boolean,
        prioLevel: Int?,
        style: NotificationCompat.Style?,
        bitmap: Bitmap?,
        expandedRemoteView: RemoteViews?,
        collapsedRemoteView: RemoteViews?,
        vibrate: LongArray?,
        sound: Uri?,
        isGroupSummary: Boolean,
        groupId: String?,
        timeOutAfter: Long?,
        ongoing: Boolean,
    ): Notification {
        // The notification timestamp is the current time in milliseconds.
        val time = Time()
        time.setToNow()
        val sysTime = time.toMillis(true)
        // The icontransparence integer resource picks between the two small-icon drawables: 1
        // selects push, any other value push_chayns.
        val placeholderIconFlag = context.resources.getInteger(R.integer.icontransparence)
        //Notification erstellen
        val nbuilder = NotificationCompat.Builder(context, channel)
            .apply {
                if (placeholderIconFlag == 1)
                    setSmallIcon(R.drawable.push)
                else
                    setSmallIcon(R.drawable.push_chayns)
                // Light and accent colour both come from ColorManager at factor 1.0; the light is
                // on for 500 ms and off for 5000 ms.
                setLights(ColorManager.getINSTANCE().getColor(1.0f), 500, 5000)
                setGroupSummary(isGroupSummary)
                setGroup(groupId)
                // Ongoing notifications are not auto-cancelled, so tapping does not dismiss them.
                setAutoCancel(!ongoing)
                setWhen(sysTime)
                // A null timeout leaves the notification without a timeout.
                if (timeOutAfter != null) {
                    setTimeoutAfter(timeOutAfter)
                }
                // A group summary is never ongoing, even if ongoing is passed as true.
                setOngoing(ongoing && !isGroupSummary)
                // The delete broadcast uses pushId as its request code, so each notification id
                // has its own dismiss PendingIntent.
                setDeleteIntent(PendingIntent.getBroadcast(context, pushId, deleteIntent, getPendingIntentFlag(0, false)))
                setSound(sound)
                // Alerting once is the default; a non-null alertOnlyOnce below overrides it.
                setOnlyAlertOnce(true)
                setColor(ColorManager.getINSTANCE().getColor(1.0f))
                // Body text is HTML-parsed for both content text and ticker; a null message sets
                // neither.
                if (message != null) {
                    if (Build.VERSION.SDK_INT < 24) {
                        @Suppress("DEPRECATION")
                        setContentText(Html.fromHtml(message))
                        @Suppress("DEPRECATION")
                        setTicker(Html.fromHtml(message))
                    } else {
                        setContentText(HtmlCompat.fromHtml(message, 0))
                        setTicker(HtmlCompat.fromHtml(message, 0))
                    }
                }
                if (contentIntent != null) {
                    setContentIntent(contentIntent)
                }
                if (extras != null) {
                    setExtras(extras)
                }
                // Custom views are set only when given, which the callers do only on API 24+.
                if (expandedRemoteView != null) {
                    setCustomBigContentView(expandedRemoteView)
                }
                if (collapsedRemoteView != null) {
                    setCustomContentView(collapsedRemoteView)
                }
                if (style != null) {
                    setStyle(style)
                }
                // The large icon is set only below API 24, because on newer versions the custom
                // views show the image.
                if (bitmap != null && Build.VERSION.SDK_INT < 24) {
                    setLargeIcon(bitmap)
                }
                // The direct-reply action is added before the button actions, so it comes first.
                if (replyAction != null) {
                    addAction(replyAction)
                }
                if (title != null) {
                    setContentTitle(title)
                }
                if (alertOnlyOnce != null) {
                    setOnlyAlertOnce(alertOnlyOnce)
                }
                // An explicit priority wins; otherwise isHighPrio gives PRIORITY_HIGH and false
                // leaves the builder default.
                if (prioLevel != null) {
                    setPriority(prioLevel)
                } else if (isHighPrio) {
                    setPriority(NotificationCompat.PRIORITY_HIGH)
                }
                if (vibrate != null) {
                    setVibrate(vibrate)
                }
                // Each button action is added again from its icon, title and intent, so any extra
                // action data (such as remote inputs) is not copied; the reply action above is
                // added whole.
                buttonActions?.forEach {
                    addAction(it.icon, it.title, it.actionIntent)
                }
            }

        // The built Notification is returned unposted; the caller chooses the id and posts it.
        val n = nbuilder.build()
        return n
    }

    /**
     * Keeps the group summary under id 6515 in step with the regular notifications: it cancels the
     * summary when none are left, and otherwise reposts it with the count and the newest
     * notification's tap action. Callers run it after posting so the new one is counted.
     */
    @JvmStatic
    fun updateSummary(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Gruppierung ab Android 7 (N)
            return
        }

        // Gets its own manager from the context, so it can run after the caller's posting code
        // without a NotificationManager argument.
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Counts notifications whose group key is empty or ends with the regular group key,
        // leaving out the summary (id 6515) and the ongoing group; a null active list gives null,
        // which is handled as empty.
        val relevantNotifications: List<StatusBarNotification>? =
            notificationManager.activeNotifications?.filter {
                (it.groupKey.isNullOrEmpty() || it.groupKey.endsWith(NOTIFICATION_GROUP_KEY)) && it.id != 6515
            }

        // Without counted notifications the summary would describe nothing, so it is cancelled.
        if (relevantNotifications.isNullOrEmpty()) {
            // No grouped notifications left, remove the summary
            notificationManager.cancel(6515)
            return
        }

        // The count is at least 1 here, so the InboxStyle branch below is the one taken; for
        // example, three counted notifications give getSummaryTitle(3) as summary text.
        val summary = relevantNotifications.size
        var summaryText = TextStrings.Notifications.getSummaryTitle(summary)

        val s: NotificationCompat.Style? =
            (if (summary > 0) NotificationCompat.InboxStyle().setSummaryText(summaryText) else null) as NotificationCompat.Style?

        var currentSelectedChannelIdI =
            Preferences.getPreference(
                context,
                "SELECTED_CHANNEL_ID",
                "channel_id1",
            ) ?: "channel_id1"

        // Falls der aktuelle Channel bereits deaktiviert ist, breche ab
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the summary is not reposted when the selected channel does not exist or
            // the channel manager reports it or its group as disabled; any existing summary is
            // left as it was.
            val currentSelectedChannel = notificationManager.getNotificationChannel(currentSelectedChannelIdI)
            val channelManager = NotificationChannelManager.getInstance()
            if (currentSelectedChannel == null ||
                !channelManager.isNotificationChannelEnabled(
                    currentSelectedChannel.group,
                    currentSelectedChannel.id,
                )
            )
                return
        }

        // Tapping the summary opens what the most recently posted counted notification opens; if
        // it has no content intent, the summary has none either.
        val latestNotification: StatusBarNotification? = relevantNotifications.maxByOrNull { it.postTime }
        val latestContent: PendingIntent? = latestNotification?.notification?.contentIntent

        // The summary's delete broadcast carries no notification id extra.
        val deleteIntent = Intent(context, ClearNotificationCounterBroadcastReceiver::class.java)
        // Posted as group summary in the regular group on the selected channel, with no timeout,
        // not ongoing, and with no text, sound or vibration of its own.
        val n: Notification = createNotification(
            context,
            currentSelectedChannelIdI,
            latestContent,
            deleteIntent,
            null,
            6515,
            null,
            null,
            null,
            null,
            null,
            false,
            null,
            s,
            null,
            null,
            null,
            null,
            null,
            true,
            NOTIFICATION_GROUP_KEY,
            timeOutAfter = null,
            ongoing = false,
        )

        // Reposting under the fixed id 6515 replaces the previous summary instead of adding a
        // second one.
        notificationManager.notify(6515, n)
    }

    /**
     * Maps a push sound name to a raw-resource URI: empty or null names return null (no sound),
     * the listed names match without regard to case, and any other non-empty name gets the default
     * new_notification sound.
     */
    private fun getSound(context: Context, sound: String?): Uri? {
        // The default resource stays in effect when none of the names below match.
        var resId = R.raw.new_notification
        // A null or empty name returns null, so createNotification sets no sound.
        if (TextUtils.isEmpty(sound)) {
            Log.v("PushView", "Kein Push Sound!")
            return null
        }
        if (sound.equals("x.caf", ignoreCase = true)) {
            resId = R.raw.tor
        } else if (sound.equals("y.caf", ignoreCase = true)) {
            resId = R.raw.gegentor
        } else if (sound.equals("z.caf", ignoreCase = true)) {
            resId = R.raw.pfiff
        } else if (sound.equals("i.caf", ignoreCase = true) || sound.equals("intercom.caf", ignoreCase = true)) {
            resId = R.raw.intercom
        } else if (sound.equals("b.caf", ignoreCase = true) || sound.equals("buchung.caf", ignoreCase = true) || sound.equals("booking.caf", ignoreCase = true)) {
            resId = R.raw.buchung
        }
        return Uri.parse("android.resource://" + context.packageName + "/" + resId)
    }
}
