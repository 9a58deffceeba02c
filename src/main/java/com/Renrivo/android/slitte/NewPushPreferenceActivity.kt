/*
 * Shows and edits push-notification preferences. A ListView holds the general push types loaded
 * from SettingsManager, led by a master row with key 0 and sometimes ending in an email row with
 * key 998. In the chayns app a RecyclerView also lists per-site push settings from
 * MyChaynsPushManager. Changes are saved through SettingsManager.savePushSetting as rows are
 * edited and again in onStop, which then sends the push settings and saves and sends the site push
 * data. The activity registers with the EventBus in onResume and unregisters in onStop, so back
 * presses can be handed to an open web dialog through OnBackPressedEvent.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.ActionBarOverlayLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Renrivo.android.chayns.api.models.PushSetting
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.slitte.adapters.PreferenceAdapter
import com.Renrivo.android.slitte.adapters.SitesPushPreferenceAdapter
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.gson.Gson
import com.google.gson.JsonObject

import org.json.JSONObject

import java.util.ArrayList

/**
 * Acts as the click listener for the general list and as the PushChanges receiver for the site
 * adapter, passing site removals and toggles straight to MyChaynsPushManager.
 */
class NewPushPreferenceActivity : BaseActivity(), AdapterView.OnItemClickListener,
    SitesPushPreferenceAdapter.PushChanges {

    /**
     * Created empty in onCreate and filled by initPrefs. Row 0 is the master toggle, the next rows
     * are push types, and a key 998 email row, when present, is always last.
     */
    private var preferenceAdapter: PreferenceAdapter? = null

    private var lvPushPreferences: ListView? = null

    /**
     * Assigned only in the chayns app by setUpSitesRecyclerView and otherwise stays null, which is
     * why every later use goes through safe calls.
     */
    private var rvSitePush: RecyclerView? = null

    /**
     * While a web dialog is shown, the back press is posted as an OnBackPressedEvent for the
     * dialog to handle and the activity stays open. Otherwise the activity finishes with the
     * slide-out-to-right animation that mirrors the slide-in used in onCreate.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (WebDialogWrapper.getInstance()?.isWebDialogShown == true) {
                EventBus.getInstance().post(OnBackPressedEvent())
            } else {
                finish()
                overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
            }
        }
    }

    override fun onCreate(_args: Bundle?) {
        @Suppress("DEPRECATION")
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        super.onCreate(_args)
        setContentView(R.layout.activity_preference)
        // Cleared in onDestroy only while it still points to this activity, so destroying an older
        // instance cannot null out a newer one.
        instance = this

        supportActionBar?.setDisplayShowTitleEnabled(false)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // Outside the chayns app the background comes from ColorManager. Inside it, a fixed dark
        // or light color is used, dark when the open location fragment's color mode is DARK or the
        // system dark mode is on.
        with(findViewById<ViewGroup>(android.R.id.content)) {
            if (!SlitteApp.isChaynsApp()) {
                setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
            } else {
                val navigationManager = (SlitteActivity.getInstance()?.navigationManager)?.openChaynsLocationFragment?.colorMode

                val isDarkMode = navigationManager == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this@NewPushPreferenceActivity)

                if (isDarkMode) {
                    setBackgroundColor(Color.parseColor("#1E1E1E"))
                } else {
                    setBackgroundColor(Color.parseColor("#F9F9F9"))
                }
            }
        }

        preferenceAdapter = PreferenceAdapter(
            this.applicationContext,
            R.id.lvPushPreferences,
            ArrayList()
        )

        lvPushPreferences = findViewById<ListView>(R.id.lvPushPreferences).apply {
            adapter = preferenceAdapter
            onItemClickListener = this@NewPushPreferenceActivity

        }

        // Must come after the adapter and lvPushPreferences are set, because initPrefs fills the
        // adapter and then sizes the list from its rows.
        initPrefs()

        // Asks SlitteDataService for the site push data with the GET_MYCHAYNS_PUSH extra set to 1.
        // Nothing is started when the app context is null.
        val intent = Intent(SlitteApp.getAppContext(), SlitteDataService::class.java)
        intent.putExtra("GET_MYCHAYNS_PUSH", 1)
        SlitteApp.getAppContext()?.startServiceIntent(intent)

        val sitesPushTitle = findViewById<TextView>(R.id.tvSitesTitle)
        val generalPushTitle = findViewById<TextView>(R.id.tvPushTitle)

        val navigationManager = (SlitteActivity.getInstance()?.navigationManager)?.openChaynsLocationFragment?.colorMode
        val isDarkMode = navigationManager == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)



        // Title color example: chayns app in dark mode gives white, chayns app in light mode gives
        // the default scheme color, and any other app gives ColorManager's menuActiveIcon.
        val color = if (SlitteApp.isChaynsApp()) if (isDarkMode) Color.WHITE else SlitteApp.getDefaultColorSchemeColor()

        else ColorManager.getINSTANCE().menuActiveIcon

        // lvPushPreferences was assigned a few lines above, so the non-null assertion holds at
        // this point.
        lvPushPreferences!!.divider = ColorDrawable(Color.WHITE)
        sitesPushTitle.setTextColor(color)
        generalPushTitle.setTextColor(color)


        // The site list is only set up in the chayns app; in other apps the rlPushSites block is
        // left as the layout defines it.
        if (SlitteApp.isChaynsApp()) {
            setUpSitesRecyclerView()
        }

        setNavigationBarColor()
    }

    /**
     * Resolves the action_bar_container id from the app package on API 21 and above and from the
     * system "android" package below that, then looks the view up in the window's decor view.
     */
    private fun getActionBarView(): View? {
        val window = window
        val decorView = window.decorView
        val resources = resources
        val resourceId = if (Build.VERSION.SDK_INT >= 21) {
            resources.getIdentifier("action_bar_container", "id", packageName)
        } else {
            Resources.getSystem().getIdentifier("action_bar_container", "id", "android")
        }
        return decorView.findViewById(resourceId)
    }

    /**
     * Registers with the EventBus here; the matching unregister is in onStop's finally block. The
     * web dialog wrapper is reset on both resume and pause.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getInstance().register(this)

        WebDialogWrapper.getInstance()?.returnDefaultValueAndReset()

        // Runs on the main looper after onResume returns. If the action bar container sits below
        // the top of the window, its top and top margin are both set to 0. The cast expects the
        // container's parent to be an ActionBarOverlayLayout.
        Handler(Looper.getMainLooper()).post {
            val actionBarView = getActionBarView()
            if (actionBarView != null) {
                val params = actionBarView.layoutParams
                        as ActionBarOverlayLayout.LayoutParams
                if (actionBarView.top > 0) {
                    actionBarView.top = 0
                    params.topMargin = 0
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        WebDialogWrapper.getInstance()?.returnDefaultValueAndReset()
    }

    /**
     * Saves every push-type row, leaving out row 0 (the master) and a trailing key 998 row.
     * Example: five rows with a last row of 998 give last = 4, so rows 1 to 3 are saved; four rows
     * without it also give rows 1 to 3.
     */
    override fun onStop() {
        super.onStop()

        preferenceAdapter?.let {
            val last = if (it.count > 0 && it.getItem(it.count - 1)?.key == 998) it.count - 1 else it.count
            for (i in 1 until last) {
                SettingsManager.getINSTANCE(this)
                    .savePushSetting(it.getItem(i)?.settings)
            }
        }

        // Sends the general settings, then stores the site adapter's current pushData and sends
        // it. Any exception is only printed, and the finally block unregisters from the EventBus
        // even when sending fails.
        try {
            SettingsManager.getINSTANCE(this).sendPushSettings()

            rvSitePush?.adapter?.let { adapter ->
                val myChaynsPushAdapter =
                    adapter as? SitesPushPreferenceAdapter
                MyChaynsPushManager.getINSTANCE()
                    .saveMyChaynsPush(myChaynsPushAdapter?.pushData)
            }
            MyChaynsPushManager.getINSTANCE().sendMyChaynsPush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            EventBus.getInstance().unregister(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance === this) {
            instance = null
        }
    }

    /**
     * Lets the site adapter react to a color-mode change when the configuration changes; nothing
     * happens when no site adapter is set.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        (rvSitePush?.adapter as? SitesPushPreferenceAdapter)?.checkForColorModeChange()
    }

    /**
     * The home button goes through the back dispatcher, so it follows the same web-dialog check as
     * the back key. The superclass result is returned in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The row's key picks the action: 998 opens the system notification settings, 0 toggles all
     * push types, and any other key opens a dialog for display, sound and vibration.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val item = preferenceAdapter?.getItem(position)
        if (item != null) {
            if (item.key == 998) {
                // The app notification settings screen needs API 26; on older versions a click on
                // the email row does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    )
                }
            } else if (item.key == 0) {
                // Flips the master row and copies its activePush into isEnabled for every later
                // row, including a 998 row when present, saving each row's settings. Example:
                // master turned off disables and saves rows 1 to n.
                item.activePush = !item.activePush

                preferenceAdapter?.let {
                    for (i in 1 until it.count) {
                        it.getItem(i)?.apply {
                            isEnabled = item.activePush
                            SettingsManager.getINSTANCE(this@NewPushPreferenceActivity)
                                .savePushSetting(settings)
                        }
                    }

                    it.notifyDataSetChanged()
                }
            } else {
                // Builds the web dialog description: callType 174, a multiselect list of three
                // entries preselected from the item's current flags and valued with
                // NotificationModes, a save button with buttonType 1 and a cancel button with
                // buttonType -1.
                val templateString =
                    "{\"buttons\":[{\"text\": \"${TextStrings.General.save}\", \"buttonType\": 1},{\"text\": \"${TextStrings.General.cancel}\", \"buttonType\": -1}],\"callType\":174,\"message\":\"\",\"multiselect\":true,\"preventCloseOnClick\":false,\"quickfind\":false,\"list\": [{\"name\":\"${TextStrings.PushSettings.PushTypes.display}\",\"isSelected\": ${item.activePush}, \"value\": ${NotificationModes.DISPLAY}},{\"name\":\"${TextStrings.PushSettings.PushTypes.sound}\",\"isSelected\": ${item.activeSound}, \"value\": ${NotificationModes.SOUND}},{\"name\":\"${TextStrings.PushSettings.PushTypes.vibration}\",\"isSelected\": ${item.activeVibrate}, \"value\": ${NotificationModes.VIBRATION}}]}"

                // applies the selected notification modes when the dialog is confirmed
                val dialogCallback: (JSONObject?) -> Unit = { result ->
                    if (result != null && result.optInt("buttonType") == 1) {
                        // Only a result with buttonType 1 changes anything. Each flag becomes true
                        // only if its value appears in the selection, so a missing selection
                        // clears all three. Example: a selection of values 0 and 2 gives display
                        // true, sound false and vibration true.
                        val selection = result.optJSONArray("selection")
                        var display = false
                        var sound = false
                        var vibration = false
                        if (selection != null) {
                            for (i in 0 until selection.length()) {
                                when (selection.optJSONObject(i)?.optInt("value")) {
                                    NotificationModes.DISPLAY -> display = true
                                    NotificationModes.SOUND -> sound = true
                                    NotificationModes.VIBRATION -> vibration = true
                                }
                            }
                        }
                        item.activePush = display
                        item.activeSound = sound
                        item.activeVibrate = vibration
                        SettingsManager.getINSTANCE(this).savePushSetting(item.settings)
                        preferenceAdapter?.notifyDataSetChanged()
                    }
                }

                // Gson parses the template into generic maps and lists, which createWebDialog
                // takes as the dialog description.
                val dialogWithStringAsButtons: Any =
                    Gson().fromJson(templateString, Any::class.java)

                // No dialog is shown when the wrapper instance is null. The Gson JsonObject result
                // is turned into an org.json JSONObject by way of its string form.
                WebDialogWrapper.getInstance()?.let {
                    it.createWebDialog(
                        this,
                        Callback<JsonObject> { json -> dialogCallback(json?.let { JSONObject(it.toString()) }) },
                        false,
                        false,
                        false,
                        null,
                        dialogWithStringAsButtons,
                        null,
                        null
                    )
                }
            }
        }
    }

    /**
     * Leaves the adapter untouched when the push types are null or empty. Otherwise it builds row
     * 0 with key 0 and a fresh PushSetting, then adds one row per push type that has a stored
     * setting; types without one are skipped.
     */
    private fun initPrefs() {
        val pushTypes = SettingsManager.getINSTANCE(this).pushTypes ?: return
        if (pushTypes.isEmpty()) return
        val preferences = ArrayList<ThreeStateCheckBoxPreference>()

        val defaultPushSettings = PushSetting()

        val default = ThreeStateCheckBoxPreference(
            TextStrings.Settings.General.notificationsTitle,
            TextStrings.Settings.General.notificationsSummary,
            0,
            defaultPushSettings
        )

        preferences.add(default)

        var disabledPush = 0

        for (i in pushTypes.indices) {
            val pushSetting = SettingsManager.getINSTANCE(this)
                .getPushSetting(pushTypes[i].id)

            if (pushSetting != null) {
                if (!pushSetting.isDisplay) {
                    disabledPush++
                }

                val preference = ThreeStateCheckBoxPreference(
                    pushTypes[i].name,
                    pushTypes[i].summary,
                    pushTypes[i].id,
                    pushSetting
                )
                preferences.add(preference)
            }
        }

        // The master shows as off only when the count of display-off settings equals the number of
        // push types. A type without a stored setting is never counted, so it keeps the master on.
        // Example: three types all with display off turn the master off and disable rows 1 to 3.
        if (disabledPush == pushTypes.size) {
            defaultPushSettings.isDisplay = false
            for (i in 1 until preferences.size) {
                preferences[i].isEnabled = false
            }
        } else {
            defaultPushSettings.isDisplay = true
        }

        // The email row is added only on API 26 and above, in the chayns app, when the
        // PREF_DAVID3_AVAILABLE preference is true. It is appended last, which onStop relies on
        // when it skips the trailing 998 row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val david3Available = Preferences.getPreference(
                SlitteApp.getAppContext(),
                "PREF_DAVID3_AVAILABLE",
                false
            )

            if (SlitteApp.isChaynsApp() && david3Available) {
                val defaultEmailSetting = PushSetting().apply { isDisplay = true }

                val defaultEmail = ThreeStateCheckBoxPreference(
                    TextStrings.PushSettings.PushTopics.email,
                    "",
                    998,
                    defaultEmailSetting
                )

                preferences.add(defaultEmail)
            }
        }

        // Replaces the adapter's contents and then fixes the list height so every row shows. Row 0
        // is always present at this point.
        preferenceAdapter?.apply {
            clear()
            addAll(preferences)
            notifyDataSetChanged()
            setListViewHeightBasedOnChildren(lvPushPreferences!!)
        }


    }

    /**
     * Does nothing until MyChaynsPushManager holds site data. With data, it attaches a vertical
     * adapter with nested scrolling off, so it scrolls with the page, and shows the rlPushSites
     * container.
     */
    private fun setUpSitesRecyclerView() {

        rvSitePush = findViewById<RecyclerView>(R.id.lvSitesPreferences)

        MyChaynsPushManager.getINSTANCE().myChaynsPushDatas?.let { data ->
            if (rvSitePush != null) {
                val adapter = SitesPushPreferenceAdapter(data)
                rvSitePush?.layoutManager = LinearLayoutManager(this)
                rvSitePush?.adapter = adapter
                rvSitePush?.setHasFixedSize(true)
                rvSitePush?.isNestedScrollingEnabled = false

                findViewById<RelativeLayout>(R.id.rlPushSites)?.apply {
                    visibility = RelativeLayout.VISIBLE
                }
            }
        }
    }

    /**
     * Left swipes only and no dragging, since onMove always returns false. A swiped row is removed
     * through the site adapter, whose PushChanges callback reaches onRemoveSitePushSettings.
     */
    private fun setUpItemTouchHelper() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            private var background: Drawable? = null
            private var xMark: Drawable? = null
            private var xMarkMargin: Int = 0
            private var initiated: Boolean = false


            // Builds the drawables on the first draw: a red background and the delete icon tinted
            // white, plus the margin between the icon and the right edge.
            private fun init() {
                background = ColorDrawable(Color.RED)
                xMark =
                    ContextCompat.getDrawable(this@NewPushPreferenceActivity, R.drawable.chayns_site_push_delete_icon)
                xMark?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                xMarkMargin = resources.getDimension(R.dimen.chayns_push_swipe_gesture_icon_margin).toInt()
                initiated = true
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                val swipedPosition = viewHolder.adapterPosition
                val adapter = rvSitePush?.adapter as SitesPushPreferenceAdapter?

                adapter?.remove(swipedPosition)
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                val itemView = viewHolder.itemView
                // Views without an adapter position, such as rows already being removed, get no
                // swipe background.
                if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }

                if (!initiated) {
                    init()
                }

                // The red area runs from the right edge back by the swipe distance. Example: right
                // = 1080 and dX = -200 give a rect from 880 to 1080.
                background?.setBounds(
                    itemView.right + dX.toInt(),
                    itemView.top,
                    itemView.right,
                    itemView.bottom
                )
                background?.draw(c)

                // Places the icon at the right margin, centered vertically, as a square whose side
                // is the intrinsic width. Example: item height 120 and width 48 give a top offset
                // of 36.
                xMark?.apply {
                    val itemHeight = itemView.bottom - itemView.top
                    val intrinsicWidth = intrinsicWidth
                    val intrinsicHeight = intrinsicWidth
                    val xMarkLeft = itemView.right - xMarkMargin - intrinsicWidth
                    val xMarkRight = itemView.right - xMarkMargin
                    val xMarkTop = itemView.top + ((itemHeight - intrinsicHeight) / 2)
                    val xMarkBottom = xMarkTop + intrinsicHeight
                    setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom)
                    draw(c)
                }

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(rvSitePush)
    }

    /**
     * While the item animator runs, fills the gap left by a removed row with red, between views
     * sliding down and views sliding up. It requires a layout manager, which the non-null
     * assertions below expect.
     */
    private fun setUpAnimationDecoratorHelper() {
        rvSitePush?.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private var background: Drawable? = null
            private var initiated: Boolean = false

            private fun init() {
                background = ColorDrawable(Color.RED)
                initiated = true
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                if (!initiated) {
                    init()
                }

                // only if animation is in progress
                if (parent.itemAnimator?.isRunning == true) {
                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    var lastViewComingDown: View? = null
                    var firstViewComingUp: View? = null

                    // this is fixed
                    val left = 0
                    val right = parent.width

                    // this we need to find out
                    var top = 0
                    var bottom = 0
                    val childCount = parent.layoutManager!!.childCount
                    for (i in 0 until childCount) {
                        val child = parent.layoutManager!!.getChildAt(i)
                        if (child!!.translationY < 0) {
                            // view is coming down
                            lastViewComingDown = child
                        } else if (child.translationY > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child
                            }
                        }
                    }

                    // Example: the last view coming down has bottom 400 and translationY -120, so
                    // top = 280; the first view coming up has top 520 and translationY 120, so
                    // bottom = 640. The red rect spans 280 to 640.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.bottom + lastViewComingDown.translationY.toInt()
                        bottom = firstViewComingUp.top + firstViewComingUp.translationY.toInt()
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.bottom + lastViewComingDown.translationY.toInt()
                        bottom = lastViewComingDown.bottom
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.top
                        bottom = firstViewComingUp.top + firstViewComingUp.translationY.toInt()
                    }

                    background?.setBounds(left, top, right, bottom)
                    background?.draw(c)
                }

                super.onDraw(c, parent, state)
            }
        })
    }

    /**
     * Site adapter callbacks pass straight to MyChaynsPushManager keyed by locationId; onStop
     * later saves and sends the adapter's data.
     */
    override fun onRemoveSitePushSettings(locationId: Int) = MyChaynsPushManager.getINSTANCE().removeMyChaynsPushData(locationId)

    override fun onUpdateSitePushSettings(locationId: Int, enabled: Boolean) =  MyChaynsPushManager
            .getINSTANCE()
            .updateMyChaynsPushData(locationId, enabled)

    /**
     * Measures every row with no size limit, adds the heights plus one divider between each pair
     * of rows, and sets that as the list height so the list shows all rows without scrolling
     * itself. Example: three rows of 100 with a divider of 2 give 304.
     */
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        val listAdapter = listView.adapter

        var totalHeight = 0
        val desiredWidth =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val size = listAdapter.count

        for (i in 0 until size) {
            val listItem = listAdapter.getView(i, null, listView)
            listItem.measure(desiredWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            totalHeight += listItem.measuredHeight
        }

        val params = listView.layoutParams
        params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1)
        listView.layoutParams = params
        listView.requestLayout()
    }

    /**
     * Values used in the dialog list and matched again in the dialog callback, so they must stay
     * distinct.
     */
    object NotificationModes {
        const val DISPLAY = 0
        const val SOUND = 1
        const val VIBRATION = 2
    }

    /**
     * Readable from anywhere but settable only inside the class, in onCreate and onDestroy.
     */
    companion object {
        @JvmStatic
        var instance: NewPushPreferenceActivity? = null
            private set
    }
}
