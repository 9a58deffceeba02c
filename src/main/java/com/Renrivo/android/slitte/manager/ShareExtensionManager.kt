/*
 * Takes content that another app sends to this one and delivers it to one of three targets: a chat
 * fragment, a mail draft on a server looked up by the default site id, or a pass import for the
 * wallet tab. handleShareIntent resets the state left by the previous share and picks a target:
 * from a DESTINATION extra, from a chooser web dialog, or directly for pkpass data. The share
 * methods then check storage permission, resolve or copy the shared URIs into files, check sizes
 * and start one tagged OkHttp upload per file. Upload callbacks run on OkHttp threads and count
 * finished uploads under a lock; once all files are done, they hand the result to the target tab
 * and clear the share folder through deleteDirectory. Shared fields such as currentSavedIntent,
 * fileCount, cancelProgress and isDialogShown tie these steps together, and ending a share goes
 * through setIsInProgress(false), which also finishes the share activity.
 */
package com.Renrivo.android.slitte.manager

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.ShareActivity
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.util.regex.Pattern
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

/**
 * The activity passed in is used for dialogs, permission checks, resources and the package
 * manager. All share state below lives per instance, and isInProgress lets one share run at a
 * time.
 */
class ShareExtensionManager(private val activity: Activity) {
    companion object {
        private const val TAG: String = "ShareExtensionManager"
        /**
         * Preference key set to true when a share arrives with DESTINATION SHARE_DEFAULT.
         * enableActivityAlias reads it with a default of true and does nothing when it is false.
         */
        val PREFERENCE_ALIAS_SHARE: String = "PREFERENCE_ALIAS_SHARE"
    }

    /**
     * Each destination pairs a label with an integer id; the label is used as the item name in the
     * chooser list. The id, not the enum constant, is what shareWithDestination,
     * isDestinationSupported, the chooser callback and lastSavedAttachments compare, so the ids
     * must stay distinct.
     */
    enum class ShareDestinations(var value: Pair<String, Int>) {
        DEFAULT(Pair("Intercom", 0)),
        INTERCOM(Pair("Chat", 1)),
        DAVID3(Pair("Mail", 2)),
        WALLET(Pair("Wallet", 3))
    }

    /**
     * Links the id returned by an attachment upload to its local file, so getMediaJsonString can
     * later read the file's size, name and MIME type when it builds the draft.
     */
    private class DavidAttachment(val id: String, val file: File)

    /**
     * Holds whichever dialog is on screen: the login message, the upload progress dialog or an
     * error message. showDialog dismisses it before replacing it, and every progress update goes
     * to it.
     */
    private var currentDialog: NativeDialog? = null
    /**
     * Set by cancelRequests and reset by handleShareIntent. While it is true, the file loop stops
     * early, uploadFiles skips files, showDialog stays silent and sendDavid3Mail queues no
     * request.
     */
    private var cancelProgress: Boolean = false
    /**
     * Number of files handed to uploadFiles. Upload callbacks compare their finished count with it
     * to detect the last upload, and cancelRequests uses it to rebuild the tags share_tag_0 to
     * share_tag_(count − 1).
     */
    private var fileCount: Int = 0
    /**
     * One client carries all requests of this manager, so its dispatcher holds every queued and
     * running upload that cancelRequests searches by tag.
     */
    private var client: OkHttpClient = OkHttpClient()
    /**
     * Pending chat payload as (attachments JSON, destination id). It is kept when the chat web
     * view cannot take it yet, so checkDestinationAttachments and isSharedWithTapp can act on it
     * later.
     */
    private var lastSavedAttachments: Pair<String, Int>? = null
    /**
     * Image URLs from upload responses, in the order the responses arrive, which can differ from
     * the file order. Access is synchronized because OkHttp callbacks run on worker threads.
     */
    private var uploadedImageServiceUrls: ArrayList<String> = ArrayList()
    /**
     * 4194304 bytes is 4 × 1024 × 1024. Chat files above this are recompressed, and the share is
     * rejected if a file is still larger afterwards.
     */
    private val maxImageServiceFileSize: Int = 4194304 // 4MB
    /**
     * Longest side, in pixels, that resizeImage allows before it scales an image down.
     */
    private val maxImageServiceFileResolution: Int = 3072
    /**
     * Filled by upload responses under a lock. Its size drives the completion check and the
     * inline-image choice in the mail JSON.
     */
    private var uploadedDavidAttachments: ArrayList<DavidAttachment> = ArrayList()
    /**
     * 104857600 bytes is 100 × 1024 × 1024. Any single file above it stops the mail share before
     * upload.
     */
    private val maxDavidServerFileSize: Int = 104857600 // 100MB
    /**
     * The intent of the share in progress. The support checks, MIME type fallbacks, mail body and
     * share delay all read it, so it must be set before a destination is chosen.
     */
    private var currentSavedIntent: Intent? = null
    /**
     * Refreshed from the app's default server each time mail support is checked or a mail share
     * starts. The URL is used as a prefix with paths appended directly, so it has to end with a
     * slash.
     */
    private var david3ServerSiteId: String? = null
    private var david3ServerUrl: String? = null
    /**
     * One content id shared by every attachment of a mail share. It is created in shareWithDavid3
     * for non-text shares and written into the attachment entries and the inline image tag.
     */
    private var david3ContentId: String? = null
    /**
     * Subject, text and recipients are taken from the intent extras in shareWithDavid3 and sent in
     * the draft once all uploads have finished.
     */
    private var david3Subject: String? = null
    private var david3Text: String? = null
    private var david3MailTo: Array<String>? = null
    /**
     * True from showDialog until the message dialog is dismissed. While it is set, further
     * messages are dropped and uploadFiles starts no more uploads.
     */
    private var isDialogShown: Boolean = false
    /**
     * Blocks handleShareIntent from starting a second share while one runs. It is cleared through
     * setIsInProgress(false).
     */
    private var isInProgress: Boolean = false
    /**
     * Passed with progress updates to updateProgressBar. It dismisses the dialog stored in
     * currentDialog at the moment it runs, not the one present when the lambda was created.
     */
    private var closeDialogCallback: () -> Unit = {
        currentDialog?.dismiss()
    }

    /**
     * Entry point for an incoming share. It ignores the call when SlitteApp.isChaynsApp() is false
     * or the action is neither SEND nor SEND_MULTIPLE, tells a logged-out user to log in, and
     * drops a new share while one runs. Otherwise it clears the previous share's state and routes
     * pkpass data straight to the wallet, and everything else through selectDestination.
     */
    fun handleShareIntent(intent: Intent) {
        if (!SlitteApp.isChaynsApp()) {
            return
        }
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) {
            return
        }

        // A logged-out user only gets a message. isInProgress is not set, so a later share can
        // start normally.
        if (!LoginManager.getInstance().isLoggedIn) {
            val dialog = NativeDialog.Builder(activity)
                .setMessage(TextStrings.ShareExtension.Upload.Error.notLoggedIn)
                .setDismissListener({ isDialogShown = false })
                .addButton(TextStrings.General.ok, { dialog: NativeDialog ->
                    dialog.dismiss()
                })
                .build()
            dialog.show()
            currentDialog = dialog
            return
        }

        // A second share while one is running is dropped, not queued.
        if (isInProgress) {
            return
        }

        SlitteActivity.getInstance()?.selectFirstTapp()
        // Flags, pending attachments and mail fields are reset before the new intent is stored, so
        // no later check sees data from the previous share.
        isInProgress = true
        cancelProgress = false
        isDialogShown = false

        removeLastSavedAttachments()
        uploadedDavidAttachments = ArrayList()
        david3ContentId = null
        david3Subject = null
        david3Text = null
        david3MailTo = null

        currentSavedIntent = intent
        // pkpass data skips the chooser; its type is checked again in shareWithWallet and
        // handleCheckPermission.
        if (intent.type == "custom/pkpass") {
            shareWithDestination(ShareDestinations.WALLET.value.second)
        }
        else {
            selectDestination(intent)
        }
    }

    // finishes the share activity as soon as the progress ends
    private fun setIsInProgress(value: Boolean) {
        if (!value) {
            ShareActivity.getInstance()?.finishActivity()
        }
        isInProgress = value
    }

    /**
     * The DESTINATION extra picks the target directly. A missing or unknown value is logged and
     * falls back to the chooser, and an exception while reading the extras is logged.
     */
    private fun selectDestination(intent: Intent) {
        try {
            val destination: Any? = intent.extras?.get("DESTINATION")
            when (destination) {
                "SHARE_INTERCOM" -> {
                    shareWithDestination(ShareDestinations.INTERCOM.value.second)
                }
                "SHARE_DAVID" -> {
                    shareWithDestination(ShareDestinations.DAVID3.value.second)
                }
                "SHARE_DEFAULT" -> {
                    // The alias preference is stored before the chooser opens, whatever the user
                    // then picks.
                    Preferences.setPreference(activity, PREFERENCE_ALIAS_SHARE, true)
                    openChooser()
                }
                else -> {
                    Log.w(TAG, "SelectDestination. Wrong meta-data key", LogData().add("destination", destination))
                    openChooser()
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "SelectDestination. Exception")
        }
    }

    /**
     * Builds the chooser as a hand-written JSON string and lets WebDialogWrapper show it. Only
     * INTERCOM and DAVID3 can be listed, and each only when its support check passes for the
     * current intent.
     */
    private fun openChooser() {
        var dialogTitle = "\"callType\":174.0,\"title\":\"" + TextStrings.ShareExtension.TargetChooser.title + "\",\"message\":\"" + TextStrings.ShareExtension.TargetChooser.description + "\""

        // A comma goes before every item except the first, e.g. two items give [{…}, {…}].
        var listItemJsonStrings = "\"list\":["
        // Ends as the last listed destination, which is the only one when valueCount is 1.
        var lastChooser: ShareDestinations? = null
        var valueCount = 0

        for (item: ShareDestinations in ShareDestinations.values()) {
            if (item == ShareDestinations.DEFAULT || item == ShareDestinations.WALLET) {
                continue
            }
            else if ((item == ShareDestinations.INTERCOM && !isIntercomSupported()) || (item == ShareDestinations.DAVID3 && !isDavid3Supported())) {
                continue
            }
            if (valueCount != 0)
            {
                listItemJsonStrings += ", "
            }
            valueCount += 1
            listItemJsonStrings += "{\"name\": \"" + item.value.first + "\", \"value\": " + item.value.second + ", \"isSelected\": false}"
            lastChooser = item
        }
        listItemJsonStrings += "]"

        // Nothing to choose means the intent type fits no target, so the share ends with a general
        // format message.
        if (valueCount <= 0 || lastChooser == null) {
            Log.w(TAG, "OpenChooser. No available option to select from.")
            setIsInProgress(false)
            showDialog(TextStrings.ShareExtension.InvalidFormat.general)
            return
        }

        val chooserDestination: ShareDestinations = lastChooser
        val selected: Int = chooserDestination.value.second

        // With a single option the dialog is skipped. The support check runs again with
        // showFormatError true, so a failure here shows that target's format message.
        if (valueCount == 1) {
            if (isDestinationSupported(selected, true)) {
                shareWithDestination(selected)
            }
            return
        }

        // The pieces are joined into one JSON object and parsed by Gson into a generic structure,
        // which is what createWebDialog receives.
        val fullDialogJson = "{" + dialogTitle + ",\"buttons\":[],\"multiselect\":false,\"quickfind\":false,\"preventCloseOnClick\":false, " + listItemJsonStrings + "}"
        val dialogJsonObject = Gson().fromJson(fullDialogJson, Any::class.java)

        // Handles the dialog result. A missing buttonType or selection, a buttonType of -1, an
        // empty selection, or a first item without a value each end the share.
        val callback = object : Callback<JsonObject> {
            override fun callback(value: JsonObject) {
                if (!value.has("buttonType") || !value.has("selection")) {
                    setIsInProgress(false)
                    return
                }
                else if (value.get("buttonType").asInt == -1) {
                    setIsInProgress(false)
                    return
                }

                val selectionJsonArray: JsonArray = value.getAsJsonArray("selection")
                if (selectionJsonArray.size() <= 0) {
                    setIsInProgress(false)
                    return
                }

                val itemJObject: JsonObject = selectionJsonArray.get(0).asJsonObject
                if (!itemJObject.has("value")) {
                    setIsInProgress(false)
                    return
                }

                // The value is the destination id from the enum pair, e.g. 1 for INTERCOM or 2 for
                // DAVID3, and it is checked once more before sharing.
                val destination = itemJObject.get("value").asInt
                if (isDestinationSupported(destination, true)) {
                    shareWithDestination(destination)
                }
            }
        }

        WebDialogWrapper.getInstance()?.createWebDialog(activity, callback, false, false, false, null, dialogJsonObject, null, null)
    }

    /**
     * Maps a destination id to its share method. Any other id, including DEFAULT's 0, clears
     * pending attachments and ends the share.
     */
    private fun shareWithDestination(selected: Int) {
        Log.d(TAG, "ShareWithDestination. Selected: $selected")
        when (selected) {
            ShareDestinations.INTERCOM.value.second -> {
                shareWithIntercom()
            }
            ShareDestinations.DAVID3.value.second -> {
                shareWithDavid3()
            }
            ShareDestinations.WALLET.value.second -> {
                shareWithWallet()
            }
            else -> {
                Log.w(TAG, "ShareWithDestination. Unknown destination", LogData().add("selected", selected))
                removeLastSavedAttachments()
                setIsInProgress(false)
            }
        }
    }

    /**
     * Only INTERCOM and DAVID3 can return true; DEFAULT, WALLET and unknown ids give false. The
     * wallet route never passes through here, because handleShareIntent sends pkpass data to
     * shareWithDestination directly.
     */
    private fun isDestinationSupported(itemValue: Int, showFormatError: Boolean = false): Boolean {
        var isSupported = false
        when (itemValue) {
            ShareDestinations.DEFAULT.value.second -> isSupported = false
            ShareDestinations.INTERCOM.value.second -> isSupported = isIntercomSupported(showFormatError)
            ShareDestinations.DAVID3.value.second -> isSupported = isDavid3Supported(showFormatError)
            ShareDestinations.WALLET.value.second -> { }
        }
        return isSupported
    }

    /**
     * The chat target accepts text and image types, e.g. text/plain or image/jpeg, but not
     * video/mp4. A missing intent or type returns false silently; only a known but unsupported
     * type shows the message, and only when asked.
     */
    private fun isIntercomSupported(showFormatError: Boolean = false): Boolean {
        val intent = currentSavedIntent ?: return false
        val intentType = intent.type ?: return false

        if (intentType.startsWith("text") || intentType.startsWith("image/")) {
            return true
        }

        if (showFormatError) {
            Log.w(TAG, "IsIntercomSupported. Format not supported", LogData().add("intentType", intentType))
            showDialog(TextStrings.ShareExtension.InvalidFormat.intercom)
        }
        return false
    }

    private fun isDavid3Supported(showFormatError: Boolean = false): Boolean {
        val intent = currentSavedIntent ?: return false
        val intentType = intent.type ?: return false

        if (SlitteActivity.getInstance()?.isSmartClientInBottomTab() != true) {
            return false
        }

        david3ServerSiteId = SlitteApp.defaultServer
        val serverUrl: String? = SlitteApp.davidServersPref?.get(david3ServerSiteId)
        if (TextUtils.isEmpty(serverUrl)) {
            return false
        }
        david3ServerUrl = serverUrl

        if (intentType.startsWith("text") || intentType.startsWith("image/") || intentType.startsWith("video/") || intentType.startsWith("application/") || intentType.startsWith("*/*")) {
            return true
        }

        if (showFormatError) {
            Log.w(TAG, "IsDavid3Supported. Format not supported", LogData().add("intentType", intentType))
            showDialog(TextStrings.ShareExtension.InvalidFormat.david)
        }
        return false
    }

    /**
     * Text is sent at once as a JSON-escaped string, with no upload. Every other type goes through
     * the storage permission check to handleCheckPermission, which uploads the files first. The
     * image URL list is reset before either path.
     */
    private fun shareWithIntercom() {
        val intent = currentSavedIntent
        if (intent == null) {
            Log.e(TAG, "ShareWithIntercom. Missing intent")
            showDialog(message = TextStrings.ShareExtension.Upload.Error.cantReadData)
            return
        }
        uploadedImageServiceUrls = ArrayList()
        val intentType = intent.type
        if (intentType == null) {
            Log.e(TAG, "ShareWithIntercom. Missing intentType", LogData().add("type", intent.type).add("action", intent.action))
            showDialog(message = TextStrings.ShareExtension.Upload.Error.cantReadData)
            return
        }

        if (intentType.startsWith("text")) {
            // Escaped here because prepareAttachments puts the text inside quotes without escaping
            // it.
            val sharedText: String? = intent.getStringExtra(Intent.EXTRA_TEXT)?.let { StaticMethods.escapeForJson(it) }
            if (sharedText != null) {
                sendToIntercom(null, sharedText)
            }
            else {
                Log.e(TAG, "ShareWithIntercom. Text missing")
                showDialog(message = TextStrings.ShareExtension.Upload.Error.cantReadData)
            }
            // The text path ends the share right after handing the text on, whether the text was
            // delivered directly or the chat tab still has to open.
            setIsInProgress(false)
        }
        else {
            // The permission callback decides how the share continues; the share stays in progress
            // until a later step ends it.
            PermissionManager.checkPermission(activity, PermissionManager.storagePermission) { value ->
                handleCheckPermission(value, intent, intentType, ShareDestinations.INTERCOM)
            }
        }
    }

    /**
     * Only a pkpass type continues, through the permission check, to the upload of the pass. Any
     * other type ends the share with a read error.
     */
    private fun shareWithWallet() {
        val intent = currentSavedIntent
        if (intent == null) {
            Log.e(TAG, "ShareWithIntercom. Missing intent")
            showDialog(message = TextStrings.ShareExtension.Upload.Error.cantReadData)
            return
        }
        uploadedImageServiceUrls = ArrayList()
        val intentType = intent.type
        if (intentType == null) {
            Log.e(TAG, "ShareWithIntercom. Missing intentType", LogData().add("type", intent.type).add("action", intent.action))
            showDialog(message = TextStrings.ShareExtension.Upload.Error.cantReadData)
            return
        }

        if (intentType.startsWith("custom/pkpass")) {
            PermissionManager.checkPermission(activity, PermissionManager.storagePermission) { value ->
                handleCheckPermission(value, intent, intentType, ShareDestinations.WALLET)
            }
        }
        else {
            Log.e(TAG, "ShareWithWallet. Pass mising.")
            showDialog(message = TextStrings.ShareExtension.Upload.Error.cantReadData)
            setIsInProgress(false)
        }
    }

    /**
     * Reloads the site id and server URL, then reads recipients, subject and text from the intent.
     * A text share creates the draft at once. Other shares get a fresh content id and continue
     * through the permission check to the attachment uploads, after which the draft is created
     * from the same extras.
     */
    private fun shareWithDavid3() {
        david3ServerSiteId = SlitteApp.defaultServer
        david3ServerUrl = SlitteApp.davidServersPref?.get(david3ServerSiteId)

        val intent = currentSavedIntent
        if (intent == null) {
            Log.e(TAG, "ShareWithDavid3. Missing intent")
            showDialog(message = TextStrings.ShareExtension.Upload.Error.cantReadData)
            return
        }
        // Read before the type check, so the values stay set for the attachment path, which sends
        // them after the uploads.
        david3MailTo = intent.getStringArrayExtra(Intent.EXTRA_EMAIL)
        david3Subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
        david3Text = intent.getStringExtra(Intent.EXTRA_TEXT)

        val intentType = intent.type
        if (intentType == null) {
            Log.e(TAG, "ShareWithDavid3. Missing intentType", LogData().add("type", intent.type).add("action", intent.action))
            showDialog(message = TextStrings.ShareExtension.Upload.Error.cantReadData)
            return
        }

        if (intentType.startsWith("text")) {
            if (david3Text != null) {
                sendDavid3Mail(david3Text, david3Subject, david3MailTo)
            }
            else {
                Log.e(TAG, "ShareWithDavid3. Text missing")
                showDialog(message = TextStrings.ShareExtension.Upload.Error.cantReadData)
            }
            // The share activity is finished as soon as the draft request is queued; its response
            // later opens the draft or shows an error.
            setIsInProgress(false)
        }
        else {
            // Two characters from a 62-character alphabet give 62 × 62 = 3844 possible ids. The
            // same id goes into every attachment entry and, for a single image, into the img tag.
            david3ContentId = generateContentId(2)
            PermissionManager.checkPermission(activity, PermissionManager.storagePermission) { value ->
                handleCheckPermission(value, intent, intentType, ShareDestinations.DAVID3)
            }
        }
    }

    /**
     * Runs after the permission check. On denial it may show a message, then clears the share
     * folder, which also ends the share. On grant it opens a cancelable progress dialog, collects
     * the shared URIs, turns them into files, applies the destination's size rule and starts the
     * uploads.
     */
    private fun handleCheckPermission(granted: Boolean, intent: Intent, intentType: String, destination: ShareDestinations) {
        if (!granted) {
            // The message appears unless both calls return true, that is, unless the system would
            // still offer a rationale for both permissions.
            val allowReadStorage: Boolean = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            val allowWriteStorage: Boolean = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (!allowReadStorage || !allowWriteStorage) {
                showDialog(TextStrings.ShareExtension.noFilePermissions)
            }
            Log.w(TAG, "HandleCheckPermission. Permission denied.", LogData().add("allowReadStorage", allowReadStorage).add("allowWriteStorage", allowWriteStorage).add("destination", destination.name))
            deleteDirectory()
            return
        }

        // Dismissing the dialog and pressing cancel both call cancelRequests, which cancels the
        // uploads by tag and clears the share folder.
        val dialog = NativeDialog.Builder(activity)
            .setTitle(TextStrings.ShareExtension.Upload.dialogTitle)
            .setDismissListener({ cancelRequests() })
            .addButton(TextStrings.ShareExtension.cancelBtn, { dialog: NativeDialog ->
                cancelRequests()
                dialog.dismiss()
            })
            .showProgressBar()
            .build();
        currentDialog = dialog
        dialog.show()
        // The progress amounts passed along the flow are 0 here, 25 after reading the URIs, a
        // 15-point share over file reading, a 50-point share over uploads and a final 10 at the
        // target, which add up to 100.
        currentDialog?.updateProgressBar(activity, 0)

        var mediaUriList = ArrayList<Uri>()
        // ACTION_SEND carries one URI: in the EXTRA_PKPASS string for passes, otherwise in
        // EXTRA_STREAM. ACTION_SEND_MULTIPLE carries a list in EXTRA_STREAM. A missing extra
        // leaves the list empty, which getFileArrayFromUris turns into a read error.
        if (intent.action == Intent.ACTION_SEND) {
            if (intent.type != null && intent.type!!.startsWith("custom/pkpass")) {
                try {
                    val extra = intent.extras

                    if (extra != null) {
                        // The pass arrives as a URI string and is parsed into a Uri.
                        val stringArrayList = extra.getString("EXTRA_PKPASS", null)
                        if (stringArrayList != null) {
                            mediaUriList.add(Uri.parse(stringArrayList))
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                    Log.e(TAG, ex, "HandleCheckPermission. Failed to get dataString for pkpass")
                    deleteDirectory(TextStrings.ShareExtension.Upload.Error.cantReadData)
                    return
                }
            }
            else {
                val mediaUri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                if (mediaUri != null) {
                    mediaUriList.add(mediaUri)
                }
            }
        }
        else {
            val mediaUri: ArrayList<Uri>? = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            if (mediaUri != null) {
                mediaUriList = mediaUri
            }
        }
        currentDialog?.updateProgressBar(activity, 25, closeDialogCallback)
        // Null means that no URI produced a usable file.
        val mediaFileArray: ArrayList<File>? = getFileArrayFromUris(mediaUriList, intentType)
        if (mediaFileArray == null) {
            Log.e(TAG, "HandleCheckPermission. Failed to get file array.", LogData().add("mediaUriListSize", mediaUriList.size))
            deleteDirectory(TextStrings.ShareExtension.Upload.Error.cantReadData)
            return
        }
        // Reading added floorDiv(15, n) per file, so this adds what the integer division lost.
        // E.g. 4 files get 3 each, 12 in all, and 15 − 4 × 3 = 3 is added here. With 15 or more
        // files, each of the first 15 already added 1.
        var remainder: Int = 15 - mediaFileArray.size * floorDiv(15, mediaFileArray.size)
        if (remainder > 0 && mediaFileArray.size < 15) {
            currentDialog?.updateProgressBar(activity, remainder, closeDialogCallback)
        }
        when (destination) {
            ShareDestinations.INTERCOM -> {
                // Images are recompressed first so they can fit the 4 MB limit. The limit is then
                // checked on the compressed files, and one file over it stops the whole share.
                val compMediaFileArray = getCompressedList(mediaFileArray)
                if (checkFileSizesForDestination(compMediaFileArray, maxImageServiceFileSize.toLong())) {
                    uploadFiles(compMediaFileArray, intentType, destination)
                }
                else {
                    showDialog(TextStrings.ShareExtension.Upload.Error.fileTooBigIntercom)
                    deleteDirectory()
                    Log.e(TAG, "HandleCheckPermission. File size exceeded", LogData().add("destination", destination.name))
                }
            }
            ShareDestinations.DAVID3 -> {
                // Mail attachments are not compressed; any file above 100 MB stops the share.
                if (checkFileSizesForDestination(mediaFileArray, maxDavidServerFileSize.toLong())) {
                    uploadFiles(mediaFileArray, intentType, destination)
                }
                else {
                    showDialog(TextStrings.ShareExtension.Upload.Error.fileTooBigDavid)
                    deleteDirectory()
                    Log.e(TAG, "HandleCheckPermission. File size exceeded", LogData().add("destination", destination.name))
                }
            }
            ShareDestinations.WALLET -> {
                // A pass only has to be non-empty. A zero length, which File.length also reports
                // for a missing file, stops the share.
                if (checkEmptyFileSizesForDestination(mediaFileArray)) {
                    uploadFiles(mediaFileArray, intentType, destination)
                }
                else {
                    showDialog(TextStrings.ShareExtension.Upload.Error.fileEmpty)
                    deleteDirectory()
                    Log.e(TAG, "HandleCheckPermission. File size empty", LogData().add("destination", destination.name))
                }
            }
            else -> {
                return
            }
        }
    }

    /**
     * Builds and saves the attachment JSON, unless onlyCheckAttachment is true, in which case the
     * saved JSON is reused. If the web view of fragment 251441 has a SHARED_ATTACHMENTS callback,
     * the JSON is delivered and cleared at once. Otherwise, on a normal call, that tab is selected
     * after getShareDelay and the JSON stays saved for checkDestinationAttachments.
     */
    private fun sendToIntercom(uploadedImageList: ArrayList<String>? = null, sharedText: String? = null, onlyCheckAttachment: Boolean = false) {
        if (!onlyCheckAttachment) {
            val attachmentString: String? = prepareAttachments(uploadedImageList, sharedText)
            lastSavedAttachments = if (attachmentString != null) Pair(attachmentString, ShareDestinations.INTERCOM.value.second) else null
        }
        Log.d(TAG, "SendToIntercom. lastSavedAttachments: ${lastSavedAttachments}")

        if (lastSavedAttachments == null || lastSavedAttachments!!.first == null) {
            return
        }

        val myStr: String = lastSavedAttachments!!.first
        // Any missing link in this chain gives null, which leads to the tab switch below.
        val chatWebView: IChaynsWebView? = (SlitteActivity.getInstance()?.navigationManager?.getFragmentById(251441) as? NewURLFragment)?.webView?.chaynsWebView
        if (chatWebView != null && chatWebView.hasCallback(ChaynsWebViewCallback.SHARED_ATTACHMENTS)) {
            var callback = chatWebView.getCallback(ChaynsWebViewCallback.SHARED_ATTACHMENTS)
            callback.callback(myStr)
            Log.d(TAG, "SendToIntercom. Send callback: ${lastSavedAttachments}")
            removeLastSavedAttachments()
        }
        else if (!onlyCheckAttachment) {
            Log.d(TAG, "SendToIntercom. Open Intercom: ${lastSavedAttachments}")
            // Posted to the main looper because this can run on an OkHttp callback thread. The
            // delay is 2.5 s when the intent asks for it, otherwise none.
            Handler(Looper.getMainLooper()).postDelayed({
                SlitteActivity.getInstance()?.apply {
                    onSelectTabEvent(OnSelectTapEvent(251441, null, OnSelectTapEvent.TapEventType.TAPPID, false))
                } ?: Log.e(TAG, "SendToIntercom. SlitteActivity missing")
                if (!onlyCheckAttachment) {
                    currentDialog?.updateProgressBar(activity, 10, closeDialogCallback)
                }
            }, getShareDelay())
        }
    }

    /**
     * Switches to tab 250357 on the main looper after the share delay and adds the final 10 of
     * progress. The pass itself was already sent by uploadWalletImport.
     */
    private fun sendToWallet() {
        Handler(Looper.getMainLooper()).postDelayed({
            SlitteActivity.getInstance()?.apply {
                onSelectTabEvent(OnSelectTapEvent(250357, null, OnSelectTapEvent.TapEventType.TAPPID, false))
            } ?: Log.e(TAG, "sendToWallet. SlitteActivity missing")
            currentDialog?.updateProgressBar(activity, 10, closeDialogCallback)
        }, getShareDelay())
    }

    /**
     * Turns each URI into a file, skipping those that fail, and spends a 15-point progress share
     * along the way. An empty input list or no usable file gives null; a cancel during the loop
     * gives an empty list.
     */
    private fun getFileArrayFromUris(uriList: ArrayList<Uri>, intentType: String): ArrayList<File>? {
        if (uriList.size <= 0) {
            Log.e(TAG, "GetFileArrayFromUris. Empty uriList.")
            return null
        }
        val mediaFileArray = ArrayList<File>()
        for ((index: Int, uri: Uri) in uriList.withIndex()) {
            val item: File? = getFileFromUri(uri, intentType)
            if (cancelProgress) {
                return ArrayList()
            }
            // From 15 URIs on, each of the first 15 adds 1 and later ones add nothing, since
            // floorDiv(15, 20) is 0. Below 15 URIs, each adds floorDiv(15, n), e.g. 5 URIs add 3
            // each.
            if (uriList.size >= 15 && index < 15) {
                currentDialog?.updateProgressBar(activity, 1, closeDialogCallback)
            }
            else {
                val percentOfFile = floorDiv(15, uriList.size)
                if (percentOfFile > 0) {
                    currentDialog?.updateProgressBar(activity, percentOfFile, closeDialogCallback)
                }
            }
            if (item != null) {
                mediaFileArray.add(item)
            }
            else {
                Log.e(TAG, "GetFileArrayFromUris. File could not be saved.", LogData().add("type", intentType))
            }
        }

        if (mediaFileArray.size <= 0) return null
        return mediaFileArray
    }

    /**
     * Prefers the file at the URI's resolved path when it lies outside private app storage and can
     * be read in full; no copy is made in that case. Otherwise it copies the content stream into
     * the share folder under a printable-ASCII name, adding an extension from the intent type when
     * the name has none. Some failures return the resolved source file, which may be null; a file
     * inside private storage gives null.
     */
    private fun getFileFromUri(uri: Uri, intentType: String): File?
    {
        var uriPath: String? = null
        try {
            uriPath = FileManager.getPath(SlitteApp.getAppContext(), uri);
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace();
        }

        // The path lookup can fail or return null. In that case there is no source file, and only
        // the copy path can produce one.
        val sourceFile: File? = if (uriPath != null) File(uriPath) else null
        if (sourceFile != null && isPrivateAppFile(sourceFile)) {
            Log.e(TAG, "GetFileFromUri. File is located in the private app storage.")
            return null
        }
        var canReadSourceFile = false
        try {
            // Reading the whole file serves as the access test. Any error is caught and leaves
            // canReadSourceFile false.
            sourceFile?.readBytes()
            canReadSourceFile = sourceFile != null && sourceFile.canRead()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            Log.w(TAG, ex, "GetFileFromUri. File could not be accessed.")
        }
        // The original file is used in place here, without a copy.
        if (uriPath != null && canReadSourceFile) {
            return sourceFile
        }

        // The fallback takes only the last segment of the URI's path, as the file name, and opens
        // the data through the content resolver.
        val tmpFilePath: String? = uri.path
        if (tmpFilePath == null) {
            Log.e(TAG, "GetFileFromUri. Missing uri path.")
            return sourceFile
        }
        // Only file URIs point straight at the file system, so only they are checked against
        // private storage here.
        if (ContentResolver.SCHEME_FILE.equals(uri.scheme, true) && isPrivateAppFile(File(tmpFilePath))) {
            Log.e(TAG, "GetFileFromUri. File is located in the private app storage.")
            return null
        }
        val sourceFileName: String = File(tmpFilePath).name
        // E.g. a last segment "Grüße.pdf" becomes "Gr__e.pdf".
        var fileName: String? = toHumanReadableAscii(sourceFileName)
        if (TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "GetFileFromUri. Name of file is missing.")
            return null
        }
        // E.g. "IMG_1" with type image/jpeg becomes "IMG_1.png", since getDefaultFileExtension
        // looks only at the type prefix.
        if (!hasFileExtension(fileName!!)) {
            fileName += getDefaultFileExtension(intentType)
        }

        try {
            val inputStream: InputStream? = SlitteApp.getAppContext()?.contentResolver?.openInputStream(uri)
            if (inputStream != null) {
                // A 5 KB buffer over the resolver stream. FileManager.saveFile writes it to the
                // path built for the ShareFile type and the cleaned name.
                val bufferedInputStream: BufferedInputStream = BufferedInputStream(inputStream, 5 * 1024)
                val localPath: String? = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.ShareFile, fileName)
                if (!FileManager.saveFile(localPath, bufferedInputStream)) {
                    Log.e(TAG, "GetFileFromUri. Failed to save media file.")
                    return null
                }
                return File(localPath!!)
            }
            else {
                Log.e(TAG, "GetFileFromUri. AppContext ContentResolver is missing.")
                return sourceFile
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "GetFileFromUri. Exception")
            return sourceFile
        }
    }

    // files of the share folder are allowed, everything else inside the app data folder is not
    private fun isPrivateAppFile(file: File): Boolean {
        // Without an app context nothing can be compared, so the file counts as not private.
        val context = SlitteApp.getAppContext() ?: return false
        return try {
            // Canonical paths resolve ".." segments and symbolic links before the comparison, so a
            // path like share/../other is judged by where it really points.
            val filePath: String = file.canonicalPath
            val sharePath: String = File(FileManager.getAppPath(context) + "/files/share").canonicalPath
            // The separator suffix keeps a sibling folder such as "share2" from matching the share
            // prefix.
            if (filePath.startsWith(sharePath + File.separator)) {
                return false
            }
            val dataPath: String = File(context.applicationInfo.dataDir).canonicalPath
            // The data directory itself and anything below it count as private.
            filePath == dataPath || filePath.startsWith(dataPath + File.separator)
        } catch (ex: IOException) {
            // When a canonical path cannot be built, the file is treated as private and rejected.
            true
        }
    }

    /**
     * An empty list passes; a single file over the limit fails the whole list.
     */
    private fun checkFileSizesForDestination(files: ArrayList<File>, maxFileSize: Long): Boolean {
        for (file in files) {
            if (file.length() > maxFileSize) {
                return false
            }
        }
        return true
    }

    private fun checkEmptyFileSizesForDestination(files: ArrayList<File>): Boolean {
        for (file in files) {
            if (file.length() <= 0) {
                return false
            }
        }
        return true
    }

    /**
     * Keeps the order of the input. Each entry is either the original file or a recompressed copy
     * in the share folder.
     */
    private fun getCompressedList(files: ArrayList<File>): ArrayList<File> {
        val compressedList: ArrayList<File> = ArrayList<File>()
        for (file in files) {
            val processedFile: File = compressForImageService(file)
            compressedList.add(processedFile)
        }
        return compressedList
    }

    /**
     * Files up to 4 MB pass unchanged. Larger ones are first scaled so that no side exceeds 3072
     * pixels and written as JPEG, then re-encoded as JPEG at quality 50 until they fit. Any
     * exception returns the original file, which the size check that follows may still reject.
     */
    private fun compressForImageService(file: File): File {
        try {
            if (file.length() <= maxImageServiceFileSize) {
                return file
            }

            var resizedFile = resizeImage(file)
            runBlocking {
                try {
                    // Each pass decodes the current file and writes quality 50 to a path built
                    // from the original name, so every pass works on the newest result. yield
                    // gives the coroutine a suspension point each round.
                    while (resizedFile.length() > maxImageServiceFileSize) {
                        val bmp: Bitmap? = BitmapFactory.decodeFile(resizedFile.path)
                        val stream = ByteArrayOutputStream()
                        bmp?.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                        resizedFile = File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.ShareFile, file.name))
                        resizedFile.createNewFile()
                        val fos = FileOutputStream(resizedFile)
                        fos.write(stream.toByteArray())
                        fos.close()

                        yield()
                    }
                }
                catch (ex: java.lang.Exception) {
                    // An exception cancels the runBlocking scope and leaves resizedFile at the
                    // last file written.
                    currentCoroutineContext().cancel()
                    ex.printStackTrace()
                    Log.e(TAG, ex, "CompressForImageService. Exception occured")
                }
            }
            // Decoded only to log the final size and dimensions.
            val bmp = BitmapFactory.decodeFile(resizedFile.path)
            Log.d(TAG, "CompressForImageService. Compressed image values", LogData().add("size", resizedFile.length()).add("width", bmp.width).add("height", bmp.height))

            return resizedFile
        }
        catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "CompressForImageService. Exception occured")
            return file
        }
    }

    /**
     * Returns the file unchanged when both sides are within 3072 pixels. Otherwise the scale is
     * the limit divided by the longer side, e.g. 6000 × 4000 gives 3072 / 6000 = 0.512 and a 3072
     * × 2048 result. That result is written as JPEG at quality 100 into the share folder under the
     * original name.
     */
    private fun resizeImage(file: File): File {
        var resize: Boolean = false
        var bmp = BitmapFactory.decodeFile(file.path)
        Log.d(TAG, "CompressForImageService. Original image values", LogData().add("size", file.length()).add("width", bmp.width).add("height", bmp.height))

        resize = bmp.height > maxImageServiceFileResolution || bmp.width > maxImageServiceFileResolution
        if (!resize) {
            return file
        }

        // the longer side is scaled down to the limit, the shorter one keeps the aspect ratio
        val scale = maxImageServiceFileResolution.toFloat() / maxOf(bmp.width, bmp.height)
        val imageHeight = if (resize) (bmp.height * scale).toInt() else bmp.height
        val imageWidth = if (resize) (bmp.width * scale).toInt() else bmp.width
        // filter false skips bilinear filtering when scaling.
        bmp = Bitmap.createScaledBitmap(bmp, imageWidth, imageHeight, false)

        val stream = ByteArrayOutputStream()
        if (bmp != null) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        }
        val resizedFile = File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.ShareFile, file.name))
        resizedFile.createNewFile()
        val fos = FileOutputStream(resizedFile)
        fos.write(stream.toByteArray())
        fos.close()
        Log.d(TAG, "ResizeImage. Resized values", LogData().add("size", resizedFile.length()).add("width", bmp!!.width).add("height", bmp.height))

        return resizedFile
    }

    // replaces every code point outside the printable ASCII range with '_'
    private fun toHumanReadableAscii(str: String): String {
        // Fast path: while every code point is printable ASCII, the input is returned as it is,
        // with no buffer. At the first other code point, the checked prefix is copied into an okio
        // Buffer and the rest is written one code point at a time. E.g. "a😀b" becomes "a_b",
        // because the two-char emoji is a single code point.
        var value = str
        val length = value.length
        var end = 0
        while (end < length) {
            val cp = value.codePointAt(end)

            if (cp in 32..126) {
                end += Character.charCount(cp)
                continue
            }
            val out = Buffer()
            out.writeUtf8(value, 0, end)
            while (end < length) {
                val end_cp = value.codePointAt(end)
                out.writeUtf8CodePoint(if (end_cp in 32..126) end_cp else '_'.code)
                end += Character.charCount(end_cp)
            }
            value = out.readUtf8()
            break
        }
        return value
    }

    /**
     * True when the name contains at least one dot. E.g. "report" splits into one part and gives
     * false; "report.pdf" splits into two parts and gives true.
     */
    private fun hasFileExtension(fileName: String): Boolean {
        return Regex("\\.").split(fileName).count() > 1
    }

    private fun getDefaultFileExtension(intentType: String): String {
        return when {
            intentType.startsWith("image/") -> ".png"
            intentType.startsWith("video/") -> ".mp4"
            intentType.startsWith("application/pdf") -> ".pdf"
            intentType.startsWith("application/msword") -> ".doc"
            intentType.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.document") -> ".docx"
            intentType.startsWith("application/vnd.ms-excel") -> ".xls"
            intentType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") -> ".xlsx"
            intentType.startsWith("application/vnd.ms-powerpoint") -> ".ppt"
            intentType.startsWith("application/vnd.openxmlformats-officedocument.presentationml.presentation") -> ".pptx"
            else -> ""
        }
    }

    /**
     * Starts one asynchronous upload per file, each tagged share_tag_<index> so cancelRequests can
     * find it. fileCount is set before the first upload starts, because each response compares
     * against it. Files reached after a cancel or a shown error are skipped.
     */
    private fun uploadFiles(files: ArrayList<File>, intentType: String, destination: ShareDestinations) {
        if (files.size <= 0) {
            deleteDirectory(TextStrings.ShareExtension.Upload.Error.cantReadData)
            return
        }
        fileCount = files.size
        for ((index: Int, file: File) in files.withIndex()) {
            if (cancelProgress || isDialogShown) {
                continue
            }
            val tag = "share_tag_$index"
            when (destination) {
                ShareDestinations.INTERCOM -> {
                    uploadToImageCloud(file, intentType, tag)
                }
                ShareDestinations.DAVID3 -> {
                    uploadDavid3Attachment(file, intentType, tag)
                }
                ShareDestinations.WALLET -> {
                    uploadWalletImport(file, tag)
                }
                else -> {
                    return;
                }
            }
        }
    }

    private fun uploadToImageCloud(file: File, intentType: String, tag: String) {
        val personID = LoginManager.getInstance().currentPersonId
        if (personID == null || personID.isEmpty()) {
            deleteDirectory(TextStrings.ShareExtension.Upload.Error.cantReadData)
            Log.e(TAG, "UploadToImageCloud. Missing personId")
            return
        }

        val fileType: String? = getMimeTypeFromFile(file, intentType)
        if (fileType == null) {
            return
        }

        val body: RequestBody = file.asRequestBody("image/*".toMediaType())
        val request: Request = Request.Builder()
            .url("https://api.imagecloud.example/image")
            .post(body)
            .tag(tag)
            .header("Authorization", "Bearer " + LoginManager.getInstance().currentToken)
            .header("X-Person-Id", personID)
            .header("Content-Type", "image/*")
        .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Any failure clears the share folder and ends the share. A call canceled through
                // cancelRequests fails with a "Canceled" message and gets no dialog; other errors
                // show the unknown or offline message.
                deleteDirectory()
                if (e.message?.contains("Canceled", true) == true) {
                    return
                }
                Log.w(TAG, e, "UploadToImageCloud. OnFailure")
                if (e is FileNotFoundException) {
                    showDialog(TextStrings.ShareExtension.Upload.Error.unknwon)
                }
                else {
                    showDialog(TextStrings.ShareExtension.Upload.Error.offline)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Any status of 300 or above counts as failure.
                    if (response.code >= 300) {
                        Log.e(TAG, "UploadToImageCloud. OnResponse code", LogData().add("code", response.code).add("message", response.message))
                        deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                        return
                    }
                    val responseString: String = response.body?.string() ?: run {
                        Log.e(TAG, "UploadToImageCloud. Missing response body")
                        deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                        return
                    }

                    val jString = JSONObject(responseString).get("key").toString()
                    var baseURL = JSONObject(responseString).get("base").toString()
                    // A slash is put between base and key only when neither has one, e.g. base "b"
                    // and key "k" give "b/k".
                    if (!baseURL.endsWith("/") && !jString.startsWith("/")) {
                        baseURL += '/'
                    }
                    val url: String = baseURL + jString

                    // Responses can arrive on several OkHttp threads at once. Adding and reading
                    // the size in one synchronized block gives each response its own count, so
                    // only one response sees the final count.
                    val uploadedCount = synchronized(uploadedImageServiceUrls) {
                        uploadedImageServiceUrls.add(url)
                        uploadedImageServiceUrls.size
                    }
                    // Upload progress has a 50-point share. Below 50 files, each response adds
                    // floorDiv(50, n), e.g. 3 files add 16 each; from 50 files on, the responses
                    // counted 1 to 49 add 1 each.
                    if (fileCount >= 50 && uploadedCount < 50) {
                        currentDialog?.updateProgressBar(activity, 1, closeDialogCallback)
                    }
                    else if (fileCount < 50) {
                        val percentOfFile = floorDiv(50, fileCount)
                        if (percentOfFile > 0) {
                            currentDialog?.updateProgressBar(activity, percentOfFile, closeDialogCallback)
                        }
                    }
                    Log.d(TAG, "UploadToImageCloud. Success", LogData().add("success", uploadedCount).add("total", fileCount))
                    if (uploadedCount == fileCount) {
                        // Adds what the division lost, e.g. 50 − 3 × 16 = 2 for three files.
                        val remainder: Int = 50 - fileCount * floorDiv(50, fileCount)
                        if (remainder > 0 && fileCount < 50) {
                            currentDialog?.updateProgressBar(activity, remainder, closeDialogCallback)
                        }
                        sendToIntercom(uploadedImageServiceUrls, null)
                        deleteDirectory()
                    }
                }
                catch(ex: java.lang.Exception) {
                    ex.printStackTrace()
                    deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                    Log.e(TAG, ex, "UploadToImageCloud. OnResponse exception")
                    return
                }
            }
        })
    }

    /**
     * Sends the pass as a multipart form field named Wallet with a printable-ASCII file name. On
     * success it adds the whole 50-point upload share in one step, switches to the wallet tab and
     * clears the share folder.
     */
    private fun uploadWalletImport(file: File, tag: String) {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("Wallet", toHumanReadableAscii(file.name), file.asRequestBody())
            .build()
        val request = Request.Builder().url("https://webapi.vendor.example/WalletImport/v1.0/pkpass")
            .tag(tag)
            .header("User-Agent", SlitteApp.getUserAgent(true))
            .header("Authorization", "Bearer " + LoginManager.getInstance().currentToken)
            .post(body)
            .build()

        client.newCall(request).enqueue(object: okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                // As with the image upload, a canceled call ends silently and other failures show
                // a message.
                deleteDirectory()
                if (e.message?.contains("Canceled", true) == true) {
                    return
                }
                Log.w(TAG, e, "UploadWalletImport. OnFailure")
                if (e is FileNotFoundException) {
                    showDialog(TextStrings.ShareExtension.Upload.Error.unknwon)
                }
                else {
                    showDialog(TextStrings.ShareExtension.Upload.Error.offline)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.code >= 300) {
                        Log.e(TAG, "UploadWalletImport. OnResponse code", LogData().add("code", response.code).add("message", response.message))
                        deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                        return
                    }

                    currentDialog?.updateProgressBar(activity, 50, closeDialogCallback)
                    sendToWallet()
                    deleteDirectory()
                }
                catch(ex: java.lang.Exception) {
                    ex.printStackTrace()
                    deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                    Log.e(TAG, ex, "UploadWalletImport. OnResponse exception")
                    return
                }
            }
        })
    }

    /**
     * Needs the server URL, a MIME type and the content id; if any is missing, the share folder is
     * cleared with a message. Each file is posted as a multipart form together with the shared
     * ContentId, and the id in the response is kept with the file. When the count reaches
     * fileCount, the draft is created from the saved text, subject and recipients.
     */
    private fun uploadDavid3Attachment(file: File, intentType: String, tag: String) {
        val serverUrl = david3ServerUrl
        if (serverUrl == null) {
            deleteDirectory(TextStrings.ShareExtension.Upload.Error.noDavidServer)
            Log.e(TAG, "UploadDavid3Attachment. Missing server url for upload")
            return
        }

        val fileType: String? = getMimeTypeFromFile(file, intentType)
        if (fileType == null) {
            deleteDirectory(TextStrings.ShareExtension.Upload.Error.cantReadData)
            Log.e(TAG, "UploadDavid3Attachment. Missing mimeType for upload")
            return
        }
        val contentId = david3ContentId
        if (contentId == null) {
            deleteDirectory(TextStrings.ShareExtension.Upload.Error.cantReadData)
            Log.e(TAG, "UploadDavid3Attachment. Missing contentID for upload")
            return
        }

        // The file name in the part is reduced to printable ASCII, like the local copies.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", toHumanReadableAscii(file.name), RequestBody.create(fileType.toMediaType(), file))
            .addFormDataPart("ContentId", contentId)
            .build()

        // The path is appended directly to the server URL, e.g. a base ending in "/" gives
        // <base>v1.0/Attachment.
        val url = "${serverUrl}v1.0/Attachment"
        val request = Request.Builder().url(url)
            .tag(tag)
            .header("User-Agent", SlitteApp.getUserAgent(true))
            .header("Authorization", "Bearer " + LoginManager.getInstance().webToken)
            .post(body)
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                deleteDirectory()
                if (e.message?.contains("Canceled", true) == true) {
                    return
                }
                Log.w(TAG, e, "UploadDavid3Attachment. OnFailure")
                if (e is FileNotFoundException) {
                    showDialog(TextStrings.ShareExtension.Upload.Error.unknwon)
                }
                else {
                    showDialog(TextStrings.ShareExtension.Upload.Error.offline)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.code >= 300) {
                        Log.e(TAG, "UploadDavid3Attachment. OnResponse code", LogData().add("code", response.code).add("message", response.message))
                        deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                        return
                    }

                    val responseString: String = response.body?.string() ?: run {
                        Log.e(TAG, "UploadDavid3Attachment. OnResponse body missing", LogData().add("code", response.code).add("message", response.message))
                        deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                        return
                    }
                    // JSONObject.get throws when id is absent, and the catch below reports that as
                    // an unknown error. An empty id is rejected here.
                    val id: String = JSONObject(responseString).get("id").toString()
                    if (id.isEmpty()) {
                        Log.e(TAG, "UploadDavid3Attachment. OnResponse mailId missing", LogData().add("code", response.code).add("message", response.message))
                        deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                        return
                    }

                    // Same locking as for the image uploads: each response gets its own count.
                    val uploadedCount = synchronized(uploadedDavidAttachments) {
                        uploadedDavidAttachments.add(DavidAttachment(id, file))
                        uploadedDavidAttachments.size
                    }

                    if (fileCount >= 50 && uploadedCount < 50) {
                        currentDialog?.updateProgressBar(activity, 1, closeDialogCallback)
                    }
                    else if (fileCount < 50) {
                        val percentOfFile = floorDiv(50, fileCount)
                        if (percentOfFile > 0) {
                            currentDialog?.updateProgressBar(activity, percentOfFile, closeDialogCallback)
                        }
                    }
                    Log.d(TAG, "UploadDavid3Attachment. Success", LogData().add("success", uploadedCount).add("total", fileCount))
                    // Here the check is >=, while the image upload uses ==.
                    if (uploadedCount >= fileCount) {
                        val remainder: Int = 50 - fileCount * floorDiv(50, fileCount)
                        if (remainder > 0 && fileCount < 50) {
                            currentDialog?.updateProgressBar(activity, remainder, closeDialogCallback)
                        }
                        sendDavid3Mail(david3Text, david3Subject, david3MailTo)
                        deleteDirectory()
                    }
                }
                catch(ex: java.lang.Exception) {
                    ex.printStackTrace()
                    deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                    Log.e(TAG, ex, "UploadDavid3Attachment. OnResponse exception")
                    return
                }
            }
        })
    }

    /**
     * Creates a draft rather than sending the mail: saveAsDraft is true and draftId is fixed. The
     * JSON body is put together from the helper strings; each helper yields a JSON value, except
     * the attachments helper, which yields a whole key with a trailing comma. A cancel before
     * queueing ends the share without a request; a successful response opens the draft for editing
     * after the share delay.
     */
    private fun sendDavid3Mail(sharedText: String? = null, subject: String? = null, mailTo: Array<String>? = null) {
        // E.g. with no recipients, no subject and no attachments, the message reads toAddresses
        // [], attachments [] and subject null. A null from getSubjectString is written by the
        // string template as the JSON literal null.
        val json: String = "{\"saveAsDraft\": true, \"draftId\": \"shareExtension\", \"message\": {\"toAddresses\": ${getToAddressString(mailTo)}, \"body\": {\"content\": ${getContentString(sharedText)}, \"contentType\": \"html\"}, ${getMediaJsonString()}\"importance\": \"normal\", \"subject\": ${getSubjectString(subject)}, \"type\": \"email\"}}"
        val url: String = "${david3ServerUrl}v1.0/${LoginManager.getInstance().personID}/Mails/SendMail"
        val postBody: RequestBody = RequestBody.create("application/json; charset=utf-8".toMediaType(), json)
        val request: Request = Request.Builder()
            .url(url)
            .header("User-Agent", SlitteApp.getUserAgent(true))
            .header("Authorization", "Bearer " + LoginManager.getInstance().webToken)
            .header("Accept", "application/json")
            .post(postBody)
            .build();

        // Checked after the request is built but before it is queued, so a cancel during the last
        // upload response still stops the draft.
        if (cancelProgress) {
            setIsInProgress(false)
            return
        }
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                deleteDirectory()
                Log.w(TAG, e, "SendDavid3Mail. OnFailure")
                showDialog(TextStrings.ShareExtension.Upload.Error.offline)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.code >= 300) {
                        Log.e(TAG, "SendDavid3Mail. OnResponse code", LogData().add("code", response.code).add("message", response.message))
                        deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                        return
                    }

                    val responseString: String = response.body?.string() ?: run {
                        Log.e(TAG, "SendDavid3Mail. OnResponse body missing", LogData().add("code", response.code).add("message", response.message))
                        deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                        return
                    }
                    // As for attachments, a missing id throws and is reported by the catch; an
                    // empty one is rejected here.
                    val mailID: String = JSONObject(responseString).get("id").toString()
                    if (mailID.isEmpty()) {
                        Log.e(TAG, "SendDavid3Mail. OnResponse mailId missing", LogData().add("code", response.code).add("message", response.message))
                        deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                        return
                    }

                    // Without a site id the draft is left unopened.
                    if (david3ServerSiteId == null) {
                        Log.e(TAG, "SendDavid3Mail. Cannot open david3. Missing siteID")
                        return
                    }

                    // The share folder is cleared before the delayed open, which also finishes the
                    // share activity.
                    deleteDirectory()
                    currentDialog?.updateProgressBar(activity, 10, closeDialogCallback)
                    // The site id is read again when the delayed block runs.
                    Handler(Looper.getMainLooper()).postDelayed({
                        val siteID: String = david3ServerSiteId ?: run {
                            deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                            return@postDelayed
                        }
                        SlitteActivity.getInstance()?.openEmail(siteID, "drafts", mailID, "edit")
                    }, getShareDelay())
                }
                catch(ex: java.lang.Exception) {
                    ex.printStackTrace()
                    deleteDirectory(TextStrings.ShareExtension.Upload.Error.unknwon)
                    Log.e(TAG, ex, "SendDavid3Mail. OnResponse exception")
                    return
                }
            }
        })
    }

    /**
     * Returns the draft body as a quoted JSON string, chosen in this order. For text/html intents,
     * the escaped text is wrapped in a div. Other text has plain URLs turned into links, then is
     * escaped and wrapped. With no text, a single uploaded image becomes an inline img tag
     * pointing at the content id. Anything else gives an empty paragraph.
     */
    private fun getContentString(sharedText: String?): String {
        var contentString = "\"<p></p>\""
        if (currentSavedIntent != null && currentSavedIntent!!.type != null && currentSavedIntent!!.type!!.startsWith("text/html")) {
            contentString = "\"<div>${sharedText?.let { StaticMethods.escapeForJson(it) }}</div>\""
            return contentString
        }

        if (sharedText != null) {
            // wraps plain URLs in anchor tags
            var sharedHtmlText = Pattern.compile("""(?i)\b((?:https?:\/\/|www\d{0,3}[.]|[a-z0-9.\-]+[.][a-z]{2,4}\/)(?:[^\s()<>]+|\(([^\s()<>]+|(\([^\s()<>]+\)))*\))+(?:\(([^\s()<>]+|(\([^\s()<>]+\)))*\)|[^\s`!()\[\]{};:'".,<>?«»“”‘’]))""").matcher(sharedText).replaceAll("<a href='$1'>$1</a>")
            // Escaping happens after the link tags are added, so their quotes are escaped along
            // with the text. A URL u becomes <a href='u'>u</a>.
            contentString = "\"<div>${StaticMethods.escapeForJson(sharedHtmlText)}</div>\""
            return contentString
        }

        if (uploadedDavidAttachments.size == 1 && david3ContentId != null && currentSavedIntent != null && currentSavedIntent!!.type != null && currentSavedIntent!!.type!!.startsWith("image")) {
            // The backslash-escaped quotes become \" inside the JSON string, so the HTML attribute
            // quotes survive JSON parsing.
            contentString = "\"<p><p></p><img src=\\\"cid:" + david3ContentId + "\\\" data-id=\\\"" + david3ContentId + "\\\" alt=\\\"img\\\"/></p>\""
            return contentString
        }
        return contentString
    }

    /**
     * Builds the recipients array through a placeholder: each address inserts its object before
     * "##address##", then the trailing ", ##address##" is cut. E.g. two addresses A and B give
     * [{…A…}, {…B…}]. A null or empty array gives [].
     */
    private fun getToAddressString(mailTo: Array<String>?): String {
        if ((mailTo?.size ?: 0) <= 0)
        {
            return "[]"
        }

        var addressString = "[##address##]"
        for (address in mailTo!!) {
            val addressJson = "{\"name\": null, \"email\": \"${address}\", \"phone\": null, \"id\": null}"
            addressString = addressString.replace("##address##", "$addressJson, ##address##")
        }
        addressString = addressString.replace(", ##address##", "").replace("##address##", "")
        return addressString
    }

    /**
     * Returns the escaped subject in quotes, or null, which the caller's string template writes as
     * the JSON literal null.
     */
    private fun getSubjectString(draftSubject: String?): String? {
        if (draftSubject == null) {
            return null
        }
        var firstConvert = draftSubject
        firstConvert = StaticMethods.escapeForJson(firstConvert)
        firstConvert = "\"" + firstConvert + "\""
        return firstConvert
    }

    /**
     * Math.random is below 1, so the index runs from 0 to 61 and every pick falls inside the
     * 62-character alphabet.
     */
    private fun generateContentId(length: Int): String {
        var result = ""
        val characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        for (i in 0 until length) {
            val randomIndex: Int = Math.floor((Math.random() * characters.length)).toInt()
            result += characters[randomIndex]
        }
        return result;
    }

    /**
     * Returns the whole attachments key with a trailing comma and newline, so it fits between the
     * body and importance keys in sendDavid3Mail's JSON. With no uploads it gives an empty array.
     * Entries are added with the same placeholder approach as getToAddressString.
     */
    private fun getMediaJsonString(): String {
        var mediaString = "\"attachments\": [##item##],\n"
        var isInline: Boolean = false
        if (uploadedDavidAttachments.size > 0) {
            // Inline only when exactly one image was shared, which is the case in which
            // getContentString can emit an img tag.
            isInline = uploadedDavidAttachments.size == 1 && currentSavedIntent?.type?.startsWith("image/") == true
            for (uploadedAttachment in uploadedDavidAttachments) {
                // An attachment without a MIME type is left out of the list even though it was
                // uploaded.
                val fileType = getMimeTypeFromFile(uploadedAttachment.file, currentSavedIntent?.type)
                if (fileType == null) {
                    Log.e(TAG, "GetMediaJsonString. MimeType missing")
                    continue
                }

                var fileSize: Int
                try {
                    // Size in whole megabytes by integer division, e.g. 3,500,000 bytes give 3,
                    // and anything under 1,048,576 bytes gives 0.
                    fileSize = (uploadedAttachment.file.length() / 1024 / 1024).toInt()
                }
                catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                    fileSize = 0
                }
                // Every entry carries the same contentId.
                val fileJSON = "{\"size\": $fileSize, \"contentType\": \"${fileType}\", \"fileName\": \"${uploadedAttachment.file.name}\", \"isInline\": $isInline, \"contentId\": \"${david3ContentId}\", \"id\": \"${uploadedAttachment.id}\"}"
                mediaString = mediaString.replace("##item##", "$fileJSON, ##item##")
            }
        }

        mediaString = mediaString.replace(", ##item##", "").replace("##item##", "")
        return mediaString
    }

    private fun getMimeTypeFromFile(file: File?, intentType: String?): String? {
        if (file == null) {
            return null
        }
        var contentType: String? = if (intentType?.startsWith("*/*") == true) null else intentType
        if (contentType == null) {
            try {
                contentType = URLConnection.guessContentTypeFromStream(BufferedInputStream(file.inputStream()))
            }
            catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }
        if (contentType == null) {
            try {
                contentType = URLConnection.guessContentTypeFromName(file.name)
            }
            catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }
        return contentType
    }

    /**
     * Common end of a share: it optionally shows a message, deletes the share folder and ends the
     * share, which finishes the share activity. It also runs on success, after the result has been
     * handed on, so the copies made in the share folder are removed.
     */
    private fun deleteDirectory(showDialogText: String? = null) {
        if (showDialogText != null) {
            showDialog(showDialogText)
        }
        val path: String = FileManager.getAppPath(SlitteApp.getAppContext()) + "/files/share"
        FileManager.deleteDirectory(path)
        // A failed delete is only logged; the share still ends.
        if (isDirectoryEmpty(path) == false) {
            Log.e(TAG, "DeleteDirectory. Delete local files failed.")
        }
        setIsInProgress(false)
    }

    private fun isDirectoryEmpty(path: String): Boolean {
        val directory: File? = File(path)
        // A folder that does not exist or cannot be listed counts as empty.
        val files: Array<File>? = directory?.listFiles() ?: return true
        return files!!.isEmpty()
    }

    /**
     * Ends the share and drops pending chat attachments before anything else, so even a suppressed
     * message still ends the flow. Only one message is shown at a time, and none after a cancel.
     * The dialog is built on the UI thread because the callers include OkHttp callbacks.
     */
    private fun showDialog(message: String) {
        setIsInProgress(false)
        removeLastSavedAttachments()

        if (isDialogShown || cancelProgress) {
            return
        }

        currentDialog?.dismiss()
        isDialogShown = true

        activity.runOnUiThread {
            val dialog = NativeDialog.Builder(activity)
                .setMessage(message)
                .setDismissListener({ isDialogShown = false })
                .addButton(TextStrings.General.ok, { dialog: NativeDialog ->
                    dialog.dismiss()
                })
                .build()
            dialog.show()
            currentDialog = dialog
        }
    }

    /**
     * Marks the share as canceled, cancels every queued or running call tagged share_tag_0 to
     * share_tag_(fileCount − 1), then clears the share folder. Canceled calls reach onFailure with
     * a "Canceled" message, which those handlers skip without a dialog, and cancelProgress keeps
     * showDialog silent. The draft request in sendDavid3Mail has no tag and is not among these
     * calls.
     */
    private fun cancelRequests() {
        cancelProgress = true
        val count = fileCount
        if (count <= 0) {
            deleteDirectory()
            return
        }
        for (index in 0 until count) {
            val tag = "share_tag_$index"
            for (call in client.dispatcher.queuedCalls()) {
                if (tag == call.request().tag()) {
                    call.cancel()
                }
            }
            for (call in client.dispatcher.runningCalls()) {
                if (tag == call.request().tag()) {
                    call.cancel()
                }
            }
        }
        Log.d(TAG, "CancelRequests")
        deleteDirectory()
    }

    /**
     * Builds the chat payload: one attachmentImageUrl object per URL, then one attachmentText
     * object, separated by commas. E.g. two URLs give {"attachments": [{"attachmentImageUrl":
     * "u1"}, {"attachmentImageUrl": "u2"}]}. Returns null when there is neither. The text must
     * already be escaped, as shareWithIntercom does.
     */
    private fun prepareAttachments(uploadedImageList: ArrayList<String>? = null, sharedText: String? = null): String? {
        var attachmentString: String = "{\"attachments\": ["
        var valueCount = 0

        if (uploadedImageList != null) {
            for (item: String in uploadedImageList) {
                if (valueCount != 0) {
                    attachmentString += ", "
                }
                valueCount += 1
                attachmentString += "{\"attachmentImageUrl\": \"" + item + "\"}"
            }
        }

        if (sharedText != null) {
            if (valueCount != 0) {
                attachmentString += ", "
            }
            valueCount += 1
            attachmentString += "{\"attachmentText\": \"" + sharedText + "\"}"
        }
        attachmentString += "]}"

        if (valueCount <= 0) {
            Log.e(TAG, "PrepareAttachments. No valid attachments found")
            return null
        }
        return attachmentString
    }

    /**
     * Public hook that retries delivery of saved chat attachments without rebuilding them or
     * switching tabs. DAVID3 entries are left as they are, and any other id is dropped.
     */
    fun checkDestinationAttachments() {
        val lastSaved = lastSavedAttachments ?: return
        when (lastSaved.second) {
            ShareDestinations.INTERCOM.value.second -> {
                sendToIntercom(onlyCheckAttachment = true)
            }
            ShareDestinations.DAVID3.value.second -> { }
            else -> {
                Log.w(TAG, "CheckDestinationAttachments. Unknown destination", LogData().add("selected", lastSavedAttachments!!.second))
                removeLastSavedAttachments()
            }
        }
    }

    fun removeLastSavedAttachments() {
        lastSavedAttachments = null
    }

    /**
     * True when saved attachments are waiting for the given tapp: 251441 for INTERCOM, or the
     * david3_tappid resource for DAVID3.
     */
    fun isSharedWithTapp(selectedTappId: Int): Boolean {
        val lastSaved = lastSavedAttachments ?: return false
        return (selectedTappId == 251441 && lastSaved.second == ShareDestinations.INTERCOM.value.second) || (selectedTappId == activity.resources.getInteger(R.integer.david3_tappid) && lastSaved.second == ShareDestinations.DAVID3.value.second)
    }

    /**
     * Integer division rounded toward negative infinity, like Math.floorDiv, e.g. floorDiv(-7, 2)
     * gives −4 where plain division gives −3. The callers pass 15 or 50 and a count, so for a
     * positive count it equals plain division, e.g. floorDiv(50, 3) = 16.
     */
    private fun floorDiv(x: Int, y: Int): Int {
        val r: Int = x / y
        // if the signs are different and modulo not zero, round down
        return if (x xor y < 0 && r * y != x) {
            r - 1
        } else {
            r
        }
    }

    /**
     * 2500 ms when the intent's EXTRA_SHARE_DELAY extra is true, otherwise 0. Every delayed tab
     * switch after a share uses it.
     */
    private fun getShareDelay(): Long {
        var preferenceShareDelay: Long = 0
        if (currentSavedIntent != null && currentSavedIntent!!.getBooleanExtra("EXTRA_SHARE_DELAY", false)) {
            preferenceShareDelay = 2500
        }
        return preferenceShareDelay
    }

    /**
     * Acts only when SlitteApp.isChaynsApp() is true, the alias preference is true or unset, and
     * the user is logged in. Any destination other than DEFAULT has its own alias disabled
     * instead. For DEFAULT, the component named by share_extension_default_name is enabled unless
     * it already is, without killing the app.
     */
    fun enableActivityAlias(destination: ShareDestinations) {
        if (!SlitteApp.isChaynsApp()) {
            return
        }

        if (!Preferences.getPreference(activity, PREFERENCE_ALIAS_SHARE, true)) {
            return
        }

        if (!LoginManager.getInstance().isLoggedIn) {
            return
        }

        if (destination != ShareDestinations.DEFAULT) {
            disableActivityAlias(destination)
            return
        }

        // Only DEFAULT can reach this point, because every other destination returned above.
        val activityName: String = when (destination) {
            ShareDestinations.DEFAULT -> activity.getString(R.string.share_extension_default_name)
            ShareDestinations.INTERCOM -> activity.getString(R.string.share_extension_intercom_name)
            ShareDestinations.DAVID3 -> activity.getString(R.string.share_extension_david3_name)
            ShareDestinations.WALLET -> return
        }

        try {
            val componentName = ComponentName(activity.packageName, activityName)
            if (activity.packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return
            }
            activity.packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        }
        catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "EnableActivityAlias. Exception")
        }
    }

    /**
     * WALLET has no alias and returns at once. For the others, the matching component is set to
     * disabled unless it already is.
     */
    fun disableActivityAlias(destination: ShareDestinations) {
        if (!SlitteApp.isChaynsApp()) {
            return
        }

        val activityName: String = when (destination) {
            ShareDestinations.DEFAULT -> activity.getString(R.string.share_extension_default_name)
            ShareDestinations.INTERCOM -> activity.getString(R.string.share_extension_intercom_name)
            ShareDestinations.DAVID3 -> activity.getString(R.string.share_extension_david3_name)
            ShareDestinations.WALLET -> return
        }

        try {
            val componentName = ComponentName(activity.packageName, activityName)
            if (activity.packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return
            }
            activity.packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
        catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "DisableActivityAlias. Exception")
        }
    }

    /**
     * Disables the aliases of DEFAULT, INTERCOM and DAVID3; WALLET is passed too and returns
     * without effect.
     */
    fun disableAllActivityAlias() {
        for (item in ShareDestinations.values()) {
             disableActivityAlias(item)
        }
    }
}
