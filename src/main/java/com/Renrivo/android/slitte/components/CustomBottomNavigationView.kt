/*
 * Builds a bottom navigation bar by inflating R.layout.layout_bnv and filling its otherTabs grid
 * with one menu item per tab that is not hidden from the menu, plus an extra "more" item when
 * there are more tabs than slots. The second constructor stores the tabs, sizes the grid and
 * builds the click callback, then setBottomTabs creates the items and picks the first selection.
 * The chosen item is held as currentTabIndex, a position in menuItems, and refreshSelection copies
 * it onto each item's isSelected flag. The XML constructor only inflates the layout, so bottomTabs
 * and menuItems stay null and any method using menuItems!! throws.
 */
package com.Renrivo.android.slitte.components

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.util.TextStrings
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class CustomBottomNavigationView : LinearLayout {

    private val TAG = CustomBottomNavigationView::class.java.name
    var bottomTabs: ArrayList<Tab>? = null
        private set
    var menuItems: ArrayList<CustomBottomNavigationMenuItem>? = null
        private set
    /**
     * Position in menuItems of the selected item; -1 means nothing is selected.
     */
    var currentTabIndex: Int = -1
        private set
    /**
     * Ends up as the loop index of the last tab added, so the more item gets that index plus one.
     */
    private var moreItemPos: Int = 4
    /**
     * A single callback, built from mainMenu and this view, is shared by every menu item.
     */
    private var clickCallback: Function1<Int, Unit>? = null
    /**
     * Read only while setBottomTabs builds the items, so changing it later does not add or remove
     * the more item.
     */
    var isShowMore: Boolean = true
    private lateinit var glOtherTabs: GridLayout
    private var mainMenu: Boolean = false
    private var startWithSmartClient: Boolean = false

    constructor(_context: Context, attrs: AttributeSet?) : super(_context, attrs) {
        val li = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = li.inflate(R.layout.layout_bnv, null)
        this.addView(
            view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )

        glOtherTabs = view.findViewById(R.id.otherTabs);
    }

    constructor(
        context: Context,
        tabs: ArrayList<Tab>?,
        showMore: Boolean,
        mainMenu: Boolean,
        startWithSmartClient: Boolean
    ) : super(context) {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = li.inflate(R.layout.layout_bnv, null)
        this.addView(
            view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        this.bottomTabs = tabs

        glOtherTabs = view.findViewById(R.id.otherTabs);


        // One column per tab up to the app maximum, e.g. a maximum of 5 with 3 tabs gives 3
        // columns; bottomTabs!! throws if tabs is null.
        glOtherTabs.columnCount = Math.min(SlitteApp.getMaxNumberOfItems(), bottomTabs!!.size)
        menuItems = ArrayList()
        this.clickCallback = CustomBottomNavigationViewCallback(mainMenu, this)
        this.isShowMore = showMore

        this.mainMenu = mainMenu
        this.startWithSmartClient = startWithSmartClient
        // Must run last, because it needs the grid, menuItems, the callback and the flags set
        // above.
        setBottomTabs()
    }

    private fun setBottomTabs() {
        if (bottomTabs != null) {
            if (bottomTabs!!.size > 0) {
                var numOfMenuElement: Int = SlitteApp.getMaxNumberOfItems();
                var isShowSeperateMoreButton = false;

                //Check if we need to show more button (real more)
                if (bottomTabs!!.size > SlitteApp.getMaxNumberOfItems()) {
                    // Example with a maximum of 5 and 7 tabs: showMore gives 4 tab items plus the
                    // more item, and no showMore gives 5 tab items and no more item.
                    if (isShowMore) {
                        //Reserve one slot for the more button
                        numOfMenuElement = SlitteApp.getMaxNumberOfItems() - 1
                    } else {
                        //Keep max number of items
                        numOfMenuElement = SlitteApp.getMaxNumberOfItems()
                    }

                    //More tabs than slots
                    isShowSeperateMoreButton = true;
                }

                //Min to set menu item count
                var menuItemCount = Math.min(numOfMenuElement, bottomTabs!!.size);

                try {
                    //add menu items
                    for (i in 0 until menuItemCount) {
                        var tab = bottomTabs!![i];

                        // Hidden tabs are skipped, so a position in menuItems can differ from the
                        // tab's position in bottomTabs and from the index i given to the item.
                        if (!tab.isHideFromMenu) {
                            val menuItem = CustomBottomNavigationMenuItem(
                                this.context,
                                tab,
                                !tab.isShowText,
                                this.clickCallback,
                                i,
                                false,
                                startWithSmartClient = startWithSmartClient,
                                mainMenu = mainMenu
                            )
                            val rowSpec: GridLayout.Spec =
                                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 0.1f)
                            val columnSpec: GridLayout.Spec =
                                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)
                            // Zero width and height with FILL let GridLayout share out the space
                            // by weight, and the equal column weight of 1 makes the columns
                            // equally wide.
                            val buttonLayoutSize = GridLayout.LayoutParams(rowSpec, columnSpec)
                            buttonLayoutSize.height = 0;
                            buttonLayoutSize.width = 0;
                            if (tab.isShowTab) {
                                menuItem.visibility = View.VISIBLE
                            } else {
                                // INVISIBLE still takes up its grid cell, so the other items keep
                                // their places.
                                menuItem.visibility = View.INVISIBLE
                            }

                            glOtherTabs.addView(menuItem, buttonLayoutSize)
                            menuItems!!.add(menuItem)
                            moreItemPos = i
                        }
                    }

                    //add more menu item
                    var moreTab = Tab();
                    // The more tab is always built but only added when both the overflow flag and
                    // isShowMore are set.
                    moreTab.text = TextStrings.Tabs.more;
                    moreTab.icon = "ts-ellipsis-h";
                    if (isShowSeperateMoreButton && isShowMore) {
                        moreItemPos++;
                        val menuItem = CustomBottomNavigationMenuItem(
                            this.context,
                            moreTab,
                            false,
                            this.clickCallback,
                            moreItemPos,
                            true,
                            startWithSmartClient = startWithSmartClient
                        )
                        // The row weight here is 1 divided by the number of tabs, not the 0.1 used
                        // for normal items.
                        val rowSpec = GridLayout.spec(
                            GridLayout.UNDEFINED,
                            GridLayout.FILL,
                            1f / bottomTabs!!.size
                        )
                        val columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)
                        val buttonLayoutSize = GridLayout.LayoutParams(rowSpec, columnSpec)

                        buttonLayoutSize.height = 0
                        buttonLayoutSize.width = 0
                        glOtherTabs.addView(menuItem, buttonLayoutSize)

                        menuItems!!.add(menuItem)
                    }

                } catch (e: Exception) {
                    // A failure while building is only printed, so menuItems keeps whatever was
                    // added before it and the selection step below still runs.
                    e.printStackTrace()
                }

                // An initial selection is made only for the main menu; a current tapp id of 0
                // selects the first item.
                if (mainMenu) {
                    if (TabManager.INSTANCE.currentTappId == 0) {
                        setSelectionIndex(0);
                    } else {
                        if (SlitteActivity.getInstance() != null) {
                            // While the site view is showing, no item is highlighted and
                            // selectTapp is not called.
                            if (SlitteActivity.getInstance()!!.isChaynsSiteViewVisible) {
                                clearSelection()
                                return
                            }
                        }

                        selectTapp(TabManager.INSTANCE.currentTappId)


                    }
                }
            }
        }
    }

    fun selectTapp(tappId: Int) {
        if (menuItems != null) {
            if (menuItems!!.size > 0) {
                //try to found a exact match
                for (i in 0 until menuItems!!.size) {
                    val item = menuItems!![i]
                    if (item != null) {
                        if (item.tab != null) {
                            if (item.tab!!.tappID == tappId) {
                                setSelectionIndex(i)
                                return
                            }
                        }
                    }
                }

                //Otherwise select the more item if there are more-view tapps, else clear the selection
                if (SlitteActivity.getInstance() != null) {
                    // This runs only when no item's tab matches the id, before the more item or no
                    // item is chosen.
                    SlitteActivity.getInstance()!!.checkChaynsSiteView(tappId)
                }

                // The more item is selected by its position in menuItems. If a more item exists,
                // this returns even when that index is out of range, leaving the previous selection.
                if (SlitteApp.myChaynsMoreViewTapps().size > 0) {
                    if (moreItem != null) {
                        // moreItem comes from menuItems, so indexOf finds it and the range check
                        // below always passes.
                        val index = menuItems!!.indexOf(moreItem!!)
                        if (menuItems != null) {
                            if (index <= menuItems!!.size - 1) {
                                if (menuItems!![index] != null) {
                                    setSelectionIndex(index)
                                    return
                                }
                            }
                        }
                        return
                    }
                }

                clearSelection()
            }
        }
    }

    fun updateTabs() {

        //Call to update all except more tab
        for (i in 0 until menuItems!!.size) {
            val tab = menuItems!![i].tab
            // The more item and items without a tab are skipped; only the others get a badge from
            // the PageManager entry with the same tapp id.
            if (menuItems!![i].isMoreItem || tab == null) continue
            val item = PageManager.getInstance().getNavigationItemById(tab.tappID)

            if (item != null) {
                if (item.tappID != resources.getInteger(R.integer.david3_tappid)) //Don't change david3
                {
                    menuItems!![i].setBadge(item)
                }
            }
        }
    }

    fun setSelectionIndex(index: Int) {
        // Accepts -1 to size-1, where -1 clears every item; e.g. with 4 items an index of 4 is
        // logged and currentTabIndex is left unchanged.
        if (index >= -1 && index <= menuItems!!.size - 1) {
            currentTabIndex = index
            refreshSelection()
        } else {
            Log.e(
                TAG,
                "Failed to set selection index (OutOfRange)",
                LogData().add("index", index).add("menuItemSize", menuItems!!.size)
            )
        }
    }

    fun refreshSelection() {
        // The outer check also allows an index equal to the size; in that case every item is
        // cleared and none is selected.
        if (currentTabIndex >= -1 && currentTabIndex <= menuItems!!.size) {
            clearSelection()

            //Only select an item when the index is within range (-1 means none)
            if (currentTabIndex >= 0 && currentTabIndex < menuItems!!.size) {
                menuItems!![currentTabIndex].isSelected = true
            }
        } else {
            Log.e(
                TAG,
                "Failed to refresh selection (OutOfRange)",
                LogData().add("currentTabIndex", currentTabIndex).add(
                    "menuItemsSize",
                    menuItems!!.size
                )
            )
        }
    }

    fun clearSelection() {
        if (menuItems != null) {
            if (menuItems!!.size > 0) {
                for (item in menuItems!!) {
                    item.isSelected = false
                }
            }
        }
    }

    /**
     * Applies to every item, the more item included.
     */
    fun enableDisableTabs(enable: Boolean) {
        for (i in 0 until menuItems!!.size) {
            val item = menuItems!![i]
            item.isEnabled = enable
        }
    }

    private fun findTabIndex(tappId: Int): Int {
        // The first tapp always maps to position 0 without searching.
        if (tappId == SlitteApp.getFirstTappId()) {
            return 0
        }

        // The menu items, except the more item, are searched. The position found is used
        // directly as a menuItems index by setTabIcon.
        for (i in menuItems!!.indices) {
            val tab = menuItems!![i].tab
            if (!menuItems!![i].isMoreItem && tab != null && tappId == tab.tappID) {
                return i
            }
        }
        return -1
    }

    fun findTabIndexByName(tabName: String?): Int {
        // A null or empty name gives 0; the result is a position in bottomTabs, not in menuItems.
        if (TextUtils.isEmpty(tabName)) {
            return 0
        }

        if (bottomTabs != null) {
            for (i in bottomTabs!!.indices) {
                val tab = bottomTabs!![i]
                val name = tab.name
                // A tab with no name is matched when its url contains tabName, and a named tab
                // only when its name equals tabName exactly, with case counted; -1 means no match.
                if (name.isNullOrEmpty()) {

                    val url = tab.url
                    if (tabName != null && url != null && url.contains(tabName)) {
                        return i
                    }

                } else {

                    if (tabName != null && tab.name.equals(tabName, false)) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    fun setViewBackgroundColor(color: Int, startColor: Int) {
        val colorAnimation: ValueAnimator =
            ValueAnimator.ofObject(ArgbEvaluator(), startColor, color)
        colorAnimation.duration = resources.getInteger(R.integer.navigation_animation_duration)
            .toLong() // milliseconds
        // Each animation frame sets the interpolated color and then reapplies the selection.
        colorAnimation.addUpdateListener { animator ->
            val color = animator.animatedValue as Int
            setBackgroundColor(color)

            refreshSelection()

        }
        colorAnimation.start()
    }

    fun setTabIcon(tappId: Int, icon: String) {
        val index = findTabIndex(tappId)
        // -1 means not found, so no icon changes; any other result is used as a position in
        // menuItems.
        if (index > -1) {
            val menuItem = menuItems!![index]
            menuItem.setIconText(icon)
        }
    }

    /**
     * Returns null for any index outside 0 to size-1 instead of throwing.
     */
    fun getMenuItemAt(index: Int): CustomBottomNavigationMenuItem? {
        if (index < 0) {
            return null
        } else if (index < menuItems!!.size) {
            return menuItems!![index]
        } else {
            return null
        }
    }

    /**
     * Returns the first item flagged as the more item; setBottomTabs adds at most one.
     */
    val moreItem: CustomBottomNavigationMenuItem?
        get() {
            for (item in menuItems!!) {
                if (item.isMoreItem) {
                    return item
                }
            }
            return null
        }

    /**
     * Returns the first item whose tab has this tapp id, or null when none matches.
     */
    fun getMenuItemByTabId(tabId: Int): CustomBottomNavigationMenuItem? {
        for (item in menuItems!!) {
            if (item.tab != null) {
                if (item.tab!!.tappID == tabId) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Reads each selected item's own index property, not its position in menuItems, so after
     * hidden tabs it can differ from currentTabIndex; if several items are selected the last one
     * wins, and -1 means none.
     */
    val selectedIndex: Int
        get() {
            var selectedIndex = -1
            for (item in menuItems!!) {
                if (item.isSelected) {
                    selectedIndex = item.index
                }
            }
            return selectedIndex
        }

    /**
     * Returns a position in menuItems, or null rather than -1 when nothing matches or menuItems is
     * null; unlike findTabIndex it also checks the more item.
     */
    fun getMenuIndexByTabId(tabId: Int): Int? {
        //Search for TabId
        if (menuItems != null) {
            for (i in 0 until menuItems!!.size) {
                var item = menuItems!![i]

                if (item.tab != null) {
                    if (item.tab!!.tappID == tabId) {
                        return i;
                    }
                }

            }

        }

        return null;
    }

}
