/*
 * Turns numbered calls from an embedded web page into native Android actions, such as selecting
 * tabs, opening URLs, images or video, creating shortcuts, taking screenshots and opening sites.
 * initFactory maps each call id to a handler, and each handler gets already-parsed arguments.
 * Nearly all handlers read webView.activity at call time and act differently depending on which
 * activity hosts the web view. The work is done by building an Intent, posting an OnSelectTapEvent
 * on the EventBus, updating the SubTappManager or TabManager singletons, or calling the static
 * SlitteActivity.instance. openInternalURL registers its close callback on the web view before
 * starting the activity, and openChaynsWebTapp builds its arguments on Dispatchers.IO before
 * switching to Main to launch.
 */
package com.Renrivo.android.slitte.web.call

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import coil.Coil
import coil.request.ImageRequest

import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.extensions.isBase64Url
import com.Renrivo.android.extensions.requestStoragePermission
import com.Renrivo.android.helpers.DeviceSetupUtil
import com.Renrivo.android.helpers.FileViewHelper
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.ExclusiveActivity
import com.Renrivo.android.slitte.FullScreenVideoActivity
import com.Renrivo.android.slitte.ImageSliderActivity
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.model.SliderImage
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SubTappManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.SimpleWebActivity
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.renrivo.javaLogger.Log

import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.Date
import java.util.regex.Pattern

import kotlin.reflect.KFunction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each instance is bound to one web view bridge, and the handlers share no other instance state.
 * Differences in behaviour come only from the host activity type and the app-wide singletons.
 */
class ChaynsUIActionFactory(internal val webView: IChaynsWebView) : ChaynsCallFactory {

    /**
     * A new map is built on each call, and each id maps to exactly one handler reference. A
     * handler's parameter list is therefore the contract for its id, so renaming or reordering
     * parameters changes what the call must supply.
     */
    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
                2 to ::handleSelectTappCall,
                4 to ::showImageViewer,
                9 to ::openExternalUrl,
                15 to ::showVideo,
                19 to ::vibrate,
                31 to ::openInternalURL,
                59 to ::handleCreateTappShortcut,
                62 to ::closeInternalUrl,
                69 to ::createOrUpdateSubTapp,
                70 to ::closeOrRemoveSubTapp,
                142 to ::openChaynsWebTapp,
                181 to ::changeBottomMenuItemIcon,
                212 to ::openPhoneSettings,
                258 to ::screenshot,
                259 to ::screencast,
                271 to ::selectSmartClient,
                284 to ::selectSmartClientEntry
        )
    }

    /**
     * Exactly one selector is used, in a fixed priority: id, internal name, show name, position,
     * then the tapp object. If none is usable, nothing happens. Example: id = null, internalName =
     * null, showName = "News" and position = 3 selects by show name and ignores the position.
     */
    fun handleSelectTappCall(id: Int?, internalName: String?, showName: String?, position: Int?, tapp: Tapp?, paramString: String) {
        // An id qualifies when it is zero or positive, or exactly -2. A value of -1 or any other
        // negative falls through to the next selector.
        when {
            (id ?: -1) > -1 || (id != null && id == -2) -> {
                // On this branch id is known to be non-null, so the let only unwraps it.
                id?.let {
                    selectTappById(it, paramString)
                }
            }
            internalName != null -> {
                selectTappByName(internalName, paramString)
            }
            showName != null -> {
                selectTappByShowName(showName, paramString)
            }
            (position ?: -1) > -1 -> {
                // A null position becomes -1 in the check above, so only zero or positive
                // positions reach this branch.
                position?.let {
                    selectTappByPositition(it, paramString)
                }
            }
            tapp != null -> {
                selectTapp(tapp, paramString)
            }
        }
    }

    /**
     * Builds SliderImage entries and opens the image slider. The rich item list takes precedence,
     * and the plain url list is read only when items is null or empty. If no image survives the
     * conversion, no activity is started.
     */
    fun showImageViewer(startIndex: Int, urls: ArrayList<String>?, items: ArrayList<ShowPictureCall.PictureItem>?) {
        val activity = webView.activity
        val fileViewHelper = FileViewHelper(activity)
        val images = ArrayList<SliderImage>()

        if (items != null && items.size > 0) {
            for (item in items) {
                // Within an item, url wins over dataUrl. An item that has neither is skipped
                // without a log entry.
                if (!item.url.isNullOrEmpty()) {
                    item.url?.let { url ->
                        if (url.isBase64Url()) {
                            // A Base64 data URL is written to the cache, and the item's url field
                            // is overwritten with what cacheBase64Image returns, so the caller's
                            // item object is changed.
                            item.url = fileViewHelper.cacheBase64Image(url)
                        }
                        images.add(SliderImage(item.url, item.description, item.title, null, item.preventCache))
                    }
                } else if (!item.dataUrl.isNullOrEmpty()) {
                    // The cached dataUrl goes into SliderImage's fourth argument while the first
                    // stays null, which is the same slot the plain url list uses below.
                    item.dataUrl?.let { dataUrl ->
                        images.add(SliderImage(null, item.description, item.title, fileViewHelper.cacheBase64Image(dataUrl), item.preventCache))
                    }
                }
            }
        } else if (urls != null && urls.size > 0) {
            for (url in urls) {
                // The try is per URL, so one failing entry is logged and skipped while the others
                // are still shown.
                try {
                    if (url.isBase64Url()) {
                        val fileName = fileViewHelper.cacheBase64Image(url)
                        images.add(SliderImage(null, null, null, fileName))
                    } else {
                        images.add(SliderImage(null, null, null, url))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e, "ShowImageViewer exception")
                }
            }
        }

        // startIndex is passed as given and refers to positions in the built list. That list can
        // be shorter than the input when entries were skipped.
        if (images.size > 0) {
            val intent = Intent(webView.activity, ImageSliderActivity::class.java)
            intent.putParcelableArrayListExtra("images", images)
            intent.putExtra("startIndex", startIndex)
            webView.activity.startActivity(intent)
        }
    }

    /**
     * Opens external URL
     * @param url external URL
     * @param inAppBrowser opens the url in a custom tab instead of another app
     * @param checkForChaynsSite check whether the url could be a chayns site
     */
    fun openExternalUrl(url: String, inAppBrowser: Boolean, checkForChaynsSite: Boolean) {
        // A tel: URL opens the dialer with the number filled in rather than placing the call.
        if (url.startsWith("tel:")) {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(url)
            webView.activity.startActivity(intent)
        } else if (url.startsWith("mailto:")) {
            // A mailto: URL becomes a plain-text ACTION_SEND. Comma-separated to and cc lists
            // become string arrays, a missing list becomes an empty array, and a missing subject
            // or body becomes an empty string. Example: two recipients separated by a comma become
            // a two-element EXTRA_EMAIL array.
            val mailto = MailTo.parse(url)

            val Email = Intent(Intent.ACTION_SEND)
            Email.type = "text/plain"
            Email.putExtra(Intent.EXTRA_EMAIL, if (mailto.to == null) arrayOf<String>() else mailto.to.split(",".toRegex()).toTypedArray())
            Email.putExtra(Intent.EXTRA_CC, if (mailto.cc == null) arrayOf<String>() else mailto.cc.split(",".toRegex()).toTypedArray())
            Email.putExtra(Intent.EXTRA_SUBJECT, mailto.subject ?: "")
            Email.putExtra(Intent.EXTRA_TEXT, mailto.body ?: "")
            webView.activity.startActivity(Email)
        } else {
            // All other URLs are normalized once, and every branch below opens correctedUrl rather
            // than the raw input.
            val correctedUrl = SlitteURLHelper.checkAndCorrectUrl(url)
            if (checkForChaynsSite) {
                // The site check reports its answer through a callback, and all routing for this
                // path happens inside it.
                SlitteURLHelper.isChaynsSite(correctedUrl) { value ->
                    if (value.lowercase().startsWith("chayns-6002108989://") && SlitteActivity.instance != null) {
                        val intent = Intent()
                        intent.data = Uri.parse(value)
                        intent.action = Intent.ACTION_VIEW
                        webView.activity.runOnUiThread(Runnable {
                            SlitteActivity.instance!!.handleOnResumeAction(intent, "INTENT_ACTION_CHAYNS_PROTOCOL")
                        })
                    } else if (inAppBrowser) {
                        SlitteApp.openCustomTabIntent(webView.activity, true, correctedUrl)
                    } else {
                        // An ActivityNotFoundException means no installed app can view the URL, so
                        // the missing-browser dialog is shown. Any other exception is only logged.
                        try {
                            webView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(correctedUrl)))
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            Log.w(TAG, e, "No app found to view url after check for chayns site. ActivityNotFoundException")
                            SlitteApp.displayMissingBrowserDialog(webView.activity)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e(TAG, e, "No app found to view url after check for chayns site")
                        }
                    }
                }
            } else {
                // Same choice between custom tab and external viewer as above, without the site
                // check.
                if (inAppBrowser) {
                    SlitteApp.openCustomTabIntent(webView.activity, true, correctedUrl)
                } else {
                    try {
                        webView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(correctedUrl)))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        Log.w(TAG, e, "No app found to view url. ActivityNotFoundException")
                        SlitteApp.displayMissingBrowserDialog(webView.activity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(TAG, e, "No app found to view url")
                    }
                }
            }
        }
    }

    fun showVideo(url: String) {
        val videoIntent = Intent(webView.activity, FullScreenVideoActivity::class.java)
        // Parsing and re-stringifying passes the URL through Uri before it is handed to the
        // full-screen player as an extra.
        videoIntent.putExtra("INTENT_EXTRA_URL", Uri.parse(url).toString())
        webView.activity.startActivity(videoIntent)
    }

    /**
     * The pattern alternates off and on durations in milliseconds, starting with a delay, and the
     * repeat index -1 plays it once. Any failure, including a null app context, is swallowed after
     * printing the stack trace.
     */
    fun vibrate(pattern: LongArray) {
        try {
            (SlitteApp.appContext!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(pattern, -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picks the target activity in two steps. A WEB type selects ExclusiveActivity or WebActivity,
     * and a true chayns flag then overrides that choice with ExclusiveActivity or
     * SimpleWebActivity. Any other type with chayns false returns early, and in that case the
     * callback is never registered or invoked.
     */
    fun openInternalURL(url: String, title: String?, exclusiveView: Boolean, type: ShowInternalURL.TYPE, animation: ShowInternalURL.ANIMATION, callback: ((closeRequestString: String) -> Unit), openInApp: Boolean, chayns: Boolean, sendAuth: Boolean) {
        var intent: Intent? = null
        if (type == ShowInternalURL.TYPE.WEB) {
            if (exclusiveView) {
                intent = Intent(webView.activity, ExclusiveActivity::class.java)
            } else {
                intent = Intent(webView.activity, WebActivity::class.java)
            }
        }

        if (chayns) {
            intent = Intent(webView.activity, if (exclusiveView) ExclusiveActivity::class.java else SimpleWebActivity::class.java)
        }

        if (intent == null) {
            return
        }

        intent.putExtra("INTENT_EXTRA_URL_EXTERN", url)

        // A null title falls back to the location_name string resource.
        val finalTitle = title ?: SlitteApp.appContext!!.getString(R.string.location_name)

        intent.putExtra("INTENT_EXTRA_TITLE", finalTitle)

        // The tab's icon is forwarded only when the web view has a tab.
        if (webView.tab != null) {
            intent.putExtra("INTENT_EXTRA_ICON", webView.tab.icon)
        }

        // openInApp is stored under the bottom-margin key, so the opened activity reads it as a
        // margin flag.
        intent.putExtra("INTENT_EXTRA_BOTTOM_MARGIN", openInApp)
        intent.putExtra("INTENT_EXTRA_CHAYNS", chayns)
        intent.putExtra("INTENT_EXTRA_SEND_AUTH", sendAuth)

        if (animation == ShowInternalURL.ANIMATION.BOTTOM) {
            intent.putExtra("INTENT_EXTRA_ANIMATION_BOTTOM", true)
        }

        // Registering before startActivityForResult means the callback is already in place when
        // the internal view reports its close. A result that is not a String is delivered as an
        // empty string.
        webView.setCallback(ChaynsWebViewCallback.CLOSE_INTERNAL) {
            if (it is String) {
                callback(it)
            } else {
                callback("")
            }
        }

        // INTERNAL_URL_CLOSE_RESULT is the request code. Using no_anim for both enter and exit
        // replaces the default transition with none.
        webView.activity.startActivityForResult(intent, INTERNAL_URL_CLOSE_RESULT)
        webView.activity.overridePendingTransition(R.anim.no_anim, R.anim.no_anim)
    }

    /**
     * If any of siteId, tappId, targetUri or base64Image is set, the site shortcut path is used.
     * Only when all four are null does the current tab get a shortcut, with url used as the image
     * URL.
     */
    fun handleCreateTappShortcut(name: String, url: String?, siteId: String?, tappId: Int?, targetUri: String?, base64Image: String?) {
        if (siteId != null || tappId != null || targetUri != null || base64Image != null) {
            createShortcut(siteId, tappId, targetUri, name, base64Image)
        } else {
            createTappShortcut(name, url)
        }
    }

    /**
     * The result data goes to the hosting activity. A BaseFragmentActivity finishes only if it was
     * started with the INTENT_EXTRA_URL_EXTERN extra, which openInternalURL sets. The thread
     * activity removes its last view instead, and any other host ignores the call.
     */
    fun closeInternalUrl(params: CloseInternalURLCall.CloseInternalURLCallData, animate: Boolean) {
        when (webView.activity) {
            is BaseFragmentActivity -> {
                (webView.activity as BaseFragmentActivity).setChaynsCallResultData(params)
                if (webView.activity.intent.hasExtra("INTENT_EXTRA_URL_EXTERN")) {
                    webView.activity.finish()
                }
            }

            is IntercomThreadActivity -> {
                (webView.activity as IntercomThreadActivity).removeLastView(params)
            }
        }
    }

    /**
     * The call data is wrapped in a SubTapp whose parent is the current tab. It is marked
     * independent when the host is not the main activity, and that flag later lets selectTappById
     * open it in its own WebActivity. The type is always URL and the name is built from the id, so
     * tappID 7 gives SubTapp7.
     */
    fun createOrUpdateSubTapp(subTapp: com.Renrivo.android.chayns.calls.data.Tapp) {
        val newSubTapp = SubTapp(subTapp)
        newSubTapp.isIndependent = webView.activity !is SlitteActivity
        newSubTapp.setParentTappID(webView.tab.tappID)
        newSubTapp.type = Tapp.TAPP_TYPE.URL.ordinal
        newSubTapp.name = "SubTapp" + newSubTapp.tappID

        SubTappManager.getINSTANCE().addSubTapp(newSubTapp)
    }

    fun closeOrRemoveSubTapp(remove: Boolean, close: Boolean, tappId: Int?) {
        // remove takes precedence over close. A remove without a tappId falls through to the close
        // check.
        if (remove && tappId != null) {
            removeSubTapp(tappId)
        } else if (close) {
            closeCurrentView()
        }
    }

    /**
     * Builds a Bundle describing a site and has the main activity open it. If the call comes from
     * a WebActivity, that activity is finished first, together with the preferences screen when
     * one is open.
     */
    fun openChaynsWebTapp(siteId: String?, color: String?, colorMode: Int, tappIdUrl: String?, title: String?, noPushCheck: Boolean, login: Boolean?, param: String?, customDomain: String?) {
        var colorWithIdentifier = color
        var fullName = title
        var params = param
        var fullUrl = "https://chayns.net/$siteId"
        var hasTappIdUrl = false

        if (webView.activity is WebActivity) {
            webView.activity.finish()

            if (SlittePreferenceActivity.prefActivity != null) {
                SlittePreferenceActivity.prefActivity!!.finish()
            }
        }

        val checkedCustomDomain = if (!customDomain.isNullOrEmpty()) {
            val customUrl = URL(SlitteURLHelper.checkAndCorrectUrl(customDomain))

            // A custom domain with path or query is compared with the current location of the web view
            if (!customUrl.path.isNullOrEmpty() || !customUrl.query.isNullOrEmpty()) {
                CoroutineScope(Dispatchers.Main).launch {
                    val location = (webView as ChaynsCallsImpl).chaynsWebView.url
                    withContext(Dispatchers.IO) {
                        if (location == null || !location.startsWith(customDomain)) {
                            Log.d(TAG, "openChaynsWebTapp, current location differs from custom domain ${customUrl.host}")
                        }
                    }
                }
            }
            "${customUrl.protocol}://${customUrl.host}"
        } else {
            customDomain
        }

        // tappIdUrl is appended to fullUrl with no separator. Its presence also keeps the site URL
        // key out of the bundle below.
        if (tappIdUrl != null) {
            fullUrl += tappIdUrl
            hasTappIdUrl = true
        }

        if (fullName == null) {
            fullName = SlitteApp.appContext!!.getString(R.string.location_name)
        }

        // A color with no # gets one prefixed, so ff0000 becomes #ff0000. A color containing #
        // anywhere is left unchanged.
        if (colorWithIdentifier != null && !colorWithIdentifier.contains("#")) {
            colorWithIdentifier = "#$colorWithIdentifier"
        }

        // One leading ? or & is dropped, so ?a=1 becomes a=1.
        if (!params.isNullOrEmpty()) {
            params = if (params.startsWith("?") || params.startsWith("&")) {
                params.drop(1)
            } else {
                params
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            // The whole location is lowercased, including any appended tappIdUrl, while fullUrl
            // keeps its original case for the callback key.
            var siteLocation = fullUrl.lowercase()
            //Create & include appended params to url
            var settings = params
            if (!settings.isNullOrEmpty()) {
                // Known prefixes are rewritten into query text. settings&x=1 and settings=x=1 both
                // start with ?, and params&x=1 and params=x=1 both become &x=1. Parameters without
                // one of these prefixes are inserted unchanged.
                if (settings.startsWith("settings&")) {
                    settings = settings.replace("settings&", "?")
                } else if (settings.startsWith("params&")) {
                    settings = "&" + settings.replace("params&", "")
                } else if (settings.startsWith("settings=")) {
                    settings = settings.replace("settings=", "?")
                } else if (settings.startsWith("params=")) {
                    settings = "&" + settings.replace("params=", "")
                }

                // Settings are inserted before the first #, so they land ahead of any fragment.
                // Example: a location ending in 123#/x with ?a=1 becomes 123?a=1#/x. Without a #
                // the settings are appended at the end.
                val firstIndex = siteLocation.indexOfFirst { it == '#' }
                siteLocation = if (firstIndex > -1) {
                    StringBuilder(siteLocation).insert(firstIndex, settings).toString()
                } else {
                    siteLocation + settings
                }
            }

            val uri = Uri.parse(siteLocation)
            // calledFromApp=true is added unless removeheader or customheader is true, joined with
            // & when a ? is already present and ? otherwise. Replacing #? with ? turns a location
            // ending in # into one ending in ?calledFromApp=true.
            if (uri.getQueryParameter("removeheader") != "true" && uri.getQueryParameter("customheader") != "true") {
                siteLocation = "$siteLocation${(if (siteLocation.indexOfFirst { it == '?' } > -1) "&" else "?")}calledFromApp=true".replace("#?", "?")
            }

            // The keys are shared constants that the receiving site view reads. colorMode is
            // stored under the login-needed key, noPushCheck under the new-release key and login
            // under the display-fonts key.
            val createSiteArgs = Bundle()
            createSiteArgs.putString(KEY_SHARED_PREFERENCE_LOCATION_ID, siteId)
            createSiteArgs.putString(KEY_SHARED_PREFERENCE_SITE_LOCATION, siteLocation)
            createSiteArgs.putString(KEY_SHARED_PREFERENCE_CALL_BACK_URL, fullUrl)
            createSiteArgs.putBoolean(KEY_SHARED_PREFERENCE_OPENED_BY_APP, true)
            createSiteArgs.putInt(KEY_SHARED_PREFERENCE_LOGIN_NEEDED, colorMode)
            createSiteArgs.putString(KEY_SHARED_PREFERENCE_LOCATION_NAME, fullName)
            createSiteArgs.putString(KEY_SHARED_PREFERENCE_SITE_SETTINGS, settings)

            createSiteArgs.putString(KEY_SHARED_PREFERENCE_COLOR, colorWithIdentifier)
            // The site URL key is set only when no tappIdUrl was given, using the reduced custom
            // domain when there is one and fullUrl otherwise.
            if (!hasTappIdUrl) {
                createSiteArgs.putString(KEY_SHARED_PREFERENCE_SITE_URL, checkedCustomDomain ?: fullUrl)
            }

            createSiteArgs.putBoolean(KEY_SHARED_PREFERENCE_NEW_RELEASE_INFORMATION, noPushCheck)
            if (login != null) {
                createSiteArgs.putBoolean(KEY_SHARED_PREFERENCE_DISPLAY_FONTS, login)
            }
            if (tappIdUrl != null) {
                createSiteArgs.putString(KEY_SHARED_PREFERENCE_TAPP_ID_URL, tappIdUrl)
            }

            withContext(Dispatchers.Main) {
                launchChaynsWebTapp(createSiteArgs)
            }
        }
    }
    /**
     * In the main activity the site view is created at once. From any other host, the current
     * activity finishes and creation is deferred to the main activity's next ON_RESUME through a
     * one-shot observer that removes itself. When no instance exists yet, the method waits 150 ms
     * once, and if there is still no instance, no observer is added.
     */
    private suspend fun launchChaynsWebTapp(createSiteArgs: Bundle?) {
        val activity = webView.activity

        if (activity is SlitteActivity) {
            SlitteActivity.instance?.createChaynsSiteView(createSiteArgs)
        } else {
            webView.activity.finish()

            if (SlitteActivity.instance == null) {
                delay(150)
            }

            SlitteActivity.instance?.lifecycle?.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                fun onResume() {
                    SlitteActivity.instance!!.createChaynsSiteView(createSiteArgs)
                    SlitteActivity.instance!!.lifecycle.removeObserver(this)
                }
            })
        }
    }

    /**
     * Only the main activity has the bottom menu, so in other hosts the call does nothing.
     */
    fun changeBottomMenuItemIcon(tappId: Int, icon: String) {
        if (webView.activity is SlitteActivity) {
            (webView.activity as SlitteActivity).changeBottomMenuItemIcon(tappId, icon)
        }
    }

    /**
     * Any open web dialogs are reset before the settings screen opens, and a failure there is only
     * logged. The package: URI opens this app's own details page in system settings.
     */
    fun openPhoneSettings() {
        if (webView.activity != null) {
            try {
                WebDialogWrapper.getInstance()?.resetWebDialogs()
            } catch (ex: Exception) {
                Log.w(TAG, ex, "openPhoneSettings, failed to dismissAll webDialogs")
            }
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", webView.activity.packageName, null)
            webView.activity.startActivity(intent)
        }
    }

    /**
     * Captures the window's root decor view, encodes it as Base64 PNG and reports status, save
     * status and data through the callback. Without saving, the save status is
     * STATUS_NOT_EXECUTED. Saving runs only in the main activity, and elsewhere the save status
     * also stays not executed. If anything throws, the callback gets the status reached so far and
     * an empty string when encoding had not finished.
     */
    fun screenshot(saveInGallery: Boolean, callback: ((screenshotCallbackData: ScreenshotCall.Result) -> Unit)) {
        if (webView.activity == null) return
        var status: Int = ScreenshotCall.Result.STATUS_FAILED
        val error: Int = ScreenshotCall.Result.STATUS_NOT_EXECUTED
        var base64Data: String? = null

        try {
            val view = webView.activity.window.decorView.rootView
            if (view != null) {
                val b = getBitmapFromView(view)
                //START Base64
                base64Data = getBase64String(b)
                //END Base64
                status = ScreenshotCall.Result.STATUS_OK

                if (saveInGallery) {
                    //setting the filename to current date
                    val date = Date()
                    // The formatted current time becomes the title of the gallery entry.
                    val formattedDate = DateFormat.format("yyyy-MM-dd_hh:mm:ss", date).toString()

                    if (webView.activity is SlitteActivity) {
                        // Status and data are copied into vals so the asynchronous save callback
                        // reports the values as they were at capture time.
                        val screenshotStatus = status
                        val screenshotData = base64Data
                        saveBitmapInGallery(webView.activity as SlitteActivity, b, formattedDate) { saveStatus ->
                            callback(ScreenshotCall.Result(screenshotStatus, saveStatus, screenshotData))
                        }
                    } else {
                        callback(ScreenshotCall.Result(status, error, base64Data))
                    }
                } else {
                    callback(ScreenshotCall.Result(status, error, base64Data))
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.w(TAG, t, "saveBitmapInGallery failed")
            callback(ScreenshotCall.Result(status, error, base64Data ?: ""))
        }
    }

    /**
     * Runs only when hosted by the main activity. The function callback is wrapped in Callback and
     * all work is delegated to the recording factory singleton. In other hosts the callback is
     * never called.
     */
    fun screencast(callback: ((screencastCallbackData: ScreencastCall.Result) -> Unit), recording: Boolean, saveInGallery: Boolean, microphoneEnabled: Boolean, uploadUrl: String, formParameterName: String?) {
        if (webView.activity !is SlitteActivity) {
            return
        }

        ChaynsScreenRecordingFactory.getInstance().screencastCall((webView.activity as SlitteActivity), Callback(callback), recording, saveInGallery, microphoneEnabled, uploadUrl, formParameterName)
    }

    /**
     * Both smart-client handlers require the main activity as host and then act through its static
     * instance.
     */
    fun selectSmartClient(siteId: String, folderId: String?, mailId: String?, type: String?) {
        if (webView.activity is SlitteActivity) {
            SlitteActivity.instance!!.openEmail(siteId, folderId, mailId, type)
        }
    }

    fun selectSmartClientEntry(entry: String) {
        if (webView.activity is SlitteActivity) {
            SlitteActivity.instance!!.selectSmartClientEntry(entry)
        }
    }


    /**
     * Storage permission is requested first. The save status is STATUS_OK only when MediaStore
     * returns a non-null URI string, and STATUS_FAILED on denial or a null result.
     */
    private fun saveBitmapInGallery(activity: SlitteActivity, finalBitmap: Bitmap, filename: String, saveStatusCallback: ((Int) -> Unit)) {
        activity.requestStoragePermission { granted ->
            if (granted) {
                val savedImage = MediaStore.Images.Media.insertImage(SlitteApp.appContext!!.contentResolver, finalBitmap, filename, null)
                saveStatusCallback(if (savedImage != null) ScreenshotCall.Result.STATUS_OK else ScreenshotCall.Result.STATUS_FAILED)
            } else {
                saveStatusCallback(ScreenshotCall.Result.STATUS_FAILED)
            }
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT wraps the output
     * with line breaks.
     */
    private fun getBase64String(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }


    private fun selectTappById(id: Int, params: String) {
        var id = id

        // Outside the main activity, an independent sub-tapp with this id opens in its own
        // WebActivity, and nothing else happens.
        if (webView.activity !is SlitteActivity) {
            val subTapp = SubTappManager.getINSTANCE().getSubTapp(id)
            if (subTapp != null && subTapp.isIndependent) {
                val startIntent = Intent(webView.activity, WebActivity::class.java)
                startIntent.putExtra("INTENT_EXTRA_TAPP", subTapp)
                webView.activity.startActivity(startIntent)
                return
            }
        }

        // An exclusive host closes itself only when the currently selected tapp uses the exclusive
        // view mode.
        if (webView.activity is ExclusiveActivity) {
            (webView.activity as ExclusiveActivity).let {
                val tapp = TabManager.INSTANCE.getTapp(TabManager.INSTANCE.currentTappId)

                if (tapp != null && tapp.layoutOptions.viewMode == LayoutOptions.ViewModes.EXCLUSIVE) {
                    it.finish()
                }
            }
        } else if (webView.activity is IntercomThreadActivity) {
            //Close Intercom conversation and set specified tapp as current tapp
            webView.activity.finish()

            // The thread host is closed, and the id 58585 is replaced by 251441 before selection
            // continues.
            if (id == Integer.parseInt("58585")) {
                id = Integer.parseInt("251441")
            }
        }

        // In the main activity, id 412464 switches to the new-device setup page and posts no
        // event. Otherwise the event is posted only when SlitteApp.isChaynsApp is true, and
        // nothing happens when it is false.
        if (webView.activity is SlitteActivity && id == 412464) {
            DeviceSetupUtil.executeSwitchToSetupNewDevicePage(webView.activity, params)
        } else if (SlitteApp.isChaynsApp) {
            EventBus.getInstance().post(OnSelectTapEvent(id, params, OnSelectTapEvent.TapEventType.TAPPID, false))
        }
    }

    /**
     * Matching by name, text or position is left to the subscribers of OnSelectTapEvent, so these
     * calls post the same way from any host.
     */
    private fun selectTappByName(name: String, params: String) {
        EventBus.getInstance().post(OnSelectTapEvent(name, params, OnSelectTapEvent.TapEventType.NAME))
    }

    private fun selectTappByShowName(showName: String, params: String) {
        EventBus.getInstance().post(OnSelectTapEvent(showName, params, OnSelectTapEvent.TapEventType.TEXT))
    }

    private fun selectTappByPositition(position: Int, params: String) {
        EventBus.getInstance().post(OnSelectTapEvent(position, params, OnSelectTapEvent.TapEventType.POSITION, false))
    }

    /**
     * Only the main activity can select from a tapp object, and in other hosts this does nothing.
     */
    private fun selectTapp(tapp: Tapp, params: String) {
        if (webView.activity is SlitteActivity) (webView.activity as SlitteActivity).selectTapp(Tab(tapp), params)
    }

    /**
     * The sub-tapp is removed from the manager in every host. A WebActivity finishes only when its
     * own tab is that tapp.
     */
    private fun removeSubTapp(tappID: Int) {
        SubTappManager.getINSTANCE().removeSubTapp(tappID)
        if (webView.tab.tappID == tappID && webView.activity is WebActivity) webView.activity.finish()
    }

    private fun closeCurrentView() {
        // Only the two web activity types close themselves, and the main activity is never
        // finished here.
        if (webView.activity is WebActivity || webView.activity is SimpleWebActivity) webView.activity.finish()
    }

    /** Creates a shortcut for the current tab */
    private fun createTappShortcut(name: String, imageUrl: String?) {
        // Works only in the main activity. A name that is not blank after trimming overwrites the
        // shared tab object's text before the shortcut is built.
        if (webView.activity is SlitteActivity) {
            val currentTab = webView.tab

            if (name.trim { it <= ' ' }.isNotEmpty()) {
                currentTab.text = name
            }
            ShortcutBuilder.createShortcut(currentTab, imageUrl)
        }
    }

    /** Creates a shortcut for a site, using the given image, the site icon or the app icon */
    private fun createShortcut(locationId: String?, tappId: Int?, url: String?, name: String, preview: String?) {
        // A null locationId becomes empty, which then fails the pattern below.
        var locationId = if (locationId != null) locationId else ""
        var name = name

        // The id must match five digits, a dash and five digits, such as 12345-67890. Any other
        // value, and any id when isChaynsApp is false, is replaced by SlitteApp.siteID.
        val pattern = Pattern.compile("\\d{5}-\\d{5}")
        if (!pattern.matcher(locationId).matches()) {
            locationId = SlitteApp.siteID
        }

        if (!SlitteApp.isChaynsApp) locationId = SlitteApp.siteID

        var urlUri: Uri? = null

        if (url != null && url.length > 0) {
            urlUri = Uri.parse(url)
        }

        // An empty name falls back to the app name, while a name of only spaces is kept.
        if (name.length == 0) {
            name = SlitteApp.appName
        }

        var img: Bitmap? = null
        // A preview is decoded only when its length is a multiple of 4, as padded Base64 always
        // is. If decoding yields no bitmap, img stays null and the icon fallback is used.
        if (preview != null && preview.length % 4 == 0) {
            val decodedString = Base64.decode(preview, Base64.DEFAULT)

            img = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        }

        if (img != null) {
            ShortcutBuilder.createShortcut(locationId, tappId, urlUri, img, name)
        } else {
            // Fallback order: the site's push data icon URL loaded through Coil, then the bundled
            // app icon when there is no URL or the load fails.
            val tappIconURL = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(locationId)?.iconUrl

            val appIcon = ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.app_icon)

            if (tappIconURL == null) {
                img = drawableToBitmap(appIcon)
                ShortcutBuilder.createShortcut(locationId, tappId, urlUri, img, name)
            } else {
                // The variables are not reassigned after this point, so the success and error
                // lambdas build shortcuts from the same values.
                val myLoc = locationId
                val myURL = urlUri
                val myName = name
                val request = ImageRequest.Builder(webView.activity.applicationContext)
                        .data(tappIconURL)
                        .listener(onError = { _, _ ->
                            Log.d(TAG, "createShortcut, failed to load icon $tappIconURL")
                        })
                        .target(
                                onSuccess = { result ->
                                    ShortcutBuilder.createShortcut(myLoc, tappId, myURL, drawableToBitmap(result), myName)
                                },
                                onError = {
                                    ShortcutBuilder.createShortcut(locationId, tappId, urlUri, drawableToBitmap(appIcon), name)
                                }
                        )
                        .build()

                val imageLoader = Coil.imageLoader(webView.activity.applicationContext)
                imageLoader.enqueue(request)
            }
        }
    }

    private fun getBitmapFromView(view: View): Bitmap {
        // Draws the view at its current size. A view that has not been laid out has width or
        // height 0, which Bitmap.createBitmap rejects, and the caller's catch handles that.
        val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)

        view.draw(canvas)
        return returnedBitmap
    }

    companion object {
        const val chaynsSiteUrlPrefix = "https://chayns.net/"
        const val chaynsTappIdUrlPath = "/tapp/index/"
        val TAG = ChaynsUIActionFactory::class.java.simpleName
        /**
         * JvmField exposes the value as a static field. It is the request code that
         * openInternalURL passes to startActivityForResult.
         */
        @JvmField
        var INTERNAL_URL_CLOSE_RESULT = 6347
        /**
         * A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn into a new
         * ARGB_8888 bitmap at its intrinsic size, or 1x1 when it reports no size, as a plain color
         * does. The drawable must not be null.
         */
        fun drawableToBitmap(drawable: Drawable?): Bitmap {
            var bitmap: Bitmap? = null

            if (drawable is BitmapDrawable) {
                val bitmapDrawable = drawable
                if (bitmapDrawable.bitmap != null) {
                    return bitmapDrawable.bitmap
                }
            }

            bitmap = if (drawable!!.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Single color bitmap will be created of 1x1 pixel
            } else {
                Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            }

            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
