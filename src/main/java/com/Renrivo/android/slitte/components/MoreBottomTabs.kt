/*
 * Shows a full-screen overlay of extra navigation tabs: a dimmed filler layer covers the
 * container, and a bottom-aligned ListView of tabs sits above the bottom navigation bar. The
 * constructor builds both children and wires item clicks, which route by tab id to the settings
 * screen, the QR scanner, a site view, the side drawer or a normal tab selection. It then adds
 * itself, hidden, to the given container. show() and hide() run the slide and fade animations
 * prepared in setAnimations(), and the listeners of those animations finish the state changes. The
 * adapter reads the shared colour fields each time it inflates a row, so setBackgroundColor
 * updates them and triggers a rebind. Row 0 is always rendered as a profile header, and user
 * images are decoded with power-of-two subsampling.
 */
package com.Renrivo.android.slitte.components

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

class MoreBottomTabs : RelativeLayout {
    /**
     * Context from the three-argument constructor, read by setDefaultBackgroundColor and
     * setAnimations; it stays null when the inflation constructor is used.
     */
    var mContext: Context? = null
    var listviewMoreTabs: ListView? = null
    var mAdapter: MoreTabsArrayAdapter? = null
    var moreTabsList: ArrayList<Tab>? = null
    var fillerLayout: LinearLayout? = null
    var mainContainer: ViewGroup? = null
    /**
     * Makes show() set INVISIBLE and a z of 100 only on the first show after construction or after
     * onResume().
     */
    var mWasShown = false
    var listviewInAnimation: Animation? = null
    var fillerLayoutInAnimation: Animation? = null
    var listviewOutAnimation: Animation? = null
    var fillerLayoutOutAnimation: Animation? = null

    /**
     * Colours the adapter applies to each row when it inflates it. They start as the light-mode
     * values set in the constructor, and only setBackgroundColor replaces them.
     */
    var textColor = 0
    var iconColor = 0
    var layoutBackgroundColor = 0
    var nameBackgroundColor = 0

    /**
     * Only calls super, so the list, adapter, animations and container stay null; the other
     * members dereference them with !!, so they expect an instance built with the three-argument
     * constructor.
     */
    protected constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * The context must be an Activity, because the click handler and the adapter both cast it. A
     * null container leaves the overlay unattached, and show() needs a non-null mainContainer.
     */
    constructor(
        context: Context,
        container: ViewGroup?,
        moreTabsList: ArrayList<Tab>
    ) : super(context) {
        mContext = context
        mainContainer = container
        textColor = ContextCompat.getColor(context, R.color.more_bottom_text_color_light_mode)
        iconColor = ContextCompat.getColor(
            context,
            R.color.custom_bootom_nav_bar_inactive_light_mode
        )
        layoutBackgroundColor =
            ContextCompat.getColor(context, R.color.more_bottom_background_color_light_mode)
        nameBackgroundColor =
            ContextCompat.getColor(context, R.color.more_bottom_background_name_color_light_mode)

        this.moreTabsList = moreTabsList
        // MATCH_PARENT in both directions lets the filler layer cover the whole container.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        listviewMoreTabs = ListView(context)
        // The adapter gets the same list reference as moreTabsList. updateTabsList later swaps
        // only the adapter's list, while findTab and findTabIndex keep searching moreTabsList.
        mAdapter =
            MoreTabsArrayAdapter(mContext!!, R.layout.extra_tab_layout, moreTabsList)
        listviewMoreTabs!!.adapter = mAdapter
        listviewMoreTabs!!.divider = null
        // Runs after the list view and adapter exist, because setBackgroundColor returns early
        // without the list and may call notifyDataSetChanged on mAdapter. In light mode the target
        // colours equal the ones just set above, so no rebind happens. In dark mode they differ,
        // so the fields are replaced and the rows restyled.
        setDefaultBackgroundColor()
        // Every branch first starts the hide animation, then the handler routes on the clicked
        // tab's tappID.
        listviewMoreTabs!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                hide()
                val item = parent.getItemAtPosition(position) as Tab
                val tappId = item.tappID
                // The settings id comes from a resource integer rather than a literal, unlike the
                // two negative ids below.
                val settingsTappID: Int =
                    context.resources.getInteger(R.integer.settings_tappid)
                if (tappId == settingsTappID) {
                    // The overlay is closed through the activity before the preference screen
                    // starts. The cast to Activity is needed for overridePendingTransition, which
                    // slides the new screen in from the right.
                    if (SlitteActivity.instance != null) {
                        SlitteActivity.instance!!.hideMoreTabsView()
                    }
                    context.startActivity(
                        Intent(
                            SlitteActivity.instance,
                            SlittePreferenceActivity::class.java
                        )
                    )
                    (context as Activity).overridePendingTransition(
                        R.anim.slide_in_from_right,
                        R.anim.no_anim
                    )
                    // Returns so the settings tab never produces a tab selection event.
                    return@OnItemClickListener
                } else if (tappId == -601) {
                    // Tab id -601 opens the sliding QR scanner and raises no selection event.
                    SlitteActivity.instance!!.openSlidingQRScanner()
                } else if (tappId == -602) {
                    // Tab id -602 builds this Bundle of flags, title, colour mode and site id, and
                    // passes it to the site view that is created below.
                    val intent = Bundle()
                    intent.putString("INTENT_EXTRA_TITLE", null)
                    intent.putBoolean("INTENT_NOPUSHNOTIFICATION", true)
                    intent.putBoolean("INTENT_LOGIN", true)
                    intent.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
                    intent.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false)
                    intent.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
                    intent.putString("INTENT_COLOR_MODE", "1")
                    intent.putString("INTENT_SITEID", "77892-13928")
                    intent.putString(
                        "INTENT_EXTRA_URL_EXTERN",
                        "https://chayns.net/" + "77892-13928"
                    )
                    val instance = SlitteActivity.instance
                    // Switches to the first tab first when another tab is current, so the site
                    // view opens over the first tab.
                    if (TabManager.INSTANCE.currentTappId != SlitteApp.getFirstTappId()) {
                        instance!!.selectFirstTapp()
                    }
                    // The flag is set and the scanner closed before the view is created, so both
                    // are in place by the time the posted creation runs.
                    instance!!.chaynsSiteViewCreated = true
                    instance.closeSlidingQRScanner(true)
                    // A zero delay still queues the creation as a new main-looper message, so it
                    // runs after this click handler has returned rather than inside it.
                    Handler(Looper.getMainLooper()).postDelayed({
                        SlitteActivity.instance!!.createChaynsSiteView(
                            intent
                        )
                    }, 0)
                } else {
                    var extendedTabPressed =
                        false
                    // The extended-menu tab from PageManager opens the drawer at the END edge
                    // instead of being selected; when no extended tab exists, this branch never
                    // matches.
                    val extendedTab: Tab? = PageManager.getInstance().getExtendedMenuTab()
                    if (extendedTab != null && tappId == extendedTab.tappID) {
                        extendedTabPressed = true
                    }
                    if (extendedTabPressed) {
                        if (SlitteActivity.instance != null) {
                            if (SlitteActivity.instance!!.drawerLayout != null) {
                                SlitteActivity.instance!!.drawerLayout!!
                                    .openDrawer(Gravity.END)
                            }
                        }
                        return@OnItemClickListener
                    }
                    // Any other id is forwarded as a TAPPID selection event, with the three
                    // boolean flags all false.
                    SlitteActivity.instance!!.onSelectTabEvent(
                        OnSelectTapEvent(
                            item.tappID,
                            null,
                            OnSelectTapEvent.TapEventType.TAPPID,
                            false,
                            false,
                            false
                        )
                    )
                }
            }
        var listContainer = LinearLayout(context)
        listContainer.orientation = LinearLayout.VERTICAL
        var paramsListContainer =
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        paramsListContainer.weight = 1.0f
        paramsListContainer.topMargin =
            context.resources.getDimension(R.dimen.moretabs_listview_top_margin).toInt()
        paramsListContainer.gravity = Gravity.BOTTOM

        listContainer.layoutParams = paramsListContainer
        listContainer.addView(listviewMoreTabs)
        // Bottom-aligned, with a bottom margin of the navigation bar height, so the list ends just
        // above the bottom navigation bar and grows upward with its content.
        var paramsListView = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        paramsListView.addRule(ALIGN_PARENT_BOTTOM)
        paramsListView.bottomMargin =
            context.resources.getDimension(R.dimen.bottom_navigation_height).toInt()

        var paramsFillLayout = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // Tapping anywhere on the dimmed layer outside the list closes the overlay through the
        // activity.
        fillerLayout = LinearLayout(context)
        fillerLayout!!.setBackgroundColor(Color.parseColor("#BB000000"))

        fillerLayout!!.setOnClickListener {
            SlitteActivity.instance!!.hideMoreTabsView()
        }
        // The filler starts almost transparent, and the in-animation's end listener raises it to
        // full alpha.
        fillerLayout?.alpha = 0.1f
        // The filler is added first, so the list is drawn above it and receives touches over its
        // own area.
        addView(fillerLayout, paramsFillLayout)
        addView(listContainer, paramsListView)


        setAnimations()
        // Starts GONE; only show() makes the overlay visible.
        this.visibility = GONE
        if (container != null) {
            container.addView(this)
        }
    }

    /**
     * Linear search that returns the first tab with a matching tappID, or null. moreTabsList must
     * be non-null here.
     */
    fun findTab(tabId: Int): Tab? {
        for (tab in moreTabsList!!) {
            if (tab.tappID == tabId) {
                return tab
            }
        }
        return null
    }



    /**
     * Returns the zero-based position of the first match, or null when the list is null or has no
     * match. For example, ids [5, 9] with tabId 9 give 1.
     */
    fun findTabIndex(tabId: Int): Int? {
        var index = 0
        if (moreTabsList != null) {
            for (tab in moreTabsList!!) {
                if (tab.tappID == tabId) {
                    return index
                }
                index++
            }
        }
        return null
    }

    /**
     * Dark colours are chosen when the activity's location colour mode is DARK or the app reports
     * dark mode; otherwise light colours are used. The background colour is also passed as the
     * animation start colour.
     */
    private fun setDefaultBackgroundColor() {

        val isDarkModeLocation =
            SlitteActivity.instance != null && SlitteActivity.instance!!.locationColorMode == ColorManager.MODE.DARK
        if (isDarkModeLocation || SlitteApp.isDarkModeOn(mContext)) {
            setBackgroundColor(
                ContextCompat.getColor(mContext!!, R.color.more_bottom_background_color_dark_mode),
                ContextCompat.getColor(mContext!!, R.color.more_bottom_text_color_dark_mode),
                ContextCompat.getColor(mContext!!, R.color.more_bottom_background_color_dark_mode),
                ContextCompat.getColor(
                    mContext!!,
                    R.color.more_bottom_background_name_color_dark_mode
                ),
                ContextCompat.getColor(
                    mContext!!,
                    R.color.custom_bootom_nav_bar_inactive_dark_mode
                )
            )
        } else {
            setBackgroundColor(
                ContextCompat.getColor(mContext!!, R.color.more_bottom_background_color_light_mode),
                ContextCompat.getColor(mContext!!, R.color.more_bottom_text_color_light_mode),
                ContextCompat.getColor(mContext!!, R.color.more_bottom_background_color_light_mode),
                ContextCompat.getColor(
                    mContext!!,
                    R.color.more_bottom_background_name_color_light_mode
                ),
                ContextCompat.getColor(
                    mContext!!,
                    R.color.custom_bootom_nav_bar_inactive_light_mode
                )
            )
        }
    }

    /**
     * Animates the list background from its current colour to layoutBackgroundColor over
     * navigation_animation_duration, and stores the new row colours for the adapter.
     */
    fun setBackgroundColor(
        layoutBackgroundColor: Int,
        moreBottomTextColor: Int,
        startColor: Int,
        nameColor: Int,
        pIconColor: Int
    ) {
        if (listviewMoreTabs == null) {
            return
        }
        // A background equal to the text colour would make the text unreadable, so the defaults
        // for the current mode are used instead.
        if (layoutBackgroundColor == moreBottomTextColor) {
            setDefaultBackgroundColor()
            return
        }

        var currentColor: Int? = null
        // Starts from the list's current ColorDrawable colour. On the first call the list has no
        // colour background yet, so startColor is used.
        if (listviewMoreTabs!!.background is ColorDrawable) {
            currentColor = (listviewMoreTabs!!.background as ColorDrawable).color
        } else {
            currentColor = startColor
        }
        val colorAnim = ValueAnimator.ofObject(
            ArgbEvaluator(), currentColor,
            layoutBackgroundColor
        )
        colorAnim.duration =
            resources.getInteger(R.integer.navigation_animation_duration).toLong()
        colorAnim.addUpdateListener { animator ->
            listviewMoreTabs!!.setBackgroundColor(
                animator.animatedValue as Int
            )
        }
        val handler = Handler(Looper.getMainLooper())
        // Posted to the main looper so the animator starts on the main thread.
        handler.post { colorAnim.start() }
        // Rows are rebound only when at least one stored colour changed. An unchanged call only
        // replays the background animation.
        if (textColor != moreBottomTextColor || this.layoutBackgroundColor != layoutBackgroundColor || nameBackgroundColor != nameColor || iconColor != pIconColor) {
            textColor = moreBottomTextColor
            iconColor = pIconColor
            this.layoutBackgroundColor = layoutBackgroundColor
            nameBackgroundColor = nameColor
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Replaces only the adapter's list; moreTabsList, which findTab and findTabIndex use, keeps
     * the old list.
     */
    fun updateTabsList(nextTabsList: ArrayList<Tab>) {
        mAdapter!!.setTabsList(nextTabsList)
        mAdapter!!.notifyDataSetChanged()
    }

    fun updateUserImage() {
        // Child 0 is the first visible row, not necessarily the header. When the list is scrolled,
        // that row has no profileImage view, so the method returns without changes.
        var firstView = listviewMoreTabs!!.getChildAt(0) ?: return
        var userImage : CircleImageView = firstView.findViewById(R.id.profileImage) ?: return
        val pathTmp = FileManager.getImagePath(
                SlitteApp.appContext,
                FileManager.eImageTypes.chaynsUserImage,
                "userimage.jpg"
        )
        // When the image file is missing, the header keeps whatever image it already shows.
        if (FileManager.existsFile(pathTmp)) {
            val file = File(pathTmp)
            val photo = decodeSampledBitmap(file.absolutePath, SlitteApp.appContext!!.resources.getDimension(R.dimen.user_image_height).toInt(), SlitteApp.appContext!!.resources.getDimension(R.dimen.user_image_height).toInt())
            userImage.setImageBitmap(photo)
        }

    }

    /**
     * The list passed to super must be non-null. getCount and getItem read the adapter's own
     * tabsList, so setTabsList takes effect without touching the super class's copy.
     */
    inner class MoreTabsArrayAdapter(
        mContext: Context,
        private val ilayout: Int,
        tabsList: ArrayList<Tab>?
    ) : ArrayAdapter<Tab>(
        mContext,
        ilayout, tabsList!!
    ) {
        private var tabsList: ArrayList<Tab>? = tabsList
        private val mContext: Activity

        init {
            // The cast supplies layoutInflater; a context that is not an Activity throws here.
            this.mContext = mContext as Activity
        }

        fun setTabsList(nextTabsList: ArrayList<Tab>) {
            tabsList = nextTabsList
        }

        override fun getCount(): Int {
            return tabsList?.size ?: 0
        }

        override fun getItem(position: Int): Tab? {
            // The click listener gets the tab through this method via getItemAtPosition.
            return tabsList?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * convertView is ignored, so every call inflates a fresh row. Position 0 always gets the
         * profile header layout, and every other position gets ilayout.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val layoutInflater = mContext.layoutInflater
            if (position == 0) {
                convertView = layoutInflater.inflate(R.layout.extra_tab_first_layout, mainContainer, false)
                convertView!!.setBackgroundColor(nameBackgroundColor)
                val viewHolder = FirstViewHolder()
                viewHolder.ciUserProfile = convertView!!.findViewById(R.id.profileImage)
                viewHolder.llUserProfileImage = convertView!!.findViewById(R.id.llUserProfileImage)

                val pathTmp = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsUserImage,
                            "userimage.jpg")
                // With a stored user image, the image is decoded to user_image_height on both
                // sides and its container shown. Otherwise the icon of tab 0 is drawn into the
                // profile image view and llUserProfileImage is set GONE.
                if (FileManager.existsFile(pathTmp)) {
                    val file = File(pathTmp!!)
                    if (file.exists()) {
                        val bitmap = decodeSampledBitmap(file.absolutePath, SlitteApp.appContext!!.resources.getDimension(R.dimen.user_image_height).toInt(), SlitteApp.appContext!!.resources.getDimension(R.dimen.user_image_height).toInt())
                        if (viewHolder.ciUserProfile != null) {
                            viewHolder.ciUserProfile!!.setImageBitmap(bitmap)
                        }
                        if (viewHolder.llUserProfileImage != null) {
                            viewHolder.llUserProfileImage!!.setVisibility(View.VISIBLE)
                        }
                    }
                } else {
                    var rawImageData: Bitmap? = null
                    var mainActivity : SlitteActivity?
                    var faIconStyle: Iconify.FAIconStyle? = null
                    // The icon style is mapped only when position 0 exists in the list and the tab
                    // has a style.
                    if (position < tabsList!!.size) {
                        if (tabsList!![position].iconStyle != null) {
                            faIconStyle = Iconify.FAIconStyle.fromInt(tabsList!![position].iconStyle!!)
                        }
                    }
                    // also stores the activity in mainActivity while testing it for null. Without
                    // an activity, rawImageData stays null and the image view is cleared.
                    if (SlitteActivity.instance.also { mainActivity = it } != null) {
                        if (tabsList != null && tabsList!!.size > position) {
                            if (tabsList!![position] != null) {
                                rawImageData =
                                    mainActivity!!.iconAsBitmap(
                                        tabsList!![position].icon,
                                        false,
                                        false,
                                        faIconStyle
                                    )
                            }
                        }
                    }
                    viewHolder.ciUserProfile?.setImageBitmap(rawImageData)
                    viewHolder.llUserProfileImage?.setVisibility(View.GONE)
                }


                viewHolder.tvUserName = convertView!!.findViewById(R.id.tvUserName)
                val firstName = LoginManager.getInstance().getCurrentFirstName()
                val lastName = LoginManager.getInstance().getCurrentLastName()
                // Builds the name as first name, a space, then last name. For example, first "Ann"
                // with an empty last name gives "Ann " with a trailing space. When both are empty,
                // the current person id is shown instead.
                var userName: String? = ""
                if (!TextUtils.isEmpty(firstName)) {
                    userName = firstName +" "
                }
                if (!TextUtils.isEmpty(lastName)) {
                    userName += lastName
                }
                if (TextUtils.isEmpty(userName)) {
                    userName = LoginManager.getInstance().getCurrentPersonId()
                }
                if (viewHolder.tvUserName != null) {
                    viewHolder.tvUserName!!.text = userName
                }
                if (viewHolder.tvUserName != null) {
                    viewHolder.tvUserName!!.setTextColor(textColor)
                }

                // getView never reads this tag back, because it does not reuse convertView.
                convertView.tag = viewHolder
            } else {
                val holder: ViewHolder
                convertView = layoutInflater.inflate(ilayout, mainContainer, false)
                holder =
                    ViewHolder()
                // Any exception while binding is printed, and the partly bound row is still
                // returned.
                try {
                    holder.tvTab = convertView!!.findViewById<View>(R.id.tapp_text) as TextView
                    if (holder.tvTab != null) {
                        holder.tvTab!!.setTextColor(textColor)
                    }

                    val currentTab = tabsList!![position]

                    val calendarTappId =
                        context.resources.getInteger(R.integer.calendar_tappid)
                    val extendedTab = PageManager.getInstance().getExtendedMenuTab()
                    val extendedTabId = extendedTab?.tappID

                    val menuName = currentTab.menuName
                    if (holder.tvTab != null) {
                        holder.tvTab!!.text = menuName
                    }

                    holder.ivTab = convertView!!.findViewById(R.id.tapp_icon)
                    holder.tvBadge = convertView!!.findViewById(R.id.badge)
                    holder.rlBadgeContainer =
                        convertView!!.findViewById(R.id.rlBadge)
                    // show the badge only when the tab has a suffix text
                    if (currentTab.suffix != null && currentTab.suffix.text != null && !TextUtils.isEmpty(
                            currentTab.suffix.text.value
                        )
                    ) {
                        if (holder.tvBadge != null) {
                            holder.tvBadge!!.text = currentTab.suffix.text.value.toString()
                        }
                        if (holder.tvBadge != null) {
                            holder.tvBadge!!.visibility = VISIBLE
                        }
                        // Non-digit badge text gets 8 px horizontal padding, for example "ab";
                        // pure digits such as "12" keep the padding from the layout.
                        if (!TextUtils.isDigitsOnly(currentTab.suffix.text.value.toString())) {
                            if (holder.tvBadge != null) {
                                holder.tvBadge!!.setPadding(8, 0,8, 0)
                            }
                        }
                        if (holder.rlBadgeContainer != null) {
                            holder.rlBadgeContainer!!.visibility = VISIBLE
                        }
                    } else {
                        if (holder.tvBadge != null) {
                            holder.tvBadge!!.visibility = INVISIBLE
                        }
                        if (holder.rlBadgeContainer != null) {
                            holder.rlBadgeContainer!!
                                .visibility = INVISIBLE
                        }
                    }
                    var rawImageData: Bitmap? = null
                    var mainActivity: SlitteActivity? = null
                    var faIconStyle: Iconify.FAIconStyle? = null
                    if (tabsList!![position].iconStyle != null) {
                        faIconStyle = Iconify.FAIconStyle.fromInt(tabsList!![position].iconStyle!!)
                    }
                    // Without an activity, rawImageData stays null and the row gets a
                    // BitmapDrawable with no bitmap.
                    if (SlitteActivity.instance.also { mainActivity = it } != null) {
                        rawImageData =
                            mainActivity!!.iconAsBitmap(
                                tabsList!![position].icon,
                                false,
                                false,
                                faIconStyle
                            )
                    }
                    // The drawable is mutated first so the colour filter stays on this drawable
                    // only. Every row icon gets the current iconColor.
                    val d: Drawable = BitmapDrawable(resources, rawImageData)
                    d.mutate()
                    d.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
                    if (holder.ivTab != null) {
                        holder.ivTab!!.setImageDrawable(d)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                convertView.tag = holder
            }
            return convertView!!
        }

        /**
         * Views of the header row, filled by getView for position 0.
         */
        inner class FirstViewHolder {
            var ciUserProfile: CircleImageView? = null
            var llUserProfileImage: LinearLayout? = null
            var tvUserName: TextView? = null
        }

        /**
         * Views of an ordinary tab row, filled by getView for every position after 0.
         */
        inner class ViewHolder {
            var tvTab: TextView? = null
            var ivTab: ImageView? = null
            var tvBadge: TextView? = null
            var rlBadgeContainer: RelativeLayout? = null
        }
    }

    /**
     * Resets mWasShown so the next show() applies INVISIBLE and the raised z again.
     */
    fun onResume() {
        mWasShown = false
    }

    /**
     * Raises the overlay to the front, marks the bottom navigation's "more" item as selected on
     * the activity, then on the next frame makes it visible and starts the animations.
     */
    fun show() {
        if (!mWasShown) {
            visibility = INVISIBLE
            z = 100f
            mWasShown = true
        }
        mainContainer!!.bringChildToFront(this)
        if (SlitteActivity.instance != null && SlitteActivity.instance!!.getCustomBottomNavigationView() != null && SlitteActivity.instance!!.getCustomBottomNavigationView()!!
                .moreItem != null
        ) {
            SlitteActivity.instance!!.selectedTabPosition =
                SlitteActivity.instance!!.getCustomBottomNavigationView()!!.moreItem!!.index
        }
        // Posting lets the INVISIBLE state and the raised z apply first, before the view turns
        // visible and animates.
        post(Runnable {
            visibility = VISIBLE
            listviewMoreTabs!!.startAnimation(listviewInAnimation)
            // The fade starts after 200 ms, the duration setAnimations gives the list slide, so
            // the filler fades in after the list has finished sliding up.
            Handler(Looper.getMainLooper()).postDelayed({
                fillerLayout!!.startAnimation(
                    fillerLayoutInAnimation
                )
            }, 200)
        })
    }

    /**
     * Starts both out animations together. The list's out animation sets the whole overlay to GONE
     * when it ends.
     */
    fun hide() {
        listviewMoreTabs!!.startAnimation(listviewOutAnimation)
        fillerLayout!!.startAnimation(fillerLayoutOutAnimation)
    }

    /**
     * Decodes in two passes: first only the image bounds, then the pixels at the power-of-two
     * sample size calculateInSampleSize picks for reqWidth by reqHeight.
     */
    private fun decodeSampledBitmap(
        _fileName: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, no bitmap is returned; only outWidth and outHeight are
        // filled. When the bounds cannot be read, the reported sizes are not larger than the
        // request, so the sample size stays 1.
        BitmapFactory.decodeFile(_fileName, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        var bitmap: Bitmap? = null
        try {
            bitmap = BitmapFactory.decodeFile(_fileName, options)
        } catch (e: OutOfMemoryError) {
            // retry with a fixed sample size when memory runs out
            try {
                val ops = BitmapFactory.Options()
                // The retry uses fresh options with a fixed sample size of 2, whatever size was
                // computed. It catches only Exception, so a second OutOfMemoryError is not caught
                // here.
                ops.inSampleSize = 2
                bitmap = BitmapFactory.decodeFile(_fileName, ops)
            } catch (e1: Exception) {
                e1.printStackTrace()
                bitmap = null
            }
        }
        return bitmap
    }

    /**
     * Doubles the sample size while both halved sides, divided by it, still exceed the request.
     * For a 1000x800 image and a 120x120 request, the halves are 500x400; 1 becomes 2, 2 becomes
     * 4, then 125 > 120 but 100 is not, so 4 is returned and the image decodes at about 250x200.
     * Images already within the request return 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1

        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Loads the four animations, gives each a 200 ms duration with no start offset, attaches the
     * end listeners that finish hide and show, and sets decelerating interpolators for entry and
     * accelerating ones for exit.
     */
    private fun setAnimations() {
        listviewInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom)
        fillerLayoutInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
        listviewOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_bottom)
        fillerLayoutOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)
        if (listviewInAnimation != null) {
            listviewInAnimation!!.startOffset = 0
            listviewInAnimation!!.duration = 200
        }
        if (fillerLayoutInAnimation != null) {
            fillerLayoutInAnimation!!.startOffset = 0
            fillerLayoutInAnimation!!.duration = 200
        }
        if (listviewOutAnimation != null) {
            listviewOutAnimation!!.startOffset = 0
            listviewOutAnimation!!.duration = 200
        }
        if (fillerLayoutOutAnimation != null) {
            fillerLayoutOutAnimation!!.startOffset = 0
            fillerLayoutOutAnimation!!.duration = 200
        }
        listviewOutAnimation?.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                            // Only the list's out animation hides the view, so the overlay becomes
                            // GONE once the list has slid out.
                            this@MoreBottomTabs.visibility = GONE
                        }
            })
        listviewInAnimation?.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                            // Once the list has slid in, a sliding panel that is not COLLAPSED is
                            // closed, and the filler is raised from its starting alpha of 0.1 to
                            // full opacity.
                            if (SlitteActivity.instance != null && SlitteActivity.instance!!.getSlidingUpPanelLayout() != null && SlitteActivity.instance!!.getSlidingUpPanelLayout()!!.currentSlidingState !== SlidingUpPanelLayout.SlidingState.COLLAPSED) {
                                SlitteActivity.instance!!.getSlidingUpPanelLayout()!!.closeSlidingPanel()
                            }
                            if (fillerLayout != null) {
                                fillerLayout!!.alpha = 1f
                            }
                        }
            })

        // Exit animations accelerate away and entry animations decelerate into place.
        fillerLayoutOutAnimation?.interpolator = AccelerateInterpolator()
        fillerLayoutInAnimation?.interpolator = DecelerateInterpolator()
        listviewOutAnimation?.interpolator = AccelerateInterpolator()
        listviewInAnimation?.interpolator = DecelerateInterpolator()
    }
}
