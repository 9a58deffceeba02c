/*
 * Resolves a tab-selection event to a Tab and navigates to it, starting as soon as the object is
 * constructed. The event is resolved on an IO coroutine: selectTappTask finds the tab through
 * getResultFromType, or falls back to the first tapp of the general group. It then updates the
 * shared TabManager singleton's current tapp id and timestamp, and handles login, exclusive-view
 * and sub-tapp cases itself. Returning null means there is nothing to select or navigation is
 * already done. Only a non-null tab reaches postSelectTappTask on the main dispatcher, which
 * passes it to the navigation manager or parks the event while the activity is paused.
 */
package com.Renrivo.android.slitte.task

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Construction alone starts the work, so callers create an instance and never call its methods.
 */
class SelectTappTaskV2(context: SlitteActivity, event: OnSelectTapEvent) {

    private val TAG: String = "SelectTappTaskV2"

    init {
        // Each instance creates its own scope on the IO dispatcher, so the lookups below run off
        // the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val result: Tab? = selectTappTask(context, event)
            // A null result means either no tab was found or selectTappTask already navigated, so
            // nothing more happens.
            result?.let { tab ->
                withContext(Dispatchers.Main) {
                    postSelectTappTask(context, event, tab)
                }
            }
        }
    }

    /**
     * Returns the tab for postSelectTappTask to select, or null when nothing matched or the case
     * was fully handled here.
     */
    private suspend fun selectTappTask(context: SlitteActivity?, mEvent: OnSelectTapEvent?): Tab? {
        var result: Tab? = null

        val startTime = System.currentTimeMillis()
        try {
            // Returns before TabManager is touched; the finally block still logs the duration.
            if (mEvent == null || mEvent.type == null) {
                return null
            }
            TabManager.INSTANCE.checkSubTapps()

            // resolve the tapp from the event type
            result = getResultFromType(context, mEvent)

            // select default start Tab through general_group or go to the first
            if (result == null && !mEvent.isNoDefaultSelect && context != null) {
                // The general group id comes from an integer resource; its first tapp becomes the
                // default tab.
                val defaultGroupId =
                    context.resources.getInteger(R.integer.general_group_tappid)
                result = TabManager.INSTANCE.findFirstTappInGroup(defaultGroupId)

                if (result != null && result.subTapp != null) {
                    TabManager.INSTANCE.currentTappSelectedTimeStamp = System.currentTimeMillis()
                    TabManager.INSTANCE.currentTappId = result.subTapp!!.tappID
                    result.subTapp!!.isSelected = true
                }
            }

            if (result == null) {
                return null
            }

            // add url params
            if (!TextUtils.isEmpty(mEvent.params)) {
                // Any URL params already stored for this tapp id are removed first, so only the
                // event's params remain.
                SlitteApp.removeTappURLParam(result.tappID)
                SlitteApp.addTappURLParam(result.tappID, mEvent.params)
            }

            if (TabManager.INSTANCE.currentTappId != 0) {
                // The time is measured from the previous selection's timestamp to the start of
                // this task.
                val passedTime: Long = startTime - TabManager.INSTANCE
                    .currentTappSelectedTimeStamp
                Log.v(
                    TAG, "Tapp changed", LogData()
                        .add("passedTime", passedTime)
                        .add("currentTappId", TabManager.INSTANCE.currentTappId)
                        .add("nextTappID", result.tappID)
                )

            }

            // The event is added to the activity's history only once a tab has been resolved.
            context!!.addToHistory(mEvent)

            TabManager.INSTANCE.currentTappSelectedTimeStamp = System.currentTimeMillis()
            // set tappId
            if (result.subTapp != null) {
                TabManager.INSTANCE.currentTappId = result.subTapp!!.tappID
                result.subTapp!!.isSelected = true
            } else {
                TabManager.INSTANCE.currentTappId = result.tappID
            }
            // The tapp id -500 with text starts login and returns the tab. postSelectTappTask
            // returns at once for -500, so no navigation follows.
            if (result.text != null && result.tappID == -500) {
                LoginManager.getInstance().login(context as Activity, false)
                return result
            } else if (result.layoutOptions.viewMode == LayoutOptions.ViewModes.EXCLUSIVE) {
                // The exclusive view is opened here, and null is returned so the post step does
                // not select the tab again.
                context.navigationManager.startExclusiveView(context, result)
                return null
            } else if (result is SubTapp) {
                // A TAPPID event for the first parent id is posted so that the parent tapp is also
                // selected. The sub-tapp itself opens in WebActivity.
                EventBus.getInstance().post(
                    result.parentTappID?.get(0)?.let {
                        OnSelectTapEvent(
                            it,
                            null,
                            OnSelectTapEvent.TapEventType.TAPPID,
                            false
                        )
                    }
                )
                val subTapp = result
                val intent = Intent(SlitteApp.appContext, WebActivity::class.java)
                intent.putExtra("INTENT_EXTRA_TAPP", result)
                // This code runs on the IO dispatcher, so the activity start and the state update
                // are posted to the UI thread together.
                context.runOnUiThread {
                    context.startActivity(intent)
                    TabManager.INSTANCE
                        .currentTappSelectedTimeStamp = System.currentTimeMillis()
                    TabManager.INSTANCE.currentTappId = subTapp.tappID
                }
                return null
            }
            return result
        } finally {
            Log.v(
                TAG, "SelectTapp finished", LogData()
                    .add("duration", System.currentTimeMillis() - startTime)
            )
        }
    }

    /**
     * Every branch needs a non-null activity, otherwise the result stays null. A null event type
     * also yields null.
     */
    private fun getResultFromType(slitteActivity: SlitteActivity?, mEvent: OnSelectTapEvent): Tab? {
        var result: Tab? = null

        when (mEvent.type) {
            OnSelectTapEvent.TapEventType.NAME -> {
                if (slitteActivity != null) {
                    result = TabManager.INSTANCE.getTapp(mEvent.name)
                }
            }

            OnSelectTapEvent.TapEventType.TEXT -> {
                if (slitteActivity != null) {
                    result = TabManager.INSTANCE.getTappByShowName(mEvent.text)
                }
            }
            OnSelectTapEvent.TapEventType.TAPPID -> {
                if (slitteActivity != null) {
                    // Outside the chayns app, the bottom tab's URL is replaced with a JavaScript
                    // call. For example, id 42 with params "a=1" gives
                    // javascript:window.chayns.selectTapp({"id":42}, "a=1"); null params become an
                    // empty string.
                    if (!SlitteApp.isChaynsApp) {
                        result = slitteActivity.getBottomTabById(mEvent.tappID)
                        val url = "javascript:window.chayns.selectTapp({\"id\":" + mEvent.tappID +
                                "}, \"" + (mEvent.params ?: "") + "\")"
                        if (result != null) {
                            result.url = url
                        }
                    } else {
                        result = TabManager.INSTANCE.getTapp(mEvent.tappID)
                    }
                }
            }
            OnSelectTapEvent.TapEventType.FIRSTTAPP -> {
                if (slitteActivity != null) {
                    val defaultGroupId: Int =
                        slitteActivity.resources.getInteger(R.integer.general_group_tappid)
                    result = TabManager.INSTANCE.findFirstTappInGroup(defaultGroupId)

                    if (!SlitteApp.isChaynsApp) {
                        // A pending push URL wins over the site URL and is cleared after use, so
                        // it applies to one selection only. Otherwise the URL is built from the
                        // two site id resources joined by "-".
                        if (slitteActivity.pushUrl == null) {
                            val siteId1: String = slitteActivity.getResources().getString(R.string.site_id1)
                            val appContext: Context = SlitteApp.appContext!!
                            val siteName: String =
                                siteId1 + "-" + appContext.resources.getString(R.string.site_id2)
                            if (result != null) {
                                result.url = "https://chayns.net/$siteName"
                            }
                        } else {
                            if (result != null) {
                                result.url = slitteActivity.pushUrl
                            }
                            slitteActivity.pushUrl = null
                        }
                    }
                }
            }
            OnSelectTapEvent.TapEventType.POSITION -> {
                if (slitteActivity != null) {
                    result = slitteActivity.getBottomTabByPosition(mEvent.position)
                }
            }
            // Tries tapp id, then name, then shown name, then bottom position; the first non-null
            // match wins.
            OnSelectTapEvent.TapEventType.UNKNOWN -> {
                if (slitteActivity != null) {
                    result = TabManager.INSTANCE.getTapp(mEvent.tappID)
                    if (result == null) {
                        result = TabManager.INSTANCE.getTapp(mEvent.name)
                    }
                    if (result == null) {
                        result = TabManager.INSTANCE.getTappByShowName(mEvent.text)
                    }
                    if (result == null) {
                        result = slitteActivity.getBottomTabByPosition(mEvent.position)
                    }
                }
            }
            null -> {}
        }

        return result
    }

    /**
     * Runs on the main thread with a tab that selectTappTask did not fully handle.
     */
    fun postSelectTappTask(slitteActivity: SlitteActivity?, mEvent: OnSelectTapEvent?, result: Tab) {
        if (result.tappID == -500) {
            return
        }
        if (slitteActivity != null) {
            // After 250 ms, if the tab URL's tappAction query parameter equals scan_qr in any
            // letter case, the sliding QR scanner is shown. Parse errors are only printed. This
            // check runs even when the activity is paused.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    val uri = Uri.parse(result.url)
                    val tappAction = uri.getQueryParameter("tappAction")
                    if (tappAction != null && tappAction.equals("scan_qr", ignoreCase = true)) {
                        slitteActivity.showSlidingQRScanner()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 250)

            // While paused, the event is stored on the activity instead of navigating, and the
            // rest of the selection is skipped.
            if (slitteActivity.activityPaused) {
                slitteActivity.outStandingTappSelectEvent = mEvent
            } else {
                val navigationManager: BaseNavigationManager = slitteActivity.navigationManager
                navigationManager.selectTapp(result, mEvent!!.params, mEvent.isUiChoosen)
                // The navigation manager is updated first, then TabManager records the selection.
                TabManager.INSTANCE.selectTapp(result)

                val params = mEvent.params
                if (params != null) {
                    // This match is a plain, case-sensitive substring check on the event params.
                    // After one second it sets the shortcut flag and opens the scanner,
                    // independently of the URL check above.
                    if (params.contains("tappAction=scan_qr")) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            slitteActivity.openScannerWithShortcut = true
                            slitteActivity.openSlidingQRScanner()
                        }, 1L * 1000.toLong())
                    }
                }

                // Runs only on the non-paused path, after the tab has been selected.
                slitteActivity.resetFragmentMargin(mEvent)
            }

        }
    }
}
