/*
 * Keeps a stack of IntercomThreadFragment screens, keyed by view id, inside one activity, showing
 * one at a time and hiding the others. Bundles from the launching intent, from onNewIntent or from
 * setBundle go through addFragment, which either re-shows a fragment found by its tag or creates a
 * new one and records in OPENED_FROM which view it was opened from. removeLastView and back
 * presses follow those OPENED_FROM links back to the parent. When no parent is left, resumeToMain
 * brings SlitteActivity to the front. closeCallback turns the pending close parameters into JSON
 * and delivers them to the parent web view or to SlitteActivity. Transactions built while the
 * activity is not resumed are held in fragmentTransaction and committed in onPostResume.
 */
package com.Renrivo.android.slitte

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.text.TextUtils
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall.CloseInternalURLCallData
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.fragments.IntercomThreadFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.service.LocationTrackingService
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class IntercomThreadActivity : AppCompatActivity(), LocationTrackingService.LocationTracker {

    /**
     * Becomes true once a thread fragment has been added or shown, and resumeToMain resets it. It
     * decides whether transactions slide or use no animation, and whether the current view id is
     * recorded as OPENED_FROM.
     */
    var isShown = false
    /**
     * The visible thread fragment. addFragment and showFragment set it, while removeLastView and
     * resumeToMain clear it to null.
     */
    private var threadFragment: IntercomThreadFragment? = null
    /**
     * A transaction that showFragment built while the activity was not resumed; onPostResume
     * commits it and clears it.
     */
    private var fragmentTransaction: FragmentTransaction? = null
    /**
     * The last bundle received from an intent or from setBundle; a back press removes its
     * POP_BACKSTACK entry.
     */
    private var intercomBundle: Bundle? = null
    /**
     * Set by removeLastView and consumed by the next closeCallback, which puts its data into the
     * close payload and then clears this field.
     */
    private var closeParams: CloseInternalURLCallData? = null
    override var locationTrackingService: LocationTrackingService? = null
    private var isLocationTrackingServiceBound = false
    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // If the visible page registered DISABLE_BACK_NAVIGATION, that callback gets the press
            // with null and nothing else happens: no event is posted and no view is closed.
            if (threadFragment != null && threadFragment!!.newUrlFragment is NewURLFragment) {

                val fragment = threadFragment!!.newUrlFragment as NewURLFragment?
                val wv = fragment!!.webView
                val cwv = wv?.chaynsWebView

                if (cwv != null && cwv.hasCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)) {
                    cwv.getCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION).callback(null)
                    return
                }
            }
            // Any exception from the bus is swallowed so the back press still reaches the fragment
            // or the main activity.
            try {
                EventBus.getInstance().post(OnBackPressedEvent())
            } catch (e: Exception) {
            }
            // With a visible thread, the fragment handles the back step itself. Without one, the
            // user is sent back to SlitteActivity.
            if (threadFragment != null) {
                threadFragment!!.onBack()
                intercomBundle?.remove(POP_BACKSTACK)
            } else {
                resumeToMain()
            }
        }
    }

    companion object {
        val TAG = IntercomThreadActivity::class.java.name
        /**
         * The getter is renamed for the JVM so that it does not clash with the explicit
         * getInstance() below.
         */
        @get:JvmName("instanceValue")
        var instance: IntercomThreadActivity? = null
            private set
        fun getInstance(): IntercomThreadActivity? = instance
        const val INTERCOM_BUNDLE = "INTERCOM_BUNDLE"
        const val RESUME_FROM_THREADS = "RESUME_FROM_THREADS"
        const val VIEW_ID = "VIEW_ID"
        const val ON_BACK = "ON_BACK"
        const val OPENED_FROM = "OPENED_FROM"
        const val VIEW_URL = "VIEW_URL"
        const val REPLACE_STACK = "REPLACE_STACK"
        const val INTERCOM_HEADER = "INTERCOM_HEADER"
        const val CALLBACK = "CALLBACK"
        const val POP_BACKSTACK = "POP_BACKSTACK"
        const val TAPP_ICON = "TAPP_ICON"
        const val SHADOW_VISIBLE = "SHADOW_VISIBLE"
        const val ON_VIEW_CHANGE = "ON_VIEW_CHANGE"
        const val CUSTOM_CONTENT = "CUSTOM_CONTENT"
        const val WV_TAG = "WV_TAG"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intercom_thread)

        // Registered with this activity as lifecycle owner, so the callback is only active while
        // the activity is at least started.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        instance = this
        // The status bar colour and text colour are only set from API 23 upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SlitteApp.isChaynsApp()) {
                SlitteApp.setStatusBarColor(this, Color.WHITE)
            } else {
                val cm = ColorManager.getINSTANCE()
                if (cm != null) {
                    val statusBarColor = cm.tappBackground
                    SlitteApp.setStatusBarColor(this, statusBarColor)
                }
            }
            // In the chayns app, dark text follows either the system dark mode or the dark
            // location colour mode of SlitteActivity. In other apps it follows only the dark mode
            // of ColorManager.
            var isColorModeDark = false

            if (SlitteApp.isChaynsApp()) {
                if (SlitteApp.isDarkModeOn(this)) {
                    isColorModeDark = true
                } else if (SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK) {
                    isColorModeDark = true
                }
            }
            if (!SlitteApp.isChaynsApp() && ColorManager.getINSTANCE()?.mode == ColorManager.MODE.DARK) {
                isColorModeDark = true
            }
            SlitteApp.setStatusBarTextColor(this, isColorModeDark)
        }
        // Without this bundle no fragment is added, and the activity opens empty.
        intercomBundle = intent.getBundleExtra(INTERCOM_BUNDLE)
        if (intercomBundle != null) addFragment(intercomBundle!!)
        try {
            EventBus.getInstance().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setNavigationBarColor()
    }

    /**
     * Goes through every IntercomThreadFragment held by the manager, hidden ones included. Each
     * reload is posted to the UI thread, so the method can be called from any thread.
     */
    fun reloadToken(renewedToken: Boolean = false) {
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            if (fragment !is IntercomThreadFragment) continue
            val newUrlFragment = fragment.newUrlFragment
            if (newUrlFragment is NewURLFragment) {
                runOnUiThread { newUrlFragment.reloadToken(renewedToken) }
            }
        }

    }

    /**
     * Only the visible thread's refreshable view is changed. Nothing happens when there is no
     * thread or its content is not a NewURLFragment.
     */
    fun pullToRefresh(on: Boolean) {
        runOnUiThread {
            val refreshableView = (threadFragment?.newUrlFragment as? NewURLFragment)?.refreshableView
            refreshableView?.isEnabled = on
        }
    }

    /**
     * Depth counter and trail of visited view ids for isFragmentInStack; resetRecursiveCall clears
     * both on every path that returns.
     */
    private var isFragmentInStackRecursiveCalls = 0
    private var isFragmentInStackList = ArrayList<String?>()
    /**
     * Maps view id to fragment for setFragmentsColorMode. The code in this class only adds entries
     * and never removes them.
     */
    private val threadFragments = HashMap<String, IntercomThreadFragment>()

    private fun addFragment(bundle: Bundle) {
        // Without VIEW_ID, the current fragment's tag is reused only when the bundle's WV_TAG
        // equals the tag of the current web view. For example, a bundle with no VIEW_ID whose
        // WV_TAG matches the visible web view updates that same thread. In every other case
        // VIEW_ID is used.
        val tag = if (bundle.getString(VIEW_ID) == null && threadFragment != null && threadFragment!!.tag != null) {
            val threadFragmentWebView = (threadFragment?.newUrlFragment as? NewURLFragment)?.webView
            val webViewTag = threadFragmentWebView?.tag
            if (webViewTag == bundle.getParcelable<Parcelable>(WV_TAG)) threadFragment!!.tag else null
        } else bundle.getString(VIEW_ID)
        // A bundle that resolves to no tag is ignored.
        tag ?: return
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        runOnUiThread {
            // An existing fragment is registered and shown with the new bundle instead of being
            // created again.
            if (fragment != null) {
                addFragmentToList(fragment, tag)
                showFragment(tag, bundle)
            } else {
                val ft = supportFragmentManager.beginTransaction()

                // With REPLACE_STACK, the new fragment inherits the current fragment's parent and
                // takes its place. For example, A opened B and B opens C with REPLACE_STACK, so C
                // gets OPENED_FROM = A and closing C returns to A. Otherwise, the visible view
                // becomes the parent.
                if (threadFragment != null && bundle.getBoolean(REPLACE_STACK, false)) {
                    bundle.putString(OPENED_FROM, threadFragment!!.openedFromTag)
                } else if (threadFragment?.viewId != null && isShown) bundle.putString(
                    OPENED_FROM,
                    threadFragment?.viewId
                )

                // The first thread opens without animation. Later ones slide in from the right.
                if (isShown) ft.setCustomAnimations(R.anim.thread_slide_in_from_right, R.anim.thread_slide_out_to_left)
                else ft.setCustomAnimations(0, 0)
                isShown = true

                // Sends a replace close payload to the parent just stored in OPENED_FROM, or to
                // SlitteActivity when there is none.
                if (bundle.getBoolean(REPLACE_STACK, false)) closeCallback(true, bundle.getString(OPENED_FROM, null))

                SlitteActivity.instance?.renewTokenActions()

                val fragment =
                    supportFragmentManager.fragmentFactory.instantiate(
                        classLoader,
                        IntercomThreadFragment::class.java.name
                    ) as IntercomThreadFragment
                fragment.arguments = bundle
                ft.add(R.id.fragment_container, fragment, tag)
                // Put on the back stack so that the fragment manager can pop this addition.
                ft.addToBackStack(null)
                // The web view of the previous thread is paused only if its content fragment is
                // resumed. The previous thread is then hidden instead of removed, so it keeps its
                // state.
                threadFragment?.let { current ->
                    (current.newUrlFragment as? NewURLFragment)?.let {
                        (if (it.isResumed) it else null)?.webView?.onPause()
                    }
                    ft.hide(current)
                }
                // threadFragment and the map point to the new fragment before commit, even if
                // commit then throws.
                threadFragment = fragment
                threadFragments[tag] = fragment
                // An exception from commit, such as one after the state was saved, is only logged.
                try {
                    ft.commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.w(TAG, e, "addFragment exception")
                }
            }
        }
    }

    private fun addFragmentToList(fragment: Fragment, viewId: String) {
        if (fragment !is IntercomThreadFragment) return
        // The first fragment registered for a view id is kept.
        if (threadFragments.containsKey(viewId)) return
        threadFragments[viewId] = fragment
    }

    /**
     * Only fragments that are still attached to a host are updated. An exception stops the loop,
     * and it is logged.
     */
    fun setFragmentsColorMode(isDarkMode: Boolean) {
        try {
            for (itcFragment in threadFragments.values) {
                (if (itcFragment.host != null) itcFragment else null)?.also {
                    it.setDarkModeOnly(isDarkMode)
                    it.updateHeaderColor()
                    it.reloadColorMode()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "setFragmentsColorMode exception")
        }
    }

    private val isActivityAtLeastResumed: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /**
     * A null bundle means backward navigation: the slide comes from the left, and the shown
     * fragment receives a non-replace close payload. With a bundle, this is forward navigation
     * that updates the target's content and header. Tags are compared without regard to case.
     */
    private fun showFragment(fragmentId: String?, bundle: Bundle?) {

        val ft = supportFragmentManager.beginTransaction()

        if (!isShown) ft.setCustomAnimations(0, 0)
        else if (bundle == null) ft.setCustomAnimations(R.anim.thread_slide_in_from_left, R.anim.thread_slide_out_to_right)
        else ft.setCustomAnimations(R.anim.thread_slide_in_from_right, R.anim.thread_slide_out_to_left)
        val hideFragments = ArrayList<Fragment>()
        for (itcFragment in supportFragmentManager.fragments) {
            // Each fragment other than the target is marked inactive and collected, so it can be
            // hidden after the target is set up.
            if (itcFragment.tag == null || !itcFragment.tag.equals(fragmentId, ignoreCase = true)) {
                hideFragments.add(itcFragment)
                if (itcFragment is IntercomThreadFragment) itcFragment.fireOnActivateCallback(false)
            } else {
                // Picks the parent that will be written into the bundle. With REPLACE_STACK it is
                // the current thread's own parent, otherwise it is the currently visible thread
                // when that is a different one.
                val openedFromTag =
                    if (threadFragment != null && bundle != null && bundle.getBoolean(REPLACE_STACK, false))
                        threadFragment!!.openedFromTag
                    else if (threadFragment != null && itcFragment != threadFragment && isShown) threadFragment!!.viewId
                    else null
                isShown = true
                val replaceStack = bundle != null && bundle.getBoolean(REPLACE_STACK, false)
                if (replaceStack) closeCallback(true, openedFromTag)
                threadFragment = itcFragment as IntercomThreadFragment
                // The activation callback fires here only when no bundle was given. With a bundle,
                // the content and header updates are applied instead.
                var isUpdated = false
                if (bundle != null) {
                    if (!TextUtils.isEmpty(openedFromTag)) bundle.putString(OPENED_FROM, openedFromTag)
                    threadFragment?.updateContentView(bundle)
                    threadFragment?.let {
                        it.updateHeader(bundle)
                        isUpdated = true
                    }
                }
                if (!isUpdated) threadFragment?.fireOnActivateCallback(true)
                // Example: C was opened from B. removeLastView sets closeParams, and this call
                // with fragmentId "B" delivers the payload to B's web view, because threadFragment
                // is now B.
                if (!replaceStack && bundle == null) closeCallback(false, fragmentId)
                threadFragment?.updateHeaderColor()

                // A paused web view is resumed, tokens are renewed, and the page is told it is
                // visible again.
                threadFragment?.newUrlFragment?.let {
                    val shouldResume = (it as? NewURLFragment)?.webView?.isResumed == false
                    if (shouldResume) {
                        (threadFragment?.newUrlFragment as? NewURLFragment)?.webView?.onResume()
                        SlitteActivity.instance?.renewTokenActions()
                        (threadFragment?.newUrlFragment as? NewURLFragment)?.onVisible()
                    }
                }

                ft.show(itcFragment)
                // A detached fragment would not display, so it is attached again.
                if (itcFragment.isDetached) ft.attach(itcFragment)
            }
        }
        // Hidden threads get onViewChange(false) unless their state is explicitly false or they
        // are ancestors of the new thread. Ancestors are found through the OPENED_FROM chain, so
        // parents waiting in the stack are not told they left view.
        for (hideFragment in hideFragments) {
            if (hideFragment is IntercomThreadFragment
                && threadFragment != null
                && hideFragment.isOnViewChangeState != false
                && !isFragmentInStack(hideFragment, threadFragment!!)
            ) {
                hideFragment.onViewChange(false, null)
            }

            ((hideFragment as? IntercomThreadFragment)?.newUrlFragment as? NewURLFragment)?.takeIf { it.isResumed }?.webView?.onPause()

            ft.hide(hideFragment)
        }
        // Commits at once when the activity is resumed. Otherwise the commit waits for
        // onPostResume.
        if (isActivityAtLeastResumed) {
            fragmentTransaction = null
            ft.commit()
        } else {
            fragmentTransaction = ft
        }
        setNavigationBarColor()
    }

    /**
     * Follows the openedFromTag links upward from currentFragment and returns true if any fragment
     * in the chain has checkFragment's viewId. For example, C was opened from B, which was opened
     * from A; checking A against C goes to B and then to A, and returns true after two recursive
     * calls. It returns false for an empty parent, for a parent tag that has no fragment, for a
     * fragment that is its own parent, and after more than ten steps.
     */
    private fun isFragmentInStack(checkFragment: IntercomThreadFragment, currentFragment: IntercomThreadFragment): Boolean {
        if (isFragmentInStackRecursiveCalls > 10) {
            Log.e(TAG, "isFragmentInStack has been called 10 times recursively.", LogData().apply {
                add("stacktrace", Thread.currentThread().stackTrace)
                add("list", isFragmentInStackList)
            })
            resetRecursiveCall()
            return false
        }
        if (currentFragment.viewId == checkFragment.viewId) {
            resetRecursiveCall()
            return true
        }

        val parentTag = currentFragment.openedFromTag

        if (TextUtils.isEmpty(parentTag)) {
            resetRecursiveCall()
            return false
        }

        // A fragment that names itself as parent would recurse until the depth limit is reached,
        // so this case is logged and stopped here.
        if (parentTag == currentFragment.viewId) {
            Log.e(TAG, "Parent tag and currentFragment tag is the same($parentTag)", LogData().apply {
                add("stacktrace", Thread.currentThread().stackTrace)
                add("list", isFragmentInStackList)
            })
            resetRecursiveCall()
            return false
        }

        val parentFragment = supportFragmentManager.findFragmentByTag(parentTag) as? IntercomThreadFragment ?: run { resetRecursiveCall(); return false }
        isFragmentInStackList.add(parentFragment.viewId)
        isFragmentInStackRecursiveCalls++
        return isFragmentInStack(checkFragment, parentFragment)
    }

    private fun resetRecursiveCall() {
        isFragmentInStackList = ArrayList()
        isFragmentInStackRecursiveCalls = 0
    }


    /**
     * Builds {"data": {...closeParams.data, "replace": isReplace}}, or only {"data": {"replace":
     * isReplace}} when there are no params, and converts it to CloseInternalURLCallData. A replace
     * is delivered only while a thread is current: to SlitteActivity if parentTag is empty,
     * otherwise to the parent's web view. A non-replace goes to SlitteActivity if parentTag is
     * empty, otherwise to the visible thread's web view.
     */
    private fun closeCallback(isReplace: Boolean, parentTag: String?) {
        val closeJson = JsonObject()
        val copy = JsonObject()
        try {
            copy.addProperty("replace", isReplace)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (closeParams?.data != null) {
            val gson = Gson()
            val cb = gson.toJson(closeParams?.data)
            val jsonElement = JsonParser.parseString(cb)
            val innerObject = jsonElement.asJsonObject
            innerObject.addProperty("replace", isReplace)
            closeJson.add("data", innerObject)
        } else {
            closeJson.add("data", copy)
        }

        val data: CloseInternalURLCallData? =
            Gson().fromJson(Gson().toJson(closeJson as JsonElement), CloseInternalURLCallData::class.java)

        if (isReplace) {
            if (threadFragment != null) {
                if (TextUtils.isEmpty(parentTag)) {
                    SlitteActivity.instance?.sendCommunicationCallback(
                        Gson().toJson(
                            data
                        )
                    )
                } else {
                    sendThreadCallback(Gson().toJson(data), parentTag!!)
                }
            }
        } else {
            if (TextUtils.isEmpty(parentTag)) {
                if (data != null) {
                    SlitteActivity.instance?.sendCommunicationCallback(
                        Gson().toJson(
                            data
                        )
                    )
                }
            } else {
                if (data != null) {
                    (threadFragment?.newUrlFragment as? NewURLFragment)?.webView?.closeCommunicationViewFired(Gson().toJson(data))
                }
            }
        }
        // Cleared so that each set of close params is delivered only once.
        closeParams = null
    }

    /**
     * Delivers the payload to the first fragment whose tag matches without regard to case.
     * Fragments that are not IntercomThreadFragment are skipped silently.
     */
    private fun sendThreadCallback(value: String, tag: String) {
        for (itcFragment in supportFragmentManager.fragments) {
            if (itcFragment.tag == null || !itcFragment.tag.equals(tag, ignoreCase = true)) continue
            val nuf = (itcFragment as? IntercomThreadFragment)?.newUrlFragment as? NewURLFragment
            nuf?.webView?.closeCommunicationViewFired(value)
            break
        }
    }

    /**
     * The stored params are consumed by the closeCallback that runs next, inside showFragment or
     * inside resumeToMain. A thread with no parent ends the thread screens completely.
     */
    fun removeLastView(params: CloseInternalURLCallData?) {
        val parentTag = threadFragment?.openedFromTag
        closeParams = params
        if (TextUtils.isEmpty(parentTag)) {
            resumeToMain()
        } else {
            // The closing fragment stops being current before showFragment makes the parent
            // current.
            threadFragment = null
            runOnUiThread {
                showFragment(parentTag, null)
            }
        }
    }

    /**
     * Marks the current thread as out of view and inactive. It then brings the existing
     * SlitteActivity to the front with RESUME_FROM_THREADS set. This activity is not finished.
     */
    fun resumeToMain() {
        isShown = false
        threadFragment?.onViewChange(false, null)
        threadFragment?.fireOnActivateCallback(false)
        // After onDestroy has cleared instance, only the notifications above run. The close
        // payload is not sent and no activity is started.
        if (instance == null) return
        threadFragment = null
        val intent = Intent(this, SlitteActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra(RESUME_FROM_THREADS, true)
        runOnUiThread {
            closeCallback(false, null)
            startActivity(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Read before super, so the bundle from the newest intent is the one added.
        intercomBundle = intent.getBundleExtra(INTERCOM_BUNDLE)
        super.onNewIntent(intent)
        if (intercomBundle != null) addFragment(intercomBundle!!)
    }

    /**
     * Paired with onStop: the visible thread is marked active again when the activity comes back.
     */
    override fun onRestart() {
        threadFragment?.fireOnActivateCallback(true)
        super.onRestart()
    }

    override fun onStart() {
        super.onStart()
        // Bound in onStart and unbound in onStop, so the service reference exists only while the
        // activity is started.
        bindService(
            Intent(this, LocationTrackingService::class.java),
            locationTrackingServiceConnection,
            BIND_AUTO_CREATE
        )
    }

    override fun onStop() {
        threadFragment?.fireOnActivateCallback(false)
        unbindService(locationTrackingServiceConnection)
        super.onStop()
    }

    override fun onResume() {
        // Applies the forward slide to the activity transition each time the activity resumes.
        overridePendingTransition(R.anim.thread_slide_in_from_right, R.anim.thread_slide_out_to_left)
        super.onResume()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Commits the transaction that showFragment held back while the activity was not resumed.
        fragmentTransaction?.commit()
        fragmentTransaction = null
    }


    /**
     * Without addFragment, this only replaces the stored bundle and shows nothing.
     */
    fun setBundle(bundle: Bundle, addFragment: Boolean = false) {
        intercomBundle = bundle
        if (addFragment) addFragment(bundle)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Results are passed on both to SlitteActivity's file-picker handling and to
     * PermissionManager.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SlitteActivity.instance?.handleSelectFileActivityResult(requestCode, resultCode, data)
        PermissionManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun finish() {
        super.finish()
        // Web dialogs are reset after the activity is marked as finishing.
        WebDialogWrapper.instance?.resetWebDialogs()
    }

    override fun onDestroy() {
        // Cleared first so that getInstance callers and resumeToMain stop using this destroyed
        // activity.
        instance = null
        try {
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    private val locationTrackingServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder is cast directly to the service's LocalBinder to reach the service
            // object.
            val binder = service as LocationTrackingService.LocalBinder
            locationTrackingService = binder.getService()
            isLocationTrackingServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            locationTrackingService = null
            isLocationTrackingServiceBound = false
        }
    }

    private fun setNavigationBarColor() {
        // The navigation bar is dark when the system dark mode is on or the open location fragment
        // uses the dark colour mode.
        val isDarkModeActive = SlitteApp.isDarkModeOn(this) || (
                SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK
                )

        SlitteApp.setNavigationBarColor(this, isDarkModeActive)
    }
}
