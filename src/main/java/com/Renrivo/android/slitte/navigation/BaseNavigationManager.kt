/*
 * Defines an abstract navigation base that remembers the selected tapp in lastSelectedTappId and
 * sends lifecycle, back, pull-to-refresh and scan-result events to the fragment shown for that
 * tapp. Subclasses provide fragment storage, fragment creation and the location fragment. This
 * class decides which fragment is current and tells an optional OnPageChanged listener about each
 * switch. selectTapp is the main entry point: it may stop the scanner camera, toggle the location
 * fragment and rebuild the tapp URL with new query params, and it always ends in
 * onPageSelectedNew. getInstance hands out NormalNavigationManager.INSTANCE.
 */
package com.Renrivo.android.slitte.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.slitte.ExclusiveActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.scanner.views.CameraPreview
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.stopLiveGeoLocation
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.slitte.web.call.ChaynsScreenRecordingFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.google.gson.JsonElement
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.loggerInterface.LogData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

abstract class BaseNavigationManager {
    abstract fun init(_activity: AppCompatActivity, _container: Int, _onPageChangeListener: OnPageChanged?)
    abstract fun getFragmentsList(): SparseArray<Fragment>
    abstract fun getAllFragments(): List<Fragment?>
    abstract fun getFragmentById(tappId: Int): Fragment?
    abstract fun removeFragment(tappID: Int)
    abstract fun showFragment(fragment: Fragment)
    abstract fun detachFragment(fragment: Fragment)
    protected abstract fun reattachFragment(currentFragment: Fragment)
    abstract fun clearAllFragments()
    abstract fun clearNavigationManager()
    abstract fun setFragmentNew(tappId: Int, show: Boolean): Fragment?
    abstract val openChaynsLocationFragment: ChaynsLocationFragment?
    abstract fun setChaynsLocationFragment(locationBundle: Bundle, show: Boolean): Fragment?
    abstract fun setChaynsStickyLocationFragment(locationBundle: Bundle, show: Boolean): Fragment?
    abstract val chaynsLocationFragment: ChaynsLocationFragment?
    abstract fun closeChaynsLocationFragment(tappID: Int, selectFirstTab: Boolean = true): Fragment?
    abstract fun createChaynsLocation(locationBundle: Bundle): Fragment
    abstract fun isChaynsLocationFragmentCreated(): Boolean
    abstract fun isShowLocation(): Boolean
    abstract fun setShowLocation(isShowLocation: Boolean)
    abstract fun showHideChaynsLocationFragment(tappId: Int, show: Boolean)
    abstract fun setFragmentsColorMode()
    protected abstract fun getFragmentNew(tappId: Int): Fragment?

    var lastSelectedTappId = 0
    /**
     * Looks the tab up in TabManager first and then in the activity's bottom tabs. If neither
     * knows the id, nothing changes. lastTappId is captured before the field is overwritten, so
     * oldFragment and the listener's fourth argument refer to the previous selection.
     */
    protected fun onPageSelectedNew(tappId: Int) {
        val lastTappId = lastSelectedTappId
        var current = TabManager.INSTANCE.getTapp(tappId)
        if (current == null) {
            current = SlitteActivity.instance?.getBottomTabById(tappId)
        }
        if (current == null) {
            return
        }
        // The new id is stored before the location toggle below, so even the early returns there
        // leave this tapp as the selected one.
        lastSelectedTappId = tappId
        // In the chayns app the fragment is created or shown through setFragmentNew. Otherwise the
        // location fragment stands in for every tapp, and getFragmentNew is only the fallback when
        // it is null.
        val fragment = if (SlitteApp.isChaynsApp()) setFragmentNew(tappId, true) else chaynsLocationFragment
        val currentFragment = fragment ?: getFragmentNew(tappId)
        val oldFragment = if (SlitteApp.isChaynsApp()) getFragmentNew(lastTappId) else chaynsLocationFragment
        if (SlitteApp.isChaynsApp()) {
            val chaynsLocationTapp: Tab? = TabManager.INSTANCE.findFirstTappInGroup(SlitteApp.appContext!!.resources.getInteger(R.integer.general_group_tappid))
            // Only the first tapp of the general group toggles. If its fragment exists and is
            // shown, it is closed; if it exists but is hidden, it is shown. In both cases the
            // method returns without notifying. If the fragment was never created, it is hidden
            // and notification still follows.
            if (chaynsLocationTapp != null && current.tappID == chaynsLocationTapp.tappID) {
                // toggle the location fragment
                if (isChaynsLocationFragmentCreated()) {
                    if (isShowLocation()) {
                        closeChaynsLocation(current.tappID)
                        return
                    } else {
                        showHideChaynsLocationFragment(current.tappID, true)
                        return
                    }
                }
                showHideChaynsLocationFragment(current.tappID, false)
            }
        }
        if (currentFragment != null && onPageChanged != null) {
            // The third argument is the newly selected id and the fourth is the previous one,
            // whatever the parameter names say.
            onPageChanged?.onPageChanged(currentFragment, oldFragment, lastSelectedTappId, lastTappId)
        }
    }

    interface OnPageChanged {
        /**
         * Both callers pass the new fragment first, the previous one (possibly null) second, then
         * the new id, then the old id.
         */
        fun onPageChanged(_current: Fragment, _last: Fragment?, _lastPosition: Int, _currentPosition: Int)
    }

    /**
     * While null, selections still update lastSelectedTappId but nobody is told.
     */
    protected var onPageChanged: OnPageChanged? = null
    /**
     * The location webview type toggles the location fragment's swipe layout. Any other type
     * affects only a NewURLFragment registered for tappId. The UI changes are posted to the main
     * dispatcher, so callers need not be on the UI thread.
     */
    fun pullToRefresh(_on: Boolean, webviewType: ChaynsUIFactory.WebviewType, tappId: Int) {
        if (webviewType == ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW) {
            CoroutineScope(Dispatchers.Main).launch { chaynsLocationFragment?.swipeRefreshLayout?.isEnabled = _on }
        } else {
            val fragment = getFragmentById(tappId)
            if (fragment is NewURLFragment) {
                Log.d(TAG, "pullToRefresh", LogData().apply {
                    add("on", _on)
                    add("type", webviewType)
                    add("tappid", tappId)
                })
                CoroutineScope(Dispatchers.Main).launch { fragment.refreshableView?.disablePullToRefresh(_on) }
            }
        }
    }

    val isPTREnabled: Boolean
        get() {
            val fragment = getFragmentNew(lastSelectedTappId)
            // True only when the current fragment is a NewURLFragment whose refreshable view
            // exists and reports itself enabled.
            return fragment is NewURLFragment && fragment.refreshableView != null && fragment.refreshableView!!.refreshableViewEnabled
        }

    fun createShortcut() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment != null) {
            // Every tab fragment carries its Tab as a parcel under this key. Without it, no
            // shortcut is made.
            val current = fragment.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")
            if (current != null) {
                ShortcutBuilder.createShortcut(current)
            }
        }
    }

    fun onResume() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment && fragment.webView != null) {
            // Only a NewURLFragment that already has a web view is reloaded. Other fragments are
            // ignored.
            fragment.webView!!.facebookReload()
        }
    }

    fun onRestart() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment && fragment.webView != null) {
            // Tells the page it has focus again and restarts the timers of the web view.
            fragment.webView!!.chaynsWebView.tappVisibilityChanged("onFocus")
            fragment.webView!!.resumeTimers()
        }
    }

    fun onBackground() {
        val fragment = getFragmentNew(lastSelectedTappId)
        // Acts only while live GPS scanning runs. The GEO_LOCATION callback is removed right after
        // stopping, so no further location reaches the page.
        if (fragment is NewURLFragment && fragment.webView != null && fragment.webView!!.chaynsWebView.isGPSScanning) {
            fragment.webView!!.chaynsWebView.stopLiveGeoLocation()
            fragment.webView!!.chaynsWebView.removeCallback(ChaynsWebViewCallback.GEO_LOCATION)
        }
    }

    fun onStop() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            if (fragment.webView != null) {
                // Called without "onFocus", unlike onRestart and onDestroy.
                fragment.webView!!.chaynsWebView.tappVisibilityChanged()
                val data: Tab? = fragment.arguments?.getParcelable("TAB_ARGS_PARCEL")
                if (data != null) {
                    // The Tab is flagged in place and put back under the same key, so the fragment
                    // arguments hold the flagged instance.
                    data.loadOnFirstShow = true
                    val bundle = Bundle()
                    bundle.putParcelable("TAB_ARGS_PARCEL", data)
                    fragment.arguments?.putAll(bundle)
                }
            }
        }
        // Runs for any current fragment with a Tab argument, not only URL fragments, so the last
        // tapp id is stored even when the web view is missing.
        val current = fragment?.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")
        if (current != null) {
            Preferences.setPreference(SlitteApp.appContext, "PREF_LAST_SELECTED_TAPP", current.tappID)
        }
    }

    fun onDestroy() {
        val fragment = getFragmentNew(lastSelectedTappId)
        // Skipped when the web view is detached. Then the Tab flags stay as they are and timers
        // are not resumed.
        if (fragment is NewURLFragment && fragment.webView != null && fragment.webView!!.isAttachedToWindow) {
            val data: Tab? = fragment.arguments?.getParcelable("TAB_ARGS_PARCEL")
            if (data != null) {
                // Marks the tab as not loaded and due for loading on its next show.
                data.urlLoaded = false
                data.loadOnFirstShow = true
            }
            fragment.webView!!.chaynsWebView.tappVisibilityChanged("onFocus")
            fragment.webView!!.resumeTimers()
        }
    }

    /**
     * Does nothing without a codes web view. A QR string result and a CC action result each fire
     * with their data. Any other or null intent fires with a null result but still passes
     * addJSONParam.
     */
    fun onActivityResult(data: Intent?, addJSONParam: Any?) {
        val codesWebView = chaynsCodesWebView
        if (codesWebView != null) {
            if (data != null && data.hasExtra(CameraPreview.intentQrCodeResult)) {
                codesWebView.fireQRCodeResult(data.getStringExtra(CameraPreview.intentQrCodeResult), null, addJSONParam)
            } else if (data != null && data.hasExtra("INTENT_CC_ACTION_RESULT")) {
                // Both extras are parsed with Gson into JsonElement. In this branch the
                // addJSONParam argument is ignored; the intent's own INTENT_ADDJSONPARAM_RESULT is
                // used instead.
                codesWebView.fireQRCodeResult(CCAction.CCActionResultWrapper(BaseUtil.gson.fromJson(data.getStringExtra("INTENT_CC_ACTION_RESULT"), JsonElement::class.java), BaseUtil.gson.fromJson(data.getStringExtra("INTENT_ADDJSONPARAM_RESULT"), JsonElement::class.java)))
            } else {
                codesWebView.fireQRCodeResult(null, null, addJSONParam)
            }
        }
    }

    fun clearQRScannerCallback() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment && fragment.webView != null) {
            fragment.webView!!.clearQRScannerCallback()
        }
    }

    abstract val chaynsCodesWebView: ChaynsCodesWebView?
    fun onBackPressed(): Boolean {
        val fragment = getFragmentNew(lastSelectedTappId)
        // Returns true only when the web view consumed the back press by going back in its own
        // history. Otherwise the caller handles it.
        if (fragment is NewURLFragment && fragment.webView != null && fragment.webView!!.canGoBack()) {
            fragment.webView!!.goBack()
            return true
        }
        return false
    }

    fun openChaynsLocation(bundle: Bundle, show: Boolean) {
        // The returned fragment is dropped, and the listener is not notified here.
        setChaynsLocationFragment(bundle, show)
    }

    fun closeChaynsLocation(tappId: Int) {
        val lastTappId = lastSelectedTappId
        // The camera is stopped and stashed with false here, while selectTapp stashes with true.
        if (TransparencyBarcodeScannerDialog.getInstance()?.isCameraStarted == true) {
            TransparencyBarcodeScannerDialog.getInstance()?.stopCameraPreview()
            TransparencyBarcodeScannerDialog.getInstance()?.stashCameraPreview(false)
        }
        if (SlitteApp.isChaynsApp()) {
            ChaynsScreenRecordingFactory.getInstance().setCurrentChaynsLocationWebview(null)
        }
        // These steps run before the tapp lookup, so they take effect even when the method returns
        // at the null check.
        SlitteActivity.instance?.setSelectedTabPosition(0)
        // get location tapp
        var locationTapp = TabManager.INSTANCE.getTapp(tappId)
        if (locationTapp == null) {
            locationTapp = SlitteActivity.instance?.getBottomTabById(tappId)
        }
        if (locationTapp == null) return
        if (SlitteApp.isChaynsApp()) {
            SlitteActivity.instance?.setToolbarBackgroundColor(true)
        }
        WebDialogWrapper.getInstance()?.setWebViewDialogServerUrl()
        lastSelectedTappId = tappId
        // The subclass's close result is preferred, with selectFirstTab left at its default of
        // true. The tapp's stored fragment is the fallback.
        var current: Fragment? = closeChaynsLocationFragment(tappId)
        if (current == null) {
            current = getFragmentNew(tappId)
        }
        val last = getFragmentNew(lastTappId)
        if (current != null && onPageChanged != null) {
            onPageChanged?.onPageChanged(current, last, lastSelectedTappId, lastTappId)
        }
    }

    fun selectTapp(tapp: Tab?, params: String?, forceReload: Boolean) {
        if (tapp == null) return


        // stop the scanner camera while a site view or one of these tapps is shown
        if (TransparencyBarcodeScannerDialog.getInstance()?.isCameraStarted == true) {
            // && binds tighter than ||, so the camera stops when the activity exists and shows a
            // site view, or when the tapp is one of the two listed ids.
            if (SlitteActivity.instance != null && SlitteActivity.instance!!.isChaynsSiteViewVisible() || tapp.getTappID() == 552789 || tapp.getTappID() == 394940) {
                TransparencyBarcodeScannerDialog.getInstance()?.stopCameraPreview()

                TransparencyBarcodeScannerDialog.getInstance()?.stashCameraPreview(true)
            }
        }
        // get fragment from tapp
        val fragment = getFragmentNew(tapp.getTappID())
        // Fragments that are not URL fragments, and URL fragments without a web view, skip params
        // and location handling and are just selected.
        if (fragment !is NewURLFragment) {
            onPageSelectedNew(tapp.getTappID())
            return
        }

        val webView = fragment.webView
        if (webView == null) {
            onPageSelectedNew(tapp.getTappID())
            return
        }
        // chayns location tapp
        if (SlitteApp.isChaynsApp()) {
            val chaynsLocationTapp: Tab? =
                TabManager.INSTANCE.findFirstTappInGroup(SlitteApp.appContext!!.getResources().getInteger(R.integer.general_group_tappid))
            // With the location fragment created, it is shown when there is no activity, no site
            // view, no location fragment or a sticky one. Otherwise it is closed. If it was not
            // created, it is hidden.
            if (chaynsLocationTapp != null && tapp.getTappID() == chaynsLocationTapp.getTappID()) {
                // toggle the location fragment
                if (this.isChaynsLocationFragmentCreated()) {
                    if (SlitteActivity.instance == null) {
                        showHideChaynsLocationFragment(tapp.getTappID(), true)
                        return
                    }

                    if (!SlitteActivity.instance!!
                            .isChaynsSiteViewVisible() || this.chaynsLocationFragment == null
                    ) {
                        showHideChaynsLocationFragment(tapp.getTappID(), true)
                        return
                    } else if (this.chaynsLocationFragment!!.isStickyLocation) {
                        showHideChaynsLocationFragment(tapp.getTappID(), true)
                        return
                    } else {
                        // No return follows, so after closing, the URL handling below still runs
                        // and onPageSelectedNew is called again for the same tapp.
                        closeChaynsLocation(tapp.getTappID())
                    }
                } else {
                    this.showHideChaynsLocationFragment(tapp.getTappID(), false)
                }
            }
        }

        if (webView.getUrl() == null) {
            onPageSelectedNew(tapp.getTappID())
            return
        }

        // Reload is wanted when params are given or forceReload is set. forceReload alone only
        // sets the flag and never calls reload().
        var willReload = params != null
        if (forceReload) {
            willReload = true
        }

        // Null params clear the additional params to an empty string.
        webView.setAdditionalParams(if (params != null) params else "")

        try {
            val uri = Uri.parse(webView.getUrl())
            val reloadNecessary: Boolean

            var encodeParams = params
            // Only one leading separator is removed. For example, "?a=1&b=2" becomes "a=1&b=2" and
            // "&x=3" becomes "x=3".
            if (encodeParams != null && (encodeParams.startsWith("?") || encodeParams.startsWith("&"))) {
                encodeParams = encodeParams.substring(1)
            }

            val newUri = Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .encodedQuery(encodeParams)
                .fragment(uri.fragment)
                .build()

            // A true result means the tapp handled the new URI itself, so no reload flag is set
            // and its stored URL params are dropped.
            reloadNecessary = webView.executeTappActionCallBack(newUri)

            if (!reloadNecessary) {
                webView.setForceReloadOnNextLoad(willReload)
            } else {
                // the tapp handled the params, so they are removed from the tapp URL params
                SlitteApp.removeTappURLParam(tapp.getTappID())
            }

            onPageSelectedNew(tapp.getTappID())

            // The reload happens after selection so the fragment is already shown. It runs only
            // when params were given and the tapp did not handle them.
            if (!reloadNecessary && params != null) {
                webView.reload()
            }
        } catch (e: Exception) {
            onPageSelectedNew(tapp.getTappID())
            e.printStackTrace()
        }
    }

    enum class NAVIGATION_MODE {
        NORMAL
    }

    enum class LAYOUT_MODE {
        TITLE_IMAGE,
        WITHOUT_TITLE_IMAGE
    }

    /**
     * Only tapps with the EXCLUSIVE view mode open ExclusiveActivity, with the Tab as extra. Null
     * inputs, other modes and a failing startActivity all return false.
     */
    fun startExclusiveView(_activity: Activity?, _tapp: Tab?): Boolean {
        if (_activity == null || _tapp == null) return false
        return if (_tapp.layoutOptions.viewMode == LayoutOptions.ViewModes.EXCLUSIVE) {
            try {
                val intent = Intent(_activity, ExclusiveActivity::class.java)
                intent.putExtra("INTENT_EXTRA_TAPP", _tapp)
                _activity.startActivity(intent)
                true
            } catch (exp: Exception) {
                false
            }
        } else false
    }

    abstract val infoCenterTappId: Int
    abstract fun hideInfoCenterFragment()
    val currentFragment: Fragment?
        get() = getFragmentNew(lastSelectedTappId)
    val currentTappId: Int
        get() = lastSelectedTappId

    companion object {
        private const val TAG = "BaseNavigationManager"

        private val INSTANCE: BaseNavigationManager
            get() = NormalNavigationManager.INSTANCE!!

        /**
         * Exposed as a static getInstance() so Java callers can use
         * BaseNavigationManager.getInstance().
         */
        @JvmStatic
        @JvmName("getInstance")
        fun getInstance(): BaseNavigationManager {
            return INSTANCE
        }
    }
}
