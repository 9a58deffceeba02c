/*
 * Keeps one navigation manager that places tapp fragments and a location fragment into a single
 * container of an AppCompatActivity, caching them in a SparseArray keyed by tapp id. init must run
 * first: it stores the activity, the container id and the FragmentManager that the other methods
 * build their transactions on, and it drops the cache when the activity hands out a different
 * manager. setFragmentNew, the location methods and showFragment add, attach, show, hide or detach
 * fragments, and many of their commits run only while the SlitteActivity instance is at least
 * RESUMED. The non-sticky location fragment is cached under key -200, while sticky location
 * fragments are cached under their own tapp id. While the show-location flag is set, showFragment
 * calls back into showHideChaynsLocationFragment to hide the location fragment.
 */
package com.Renrivo.android.slitte.navigation

import android.app.Activity
import android.os.Bundle
import android.util.SparseArray
import android.util.SparseIntArray
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.IntercomThreadFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class NormalNavigationManager : BaseNavigationManager() {
    // region Static Properties

    companion object {
        private val TAG = NormalNavigationManager::class.java.name
        @Volatile
        internal var INSTANCE: NormalNavigationManager? = null

        @JvmStatic
        @Synchronized
        fun getINSTANCE(): NormalNavigationManager {
            // The null check runs under @Synchronized, so two threads calling at once cannot each
            // create an instance. After clearInstance the next call builds a fresh manager with
            // empty state.
            if (INSTANCE == null) {
                INSTANCE = NormalNavigationManager()
            }
            return INSTANCE!!
        }
    }

    // endregion

    // region Private Properties

    /**
     * Tapp ids whose fragments have been set up; the stored value is always 0.
     */
    private val tappIds: SparseIntArray = SparseIntArray()
    /**
     * Maps tapp id to fragment, with -200 for the non-sticky location fragment. init and
     * clearAllFragments replace the whole array rather than clearing it, so a reference obtained
     * earlier from getFragmentsList keeps the old entries.
     */
    private var fragmentsList: SparseArray<Fragment> = SparseArray()
    /**
     * Read by showFragment: while true, showing any fragment also runs the hide path of
     * showHideChaynsLocationFragment.
     */
    private var isShowLocation: Boolean = false
    private var isChaynsLocationFragmentCreated: Boolean = false
    /**
     * Set only by init. Only setFragmentNew and getAllFragments check whether fragmentManager is
     * initialized; the other methods use these fields directly, so init must run before them.
     */
    private lateinit var activity: AppCompatActivity
    private var fragmentContainerID: Int = 0
    private lateinit var fragmentManager: FragmentManager

    // endregion

    // region Public Methods

    override fun getFragmentsList(): SparseArray<Fragment> {
        return fragmentsList
    }

    override fun isShowLocation(): Boolean {
        return isShowLocation
    }

    override fun setShowLocation(isShowLocation: Boolean) {
        this.isShowLocation = isShowLocation
    }

    override fun isChaynsLocationFragmentCreated(): Boolean {
        return isChaynsLocationFragmentCreated
    }

    override val chaynsCodesWebView: ChaynsCodesWebView? get() {
        // Null whenever no SlitteActivity instance exists.
        return SlitteActivity.getInstance()?.getChaynsCodesWebView()
    }

    override fun getAllFragments(): List<Fragment> {
        // Before init there is no manager, so an empty list is returned instead of throwing.
        return if (::fragmentManager.isInitialized) fragmentManager.fragments else emptyList()
    }

    override val infoCenterTappId: Int get() {
        // The info center is the first tapp, which the location methods reattach, show or detach.
        return SlitteApp.getFirstTappId()
    }

    /**
     * Must be called again whenever the hosting activity is recreated, so that later transactions
     * go to the live FragmentManager.
     */
    override fun init(_activity: AppCompatActivity, _container: Int, _onPageChangeListener: OnPageChanged?) {
        this.activity = _activity
        this.fragmentContainerID = _container
        this.onPageChanged = _onPageChangeListener
        // On the first call there is nothing to compare against, so the manager is simply stored.
        if (::fragmentManager.isInitialized) {
            if (fragmentManager != activity.supportFragmentManager) {
                // The activity hands out a new FragmentManager, so the cached fragments are dropped.
                if (::fragmentManager.isInitialized) {
                    Log.i(TAG, "activity.supportFragmentManager references a new FragmentManager")
                }
                // The cached fragments belonged to the previous manager, so the cache starts over
                // empty.
                fragmentsList = SparseArray()
            }
        }
        fragmentManager = activity.supportFragmentManager
    }

    /**
     * Returns null when init has not run, when the activity is below CREATED, or when no tapp
     * exists for the id. Otherwise it returns the cached or newly created fragment, even if the
     * transaction was not committed or failed.
     */
    override fun setFragmentNew(tappId: Int, show: Boolean): Fragment? {
        if (!::fragmentManager.isInitialized) {
            return null
        }
        // isAtLeast compares enum ordinals, so INITIALIZED and DESTROYED are rejected while
        // CREATED, STARTED and RESUMED pass.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            Log.e(TAG, "setFragmentNew - Invalid host state.", LogData().add("stateIndex", activity.lifecycle.currentState.ordinal).add("tappId", tappId).add("show", show))
            return null
        }
        // Apps other than the chayns app only ever show their first tapp
        var tappId = tappId
        if (!SlitteApp.isChaynsApp()) {
            tappId = SlitteApp.getFirstTappId()
        }
        // Looks only in the local cache, not in the FragmentManager.
        var fragment = getFragmentNew(tappId)
        val tapp = TabManager.getINSTANCE().getTapp(tappId)
        if (tapp != null) {
            tapp.setInjectHeader(true)
            // Records that this tapp id has been set up; removeFragment(Int) deletes the entry
            // again.
            tappIds.put(tapp.getTappID(), 0)
            tapp.setLoadOnFirstShow(show)
            if (fragment == null) {
                // A fragment is created only when the cache has none for this tapp.
                fragment = TabManager.createViewFragment(fragmentManager, tapp, show)
            }
        }

        // Apps other than the chayns app fade between tapps
        val transition = fragmentManager.beginTransaction()
        if (!SlitteApp.isChaynsApp()) {
            transition.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
        }
        if (fragment != null && tapp != null) {
            try {
                // Only fragments the manager does not already hold are attached or added; a
                // fragment that is already present just goes on to the show step.
                if (!fragmentManager.fragments.contains(fragment)) {
                    val readded_fragment = getFragmentsList().get(tapp.getTappID())
                    // Attaching requires both a cached entry and an added fragment; in every other
                    // case the fragment is added under a tag that is the tapp id as a string,
                    // which showFragment later parses back.
                    if (readded_fragment != null && fragment.isAdded) {
                        // Do not re-add existing fragments, just attach them
                        transition.attach(readded_fragment)
                    } else {
                        transition.add(fragmentContainerID, fragment, tapp.getTappID().toString())
                        // The fragment is cached only while resumed, so a fragment added at
                        // another time is not found by later getFragmentNew calls.
                        if (isActivityAtLeastResumed()) {
                            getFragmentsList().append(tapp.getTappID(), fragment)
                        }
                    }
                    // Below RESUMED the transaction is never committed, so neither the add nor the
                    // attach takes effect.
                    if (isActivityAtLeastResumed()){
                        transition.commitNow()
                    }
                }
                if (show) {
                    // showFragment hides every other tapp and location fragment, and it also
                    // pauses the web views of the hidden NewURLFragments.
                    showFragment(fragment)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "setFragmentNew exception", LogData().add("tappId", tappId))
            }
            return fragment
        }
        return null
    }

    override val openChaynsLocationFragment: ChaynsLocationFragment? get() {
        // Non-null only when the created flag is set and the entry under -200 really is a
        // ChaynsLocationFragment.
        var fragment: ChaynsLocationFragment? = null
        if (isChaynsLocationFragmentCreated()) {
            val locationFragment = getFragmentById(-200)
            if(locationFragment is ChaynsLocationFragment){
                fragment = locationFragment
            }
        }
        return fragment
    }


    /**
     * Removes the -200 location fragment and prepares the given tapp's fragment, creating it
     * through TabManager if it is not cached. It also clears both location flags, optionally shows
     * the first tapp, and lifts the stash on the barcode scanner preview. Returns the tapp
     * fragment, which may be null.
     */
    override fun closeChaynsLocationFragment(tappID: Int, selectFirstTab: Boolean): Fragment? {
        var fragment = getFragmentNew(tappID)
        val chayns = getFragmentNew(-200)

        val tapp = TabManager.getINSTANCE().getTapp(tappID)
        if (tapp != null) {
            tapp.setInjectHeader(true)
            tappIds.put(tapp.getTappID(), 0)
            tapp.setLoadOnFirstShow(true)
            if (fragment == null) {
                fragment = TabManager.createViewFragment(fragmentManager, tapp, true)
            }
        }

        val transition = fragmentManager.beginTransaction()
        if (SlitteActivity.getInstance() != null) {
            // When no out animation is wanted, the end callback is fired at once, because no
            // animation will finish to trigger it.
            if (SlitteActivity.getInstance()!!.showLocationOutAnimation) {
                transition.setCustomAnimations(
                    R.anim.no_anim,
                    R.anim.chaynssite_scale_down
                ) // no se necesita reanimar el fragment de la tapp
            } else {
                SlitteActivity.getInstance()!!.onLocationAnimationOutEnd()
            }
        }

        if (chayns != null) {
            try {
                transition.remove(chayns)
                // A detached tapp fragment is reattached only when the first tab is going to be
                // selected.
                if (fragment!!.isDetached && selectFirstTab) {
                    transition.attach(fragment)
                }

                if(isActivityAtLeastResumed()) {
                    transition.commitNow()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "closeChaynsLocationFragment exception", LogData().add("tappId", tappID))
            }
            // The cache entry is deleted even when the commit was skipped because the activity was
            // not resumed.
            getFragmentsList().delete(-200)
        }
        setShowLocation(false)
        isChaynsLocationFragmentCreated = false

        // Looked up again after the transaction so the first tapp is brought to front whichever
        // tapp id was passed in.
        val fragmentToShow = getFragmentById(SlitteApp.getFirstTappId())

        if (fragmentToShow != null && selectFirstTab) {
            showFragment(fragmentToShow)
        }
        val barcodeScannerDialog = TransparencyBarcodeScannerDialog.getInstance()
        // Passing false here reverses the stash of the scanner preview.
        barcodeScannerDialog?.stashCameraPreview(false)
        return fragment
    }



    /**
     * Shows or hides a location fragment. If tappId names a sticky location fragment, that
     * fragment is the target, and the -200 fragment counts as current while it is visible.
     * Otherwise the -200 fragment is the target, and the current fragment is used when no -200
     * fragment exists. No transaction runs unless the target turns out to be a
     * ChaynsLocationFragment.
     */
    override fun showHideChaynsLocationFragment(tappId: Int, show: Boolean) {
        setShowLocation(show)

        var showFragment: Fragment? = getFragmentById(tappId)
        val chaynsLocation = getFragmentNew(-200)
        var currentFragment = this.currentFragment

        if (showFragment is ChaynsLocationFragment && showFragment.isStickyLocation()) {
            currentFragment = if (chaynsLocation != null && chaynsLocation.isVisible) {
                chaynsLocation
            }  else {
                currentFragment
            }
        } else {
            showFragment = chaynsLocation
        }
        if (showFragment == null) {
            showFragment = currentFragment
        }
        var fragmentActivity : Activity? = null
        var sameFragmentManager = false
        try {
            if(showFragment is ChaynsLocationFragment) {
                fragmentActivity = showFragment.activity
                // Kept only for the exception log, to tell whether the fragment belongs to the
                // manager held here.
                sameFragmentManager = showFragment.parentFragmentManager == fragmentManager
                // Flushes pending asynchronous commits, such as the one made by
                // setChaynsLocationFragment, so that show and hide act on an up-to-date state.
                showFragment.parentFragmentManager.executePendingTransactions()
                val transaction = showFragment.parentFragmentManager.beginTransaction()
                if (show) {

                    val currentFragmentChaynsLocation = currentFragment as? NewURLFragment
                    // The tapp being covered is told it is left before the location fragment
                    // appears.
                    currentFragmentChaynsLocation?.getWebView()?.chaynsWebView?.tappVisibilityChanged("onLeave")

                    transaction.show(showFragment)
                    // hideAllFragmentsExcept reads this manager's fragment list, which may differ
                    // from the target's parent manager.
                    hideAllFragmentsExcept(transaction, showFragment)
                    if (isActivityAtLeastResumed()){
                        transaction.commitNow()
                    }
                    // In the chayns app, an Intercom thread screen that is currently shown is sent
                    // back to the main screen so the location stays visible.
                    if (SlitteApp.isChaynsApp()) {
                        var hide = false
                        if (IntercomThreadActivity.getInstance() != null && IntercomThreadActivity.getInstance()!!.isShown) {
                            hide = true
                        }
                        if (hide) {
                            IntercomThreadActivity.getInstance()?.resumeToMain()
                        }
                    }
                    if (showFragment.isWebviewPaused()) {
                        showFragment.onResume()
                    }
                    // Example: showing sticky location 55 stores 55, while showing the -200
                    // fragment stores -200; the hide path compares this value later.
                    lastSelectedTappId = if (showFragment.isStickyLocation()) tappId else -200
                } else {
                    // The out-animation end callback is called directly, since no animated
                    // transaction fires it here.
                    if (showFragment.isVisible && SlitteActivity.getInstance() != null) {
                        SlitteActivity.getInstance()!!.onLocationAnimationOutEnd()
                    }
                    var skipHideFragment = false
                    // When the first tapp is being hidden and the last selection equals the
                    // resource-configured tapp id, the first tapp is attached and made the only
                    // visible fragment instead of hiding the location fragment.
                    if (tappId == SlitteApp.getFirstTappId() && getFragmentById(SlitteApp.getFirstTappId()) is NewURLFragment) {
                        val lastSelectedTappId = this.lastSelectedTappId
                        val davidTappId = activity.resources.getInteger(R.integer.david3_tappid)
                        if (lastSelectedTappId == davidTappId) {
                            val firstFragment = getFragmentById(SlitteApp.getFirstTappId())
                            transaction.attach(firstFragment!!)
                            // In case more than one fragment is visible, hide the extra ones
                            hideAllFragmentsExcept(transaction, firstFragment)
                            if (isActivityAtLeastResumed()){
                                transaction.commitNow()
                            }
                            skipHideFragment = true
                        }
                    }
                    // If the special case above already committed, the plain hide is skipped so
                    // the same transaction is not committed twice.
                    if (!skipHideFragment && isActivityAtLeastResumed()) {
                        transaction.hide(showFragment).commitNow()
                    }
                }
            }
            if (SlitteApp.isChaynsApp()) {
                // The scanner preview is restarted only when showing while the first tapp is the
                // current tapp.
                if (TabManager.getINSTANCE().currentTappId == SlitteApp.getFirstTappId() && show) {
                    val barcodeScannerDialog = TransparencyBarcodeScannerDialog.getInstance()
                    barcodeScannerDialog?.restartStashedPreview()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "showHideChaynsLocationFragment exception", LogData().add("tappId", tappId).add("show", show).add("fragmentActivity", fragmentActivity).add("currentActivity", activity).add("sameFragmentManager", sameFragmentManager))
        }
    }

    /**
     * Only queues the hides; the caller commits. Fragments are compared by identity, and those
     * already hidden are skipped so no redundant operations are recorded.
     */
    private fun hideAllFragmentsExcept(fragmentTransaction: FragmentTransaction, fragmentKeptVisible: Fragment) {
        val fragments = fragmentManager.fragments
        for (fragment in fragments) {
            if (fragment !== fragmentKeptVisible && !fragment.isHidden) {
                fragmentTransaction.hide(fragment)
            }
        }
    }

    /**
     * Sticky locations go to setChaynsStickyLocationFragment. Any other location gets a new
     * fragment that is added or attached over the first tapp, committed asynchronously without the
     * resumed check, cached under -200 and marked as the last selection.
     */
    override fun setChaynsLocationFragment(locationBundle: Bundle, show: Boolean): Fragment? {
        var chaynsLocationFragment: Fragment? = null
        if (locationBundle.getBoolean("BUNDLE_STICKY_LOCATION", false)) {
            chaynsLocationFragment = setChaynsStickyLocationFragment(locationBundle, show)
        } else {
            // Bring the first tapp back before the location is put on top of it
            val fragmentToHide = getFragmentById(SlitteApp.getFirstTappId())
            if (fragmentToHide != null) {
                this.reattachFragment(fragmentToHide)
                this.showFragment(fragmentToHide)
            }

            chaynsLocationFragment = createChaynsLocation(locationBundle)
            try {
                val transition = fragmentManager.beginTransaction()
                // The scale-up animation runs unless the bundle turns it off; when it is off, the
                // info center fragment is detached instead of animating.
                if (locationBundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN", true)) {
                    transition.setCustomAnimations(R.anim.chaynssite_scale_up, R.anim.chaynssite_scale_down)
                } else {
                    hideInfoCenterFragment()
                }
                if (!chaynsLocationFragment.isAdded) {
                    transition.add(fragmentContainerID, chaynsLocationFragment)
                } else {
                    transition.attach(chaynsLocationFragment)
                }
                transition.commit()
                getFragmentsList().append(-200, chaynsLocationFragment)
                lastSelectedTappId = -200
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "setChaynsLocationFragment exception")
            }
            // The created flag is set even when the transaction threw.
            isChaynsLocationFragmentCreated = true
        }
        return chaynsLocationFragment
    }


    /**
     * Only a NewURLFragment in the first tapp's slot is detached. The commit is asynchronous and
     * skipped below RESUMED.
     */
    override fun hideInfoCenterFragment(){
        val transaction = fragmentManager.beginTransaction()
        val fragment = getFragmentById(SlitteApp.getFirstTappId())
        if(fragment!=null) {
            if (fragment is NewURLFragment) {
                try {
                    transaction.detach(fragment)
                } catch (e: Exception){
                    Log.w(TAG, "hideInfoCenterFragment: $e")
                }
            }
            if(isActivityAtLeastResumed()) {
                transaction.commit()
            }
        }
    }

    override fun setChaynsStickyLocationFragment(locationBundle: Bundle, show: Boolean): Fragment {
        // The tapp id falls back to -1 when the bundle has no entry for it.
        val tappID = locationBundle.getInt("INTENT_FRAGMENT_TAPPID", -1)
        var chaynsLocationFragment: Fragment? = null
        try {
            val transaction = fragmentManager.beginTransaction()
            // The current tapp is hidden only when the location is meant to be shown.
            if (currentFragment is NewURLFragment && show) {
                transaction.hide(currentFragment as NewURLFragment)
            }
            chaynsLocationFragment = getFragmentById(tappID)
            if (chaynsLocationFragment == null) {
                chaynsLocationFragment = createChaynsLocation(locationBundle)
                if (!chaynsLocationFragment.isAdded) {
                    transaction.add(fragmentContainerID, chaynsLocationFragment)
                    getFragmentsList().append(tappID, chaynsLocationFragment)
                } else {
                    // When the fragment is shown without an animation, both animation callbacks
                    // fire back to back so listeners still see a start and an end.
                    transaction.show(chaynsLocationFragment)
                    if(SlitteActivity.getInstance() != null ) {
                        SlitteActivity.getInstance()!!.onLocationAnimationInStart()
                        SlitteActivity.getInstance()!!.onLocationAnimationInEnd()
                    }
                }
                lastSelectedTappId = tappID
            } else {
                transaction.show(chaynsLocationFragment)
                lastSelectedTappId = tappID
                if(SlitteActivity.getInstance() != null ) {
                    SlitteActivity.getInstance()!!.onLocationAnimationInStart()
                    SlitteActivity.getInstance()!!.onLocationAnimationInEnd()
                }
            }
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "setChaynsStickyLocationFragment exception")
        }
        return chaynsLocationFragment!!

    }

    /**
     * The work is posted through runOnUiThread, which runs it at once when already on the UI
     * thread and queues it otherwise. The transaction goes to the fragment's own parent manager.
     */
    override fun reattachFragment(currentFragment: Fragment) {
        try {
            activity.runOnUiThread {
                val transaction = currentFragment.parentFragmentManager.beginTransaction()
                val firstFragment =
                    this.getFragmentById(activity.resources.getInteger(R.integer.david3_tappid))

                if (currentFragment.isDetached) {
                    transaction.attach(currentFragment)
                }
                transaction.show(currentFragment)

                // The fragment at the resource-configured tapp id is hidden only if it is a
                // location fragment, so the reattached fragment is not covered.
                if (firstFragment is ChaynsLocationFragment) {
                    transaction.hide(firstFragment)
                }

                if (isActivityAtLeastResumed()){
                    transaction.commitNow()
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
            Log.e(TAG, e, "reattachFragment exception")
        }
    }

    override fun detachFragment(fragment: Fragment) {
        // Does nothing unless the current fragment is a ChaynsLocationFragment.
        if (chaynsLocationFragment != null) {
            try{
                activity.runOnUiThread {
                    val currentFragmentManager = fragmentManager
                    val transaction = currentFragmentManager.beginTransaction()
                    val firstFragment =
                        getFragmentById(activity.resources.getInteger(R.integer.david3_tappid))

                    if (!fragment.isDetached) {
                        transaction.detach(fragment)
                    }

                    // When the fragment at the resource-configured tapp id is a location fragment,
                    // it is shown in place of the detached one.
                    if (firstFragment is ChaynsLocationFragment) {
                        transaction.show(firstFragment)
                    }
                    if (isActivityAtLeastResumed()){
                        transaction.commitNow()
                    }
                }
            } catch (e: Exception){
                e.printStackTrace()
                Log.e(TAG, e, "detachFragment exception")
            }
        }
    }

    override fun setFragmentsColorMode() {
        try {
            // Walks only the cached fragments; fragments held by the manager but not cached keep
            // their old color mode, and cached fragments of other types are skipped.
            for (i in 0 until getFragmentsList().size()) {
                val fragment = getFragmentsList().valueAt(i) as? Fragment
                when (fragment) {
                    is NewURLFragment -> {
                        fragment.reloadColormode()
                    }
                    is IntercomThreadFragment -> {
                        fragment.reloadColorMode()
                    }
                    is ChaynsLocationFragment -> {
                        fragment.reloadColormode()
                    }
                }
            }
        } catch (e: Exception){
            e.printStackTrace()

            Log.e(TAG, e, "setFragmentsColorMode exception")
        }
    }

    override fun showFragment(fragment: Fragment) {
        var fragmentActivity : Activity? = null
        var sameFragmentManager = false
        try {
            // Only NewURLFragment and ChaynsLocationFragment instances are touched. The target is
            // shown with an asynchronous commit, while each other fragment is hidden at once
            // through its own parent manager.
            fragmentManager.fragments.forEach { f ->
                if (f is NewURLFragment || f is ChaynsLocationFragment) {
                    fragmentActivity = f.activity
                    sameFragmentManager = if (f.parentFragmentManager == fragmentManager) {
                        true
                    } else {
                        false
                    }
                    val defaultManager = f.parentFragmentManager
                    if (f == fragment) {
                        if (isActivityAtLeastResumed()) {
                            defaultManager.beginTransaction().show(f).commit()
                        }
                    } else {
                        if (f is NewURLFragment) {
                            // Hidden tapps have their web views paused, and nothing in this method
                            // resumes them.
                            f.getWebView()?.onPause()
                        }
                        if (isActivityAtLeastResumed()){
                            defaultManager.beginTransaction().hide(f).commitNow()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "showFragment exception", LogData().add("currentActivity", activity).add("fragmentActivity", fragmentActivity).add("sameFragmentManager", sameFragmentManager))
        }

        if (this.isShowLocation()) {
            val index = getFragmentsList().indexOfValue(fragment)
            // The tapp id comes from the cache key first, then from a numeric tag, then from the
            // fragment's container id. Example: an uncached fragment tagged "42" by setFragmentNew
            // gives 42, and an untagged one gives its id.
            val tappId = if (index >= 0) getFragmentsList().keyAt(index) else fragment.tag?.toIntOrNull() ?: fragment.id
            // Passing false runs the hide path, so showing any fragment also closes an open
            // location.
            showHideChaynsLocationFragment(tappId, false)

        }
    }

    override fun createChaynsLocation(locationBundle: Bundle): Fragment {
        // Built through the manager's fragment factory so the class can be re-created by name, and
        // the bundle becomes its arguments.
        return fragmentManager.fragmentFactory.instantiate(activity.classLoader, ChaynsLocationFragment::class.java.name).apply {
            this.arguments = locationBundle
        }
    }

    override fun getFragmentNew(tappId: Int): Fragment? {
        return getFragmentById(tappId)
    }

    /**
     * Reads only the cache; a fragment the manager holds but the cache lacks is reported as null.
     */
    override fun getFragmentById(tappId: Int): Fragment? {
        return getFragmentsList().get(tappId)
    }

    override fun clearAllFragments(){
        var fs = fragmentManager.fragments
        fs = fragmentManager.fragments
        // Each fragment goes through removeFragment, so its transaction is only committed while
        // resumed, but its web view callbacks are removed in every case.
        fs.forEach{
            if(it!=null)
                removeFragment(it)
        }

        fs = fragmentManager.fragments

        // The cache is replaced after the loop; tappIds is left as it is.
        fragmentsList = SparseArray<Fragment>()
    }

    /**
     * Works for unknown ids too: the cache and tappIds deletes are then harmless no-ops.
     */
    override fun removeFragment(tappID: Int) {
        val fragment = getFragmentsList().get(tappID)
        if (fragment != null) {
            removeFragment(fragment)
        }
        getFragmentsList().remove(tappID)
        tappIds.delete(tappID)
    }

    override fun clearNavigationManager() {
        // Delegates to onDestroy of the base class.
        onDestroy()
    }

    private fun removeFragment(fragment: Fragment) {
        // No transaction is built on a destroyed manager, but the web view cleanup below still
        // runs.
        if (!fragmentManager.isDestroyed) {
            try {
                val transaction = fragmentManager.beginTransaction()
                if (isActivityAtLeastResumed()) {
                    transaction.remove(fragment).commitNow()
                }
                fragmentManager.fragments.remove(fragment)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "removeFragment exception")
            }
        }

        if (fragment is NewURLFragment) {
            // Both fragment types drop their pending web view callbacks, so nothing posted to them
            // runs after removal.
            fragment.getWebView()?.chaynsWebView?.removeCallbacks()
        } else if (fragment is ChaynsLocationFragment) {
            fragment.getWebView()?.chaynsWebView?.removeCallbacks()
        }
    }

    private fun isActivityAtLeastResumed(): Boolean {
        // Checks the SlitteActivity singleton, not the activity passed to init, so it returns
        // false whenever no SlitteActivity instance exists.
        return if (SlitteActivity.getInstance() == null) {
            false
        } else SlitteActivity.getInstance()!!.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    fun clearInstance() {
        // Lets the next getINSTANCE call build a new manager with empty caches and flags.
        INSTANCE = null
    }
    override val chaynsLocationFragment: ChaynsLocationFragment? get() {
        // Reads the current fragment from the base class and returns it only when it is a location
        // fragment, so detachFragment acts only while a location is on top.
        val currentFragment = this.currentFragment
        return if(currentFragment is ChaynsLocationFragment) currentFragment else null
    }

    // endregion
}
