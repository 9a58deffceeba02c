/*
 * Base activity for the app's screens: it styles the toolbar and task entry, binds to the location
 * tracking service while started, routes activity and permission results, uploads picked or
 * captured files, and draws a shared wait-cursor overlay. onStart binds the service and onStop
 * unbinds it. onStop also checks on an IO coroutine whether the app's process is still in the
 * foreground, and sets resumeFromBackground, which the next onResume reads to stamp the tab
 * selection time. File results from onActivityResult are turned into a local path, copying the
 * content when needed, and sent through SlitteDataConnector to the server that activityResult
 * names; each failure path posts an empty OnFileUploadResultEvent. The wait-cursor methods share
 * one main-looper handler, and every call clears its pending runnables, so the latest show or hide
 * decides what appears.
 */
package com.Renrivo.android.slitte

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.DisplayHelper
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.network.SlitteDataConnector
import com.Renrivo.android.slitte.service.LocationTrackingService
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.widgets.CustomToast
import com.Renrivo.android.utils.thread.TaskExecutor
import com.facebook.CallbackManager
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Open base class; it fulfils LocationTracker by exposing the bound service through
 * locationTrackingService. Subclasses assign the wait-cursor views, and until they do, the
 * wait-cursor methods return early.
 */
open class BaseFragmentActivity : AppCompatActivity(), LocationTrackingService.LocationTracker {
    companion object {
        private val TAG = BaseFragmentActivity::class.java.name
        const val REQUEST_CODE_RECOVER_PLAY_SERVICES = 3453

        /**
         * Keys for intent extras and result bundles exchanged with other components; each value is
         * the same text as its name.
         */
        const val TAPP_ID = "TAPP_ID"
        const val TAPP_ADDITIONAL_PARAM = "TAPP_ADDITIONAL_PARAM"
        const val TAPP_ID_URL = "TAPP_ID_URL"
        const val SITE_TAPP_QRCODE = "SITE_TAPP_QRCODE"
        const val INTENT_EXTRA_PUSH_ACTION = "INTENT_EXTRA_PUSH_ACTION"
        const val INTENT_EXTRA_URL_EXTERN = "INTENT_EXTRA_URL_EXTERN"

        const val INTENT_LOGIN = "INTENT_LOGIN"
        const val INTENT_EXCLUSIVE = "INTENT_EXCLUSIVE"
        const val INTENT_MAIN_COLOR = "INTENT_MAIN_COLOR"
        const val INTENT_NOPUSHNOTIFICATION = "INTENT_NOPUSHNOTIFICATION"

        const val INTENT_SITEID = "INTENT_SITEID"
        const val INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE"
        const val INTENT_FRAGMENT_TAPPID = "INTENT_FRAGMENT_TAPPID"
        const val INTENT_COLOR_MODE = "INTENT_COLOR_MODE"

        /**
         * Key under which finish stores the result data as a JSON string.
         */
        const val BUNDLE_RESULT_OBJECT = "BUNDLE_RESULT_OBJECT"

        /**
         * onCreate only checks that this extra is present, not its value, before switching to the
         * bottom slide transitions.
         */
        const val INTENT_EXTRA_ANIMATION_BOTTOM = "INTENT_EXTRA_ANIMATION_BOTTOM"
        const val INTENT_EXTRA_PREVENT_LOCATION_URL_RESOLVED = "INTENT_EXTRA_PREVENT_LOCATION_URL_RESOLVED"
        const val INTENT_ACTION_RECREATE_ACTIVITY = "INTENT_ACTION_RECREATE_ACTIVITY"

        const val INTENT_ASYNC_LOAD_URL = "INTENT_ASYNC_LOAD_URL"
    }

    /**
     * Views that subclasses are expected to assign; showWaitCursor, hideWaitCursor and the
     * incognito pair test isInitialized on them and do nothing while they are unset.
     */
    protected lateinit var rlWaitCursor: RelativeLayout
    protected lateinit var rlIncognitoWaitCursor: RelativeLayout
    protected lateinit var pbSlitteActivity: ProgressBar

    /**
     * Both handlers run on the main looper. They are kept separate so that clearing the pending
     * runnables of one overlay never cancels the other overlay.
     */
    private lateinit var waitCursorHandler: Handler
    private lateinit var incognitoWaitCursorHandler: Handler
    /**
     * Supplies fileUploadServer to every sendFile call in onActivityResult; while it is null, null
     * is passed as the server.
     */
    var activityResult: IActivityResult? = null
        private set
    protected lateinit var displayHelper: DisplayHelper
    /**
     * Created in onCreate and handed every activity result before the request-code dispatch.
     */
    lateinit var callbackManager: CallbackManager
        private set
    /**
     * Set in onCreate when the bottom-animation extra is present; onPause reads it to play the
     * reverse transition pair.
     */
    private var finishAnimation = false

    /**
     * Stored by showWaitCursor so that hideWaitCursor can call it when the last reported progress
     * was below 100.
     */
    private var waitCursorOnCancel: (() -> Unit)? = null
    /**
     * Last progress passed to showWaitCursor, or 0 when none was given. For example, show(progress
     * = 40) followed by hide calls the cancel callback, while show(progress = 100) followed by
     * hide does not.
     */
    private var lastWaitcursorProgressUpdate = 0

    /**
     * Set through setChaynsCallResultData and serialized by finish into the result intent.
     */
    private var chaynsCallResultData: CloseInternalURLCall.CloseInternalURLCallData? = null

    /**
     * Filled when the connection reports the service and cleared in onServiceDisconnected.
     */
    override var locationTrackingService: LocationTrackingService? = null
    /**
     * Becomes true only after onServiceConnected has run; onStop unbinds only when it is true.
     */
    private var isLocationTrackingServiceBound = false
    private val locationTrackingServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // The cast expects the local binder that LocationTrackingService returns; any other
            // binder type throws ClassCastException here.
            val binder = service as LocationTrackingService.LocalBinder
            locationTrackingService = binder.getService()
            isLocationTrackingServiceBound = true
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            locationTrackingService = null
            isLocationTrackingServiceBound = false
        }
    }

    /**
     * Starts as true so the first onResume stamps the selection time. The background check in
     * onStop sets it to true again.
     */
    private var resumeFromBackground = true

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)


        // Toolbar title, home button and background are styled only when the theme provides an
        // action bar.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
        }

        // Both handlers are created here, so the wait-cursor methods rely on onCreate having run.
        waitCursorHandler = Handler(Looper.getMainLooper())
        incognitoWaitCursorHandler = Handler(Looper.getMainLooper())

        callbackManager = CallbackManager.Factory.create()

        // A failure while setting the task entry, status bar or transition is logged and does not
        // stop onCreate; displayHelper is still created after the catch.
        try {
            // From API 28 the task description takes a drawable resource id. Older versions need a
            // decoded Bitmap and the deprecated constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setTaskDescription(
                    ActivityManager.TaskDescription(
                        getString(R.string.location_name),
                        R.drawable.icon_286x286,
                        ColorManager.getINSTANCE().toolbar
                    )
                )
            } else {
                val icon = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.icon_286x286
                )
                @Suppress("DEPRECATION")
                setTaskDescription(
                    ActivityManager.TaskDescription(
                        getString(R.string.location_name),
                        icon,
                        ColorManager.getINSTANCE().toolbar
                    )
                )
            }

            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().statusBar)

            // The bottom transitions are applied at open, and finishAnimation makes onPause apply
            // the reverse pair.
            if (intent != null && intent.hasExtra(INTENT_EXTRA_ANIMATION_BOTTOM)) {
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale)
                finishAnimation = true
            }
        } catch (e: Exception) {
            Log.e(TAG, e, "Error onCreate")
        }

        displayHelper = DisplayHelper(this)
    }

    override fun onPause() {
        super.onPause()
        // The flag is checked on every pause, not only when the activity finishes.
        if(finishAnimation){
            overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate)
        }
    }

    override fun onStart() {
        super.onStart()
        // Binds with BIND_AUTO_CREATE on each start, so the service is created if it is not
        // running; onStop releases this binding.
        Intent(this, LocationTrackingService::class.java).also { intent ->
            bindService(intent, locationTrackingServiceConnection, BIND_AUTO_CREATE)
        }
    }

    override fun onDestroy() {
        // The toast owned by this activity is torn down before the superclass destroys the
        // activity.
        CustomToast.destroyToast(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        CustomToast.resumeToast(this)
        // The tab selection time is reset only when onStop decided that the app went to the
        // background, so moving between the app's own activities keeps the old stamp.
        if (resumeFromBackground) {
            resumeFromBackground = false
            TabManager.INSTANCE.currentTappSelectedTimeStamp = System.currentTimeMillis()
        }
    }

    /**
     * Pauses the toast, starts the background check, and then unbinds synchronously. The coroutine
     * runs on its own scope and is not tied to this activity's lifecycle, so it may finish after
     * onStop has returned.
     */
    override fun onStop() {
        CustomToast.pauseToast(this)

        CoroutineScope(Dispatchers.IO).launch {
            Log.v(TAG, "onStop")

            // The tab id is read on the IO thread when the coroutine starts and is used only for
            // the log lines below.
            val currentTappId = TabManager.INSTANCE.currentTappId

            val manager = (getSystemService(ACTIVITY_SERVICE) as ActivityManager)
            val tasks = manager.runningAppProcesses

            // Without a process list the app is treated as backgrounded: the flag is set and a
            // non-zero tab id is logged.
            if (tasks == null) {
                try {
                    resumeFromBackground = true

                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (currentTappId != 0) {
                        Log.v(TAG, "onStop", LogData().add("currentTappId", currentTappId))
                    }
                }
                return@launch
            }

            val packageName = packageName
            // The app counts as still visible only if a process with FOREGROUND importance has
            // exactly this package's name. For example, when another activity of the app opens on
            // top, its process is foreground, the coroutine returns, and the flag stays false.
            for (task in tasks) {
                if (task.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (task.processName == packageName) {
                        return@launch
                    }
                }
            }

            // No foreground process of this package was found, so the next onResume counts as a
            // return from the background.
            resumeFromBackground = true

            if (currentTappId != 0) {
                Log.v(TAG, "onStop", LogData().add("currentTappId", currentTappId))
            }
        }

        // Unbinding is paired with the bindService call in onStart; the flag prevents unbinding a
        // connection that never completed.
        if (isLocationTrackingServiceBound) {
            unbindService(locationTrackingServiceConnection)
            isLocationTrackingServiceBound = false
        }

        super.onStop()
    }

    /**
     * Lets a subclass or fragment provide the upload server and container used for file results.
     */
    protected fun setActivityResultInterface(iActivityResult: IActivityResult?) {
        activityResult = iActivityResult
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the superclass and the callback manager first; after that the
        // request code chooses the handler.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 8248: on success a background thread resolves the returned URI to a
            // path with FileManager.getPath and uploads it. An exception while resolving or
            // sending posts the empty result event, and a non-OK result posts it straight away.
            8248 -> if (resultCode == Activity.RESULT_OK) {
                TaskExecutor.executeAsynchronous {
                    val uri = data!!.data
                    try {
                        val path = FileManager.getPath(SlitteApp.appContext, uri)
                        val slitteDataConnector = SlitteDataConnector()
                        slitteDataConnector.sendFile(path, activityResult?.fileUploadServer)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        EventBus.getInstance()
                            .post(OnFileUploadResultEvent())
                    }
                }
            } else {
                EventBus.getInstance().post(OnFileUploadResultEvent())
            }
            // Request code 8249 covers three sources of an image. Without data it is the camera
            // capture at cache.jpg in the app's external pictures folder. Gallery and Photos
            // content URIs are streamed into cache.png. Any other URI is read through the
            // MediaStore DATA column and copied into internal storage once the storage permission
            // is granted.
            8249 -> if (resultCode == Activity.RESULT_OK) {
                TaskExecutor.executeAsynchronous {
                    var path: String? = null
                    var selectedImage: Uri? = null
                    try {
                        if (data != null && data.data != null) {
                            selectedImage = data.data
                            // The query asks for the file path column and the display name; the
                            // display name is needed later by copyFileToInternalStorage.
                            val filePathColumn = arrayOf(
                                MediaStore.Images.Media.DATA,
                                OpenableColumns.DISPLAY_NAME
                            )
                            val cursor = contentResolver.query(
                                selectedImage!!, filePathColumn,
                                null, null, null
                            )
                            val selectedImageToUse: Uri
                            selectedImageToUse =
                                if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
                                    Uri.parse(
                                        selectedImage!!.toString()
                                            .replace("com.android.gallery3d", "com.google.android.gallery3d")
                                    )
                                } else if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
                                    Uri.parse(
                                        selectedImage!!.toString()
                                            .replace("com.android.gallery3d", "com.google.android.gallery3d")
                                    )
                                } else {
                                    selectedImage
                                }
                            // Without a cursor the code falls through to the branch below that
                            // streams the URI into cache.png.
                            if (cursor != null) {
                                // Only the first row is used; a single pick yields one row.
                                cursor.moveToFirst()
                                val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                                // Gallery and Photos URIs carry no usable file path. They are
                                // streamed into cache.png, but only when the display name column
                                // exists; otherwise path stays null and the common upload below
                                // falls back to FileManager.getPath.
                                if (selectedImageToUse.toString()
                                        .startsWith("content://com.google.android.gallery3d") || selectedImageToUse.toString()
                                        .startsWith("content://com.google.android.apps.photos.content")
                                ) {
                                    if (cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) != -1) {
                                        val destination = FileManager.getImagePath(
                                            SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.png"
                                        )
                                        path = getBitmap(destination, selectedImageToUse)
                                    }
                                } else {
                                    // The DATA column holds a file system path and can be null or
                                    // empty, which the permission callback handles.
                                    path = cursor.getString(columnIndex)
                                    val permission: PermissionManager.PERMISSIONS = PermissionManager.getStoragePermission()
                                    val finalPath: String? = path
                                    val imageUriToLoad = selectedImage
                                    // The permission answer can arrive later, so the upload
                                    // happens inside the callback. The cursor stays open until
                                    // that callback ends.
                                    PermissionManager.checkPermission(
                                        this@BaseFragmentActivity,
                                        permission
                                    ) { result ->
                                        if (result) {
                                            // A known path is copied into filesDir/images under
                                            // its display name, and the copy is uploaded; if the
                                            // copy fails, a null path is passed on.
                                            if (finalPath != null && finalPath.isNotEmpty()) {
                                                val copiedFile = copyFileToInternalStorage(
                                                    Uri.fromFile(
                                                        File(finalPath)
                                                    ), "images", cursor
                                                )
                                                val slitteDataConnector = SlitteDataConnector()
                                                slitteDataConnector.sendFile(
                                                    copiedFile,
                                                    activityResult?.fileUploadServer
                                                )
                                            } else if (imageUriToLoad != null) {
                                                path = FileManager.getPath(SlitteApp.appContext, imageUriToLoad)
                                                val slitteDataConnector = SlitteDataConnector()
                                                slitteDataConnector.sendFile(
                                                    path,
                                                    activityResult?.fileUploadServer
                                                )
                                            } else {
                                                EventBus.getInstance()
                                                    .post(OnFileUploadResultEvent())
                                            }
                                        } else {
                                            // Permission denied: the upload is reported as
                                            // finished with no file.
                                            EventBus.getInstance()
                                                .post(OnFileUploadResultEvent())
                                        }
                                        // closed once the answer is in, as the copy above still reads it
                                        cursor.close()
                                    }
                                    // Returns here so that the common upload below does not send
                                    // the file a second time; the callback above owns the upload
                                    // for this branch.
                                    return@executeAsynchronous
                                }
                            } else if (selectedImageToUse != null && selectedImageToUse.toString() != "") {
                                val destination = FileManager.getImagePath(
                                    SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.png"
                                )
                                path = getBitmap(destination, selectedImageToUse)
                            }
                        } else {
                            //Intent zur Kamera
                            path = SlitteApp.appContext?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                .toString() + "/cache.jpg"
                        }
                        // Common upload step: a non-empty path is sent, otherwise the picked URI
                        // is resolved and sent, and with neither the empty result event is posted.
                        if (!TextUtils.isEmpty(path)) {
                            val slitteDataConnector = SlitteDataConnector()
                            slitteDataConnector.sendFile(path, activityResult?.fileUploadServer)
                        } else if (selectedImage != null) {
                            path = FileManager.getPath(SlitteApp.appContext, selectedImage)
                            val slitteDataConnector = SlitteDataConnector()
                            slitteDataConnector.sendFile(path, activityResult?.fileUploadServer)
                        } else {
                            EventBus.getInstance()
                                .post(OnFileUploadResultEvent())
                        }
                    } catch (e: Exception) {
                        // Any exception inside this block ends in the empty result event, so
                        // listeners are always told that the attempt ended.
                        e.printStackTrace()
                        EventBus.getInstance()
                            .post(OnFileUploadResultEvent())
                    }
                }
            } else {
                // A cancelled or failed pick also reports an empty upload result.
                EventBus.getInstance().post(OnFileUploadResultEvent())
            }
            else -> {
                // Request codes not handled above are passed to PermissionManager, which may have
                // started them.
                PermissionManager.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Copies the content behind uri into internal storage and returns the new path, or null if
     * reading or writing throws. The file name comes from the display name column of the cursor's
     * first row and is URL-encoded, so "my photo.jpg" is stored as "my+photo.jpg" and a slash
     * cannot create subfolders. An empty newDirName writes straight into filesDir; any other value
     * uses filesDir/newDirName, which is created one level deep if it is missing. An existing file
     * with the same name is overwritten.
     */
    internal fun copyFileToInternalStorage(uri: Uri, newDirName: String?, returnCursor: Cursor): String? {
        val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        returnCursor.moveToFirst()
        val name = returnCursor.getString(nameIndex)
        val output: File
        output = if (newDirName != "") {
            val dir = File(SlitteApp.appContext?.filesDir.toString() + "/" + newDirName)
            if (!dir.exists()) {
                dir.mkdir()
            }
            File(SlitteApp.appContext?.filesDir.toString() + "/" + newDirName + "/" + URLEncoder.encode(name, "utf-8"))
        } else {
            File(SlitteApp.appContext?.filesDir.toString() + "/" + URLEncoder.encode(name, "utf-8"))
        }
        try {
            val inputStream = SlitteApp.appContext?.contentResolver?.openInputStream(uri)
            val outputStream = FileOutputStream(output)
            var read = 0
            val bufferSize = 1024
            val buffers = ByteArray(bufferSize)
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while (inputStream!!.read(buffers).also { read = it } != -1) {
                outputStream.write(buffers, 0, read)
            }
            inputStream.close()
            outputStream.close()
        } catch (e: Exception) {
            Log.e(TAG, e, "Error copyFileToInternalStorage")
            return null
        }
        return output.path
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // shouldShowRequestPermissionRationale is false both when the location permission is
        // granted and when the user blocked further prompts, so the flag is true in either case.
        // It is recorded before PermissionManager receives the result.
        PermissionManager.setGeoNeverShowAgain(
            !ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        )
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Always finishes with RESULT_OK. The JSON result object is added only when result data was
     * set, so a caller that gets RESULT_OK without BUNDLE_RESULT_OBJECT has no data to read. The
     * result is set before super.finish so that it is delivered with the finish.
     */
    override fun finish() {
        val bundle = Bundle()
        if (chaynsCallResultData != null) {
            val jsonString = Gson().toJson(chaynsCallResultData)
            bundle.putString(BUNDLE_RESULT_OBJECT, jsonString)
        }
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    /**
     * Stores the data that finish serializes into the result intent; passing null leaves the
     * result bundle empty.
     */
    fun setChaynsCallResultData(data: CloseInternalURLCall.CloseInternalURLCallData?) {
        chaynsCallResultData = data
    }

    /**
     * Copies the bytes behind url into the file at path tag and returns that file's absolute path,
     * or null on any exception. Gallery and Photos content URIs are opened with the
     * ContentResolver. Every other URI is opened as a java.net.URL stream, so a scheme that
     * java.net.URL has no handler for throws, and the method returns null.
     */
    internal fun getBitmap(tag: String, url: Uri?): String? {
        return try {
            val file = File(tag)
            val connection = (if (url.toString().startsWith("content://com.google.android.gallery3d") || url.toString().startsWith("content://com.google.android.apps.photos.content")) {
                contentResolver.openInputStream(
                    url!!
                )
            } else {
                URL(url.toString()).openStream()
            })
            val array = ByteArray(1024)
            // use closes both the input and the output stream, including when the copy throws.
            connection.use { `in` ->
                FileOutputStream(file).use { out ->
                    var length: Int
                    while (`in`!!.read(array).also { length = it } != -1) {
                        out.write(array, 0, length)
                    }
                }
            }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * JvmOverloads creates the shorter overloads for Java callers. The timeout, 5000 ms by
     * default, is how long the expanded card and its text wait before appearing. For example, a
     * call with no arguments fades in a faint, small cursor at once and, if nothing hides it
     * within 5 s, grows it into the 255 dp card with the "taking longer than expected" text. With
     * progress = 30 the card appears at once and the bar animates to 300.
     */
    @JvmOverloads
    fun showWaitCursor(
        timeout: Long? = null,
        text: String? = null,
        progress: Int? = null,
        progressText: String? = null,
        onCancel: (() -> Unit)? = null
    ) {
        val displayTimeoutAppear = timeout ?: 5000

        // The callback and progress are stored before the view check, so hideWaitCursor can still
        // call the callback when the views were never set.
        waitCursorOnCancel = onCancel
        lastWaitcursorProgressUpdate = progress ?: 0

        if (!this::rlWaitCursor.isInitialized) {
            return
        }

        // Removes runnables still pending from an earlier show or hide, so a delayed hide cannot
        // close this new cursor, and a stale text from an earlier call cannot appear.
        waitCursorHandler.removeCallbacksAndMessages(null)

        runOnUiThread {
            // delay the progress update while a delayed text cursor is not yet visible
            var delay = 0
            // When a text cursor is hidden and will appear after a delay, the progress update
            // waits for the system's long animation time.
            if(rlWaitCursor.visibility != View.VISIBLE && displayTimeoutAppear > 0 && progress == null && text != null) {
                delay = this.resources.getInteger(android.R.integer.config_longAnimTime)
            }

            // The expanded state: a nearly opaque card (alpha 230 of 255), 255 dp wide.
            val setBackgroundLayout = Runnable {
                val drawable =
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.waitcursor_card_view
                    )
                drawable?.alpha = 230
                rlWaitCursor.background = drawable
                val layoutParams = rlWaitCursor.layoutParams
                // Converts dp to pixels with the system density; at density 2.0 the width is 510
                // px.
                layoutParams.width = (255 * Resources.getSystem().displayMetrics.density).toInt()
                rlWaitCursor.layoutParams = layoutParams

                if (rlWaitCursor.visibility != View.VISIBLE) {
                    rlWaitCursor.visibility = View.VISIBLE
                }
            }

            fun setWaitCursorTextAndVisibility(message: String?) {
                val waitCursorTextView = findViewById<TextView>(R.id.tvWaitCursor)
                //display message text
                val updateWaitCursorTextView = Runnable {
                    // A given message replaces the text. With progress but no message the text is
                    // hidden. With neither, the default "taking longer than expected" text is
                    // shown.
                    if (message != null) {
                        waitCursorTextView.text = message
                    } else if (progress != null) {
                        waitCursorTextView.visibility = View.GONE
                        return@Runnable
                    } else {
                        waitCursorTextView.text =
                            TextStrings.General.takingLongerThanExpected
                    }

                    waitCursorTextView.visibility = View.VISIBLE
                }

                // The text update is scheduled only when the message differs from the current
                // text. It runs at once only for an explicit message with a timeout of 0 or less;
                // otherwise it waits the timeout. For example, showWaitCursor(0, "Loading") shows
                // the text immediately, while showWaitCursor(text = "Loading") shows it after 5000
                // ms.
                if (message != waitCursorTextView.text) {
                    if (message != null && displayTimeoutAppear <= 0) {
                        waitCursorHandler.post(updateWaitCursorTextView)
                    } else {
                        waitCursorHandler.postDelayed(updateWaitCursorTextView, displayTimeoutAppear)
                    }
                }

                val waitCursorProgressBar = findViewById<ProgressBar>(R.id.pbWaitCursor)
                val waitCursorProgressBarText = findViewById<TextView>(R.id.tvProgress)

                // Stops a running view animation on the bar before a new update is scheduled.
                waitCursorProgressBar.animate().cancel()


                //display progress
                val updateWaitCursorProgressBar = Runnable {
                    // Progress is given as 0 to 100 and stored on the bar as ten times that. An
                    // increase animates over 200 ms, while a decrease or 0 is set directly. For
                    // example, with the bar at 400 a new value of 65 animates from 400 to 650, and
                    // a new value of 20 sets 200 at once.
                    if (waitCursorProgressBar != null && progress != null) {
                        if (waitCursorProgressBar.visibility != View.VISIBLE || progress != waitCursorProgressBar.progress) {
                            //animate only if increase
                            val progressBarProgress =
                                if (waitCursorProgressBar.progress > 0) waitCursorProgressBar.progress / 10 else 0
                            val progressDelta = progress - progressBarProgress

                            if (progressDelta != 0) {
                                if (progressDelta >= 0 && progress != 0) {
                                    val valueAnimator = ValueAnimator.ofInt(
                                        waitCursorProgressBar.progress,
                                        progress * 10
                                    )
                                    valueAnimator.addUpdateListener { animation ->
                                        waitCursorProgressBar.progress = animation.animatedValue as Int
                                    }
                                    valueAnimator.duration = 200
                                    valueAnimator.start()
                                } else {
                                    waitCursorProgressBar.progress = progress * 10
                                }
                            }
                        }
                    }
                }

                // The progress caption shows only when both a progress and its text are given.
                if (waitCursorProgressBarText != null) {
                    if (progress != null && progressText != null) {
                        waitCursorProgressBarText.text = progressText
                        waitCursorProgressBarText.visibility = View.VISIBLE
                    } else {
                        waitCursorProgressBarText.visibility = View.GONE
                    }
                }

                // The bar is hidden when there is no progress; otherwise it is shown at once and
                // its value is updated after the computed delay.
                if (waitCursorProgressBar != null) {
                    if (progress == null) {
                        waitCursorProgressBar.visibility = View.GONE
                    } else {
                        waitCursorProgressBar.visibility = View.VISIBLE
                        waitCursorHandler.postDelayed(updateWaitCursorProgressBar, delay.toLong())
                    }
                }
            }

            //set message text and progress
            setWaitCursorTextAndVisibility(text)

            // The expanded card waits for the timeout when there is no progress and either no text
            // or a positive timeout. It appears at once when progress is reported or when text
            // comes with a timeout of 0 or less.
            if(progress == null && (text == null || displayTimeoutAppear > 0)) {
                waitCursorHandler.postDelayed(setBackgroundLayout, displayTimeoutAppear)
            } else {
                waitCursorHandler.post(setBackgroundLayout)
            }

            val btnCancel = rlWaitCursor.findViewById<Button>(R.id.btnCancel)

            // The cancel button gets a listener, a visible state and its label only when a
            // callback is supplied.
            if(onCancel != null) {
                btnCancel.setOnClickListener {
                    onCancel()
                }

                btnCancel.visibility = View.VISIBLE
                btnCancel.text = TextStrings.General.cancel
            }

            // A cursor that is not yet visible and has no progress first fades in as a faint card
            // (alpha 77) before the expanded state is applied.
            val showAnimation = rlWaitCursor.visibility != View.VISIBLE && progress == null
            if (showAnimation) {
                val aniFade = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_in)
                val drawable =
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.waitcursor_card_view
                    )
                drawable?.alpha = 77
                rlWaitCursor.background = drawable
                rlWaitCursor.animation = aniFade
                rlWaitCursor.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides the cursor after a 200 ms delay by default. The stored cancel callback runs only when
     * the last reported progress was below 100, including when no progress was given. It is then
     * cleared, so a second hide does not call it again.
     */
    fun hideWaitCursor(disappearTimeout: Long? = null) {
        val displayTimeoutDisappear = disappearTimeout ?: 200

        if (lastWaitcursorProgressUpdate < 100) {
            waitCursorOnCancel?.invoke()
        }
        waitCursorOnCancel = null

        if (!this::rlWaitCursor.isInitialized) {
            return
        }

        // Drops pending show runnables, so a delayed text or expanded card cannot appear after the
        // hide.
        waitCursorHandler.removeCallbacksAndMessages(null)

        waitCursorHandler.postDelayed({
            // When the cursor is not visible at the moment the delay ends, there is nothing to
            // fade out.
            if(rlWaitCursor.visibility != View.VISIBLE) {
                return@postDelayed
            }

            runOnUiThread {
                val aniFade = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_out)
                aniFade.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    // After the fade, the cursor returns to its compact state: a 105 dp faint
                    // card, default text hidden, bar reset to 0 and hidden, and the caption
                    // hidden. The next show therefore starts from a clean layout.
                    override fun onAnimationEnd(animation: Animation) {
                        val drawable = ContextCompat.getDrawable(
                            this@BaseFragmentActivity,
                            R.drawable.waitcursor_card_view
                        )
                        drawable?.alpha = 77
                        rlWaitCursor.background = drawable
                        rlWaitCursor.layoutParams.width = (105 * Resources.getSystem().displayMetrics.density).toInt()
                        val waitCursorProgressTextView = findViewById<TextView>(R.id.tvWaitCursor)
                        if(waitCursorProgressTextView != null) {
                            waitCursorProgressTextView.text = TextStrings.General.takingLongerThanExpected
                            waitCursorProgressTextView.visibility = View.GONE
                        }
                        val waitCursorProgressBar = findViewById<ProgressBar>(R.id.pbWaitCursor)
                        waitCursorProgressBar.visibility = View.GONE
                        waitCursorProgressBar.progress = 0
                        val waitCursorProgressBarTextView = findViewById<TextView>(R.id.tvProgress)
                        waitCursorProgressBarTextView.visibility = View.GONE
                        rlWaitCursor.visibility = View.GONE
                    }
                })
                rlWaitCursor.startAnimation(aniFade)
            }
        }, displayTimeoutDisappear)
    }

    /**
     * Shows the incognito overlay with its fixed text right away, with no timeout or progress.
     * Work is posted to the view, so it runs on the UI thread after layout.
     */
    fun showIncognitoWaitCursor() {
        if (!this::rlIncognitoWaitCursor.isInitialized) {
            return
        }

        rlIncognitoWaitCursor.post(Runnable {
            // Clears pending runnables from an earlier hide so that a hide in progress cannot
            // close the overlay being shown now.
            incognitoWaitCursorHandler.removeCallbacksAndMessages(null)

            val tvIncognitoWaitCursor = findViewById<TextView>(R.id.tvIncognitoWaitCursor)

            val setBackgroundLayout = Runnable {
                run {
                    tvIncognitoWaitCursor.text = TextStrings.General.removeIncognitoText
                    tvIncognitoWaitCursor.visibility = View.VISIBLE
                }

                val drawable =
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.waitcursor_card_view
                    )
                drawable?.alpha = 230
                rlIncognitoWaitCursor.background = drawable
                val layoutParams = rlIncognitoWaitCursor.layoutParams
                layoutParams.width = (255 * Resources.getSystem().displayMetrics.density).toInt()
                rlIncognitoWaitCursor.layoutParams = layoutParams

                if (rlIncognitoWaitCursor.visibility != View.VISIBLE) {
                    rlIncognitoWaitCursor.visibility = View.VISIBLE
                }
            }

            // Posted rather than run, so it executes after the fade-in below: a hidden overlay
            // first fades in as a faint card and then becomes the full 255 dp card.
            incognitoWaitCursorHandler.post(setBackgroundLayout)

            if (rlIncognitoWaitCursor.visibility != View.VISIBLE) {
                val aniFade = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_in)
                val drawable =
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.waitcursor_card_view
                    )
                drawable?.alpha = 77
                rlIncognitoWaitCursor.background = drawable
                rlIncognitoWaitCursor.animation = aniFade
                rlIncognitoWaitCursor.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Fades out the incognito overlay after a fixed 200 ms delay and returns it to the compact 105
     * dp faint card. A show called during that delay cancels the hide.
     */
    fun hideIncognitoWaitCursor() {
        if (!this::rlIncognitoWaitCursor.isInitialized) {
            return
        }

        incognitoWaitCursorHandler.removeCallbacksAndMessages(null)

        incognitoWaitCursorHandler.postDelayed({
            if(rlIncognitoWaitCursor.visibility != View.VISIBLE) {
                return@postDelayed
            }

            rlIncognitoWaitCursor.post(Runnable {
                val aniFade = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_out)
                aniFade.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        val drawable = ContextCompat.getDrawable(
                            this@BaseFragmentActivity,
                            R.drawable.waitcursor_card_view
                        )
                        drawable?.alpha = 77
                        rlIncognitoWaitCursor.background = drawable
                        rlIncognitoWaitCursor.layoutParams.width =
                            (105 * Resources.getSystem().displayMetrics.density).toInt()
                        rlIncognitoWaitCursor.visibility = View.GONE
                    }
                })
                rlIncognitoWaitCursor.startAnimation(aniFade)
            })
        }, 200)
    }

    /**
     * Implemented by the component passed to setActivityResultInterface; its fileUploadServer is
     * the target passed to every upload started in onActivityResult.
     */
    interface IActivityResult {
        val snackbarContainer: View?
        val fileUploadServer: String?
    }

    /**
     * Returns the layout's customViewContainer frame, where a full-screen HTML5 video view can be
     * placed.
     */
    fun getHTML5VideoContainer(): FrameLayout {
        return findViewById(R.id.customViewContainer)
    }
}
