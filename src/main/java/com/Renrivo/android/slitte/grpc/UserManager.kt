/*
 * Loads the signed-in user's profile over gRPC and applies it to the app: language, profile image,
 * and a QR image built from the first name. The constructor builds one TLS channel that routes
 * every call through the interceptor in auth, then starts fetchUser right away. fetchUser runs on
 * an IO coroutine and calls getCurrentUser with a blocking stub and a five-second deadline. It
 * records in lastRequestWasUnauthorized whether the token had expired or the server answered 401.
 * The companion's setUserLanguage can also be called from elsewhere; when the text library accepts
 * a new language, it closes open dialogs and refreshes parts of the main activity.
 */
package com.Renrivo.android.slitte.grpc

import android.content.Context
import androidx.core.content.ContextCompat
import coil.Coil
import coil.request.ImageRequest
import com.Renrivo.android.extensions.is_ISO_639_1_Foramt
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.UserServiceGrpc
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.qrgenerator.QRGeneratorHelper
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.protobuf.Empty
import com.renrivo.android.tobittextlib.TobitTextLib
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.Status
import io.grpc.StatusRuntimeException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserManager {

    /**
     * Lives as long as this instance; after two idle minutes the channel drops its transport and
     * reconnects on the next call.
     */
    private val managedChannel: ManagedChannel

    /**
     * Becomes true on an expired token or an embedded 401. Becomes false only when a response
     * arrives without an error. Exceptions and the logged-out path leave it unchanged.
     */
    var lastRequestWasUnauthorized = false

    val auth: GrpcClientInterceptor

    init {
        auth = GrpcClientInterceptor()

        managedChannel = ManagedChannelBuilder
            .forTarget("service-rpc.example")
            .useTransportSecurity()
            .userAgent(SlitteApp.getUserAgent(SlitteApp.isChaynsApp))
            .intercept(auth)
            .idleTimeout(2, TimeUnit.MINUTES)
            .build()

        // Must come after auth and managedChannel are assigned, because fetchUser reads the
        // channel.
        fetchUser()
    }

    fun fetchUser() {

        // only runs when the app is running in chayns
        if (!SlitteApp.isChaynsApp)
            return

        // A fresh scope is made per call and not kept, so nothing in this class cancels the
        // coroutine, and two calls can run at once.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val language: String?

                if (!LoginManager.instance.isLoggedIn) {
                    // getISOLanguage turns null into null, so the user language is cleared; the
                    // return also skips the image and QR updates.
                    updateLanguage(null)

                    return@launch
                } else if (LoginManager.instance.isWebTokenExpired) {
                    // No request is sent with an expired token; the image and QR updates are
                    // skipped as well.
                    lastRequestWasUnauthorized = true

                    Log.i(TAG, "Token expired. Prevent GRPC User Fetch", LogstashData().setPersonId(LoginManager.instance.getCurrentPersonId() ?: "null"))

                    return@launch
                } else {
                    // Blocking the thread is acceptable here because this runs on Dispatchers.IO;
                    // passing the deadline raises DEADLINE_EXCEEDED, which the handler below logs
                    // as a warning.
                    val userResponse = UserServiceGrpc.newBlockingStub(managedChannel)
                        .withDeadlineAfter(5, TimeUnit.SECONDS)
                        .getCurrentUser(Empty.newBuilder().build())

                    // Server errors come back inside the response body, not as a gRPC status; only
                    // an httpStatusCode of 401 sets the flag.
                    if (userResponse.hasError()) {
                        Log.e(TAG, "Failed GRPC getCurrentUser", LogData()
                                    .add("displayMessage", userResponse.error.displayMessage)
                                    .add("details", userResponse.error.details)
                                    .add("errorCode", userResponse.error.errorCode)
                                    .add("httpStatusCode", userResponse.error.httpStatusCode)
                                    .add("requestId", userResponse.error.requestId))

                        if (userResponse.error.httpStatusCode == 401) {
                            lastRequestWasUnauthorized = true
                        }
                    } else if (!userResponse.hasData()) {
                        Log.e(TAG, "GRPC data missing for getCurrentUser")
                        lastRequestWasUnauthorized = false
                    } else {
                        lastRequestWasUnauthorized = false
                        language = userResponse.data.language

                        updateLanguage(language)
                    }
                }

                // Reached after the error, missing-data and success branches alike, so the image
                // and QR are refreshed even when the response held an error.
                updateImage(LoginManager.instance.getCurrentPersonId())

                updatePseudoQR()
            } catch (e: StatusRuntimeException) {
                e.printStackTrace()
                // CANCELLED is only printed; UNAVAILABLE and DEADLINE_EXCEEDED count as transient
                // and go to warning level, and any other code goes to error level.
                if (e.status.code == Status.CANCELLED.code) {
                    //should not be an exception
                } else if (e.status.code == Status.UNAVAILABLE.code || e.status.code == Status.DEADLINE_EXCEEDED.code) {
                    Log.w(TAG, e, "StatusRuntimeException. Error fetching user")
                } else {
                    Log.e(TAG, e, "StatusRuntimeException. Error fetching user")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On the JVM, coroutine cancellation throws this type too, so it is logged as a
                // warning; every other general exception is logged as an error.
                if (e is CancellationException) {
                    Log.w(TAG, e, "Error fetching user")
                } else {
                    Log.e(TAG, e, "Error fetching user")
                }
            }
        }
    }

    private suspend fun updateLanguage(lang: String?) {
        withContext(Dispatchers.Default) {
            // preventReloadId stays null here. A value failing is_ISO_639_1_Foramt is logged and
            // becomes null, so the user language is set to null.
            Companion.setUserLanguage(getISOLanguage(lang, languageSourceAppRequest), source = languageSourceAppRequest)
        }
    }

    private suspend fun updateImage(personId: String?) {
        // Without a person id there is no image URL to build.
        if (personId == null || personId.isEmpty())
            return

        // If there is no application context, the method returns without loading or logging
        // anything.
        val context: Context = SlitteApp.appContext ?: return

        val url = "https://profile-images.example/u/$personId?size=100"

        try {
            // Coil hands the result to ImageTarget together with the personId.
            val request = ImageRequest.Builder(context)
                .data(url)
                .fallback(ContextCompat.getDrawable(context, R.drawable.unknown_user))
                .target(ImageTarget(context, personId))
                .build()

            // Enqueueing is asynchronous, so the catch below only covers building and enqueueing,
            // not failures while loading.
            Coil.imageLoader(context).enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()

            Log.e(TAG, e, "Failed to load profile image", LogData().add("personId", personId))
        }
    }

    private fun updatePseudoQR() {
        // only runs when the app is running in chayns
        if (!SlitteApp.isChaynsApp)
            return

        // Login state is checked again at this point, since it may have changed during the network
        // call.
        if (!LoginManager.instance.isLoggedIn)
            return

        // A missing first name is passed on as an empty string.
        val firstName = LoginManager.instance.firstName ?: ""

        QRGeneratorHelper.savePseudoQRWithUserName(firstName)
    }

    companion object {
        val TAG: String = UserManager::class.java.simpleName
        /**
         * These labels go into the language-update log entry as its source.
         */
        const val languageSourceAppRequest = "GRPC - Request"
        const val languageSourceLogout = "Logout"
        private const val languageSourceUnknown = "Unknown source"

        suspend fun setUserLanguage(lang: String?, preventReloadId: Int? = null, source: String = languageSourceUnknown) {
            // Read before setUserLang so the log can show both the old and the new app language.
            val previousLanguage = TobitTextLib.getAppLang()

            // The steps below run only when setUserLang returns true: dialogs are closed first,
            // then the activity's views are refreshed, then settings are closed. Each safe call
            // does nothing when no activity or preference screen instance exists.
            if (TobitTextLib.setUserLang(lang)) {
                Log.i(TAG, "Update language", LogData()
                            .add("lang", lang)
                            .add("preventReloadId", preventReloadId)
                            .add("source", source)
                            .add("appLangNew", TobitTextLib.getAppLang())
                            .add("appLangOld", previousLanguage))

                WebDialogWrapper.getInstance()?.dismissIfWebDialogShown(null,false)
                NativeDialog.dismiss()

                SlitteActivity.instance?.hideMoreTabsView()
                SlitteActivity.instance?.alHotCards?.collapseAllCards()
                SlitteActivity.instance?.recreateNavigationV2()
                SlitteActivity.instance?.accountsMenu?.updateLanguage()
                SlitteActivity.instance?.updateScannerLanguage()
                SlitteActivity.instance?.reloadLanguage(preventReloadId)
                SlittePreferenceActivity.prefActivity?.closeSettings()
            }
        }

        /**
         * Returns null for null, empty or wrongly formatted input; only the last case is logged,
         * tagged with source.
         */
        fun getISOLanguage(lang: String?, source: String): String? {
            if (lang == null)
                return null
            if (lang.isEmpty())
                return null

            return if (lang.is_ISO_639_1_Foramt())
                lang
            else {
                Log.e(TAG, "Wrong format. ISO-639-1 is required.", LogData()
                            .add("source", source)
                            .add("lang", lang))
                null
            }
        }
    }
}
