/*
 * Turns incoming Firebase messages into notifications along two paths. A message from the
 * logged-in person's "_mail" topic is checked, its mail details are fetched with a GraphQL POST,
 * an optional preview image is loaded with Coil, an email channel is chosen, and the result goes
 * to PushView.notifyEmailPush. Any other message with a "payload" entry is parsed into
 * JsonPushKeyModel by handlePayload, which deletes pushes, updates the badge and posts an event
 * before showNotificationInner picks sound, channel, icon and style for PushView.notifyChaynsPush.
 * The notificationManager field is set in onMessageReceived before either path runs, and the email
 * helpers read it afterwards.
 */
package com.Renrivo.android.slitte.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.text.TextUtils
import android.webkit.URLUtil
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.Renrivo.android.c2dm.C2DMMessageManager
import com.Renrivo.android.c2dm.ClearNotificationCounterBroadcastReceiver
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel
import com.Renrivo.android.extensions.getRequestId
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.helpers.BadgeUtils
import com.Renrivo.android.helpers.OkHttpClientHelper
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnPushArrivedEvent
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.NotificationChannelManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.UserManager
import com.Renrivo.android.slitte.network.SlitteDataConnector
import com.Renrivo.android.slitte.util.PushView
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.utils.thread.TaskExecutor
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Firebase entry point for this app's pushes. The companion holds the general push-display logic
 * so it can be called statically with its own notification manager, and the instance members
 * handle email pushes and token refresh.
 */
class ChaynsFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Stays null until onMessageReceived gets a non-empty data map. Every notification path starts
     * after that assignment, so the later non-null assertions depend on this order.
     */
    private var notificationManager: NotificationManager? = null

    companion object {
        private const val TAG = "ChaynsFirebaseMessaging"

        /**
         * Returns the token that sendRegistrationToServer saved under PREFERENCES_FIREBASE_TOKEN,
         * or null if no token has been stored yet.
         */
        @JvmStatic
        fun getTokenString(_context: Context?): String? {
            return Preferences.getPreference(_context, "PREFERENCES_FIREBASE_TOKEN", null)
        }

        /**
         * Requests the nine email channels, one for each of the three priorities as plain, VIP and
         * CC. Nothing happens unless the app is the chayns app, the device runs API 26 or higher
         * and PREF_DAVID3_AVAILABLE is true. The returned channels are thrown away, so these calls
         * only matter for the side effects of NotificationChannelManager's getters.
         */
        fun initAllNotificationChannel() {
            if (SlitteApp.isChaynsApp.not()) return
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            val availableD3 = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DAVID3_AVAILABLE", false)
            if (!availableD3) return

            getEmailNotificationChannel(EmailPriority.LOW, vip = false, cc = false)
            getEmailNotificationChannel(EmailPriority.NORMAL, vip = false, cc = false)
            getEmailNotificationChannel(EmailPriority.HIGH, vip = false, cc = false)

            getEmailNotificationChannel(EmailPriority.LOW, vip = true, cc = false)
            getEmailNotificationChannel(EmailPriority.NORMAL, vip = true, cc = false)
            getEmailNotificationChannel(EmailPriority.HIGH, vip = true, cc = false)

            getEmailNotificationChannel(EmailPriority.LOW, vip = false, cc = true)
            getEmailNotificationChannel(EmailPriority.NORMAL, vip = false, cc = true)
            getEmailNotificationChannel(EmailPriority.HIGH, vip = false, cc = true)
        }

        /**
         * The VIP flag is checked before the CC flag, so vip=true with cc=true yields the VIP
         * channel. Returns null below API 26 or when there is no application context, and callers
         * treat that null as meaning no channel.
         */
        private fun getEmailNotificationChannel(priority: EmailPriority, vip: Boolean, cc: Boolean): NotificationChannel? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null

            val context = SlitteApp.getAppContext() ?: return null
            val manager = NotificationChannelManager.getInstance()

            return if (vip) {
                manager.getVIPChannel(context, priority)
            } else if (cc) {
                manager.getCCChannel(context, priority)
            } else {
                manager.getMainChannel(context, priority)
            }
        }

        @JvmStatic
        fun removePushById(_context: Context, id: Int) {
            val notificationManager = _context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(id)
        }

        //region RequestHandler

        private val m_requestHandlerBackground = RequestHandler()

        /**
         * Debounces delayed pushes. Each addTask cancels the pending timer, so a task runs only if
         * no other task arrives within 1000 ms. For example, task A at 0 ms and task B at 500 ms
         * means A is dropped and B starts at about 1510 ms. The instance lives in the companion,
         * so the debounce applies across messages and service instances.
         */
        private class RequestHandler {
            private var timer: Timer? = null
            // nextInt(45) gives 0 to 44, so this value is between 15 and 59 inclusive, fixed when
            // the handler is created.
            private val randomTime: Long = Random().nextInt(45).toLong() + 15

            init {
                Log.v(TAG, "RequestHandler")
            }

            fun addTask(_task: Runnable) {
                Log.v(TAG, "addTask")

                // Copied into a local val so the nullable property can be smart-cast.
                val timer = timer
                if (timer != null) {
                    // Cancelling drops the not-yet-run task of the previous push. A cancelled
                    // Timer cannot schedule again, which is why a new daemon Timer is created
                    // below.
                    timer.cancel()
                    timer.purge()
                }
                // Passing true makes the timer thread a daemon, so it does not keep the process
                // alive.
                val newTimer = Timer(true)
                newTimer.schedule(object : TimerTask() {
                    override fun run() {
                        executeTask(_task)
                    }
                }, 1000)
                this.timer = newTimer
            }

            fun executeTask(_task: Runnable) {
                Log.v(TAG, "Random Time", LogData().add("m_lRandomTime", randomTime * 1000))

                // Each execution gets its own timer. The finally block ends that timer's thread
                // even when the task throws.
                val taskTimer = Timer(true)
                taskTimer.schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            _task.run()
                        } finally {
                            taskTimer.cancel()
                        }
                    }
                }, 10)
            }
        }

        //endregion

        @JvmStatic
        fun showNotificationInner(
                _context: Context,
                notificationManager: NotificationManager?,
                gson: Gson,
                _jsonPushMessage: JsonPushKeyModel,
                _strType: String?,
                _lId: Long,
                _tappName: String?,
                _fIsHighPrio: Boolean,
                _bPlaySoundAndVibrate: Boolean,
                defaultLocationId: Int,
                useBeaconNotificationChannel: Boolean,
                additionalIntentExtras: Intent?,
                alertOnlyOnce: Boolean?) {

            // Shows a non-email push. First it builds the PushProcessorService intent. Then it
            // derives sound and vibration from the type, the tapp name and the stored push
            // settings, and creates the matching channel on API 26 and higher. It returns if that
            // channel is missing or disabled. Finally it chooses the icon and style from tp1's
            // image and location before handing everything to PushView. Any early return means no
            // notification at all.
            Log.v(TAG, "showNotification")

            // A push without aps or without alert text is dropped silently.
            val apsModel = _jsonPushMessage.aps ?: return
            val message = apsModel.alert ?: return
            val title = _jsonPushMessage.title
            // The intent carries the alert text, type, tapp name and the whole push serialized by
            // Gson, and it is passed on to PushView.notifyChaynsPush.
            val intent = Intent(_context, PushProcessorService::class.java)

            intent.putExtra("text", message)
            intent.putExtra("type", _strType)
            intent.putExtra("tappname", _tappName)
            intent.putExtra("jsonPush", gson.toJson(_jsonPushMessage))

            // putExtras runs after the standard extras, so an extra with the same key replaces
            // them. The "id" extra is written afterwards and wins over any "id" in these extras.
            if (additionalIntentExtras != null) {
                intent.putExtras(additionalIntentExtras)
            }

            // -1 means no id. handlePayload leaves it at -1 for ShowTapp pushes and when the
            // second segment of "t" is missing or not a number.
            if (_lId != -1L) {
                intent.putExtra("id", _lId)
            }

            val fSound: Boolean
            val fVibration: Boolean

            // The first group is type "1", any type containing "rss-Tapp", or a tapp name
            // containing "91958". It uses push setting 1. A missing setting shows the push
            // silently, and a setting with isDisplay false suppresses it.
            if (_strType == "1" || _strType!!.contains("rss-Tapp") || _tappName != null && _tappName.contains("91958")) {

                val pushSettingBlogData = SettingsManager.getINSTANCE(SlitteApp.getAppContext()).getPushSetting(1)

                if (pushSettingBlogData == null) {
                    fSound = false
                    fVibration = false
                } else {
                    if (!pushSettingBlogData.isDisplay) {
                        return
                    }
                    fSound = pushSettingBlogData.isSound
                    fVibration = pushSettingBlogData.isVibration
                }
            } else if (_tappName != null && (_tappName.contains("251441") || _tappName.contains("58585"))) {
                // The second group shows nothing unless a user is logged in, then applies push
                // setting 2 the same way.
                if (!LoginManager.getInstance().isLoggedIn) {
                    return
                }

                val pushSetting = SettingsManager.getINSTANCE(SlitteApp.getAppContext()).getPushSetting(2)

                if (pushSetting == null) {
                    fSound = false
                    fVibration = false
                } else {
                    if (!pushSetting.isDisplay) {
                        return
                    }
                    fSound = pushSetting.isSound
                    fVibration = pushSetting.isVibration
                }
            } else if (_tappName != null) {
                // Any other push that has a tapp name gets sound and vibration. A push without one
                // is shown silently.
                fSound = true
                fVibration = true
            } else {
                fSound = false
                fVibration = false
            }

            // Resets the selected channel to channel_id1. The branches below may overwrite it, and
            // the check further down reads this preference back to find the channel to test.
            Preferences.setPreference(_context, "SELECTED_CHANNEL_ID", "channel_id1")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!useBeaconNotificationChannel) {

                    // With sound the push uses channel_id1 at default importance, and without
                    // sound it uses channel_id2 at low importance. Vibration is set only on the
                    // channel being created. Android ignores vibration changes when an existing
                    // channel is created again, so the first creation fixes it.
                    val notificationChannel = NotificationChannel("channel_id1", "Main Channel", NotificationManager.IMPORTANCE_DEFAULT)
                    val notificationChannel2 = NotificationChannel("channel_id2", "Low Channel", NotificationManager.IMPORTANCE_LOW)

                    if (fSound) {
                        if (fVibration) {
                            notificationChannel.enableVibration(true)
                            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500)
                        }
                        notificationManager!!.createNotificationChannel(notificationChannel)
                    } else {
                        if (fVibration) {
                            notificationChannel2.enableVibration(true)
                            notificationChannel2.vibrationPattern = longArrayOf(100, 200, 300, 400, 500)
                        }
                        Preferences.setPreference(_context, "SELECTED_CHANNEL_ID", "channel_id2")
                        notificationManager!!.createNotificationChannel(notificationChannel2)
                    }
                } else {
                    // The beacon channel uses DetectBeaconService's id and name. Its vibration
                    // follows _bPlaySoundAndVibrate rather than the push settings.
                    val notificationChannel = NotificationChannel(DetectBeaconService.notificationChannelId, DetectBeaconService.channelName, NotificationManager.IMPORTANCE_DEFAULT)
                    if (_bPlaySoundAndVibrate) {
                        notificationChannel.enableVibration(true)
                        notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500)
                    }
                    Preferences.setPreference(_context, "SELECTED_CHANNEL_ID", DetectBeaconService.notificationChannelId)
                    notificationManager!!.createNotificationChannel(notificationChannel)
                }
            } else {
                // Below API 26 no channel objects exist. Only the beacon case records its id.
                if (useBeaconNotificationChannel) {
                    Preferences.setPreference(_context, "SELECTED_CHANNEL_ID", DetectBeaconService.notificationChannelId)
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannelManager = NotificationChannelManager.getInstance()
                val notificationService = _context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The channel is looked up by the stored id. If it does not exist or
                // NotificationChannelManager reports it disabled, the push is dropped.
                val channel = notificationService.getNotificationChannel(Preferences.getPreference(
                        _context, "SELECTED_CHANNEL_ID", "channel_id1"))

                if (channel == null || !notificationChannelManager.isNotificationChannelEnabled(channel.group, channel.id)) {
                    return
                }
            }

            // size is the message length limit for a big picture. It starts at 60 and drops to 50
            // when a location icon is found. For example, a 55-character message with an image of
            // type 0 gets BigPictureStyle without a location icon (55 < 60) but text style with
            // one (55 ≥ 50).
            var iconBit: Bitmap? = null
            var size = 60
            val styleBuilder: NotificationCompat.Style?
            var setAlert = false

            val tp1 = _jsonPushMessage.tp1
            val tp1Image = tp1?.image
            val imageUrl = tp1Image?.url


            // Bild aus tp1 wird verarbeitet
            if (tp1Image != null && imageUrl != null && imageUrl.isNotEmpty()) {
                // The image is downloaded synchronously on the calling thread. A failed download
                // leaves iconBit null, which sends control to the location-icon fallback below.
                iconBit = getBitmapFromURL(imageUrl)

                // Bild wird rund zugeschnitten
                if (iconBit != null) {
                    // Image type 1 asks for a round crop.
                    if (tp1Image.type != null && tp1Image.type == 1) {
                        iconBit = getCircularBitmap(iconBit)
                    }
                }

                // Falls es kein Bild gibt, aber eine LocationID, dann kommt man auf dieser Stelle rein
                if (iconBit == null) {
                    // Falls back to the icon registered for tp1's location. Integer.parseInt
                    // expects a numeric locationId.
                    val locationID = tp1!!.locationId
                    if (locationID != null) {
                        val data = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(locationID))
                        if (data != null) {
                            iconBit = getBitmapFromURL(data.iconUrl)
                            // BigTextStyle is used only below API 24. On newer versions the style
                            // stays null.
                            styleBuilder = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) NotificationCompat.BigTextStyle().bigText(message) else null
                        } else {
                            styleBuilder = null
                        }
                        // Es steht kein Bild zur Verfügung
                    } else {
                        // With neither an image nor a location, only devices below API 24 get the
                        // bundled app icon as the large icon.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            val bitmap = BitmapFactory.decodeResource(SlitteApp.getAppContext()!!.resources,
                                    R.drawable.icon_96x96)
                            iconBit = bitmap
                        }
                        styleBuilder = null
                    }
                    // Es liegt ein Image an
                } else {
                    // The image loaded, so the location icon, if present, becomes the big large
                    // icon in the expanded picture view.
                    var iconBitTmp: Bitmap? = null

                    val locationID = tp1!!.locationId
                    if (locationID != null) {
                        val data = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(locationID))
                        if (data != null) {
                            size = 50
                            iconBitTmp = getBitmapFromURL(data.iconUrl)
                        }
                    }

                    // An image of type 0 becomes a big picture only when the message is shorter
                    // than size. That case also sets setAlert. Longer text falls back to the text
                    // style below API 24.
                    if (tp1Image.type != null && tp1Image.type == 0) {
                        if (message.length < size) {
                            setAlert = true
                            styleBuilder = NotificationCompat.BigPictureStyle().bigPicture(iconBit).bigLargeIcon(iconBitTmp)
                        } else {
                            styleBuilder = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) NotificationCompat.BigTextStyle().bigText(message) else null
                        }
                    } else {
                        styleBuilder = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) NotificationCompat.BigTextStyle().bigText(message) else null
                    }
                }
                // Es ist kein Bild vorhanden
            } else {
                // No image URL was sent, so the icon can only come from a location.
                iconBit = null

                // tp1's locationId takes precedence. defaultLocationId is used only when tp1 is
                // absent and the value is positive. showNotification passes -1, so pushes from
                // handlePayload never use a default.
                var locationID: String? = null
                if (tp1 != null) {
                    locationID = tp1.locationId
                } else if (defaultLocationId > 0) {
                    locationID = "" + defaultLocationId
                }

                // Es steht kein Bild zur Verfügung und im JSON kommt auch keine LocationID mit
                if (locationID == null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        val bitmap = BitmapFactory.decodeResource(SlitteApp.getAppContext()!!.resources,
                                R.drawable.icon_96x96)
                        iconBit = bitmap
                        styleBuilder = NotificationCompat.BigTextStyle().bigText(message)
                    } else {
                        styleBuilder = null
                    }
                    // Es steht kein Bild zur Verfügung, aber eine LocationID ist vorhanden
                } else {
                    // Expects a numeric location string. Without registered data for that location
                    // the notification has no large icon.
                    val data = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(locationID))
                    if (data != null) {
                        iconBit = getBitmapFromURL(data.iconUrl)
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        styleBuilder = NotificationCompat.BigTextStyle().bigText(message)
                    } else {
                        styleBuilder = null
                    }
                }
            }

            // Hands the accumulated flags, icon, style and intent to PushView, which posts the
            // actual notification with the manager passed in by the caller.
            val mPushView = PushView

            // Nachricht wird geschickt
            mPushView.notifyChaynsPush(_context, notificationManager!!, _jsonPushMessage, message, title, iconBit, intent, styleBuilder, tp1, fVibration, fSound, setAlert, _bPlaySoundAndVibrate, _strType, _tappName, alertOnlyOnce, _fIsHighPrio)
        }

        /**
         * A blocking download through HttpURLConnection, so it must run off the main thread. In
         * this class it runs from message handling and timer threads. A null or malformed URL
         * throws MalformedURLException, which is an IOException, so the method returns null. It
         * also returns null when BitmapFactory cannot decode the stream.
         */
        fun getBitmapFromURL(strURL: String?): Bitmap? {
            try {
                val url = URL(strURL)
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.doInput = true
                    connection.connect()
                    val inputStream = connection.inputStream
                    // use closes the stream, and the finally block disconnects even when decoding
                    // throws.
                    return inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return null

            }

        }

        /**
         * Produces a square bitmap whose side is the smaller dimension, with the image masked to a
         * circle. The source rect covers the whole bitmap and is drawn at the same coordinates, so
         * the canvas keeps the top-left square. For example, 120×80 becomes 80×80 from the left
         * part of the image.
         */
        private fun getCircularBitmap(bitmap: Bitmap): Bitmap {
            val width: Int = bitmap.width
            val height: Int = bitmap.height
            val radius = Math.min(width, height)
            val roundBitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(roundBitmap)
            val paint = Paint()
            val rect = Rect(0, 0, width, height)
            val roundPx = radius / 2f

            paint.isAntiAlias = true
            // Starts fully transparent. The circle's colour only needs to be opaque, because
            // SRC_IN keeps source pixels only where the circle made the destination opaque.
            canvas.drawARGB(0, 0, 0, 0)
            paint.setColor(0xff424242.toInt())
            canvas.drawCircle(roundPx, roundPx, roundPx, paint)
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            canvas.drawBitmap(bitmap, rect, rect, paint)
            return roundBitmap
        }
    }

    /**
     * Drops everything when forced login is on and nobody is logged in. A data message from the
     * person's mail topic goes to the email path, and otherwise a "payload" entry goes to
     * handlePayload. A notification part is only logged.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.v(TAG, "From", LogData().add("getFrom", remoteMessage.from))

        val context = SlitteApp.getAppContext()
        val forceLogin = SettingsManager.getINSTANCE(context).isForceLogin
        val loginManager = LoginManager.getInstance()

        if (forceLogin && !loginManager.isLoggedIn) {
            Log.w(TAG, "No user logged in for push")
            return
        }

        if (remoteMessage.data.isNotEmpty()) {

            // Must be assigned before either handler runs, because both the email helpers and
            // showNotification use this field.
            notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            Log.v(TAG, "Message data payload: ", LogData().add("data", remoteMessage.data))

            // This flag only triggers the warning below. Routing uses the exact topic comparison
            // that follows.
            val validEmailPush = remoteMessage.from?.endsWith("_mail") ?: false
            val personId = loginManager.personID

            if (TextUtils.isEmpty(personId) && validEmailPush) {
                Log.w(TAG, "E-Mail push without personId not valid.", LogData().add("getFrom", remoteMessage.from))
            }

            // For example, person id 123 gives "/topics/123_mail". A mail topic takes precedence
            // over a "payload" entry in the same message.
            val testTopicName = "/topics/${personId}_mail"

            // Platform OS -> Android getFrom: /topics/*********_mail data
            if (personId != null && remoteMessage.from != null && remoteMessage.from == testTopicName) {
                handleEmailPayload(remoteMessage.data)
            }
            else if (remoteMessage.getData().containsKey("payload")) {
                handlePayload(applicationContext, remoteMessage.getData()["payload"])
            }
        }

        if (remoteMessage.notification != null) {
            Log.v(TAG, "Message Notification Body: ", LogData().add("body", remoteMessage.notification!!.body))
        }
    }

    override fun onNewToken(token: String) {
        Log.v(TAG, "Refreshed token", LogData().add("token", token))

        // Each new token is stored and registered again.
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String) {
        // Stored before registering, so getTokenString returns the new token even if registration
        // fails.
        Preferences.setPreference(applicationContext, "PREFERENCES_FIREBASE_TOKEN", token)

        try {
            // Starting the data service can throw, for example when Android blocks service starts
            // from the background. The catch then registers directly by calling saveDeviceToken on
            // a TaskExecutor thread.
            val intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration)
            startService(intent)
        } catch (e: Exception) {
            try {
                if (sdcDataService == null) {
                    sdcDataService = SlitteDataConnector()
                }

                TaskExecutor.executeAsynchronous {
                    sdcDataService!!.saveDeviceToken()
                }
            } catch (e1: Exception) {
                Log.e(TAG, "sendRegistrationToServer", LogData().add("ex_message", e1.message))
            }
        }

    }

    /**
     * Created lazily and only on the fallback registration path, then reused by this service
     * instance.
     */
    private var sdcDataService: SlitteDataConnector? = null
    /**
     * Parses payload strings and serializes push models for intents and events.
     */
    private val gson = Gson()

    /**
     * Parsed from the push's "priority" field. It selects the email channel, the importance and a
     * subject prefix.
     */
    enum class EmailPriority {
        LOW,
        NORMAL,
        HIGH;
    }

    /**
     * Gson target for the from block requested in getMailDataQuery.
     */
    internal data class EmailFrom(
        val name: String?,
        val email: String?,
    )

    /**
     * Mirrors the fields requested in getMailDataQuery, and the JSON names must match these
     * property names.
     */
    internal data class EmailInformation(
        val subject: String?,
        val from: EmailFrom?,
        val bodyPreview: String?,
        val pushBodyPreview: String?,
        val previewImageUrl: String?,
        val allowComments : Boolean,
        val hasComments : Boolean,
    )

    internal data class EmailData(
        val email: EmailInformation?,
    )

    /**
     * Top-level GraphQL response shape {data:{email:{…}}}. validateEmailResponse rejects it when
     * data or email is missing.
     */
    internal data class EmailResponse(
        val data: EmailData?,
    )

    /**
     * Matches the "result" alias used in getMailStatusQuery.
     */
    private data class EmailStatusResult(
        val isRead: Boolean,
    )

    private data class EmailStatusData(
        val result: EmailStatusResult?,
    )

    private data class EmailStatusResponse(
        val data: EmailStatusData?,
    )

    /**
     * Verifiziert die übertragene personID von der Push mit der eingeloggten User
     *
     * @param messageDataPersonId
     * der übergebene String von der Push
     *
     * @return true oder false bei Erfolg
     */
    private fun verifyMailUser(messageDataPersonId: String?): Boolean {

        /**
         * The ids are compared ignoring case, so "AB12" in the push matches "ab12" for the
         * logged-in user.
         */
        if(messageDataPersonId.isNullOrEmpty()) {
            Log.w(TAG, "verifyMailUser - missing personId in push", LogData().add("messageDataPersonId", messageDataPersonId))
            return false
        }

        val loginManager = LoginManager.getInstance()
        if (!loginManager.isLoggedIn) {
            Log.w(TAG, "verifyMailUser - no user logged in to receive data", LogData().add("messageDataPersonId", messageDataPersonId))
            return false
        }

        val loginUserId = loginManager.personID

        if (loginUserId.isNullOrEmpty()) {
            Log.w(TAG, "verifyMailUser - missing personId from logged in user", LogData().add("messageDataPersonId", messageDataPersonId))
            return false
        }

        if (!messageDataPersonId.equals(loginUserId, ignoreCase = true)) {
            Log.w(TAG, "verifyMailUser - detected different user", LogData().add("messageDataPersonId", messageDataPersonId))
            return false
        }

        return true
    }

    /**
     * Only checks that an id is present. Its format is not checked.
     */
    private fun verifyMailId(messageDataMailId: String?): Boolean =
        messageDataMailId.isNullOrEmpty().not()

    /**
     * Matching is case-sensitive, so only the exact strings "high" and "low" count. "High", an
     * unknown value or a missing value all give NORMAL.
     */
    private fun getMailPriority(
        messageDataPriority: String?
    ): EmailPriority = if (messageDataPriority.isNullOrEmpty()) {
        EmailPriority.NORMAL
    } else when (messageDataPriority) {
        "high" -> EmailPriority.HIGH
        "low" -> EmailPriority.LOW
        else -> EmailPriority.NORMAL
    }

    /**
     * True only for "true" in any letter case. Everything else, including a missing value, gives
     * false.
     */
    private fun getMailCC(
        messageDataCC: String?
    ): Boolean = if (messageDataCC.isNullOrEmpty()) {
        false
    } else messageDataCC.equals("true", ignoreCase = true)

    /**
     * True only for "vip" in any letter case.
     */
    private fun getMailVip(
        messageDataVip: String?
    ): Boolean = if (messageDataVip.isNullOrEmpty()) {
        false
    } else messageDataVip.equals("vip", ignoreCase = true)

    /**
     * Checks the person and mail id on the calling thread. It then fetches the mail on an IO
     * coroutine, loads the preview image and builds the notification. prepareEmailData runs either
     * on that coroutine when there is no image or from Coil's target callback when there is one. A
     * failed fetch ends the push without a notification.
     */
    private fun handleEmailPayload(messageData: Map<String, String>) {
        if (messageData.isNullOrEmpty()) {
            return
        }
        val messageDataId = messageData["id"]
        val messageDataSiteId = messageData["siteId"]
        val messageDataPersonId = messageData["personId"]

        if (!verifyMailUser(messageDataPersonId)) {
            return
        }

        if (!verifyMailId(messageDataId)) {
            return
        }

        val priority = getMailPriority(messageData["priority"])
        val first = getMailCC(messageData["cc"])
        val vip = getMailVip(messageData["vip"])

        CoroutineScope(Dispatchers.IO).launch {
            // verifyMailId has already rejected a null or empty id, so the assertion holds here.
            val mailResponse = requestMailData(
                serverSiteId = messageDataSiteId,
                mailId = messageDataId!!,
            ) ?: return@launch

            setPreviewImage(mailResponse) { previewBitmap ->
                prepareEmailData(
                    mailResponse = mailResponse,
                    priority = priority,
                    vip = vip,
                    cc = first,
                    previewBitmap = previewBitmap,
                    personId = messageDataPersonId,
                    mailId = messageDataId,
                    serverSiteId = messageDataSiteId,
                )
            }
        }
    }

    /**
     * The suffix is appended directly, so the base URL must end with a slash. For example, "base/"
     * gives "base/v1.0/graph". A missing base logs an error and returns null.
     */
    private fun getServerUrl(
        serverSiteId: String?,
    ): String? {
        val serverUrl = SlitteApp.getDefaultDavidServerUrls(serverSiteId)
        if (serverUrl.isNullOrEmpty()) {
            Log.e(TAG, "getServerUrl - missing serverUrl", LogData().add("serverSiteId", serverSiteId))
            return null
        }
        return "${serverUrl}v1.0/graph"
    }

    private fun getMailDataQuery(
        mailId: String?,
    ): RequestBody? {
        // Anführungszeichen und Backslashes der ID für den GraphQL-String maskieren
        val escapedMailId = mailId?.replace("\\", "\\\\")?.replace("\"", "\\\"")
        // Asks for exactly the fields in EmailInformation. JSONObject then wraps the text as
        // {"query": …} and handles the JSON escaping of its quotes and line breaks.
        val query = """
            {
                email(id: "${escapedMailId}") {
                    subject
                    from {
                        name
                        email
                    }
                    bodyPreview
                    pushBodyPreview
                    previewImageUrl
                    allowComments
                    hasComments
                }
            }
            """.trimIndent()
        // A failure to build the body returns null, which makes requestMailData stop before any
        // network call.
        return try {
            val json = JSONObject().put("query", query)
            val jsonRequest = json.toString()
            jsonRequest.toRequestBody("application/json; charset=utf-8".toMediaType())
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "getMailDataQuery - failed creating requestBody")
            null
        }
    }

    /**
     * Returns null for an expired or empty web token. Callers then skip the request, and no token
     * refresh is attempted here.
     */
    private fun getMailWebToken(): String? {
        val isWebTokenExpired = LoginManager.getInstance().isWebTokenExpired
        if (isWebTokenExpired) {
            Log.w(TAG, "getMailWebToken - token expired")
            return null
        }
        val webToken = LoginManager.getInstance().webToken
        return if (webToken.isNullOrEmpty()) null else webToken
    }

    /**
     * Accepts only HTTP 200 with a non-empty body. The body is read once with string(). Parse
     * failures are logged and give null, as does a response that fails validation.
     */
    private fun getEmailResponse(response: Response): EmailResponse? {
        val logData = LogData()
            .add("code", response.code)
            .add("reqId", response.getRequestId())
        if (response.code != 200) {
            Log.e(TAG, "getEmailResponse - wrong statusCode", logData)
            return null
        }
        val content = response.body?.string()
        if (content.isNullOrEmpty()) {
            Log.e(TAG, "getEmailResponse - empty response", logData)
            return null
        }
        try {
            val emailResponse = Gson().fromJson(
                content,
                EmailResponse::class.java,
            )
            return if (validateEmailResponse(emailResponse)) emailResponse else null
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "getEmailResponse - failed parsing json", logData)
        }
        return null
    }

    private fun validateEmailResponse(response: EmailResponse?): Boolean {
        if (response?.data == null) {
            Log.e(TAG, "validateEmailResponse - data is empty")
            return false
        }
        if (response.data.email == null) {
            Log.e(TAG, "validateEmailResponse - email is empty")
            return false
        }
        return true
    }

    /**
     * Needs a server URL, a request body and a valid web token in that order, and any missing one
     * returns null without a request. The POST carries a bearer token and asks for JSON. Timeout,
     * unknown host and connection errors are logged as warnings and other errors as errors, and
     * both return null.
     */
    private suspend fun requestMailData(
        serverSiteId: String?,
        mailId: String,
    ): EmailResponse? = withContext(Dispatchers.IO) {
        val serverUrl = getServerUrl(serverSiteId) ?: return@withContext null
        val requestBody = getMailDataQuery(mailId) ?: return@withContext null
        val webToken = getMailWebToken() ?: return@withContext null

        val userAgent = SlitteApp.getUserAgent(true)
        val request = Request.Builder()
            .url(serverUrl)
            .header("User-Agent", userAgent)
            .header("Authorization", "Bearer $webToken")
            .header("Accept", "application/json")
            .post(requestBody)
            .build()

        try {
            val builder = OkHttpClientHelper.getCertificateClientBuilder()

            // The interceptor sets the same User-Agent again on the request it passes down the
            // chain, replacing any other value there.
            builder.addInterceptor {
                val nextRequest = it.request().newBuilder()
                    .header("User-Agent", userAgent)
                    .build()
                it.proceed(nextRequest)
            }

            val client = builder.build()
            // use closes the response after it has been parsed.
            client.newCall(request).execute().use {
                return@withContext getEmailResponse(it)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            if (ex is SocketTimeoutException || ex is UnknownHostException || ex is ConnectException) {
                Log.w(TAG, ex, "requestMailData - failed request")
            }
            else {
                Log.e(TAG, ex, "requestMailData - failed request")
            }
        }

        return@withContext null
    }

    /**
     * Without a usable URL the callback runs at once on the caller's thread with null. Otherwise
     * Coil loads the image asynchronously, and success delivers the drawable converted with
     * toBitmap. URLUtil.isValidUrl only checks for a known scheme prefix.
     */
    private fun setPreviewImage(mailResponse: EmailResponse, callback: (Bitmap?) -> Unit) {
        val imageUrl = mailResponse.data?.email?.previewImageUrl
        if (!imageUrl.isNullOrEmpty() && URLUtil.isValidUrl(imageUrl)) {
            val context = applicationContext
            val imageRequest = ImageRequest.Builder(context)
                .data(imageUrl)
                .error(R.drawable.unknown_user)
                .target(object : Target {
                    override fun onStart(placeholder: Drawable?) { }
                    override fun onSuccess(result: Drawable) {
                        callback(result.toBitmap())
                    }
                    override fun onError(error: Drawable?) {
                        val errorPlaceholder = ContextCompat.getDrawable(context, R.drawable.unknown_user)
                        if (errorPlaceholder != null) {
                            callback(null)
                        }
                    }
                })
                .build()
            Coil.imageLoader(context).enqueue(imageRequest)
            return
        }
        callback(null)
    }

    /**
     * Order matters here. A null channel id means the channel is disabled, so nothing is posted.
     * removeOldEmail cancels an earlier notification for the same mail, and its result tells
     * PushView this is an update. checkNotificationStatus then starts read checks for active mail
     * notifications before the new one is posted.
     */
    private fun prepareEmailData(
        mailResponse: EmailResponse,
        priority: EmailPriority,
        vip: Boolean,
        cc: Boolean,
        previewBitmap: Bitmap?,
        personId: String?,
        mailId: String,
        serverSiteId: String?
    ) {
        val prio = getEmailChannelPriority(priority)

        val channelId = getEmailChannelId(priority, vip, cc, prio) ?: return

        val domain = getEmailDomain(mailResponse)

        val bodyPreview = getEmailBodyPreview(mailResponse)
        val title = getEmailSubject(mailResponse, priority)
        val fromName = getEmailFromName(mailResponse)
        val hasComments = getEmailHasComments(mailResponse)
        val allowComments = getEmailAllowComments(mailResponse)

        val isUpdate = removeOldEmail(mailId)

        checkNotificationStatus(serverSiteId)

        val uriForNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationId = createNotificationID()

        if (notificationManager == null) {
            return
        }

        PushView.notifyEmailPush(
            context = this,
            notificationManager = notificationManager!!,
            mailId = mailId,
            mailFolderId = "inbox",
            personId = personId,
            currentNotificationId = notificationId,
            serverSiteId = serverSiteId,
            subject = title,
            hasComments = hasComments,
            allowComments = allowComments,
            mBodyPreview = bodyPreview,
            previewBitmap = previewBitmap,
            domain = domain,
            from = fromName,
            channelId = channelId,
            emailPriority = prio,
            canceled = isUpdate,
            uri = uriForNotification,
        )
    }

    /**
     * Returns "placeholder" below API 26 or when no channel object is available. On API 26 and
     * higher it registers the channel and returns null if either NotificationChannelManager or the
     * system reports it disabled. Otherwise it returns the channel's real id.
     */
    private fun getEmailChannelId(
        priority: EmailPriority,
        vip: Boolean,
        cc: Boolean,
        importance: Int,
    ): String? {
        val channel = getEmailNotificationChannel(priority, vip, cc)
        return if (channel != null) {
            var channelId = "placeholder"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = channel.id
                notificationManager!!.createNotificationChannel(channel)

                if (NotificationChannelManager.getInstance().isNotificationChannelEnabled(channel.group, channel.id) == false) {
                    return null
                }

                channel.importance = importance

                if (isNotificationChannelEnabled(this, channel.id) == false) {
                    return null
                }
            }
            return channelId
        } else {
            "placeholder"
        }
    }

    /**
     * Gives NotificationManager importance values on API 26 and higher and NotificationCompat
     * priority values below that. The result goes to PushView as emailPriority. The else branch
     * covers a null priority.
     */
    private fun getEmailChannelPriority(
        priority: EmailPriority?
    ): Int = when (priority) {
        EmailPriority.LOW -> when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> NotificationManager.IMPORTANCE_LOW
            else -> NotificationCompat.PRIORITY_LOW
        }

        EmailPriority.NORMAL -> when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> NotificationManager.IMPORTANCE_DEFAULT
            else -> NotificationCompat.PRIORITY_DEFAULT
        }

        EmailPriority.HIGH -> when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> NotificationManager.IMPORTANCE_MAX
            else -> NotificationCompat.PRIORITY_MAX
        }

        else -> when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> NotificationManager.IMPORTANCE_DEFAULT
            else -> NotificationCompat.PRIORITY_DEFAULT
        }
    }

    private fun getEmailDomain(
        mailResponse: EmailResponse
    ): String? {
        return mailResponse.data?.email?.from?.email?.let { email ->
            if (!email.contains("@")) return null
            email.substring(email.indexOf("@") + 1).trim { it < ' ' }
        }
    }

    /**
     * pushBodyPreview wins whenever it is non-null, even if empty. bodyPreview is used only when
     * it is null, and "" only when both are.
     */
    private fun getEmailBodyPreview(mailResponse: EmailResponse): String {
        mailResponse.data?.email?.pushBodyPreview?.let {
            return encodeThumbSymbols(it)
        }
        mailResponse.data?.email?.bodyPreview?.let {
            return encodeThumbSymbols(it)
        }
        return ""
    }

    /**
     * Replaces every literal "(y)" and "(n)" with the two-character UTF-16 sequences written here.
     * The parentheses are escaped because the patterns are regular expressions.
     */
    private fun encodeThumbSymbols(text: String): String {
        return text.replace("\\(y\\)".toRegex(), "\uD83D\uDC4D")
            .replace("\\(n\\)".toRegex(), "\uD83D\uDC4E")
    }

    private fun getEmailSubject(
        mailResponse: EmailResponse,
        priority: EmailPriority,
    ) = (mailResponse.data?.email?.subject
        ?: TextStrings.Notifications.Email.getNoSubject())
        .let { if (priority == EmailPriority.HIGH) "\u2757$it" else it }

    /**
     * Returns true when an active notification for the same mail id was found and cancelled. An id
     * of 0 means none was found, which is always the case below API 23.
     */
    private fun removeOldEmail(
        mailId: String?
    ): Boolean {
        val notificationId = findNotificationIdByEmailId(mailId)
        return if (notificationId > 0) {
            notificationManager?.cancel(notificationId)
            true
        } else {
            false
        }
    }

    /**
     * A non-empty sender name is preferred. Otherwise the sender's address is used, and null comes
     * back only when there is no from block.
     */
    private fun getEmailFromName(
        mailResponse: EmailResponse
    ): String? {
        mailResponse.data?.email?.from?.let {
            if (!it.name.isNullOrEmpty()) {
                return it.name
            }
        }
        mailResponse.data?.email?.from?.let {
            return it.email
        }
        return null
    }

    /**
     * False whenever the email block is missing.
     */
    private fun getEmailAllowComments(
        mailResponse: EmailResponse,
    ): Boolean {
        mailResponse.data?.email?.let {
            if (it.allowComments) {
                return true
            }
        }
        return false
    }

    /**
     * False whenever the email block is missing.
     */
    private fun getEmailHasComments(
        mailResponse: EmailResponse,
    ): Boolean {
        mailResponse.data?.email?.let {
            if (it.hasComments) {
                return true
            }
        }
        return false
    }

    /**
     * Runs only on API 23 and higher and needs a site id. Each active notification with
     * NOTIFICATION_EMAIL_ID and a positive NOTIFICATION_ID gets its own IO coroutine that asks the
     * server whether the mail is read. A read mail's notification is cancelled and the summary
     * refreshed. A non-positive id ends the whole scan.
     */
    private fun checkNotificationStatus(
        serverSiteId: String?
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        if (serverSiteId == null) return

        try {
            var notificationId = 0
            var mailId: String? = null

            val notifications = notificationManager!!.activeNotifications
            if (notifications == null || notifications.isEmpty()) return

            for (statusBarNotification in notifications) {
                if (statusBarNotification == null) continue
                if (statusBarNotification.notification == null) continue
                if (statusBarNotification.notification.extras == null) continue

                if (statusBarNotification.notification.extras.containsKey("NOTIFICATION_EMAIL_ID")) {
                    mailId = statusBarNotification.notification.extras.getString("NOTIFICATION_EMAIL_ID")!!
                    if (statusBarNotification.notification.extras.containsKey("NOTIFICATION_ID")) {
                        notificationId = statusBarNotification.notification.extras.getInt("NOTIFICATION_ID")
                        if (notificationId <= 0) return

                        // Werte dieser Notification für die Abfrage festhalten
                        val currentMailId = mailId
                        val currentNotificationId = notificationId

                        CoroutineScope(Dispatchers.IO).launch {
                            val response = checkEmailStatus(
                                mailId = currentMailId,
                                serverSiteId = serverSiteId
                            ) ?: return@launch


                            // Stays false when the status result is missing, so an unclear answer
                            // keeps the notification.
                            var isRead = false
                            response.data?.let {
                                it.result?.let {result ->
                                    isRead = result.isRead
                                }
                            }

                            // wenn es gelesen wurde nehmen wir die Notification weg
                            if (isRead) {
                                if (currentNotificationId > 0) {
                                    notificationManager?.cancel(currentNotificationId)
                                    PushView.updateSummary(applicationContext)
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "checkNotificationStatus exception")
        }
    }

    /**
     * Needs the same prerequisites as requestMailData, but checks the token before building the
     * body. It sends the request with a plain OkHttpClient instead of the certificate client
     * builder. Network failures give null, and the caller then leaves the notification alone.
     */
    private suspend fun checkEmailStatus(
        mailId: String?,
        serverSiteId: String?,
    ): EmailStatusResponse? {
        return withContext(Dispatchers.IO) {

            val serverUrl = getServerUrl(serverSiteId) ?: return@withContext null
            val webToken = getMailWebToken() ?: return@withContext null
            val requestBody = getMailStatusQuery(mailId) ?: return@withContext null

            val userAgent = SlitteApp.getUserAgent(true)
            val request = Request.Builder()
                .url(serverUrl)
                .header("User-Agent", userAgent)
                .header("Authorization", "Bearer $webToken")
                .header("Accept", "application/json")
                .post(requestBody)
                .build()

            try {
                val client = OkHttpClient.Builder().build()
                client.newCall(request).execute().use {
                    return@withContext getEmailStatusResponse(it)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                if (ex is SocketTimeoutException || ex is UnknownHostException || ex is ConnectException) {
                    Log.w(TAG, ex, "checkEmailStatus - failed request")
                }
                else {
                    Log.e(TAG, ex, "checkEmailStatus - failed request")
                }
            }

            return@withContext null
        }
    }

    /**
     * Same status and body rules as getEmailResponse. Validation only requires data, so a null
     * result still passes and reads as not read.
     */
    private fun getEmailStatusResponse(response: Response): EmailStatusResponse? {
        val logData = LogData()
            .add("code", response.code)
            .add("reqId", response.getRequestId())
        if (response.code != 200) {
            Log.e(TAG, "getEmailStatusResponse - wrong statusCode", logData)
            return null
        }
        val content = response.body?.string()
        if (content.isNullOrEmpty()) {
            Log.e(TAG, "getEmailStatusResponse - empty response", logData)
            return null
        }
        try {
            val emailStatusResponse = Gson().fromJson(
                content,
                EmailStatusResponse::class.java,
            )
            return if (validateEmailStatusResponse(emailStatusResponse)) emailStatusResponse else null
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "getEmailStatusResponse - failed parsing json", logData)
        }
        return null
    }

    private fun validateEmailStatusResponse(response: EmailStatusResponse): Boolean {
        if (response.data == null) {
            Log.e(TAG, "validateEmailStatusResponse - data is empty")
            return false
        }
        return true
    }

    private fun getMailStatusQuery(
        mailId: String?
    ): RequestBody? {
        // Anführungszeichen und Backslashes der ID für den GraphQL-String maskieren
        val escapedMailId = mailId?.replace("\\", "\\\\")?.replace("\"", "\\\"")
        // The "result" alias renames the email field so the reply fits EmailStatusData.result.
        val query = "{ result: email(id: \"${escapedMailId}\") { isRead } }"
        return try {
            val json = JSONObject().put("query", query)
            val jsonRequest = json.toString()
            jsonRequest.toRequestBody("application/json; charset=utf-8".toMediaType())
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "getMailStatusQuery - failed creating requestBody")
            null
        }
    }
    /**
     * Builds the id from day, hour, minute and second. For example, the 5th at 09:30:00 gives
     * "05093000", which is 5093000, and the largest possible value, 31235959, fits in an Int.
     * Locale.US keeps the digits ASCII so toInt can parse them.
     */
    private fun createNotificationID(): Int {
        val now = Date()
        val notificationID = SimpleDateFormat("ddHHmmss", Locale.US).format(now)
        return notificationID.toInt()
    }

    /**
     * Below API 26 only the app-wide setting counts. On newer versions the channel counts as
     * disabled when its importance is NONE. An empty id gives false.
     */
    private fun isNotificationChannelEnabled(context: Context, channelId: String?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()

        } else if (TextUtils.isEmpty(channelId) == false) {

            val manager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = manager.getNotificationChannel(channelId)
            if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Returns NOTIFICATION_ID from the first active notification whose NOTIFICATION_EMAIL_ID
     * equals mailId. It returns 0 when none matches, below API 23, where activeNotifications does
     * not exist, or after an exception.
     */
    private fun findNotificationIdByEmailId(
        mailId: String?
    ): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0

        try {
            val notifications = notificationManager?.activeNotifications
            if (notifications.isNullOrEmpty()) return 0

            for (statusBarNotification in notifications) {
                if (statusBarNotification == null) continue
                if (statusBarNotification.notification == null) continue
                if (statusBarNotification.notification.extras == null) continue

                if (statusBarNotification.notification.extras.containsKey("NOTIFICATION_EMAIL_ID")) {
                    val notificationMailId = statusBarNotification.notification.extras.getString("NOTIFICATION_EMAIL_ID")
                    if (notificationMailId != null) {
                        if (notificationMailId == mailId && statusBarNotification.notification.extras.containsKey("NOTIFICATION_ID")) {
                            return statusBarNotification.notification.extras.getInt("NOTIFICATION_ID")
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "findNotificationIdByEmailId exception")
        }
        return 0
    }

    /**
     * Parses the payload and handles delete pushes, badge counts and the push event before showing
     * anything. Type "1" pushes are shown through the debounced handler, and other types are shown
     * at once. A null payload makes Gson return null, which ends processing.
     */
    private fun handlePayload(context: Context, _strPayLoad: String?) {

        Log.v(TAG, "PayLoad", LogData().add("strPayload", _strPayLoad))

        val jsonPushKeyModel = gson.fromJson(_strPayLoad, JsonPushKeyModel::class.java) ?: return

        jsonPushKeyModel.setPushId()

        val tp1 = jsonPushKeyModel.tp1

        val appContext = SlitteApp.getAppContext()

        val id = tp1?.uid
        if (id != null) {
            if (id.isNotEmpty()) {
                // A non-empty uid makes the push id its hashCode, so a later delete push with the
                // same uid reaches the same notification.
                jsonPushKeyModel.setPushId(id.hashCode())
            } else {
                jsonPushKeyModel.setPushId()
            }
        } else {
            jsonPushKeyModel.setPushId()
        }

        // Push löschen
        if (tp1 != null && tp1.delete) {

            // A delete push cancels the notification and broadcasts its id to the counter
            // receiver, then returns. It never shows anything, and without a uid nothing is
            // cancelled.
            if (id != null) {
                val intId = id.hashCode()
                if (appContext != null) {
                    removePushById(appContext, intId)
                    val intent = Intent(appContext, ClearNotificationCounterBroadcastReceiver::class.java)
                    intent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", jsonPushKeyModel.pushId)
                    appContext.sendBroadcast(intent)
                }
            }
            return
        }

        val apsModel = jsonPushKeyModel.aps

        // A badge of -1 or less means the push carries no badge information. A positive count is
        // set and 0 clears the badge. When the app is in the foreground and the count changed, a
        // Suffixes data refresh is requested before the new count is stored.
        if (apsModel != null && apsModel.badge > -1) {
            if (apsModel.badge > 0) {
                if (appContext != null) {
                    BadgeUtils.setBadge(appContext, apsModel.badge)
                }
            } else {
                if (appContext != null) {
                    BadgeUtils.clearBadge(appContext)
                }
            }

            if (SlitteApp.isAppForeground && UserManager.getINSTANCE().badgeCount != apsModel.badge) {
                if (appContext != null) {
                    val intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0)
                    appContext.startServiceIntent(intent)
                }
            }
            UserManager.getINSTANCE().badgeCount = apsModel.badge
        }

        // A push with a tapp id is posted as an event with its category resolved from the
        // settings. This requires aps to be present. Other pushes post the raw payload string.
        if (tp1 != null && !TextUtils.isEmpty(tp1.tappId)) {

            val cat = apsModel!!.category

            val jsonPushCategory = SettingsManager.getINSTANCE(SlitteApp.getAppContext()).getJsonPushCategory(cat)

            val jsonPushEventModel = JsonPushEventModel()
            jsonPushEventModel.push = jsonPushKeyModel
            jsonPushEventModel.category = jsonPushCategory
            try {
                EventBus.getInstance().post(OnPushArrivedEvent(gson.toJson(jsonPushEventModel)))
            } catch (_ex: Exception) {
                _ex.printStackTrace()
            }

        } else {
            try {
                EventBus.getInstance().post(OnPushArrivedEvent(_strPayLoad!!))
            } catch (_ex: Exception) {
                _ex.printStackTrace()
            }
        }


        var lId: Long = -1
        val tArray: Array<String>?
        var tappName: String? = null

        val t = jsonPushKeyModel.t

        // Test pushes stop here, after the badge and the event have already been handled.
        if (t != null && t.equals("testpush", ignoreCase = true)) return

        if (t != null) {
            // "t" has the form type;value. For example, "ShowTapp;X" gives tapp name "X", "5;1234"
            // gives id 1234, and "5;abc" hits the caught NumberFormatException, so the id stays
            // -1.
            tArray = t.split(";").toTypedArray()
        } else {
            tArray = null
        }

        // Keine Notification für PaymentNotification
        if (tArray == null || tArray[0] == "PaymentNotification") {
            // A push without "t", or whose type is PaymentNotification, gets no notification.
            return
        }

        try {
            if (tArray.size >= 2) {
                if (tArray[0].equals("ShowTapp", ignoreCase = true)) {
                    tappName = tArray[1]
                } else {
                    lId = java.lang.Long.parseLong(tArray[1])
                }
            }
        } catch (nfe: NumberFormatException) {
            nfe.printStackTrace()

        }

        val strType = tArray[0]

        // Pushes other than type "1" are stored in C2DMMessageManager, unless t is "IntercomNoti".
        // Their index is the count before adding. They are then shown at once, with high priority
        // only while the app is in the foreground.
        if (strType != "1") {
            if (t != "IntercomNoti") {
                jsonPushKeyModel.index = C2DMMessageManager.getInstance()
                        .allNotifications.size
                C2DMMessageManager.getInstance().addPushMessages(jsonPushKeyModel)
            }
            showNotification(_context = context, _jsonPushMessage = jsonPushKeyModel, _strType = tArray[0], _lId = lId, _tappName = tappName, _fIsHighPrio = SlitteApp.isAppForeground, _bPlaySoundAndVibrate = true)
        } else {
            // Typ "1" wird verzögert über den RequestHandler angezeigt
            m_requestHandlerBackground.addTask(Runnable {
                // Runs only when the debounce lets this task through. The index is taken at that
                // moment, so it counts pushes stored in the meantime.
                if (jsonPushKeyModel.t != null && jsonPushKeyModel.t != "IntercomNoti") {
                    jsonPushKeyModel.index = C2DMMessageManager.getInstance()
                            .allNotifications.size
                    C2DMMessageManager.getInstance().addPushMessages(jsonPushKeyModel)
                }
                showNotification(_context = context, _jsonPushMessage = jsonPushKeyModel, _strType = strType, _lId = lId, _tappName = tappName, _fIsHighPrio = false, _bPlaySoundAndVibrate = true)
            })

        }

    }

    /**
     * Calls showNotificationInner with fixed defaults: no default location, no beacon channel, no
     * extra intent extras and no alert-once setting.
     */
    private fun showNotification(
            _context: Context,
            _jsonPushMessage: JsonPushKeyModel,
            _strType: String,
            _lId: Long,
            _tappName: String?,
            _fIsHighPrio: Boolean,
            _bPlaySoundAndVibrate: Boolean) {
        showNotificationInner(_context, notificationManager, gson, _jsonPushMessage, _strType, _lId, _tappName, _fIsHighPrio, _bPlaySoundAndVibrate,
                -1,
                false,
                null,
                null)
    }
}
