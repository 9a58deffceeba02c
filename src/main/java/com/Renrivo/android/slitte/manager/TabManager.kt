/*
 * Keeps the app's tapp list and turns it into the side menu rows, the favourites and the bottom
 * navigation tabs. Tapps arrive through saveResponse or, on construction, from the JSON saved in
 * preferences or the bundled raw resource, and fillData stores them in tapps under tappsLock.
 * tabGroups regroups that list into TabGroup sections. setTabItems flattens the groups into
 * allTabItems, which the companion's syncInstance guards and the getTapp lookups read, and then
 * links sub tapps and suffixes. tabsToListView turns the groups into NLevelItem rows whose getView
 * callbacks and click listener share selectedView, endOfExpandAnim and listRefreshed to drive the
 * expand and collapse animations. initialize must set the context before the first getINSTANCE
 * call, because construction already reads preferences and resources.
 */
package com.Renrivo.android.slitte.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.Transformation
import android.webkit.URLUtil
import android.widget.HeaderViewListAdapter
import android.widget.IconView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import coil.Coil
import coil.request.ImageRequest

import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.chayns.api.models.Suffix
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.api.models.response.TappsResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.nlevellist.NLevelItem
import com.Renrivo.android.slitte.nlevellist.NLevelView
import com.Renrivo.android.slitte.nlevellist.TabWrap
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.widgets.SwitchPlus
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.util.Collections
import java.util.LinkedList
import java.util.Queue

/**
 * Singleton with a private constructor, obtained through getINSTANCE. Building an instance runs
 * the init block, which loads the saved or bundled tapps at once.
 */
class TabManager private constructor() {
	/**
	 * Top-level tabs in the order they were received, with at most one tab per tappID. fillData
	 * replaces the whole list under tappsLock rather than editing it in place.
	 */
	private var tapps: ArrayList<Tab> = ArrayList()
	/**
	 * Lock for tapps in fillData and getTapps; the tabGroups getter synchronizes on the instance
	 * instead.
	 */
	private val tappsLock = Any()

	private var inflater: LayoutInflater? = null
	private var tabListView: ListView? = null
	/**
	 * Cached group list that checkSubTapps, findFirstTappInGroup and getBottomNavigationTabs read;
	 * set by checkTappSuffix and tabsToListView, or built lazily from tabGroups when still null.
	 */
	private var _allTabs: ArrayList<TabGroup>? = null
	private var nListViewAdapter: NLevelAdapter? = null
	/**
	 * Row the user clicked last; the row views compare against it to decide whether to animate the
	 * group arrow and expand child rows.
	 */
	private var selectedView: NLevelItem? = null
	/**
	 * Scratch result written by getFirstTapp while findFirstTappInGroup runs its breadth-first
	 * search.
	 */
	private var retFirstTap: Tab? = null
	/**
	 * Result slot for loopTabParents: the direct parent of the current tapp, or null when none was
	 * found.
	 */
	private var slectedTabParent: Tab? = null
	/**
	 * Set false when a group is opened and true when an expand animation ends, so rows drawn again
	 * later do not replay the expand.
	 */
	private var endOfExpandAnim = false
	/**
	 * Lets only the first finished collapse animation of a group toggle the adapter, although
	 * every child row runs its own animation.
	 */
	private var listRefreshed = false
	/**
	 * Animation length in milliseconds, read from resources in tabsToListView; it stays 0 until
	 * that call.
	 */
	private var tabMenuExpandDuration = 0

	var suffixes: ArrayList<Suffix>? = null
		set(suffixes) {
			// The new list is pushed to PageManager before the tabs are reloaded, so the reload
			// sees the same suffixes in both places.
			field = suffixes
			PageManager.getInstance().updateSuffixes(suffixes)
			refreshTabs()
		}

	var currentTappId = 0

	/**
	 * Set once at construction and not changed here.
	 */
	var currentTappSelectedTimeStamp: Long

	/**
	 * Pixel height of the menu, reset on each tabsToListView call; only visible level-0 rows, the
	 * login row and group spacers add to it. For example, login row, two level-0 tapps and one
	 * spacer give 3 × menu_child_height + menu_group_spacer.
	 */
	var totalListHeight = 0
		private set

	/**
	 * Server timestamp of the last response stored with saveTimestamp set; stays unchanged when
	 * the response has no data.
	 */
	var timestamp = 0

	val tappsFlat: ArrayList<Tab>
		get() {
			// getTapps already returns only tabs without children, so addChildTapp adds each of
			// them exactly once, in getTapps' sorted order.
			val ret = ArrayList<Tab>()
			for (tapp in getTapps()) {
				this.addChildTapp(ret, tapp)
			}

			return ret
		}

	fun clearInstance() {
		// The next getINSTANCE call builds a new instance, which reloads the saved tapps and
		// starts with an empty allTabItems and a fresh selection count.
		instance = null
	}

	/**
	 * Runs after the fields declared above it are initialized but before those declared below it
	 * (tabItems, allTabItems, the colour delegates), so fillSavedTapps may touch only tapps,
	 * timestamp and earlier fields.
	 */
	init {
		fillSavedTapps()
		currentTappSelectedTimeStamp = System.currentTimeMillis()
	}

	/**
	 * Rebuilds tapps from the response; missing headline and hintText are filled in only for tabs
	 * and direct children with tappID 2.
	 */
	private fun fillData(tappsResponse: TappsResponse, saveTimestamp: Boolean) {
		synchronized(tappsLock) {
			// The list is replaced even when the response is empty, so an empty response clears
			// all tapps.
			tapps = ArrayList()
			if (tappsResponse.data.size > 0) {
				for (item in tappsResponse.data) {
					val tab = Tab(item)
					if (tab.tappID == 2) {
						if (tab.headline == null) {
							tab.headline = TextStrings.Tabs.Albums.getTitle(context.getString(R.string.location_name))
						}
						if (tab.hintText == null) {
							tab.hintText = TextStrings.Tabs.Albums.subtitle
						}
					}

					// Only one level below the top-level tab is checked; deeper children keep a
					// null headline.
					if (tab.childs != null && tab.childs.size > 0) {
						for (child in tab.childs) {
							if (child.tappID == 2) {
								if (child.headline == null) {
									child.headline = TextStrings.Tabs.Albums.getTitle(context.getString(R.string.location_name))
								}
								if (child.hintText == null) {
									child.hintText = TextStrings.Tabs.Albums.subtitle
								}
							}
						}
					}

					// The first tab with a given tappID wins; for ids [5, 7, 5] the list keeps the
					// first 5 and the 7.
					val exist = tapps.firstOrNull { it.tappID == tab.tappID } != null
					if (!exist) {
						tapps.add(tab)
					}
				}

				// Stored only for a non-empty response, so an empty reply cannot reset the
				// timestamp.
				if (saveTimestamp) {
					timestamp = tappsResponse.timestamp
				}
			}
		}
	}

	/**
	 * Speichern der Antwort
	 *
	 * @param tappsResponse Tapp Response
	 */
	fun saveResponse(tappsResponse: TappsResponse, saveTimestamp: Boolean) {
		// tapps is filled before the activity is started or told to reload, so loadTabs sees the
		// new data.
		fillData(tappsResponse, saveTimestamp)
		// With no running activity an event asks for one to be started; otherwise the existing
		// activity reloads its tabs.
		if (SlitteActivity.getInstance() == null) {
			EventBus.getInstance().post(OnStartSlitteActivityEvent())
		} else {
			SlitteActivity.getInstance()?.loadTabs(true)
		}
		// The raw response is persisted under PREF_SAVED_TAPPS, which fillSavedTapps reads when
		// the next instance is built.
		Preferences.setPreference(context, "PREF_SAVED_TAPPS", Gson().toJson(tappsResponse))
	}

	/**
	 * Replaces matching top-level tabs with fresh Tab objects built from the response. Ids that
	 * are not already present are not added, children are not searched, and nothing is persisted
	 * or redrawn.
	 */
	fun saveSingleResponse(tappsResponse: TappsResponse) {
		if (tappsResponse.data == null || tappsResponse.data.size <= 0) {
			return
		}

		for (i in tappsResponse.data.indices) {
			for (z in tapps.indices) {
				if (tapps[z].tappID == tappsResponse.data[i].id) {
					tapps[z] = Tab(tappsResponse.data[i])
				}
			}
		}
	}

	/**
	 * Gruppiert die Tapps für die Darstellung
	 *
	 * @return Gruppierte TappListe
	 */
	@get:Synchronized
	val tabGroups: ArrayList<TabGroup>
		get() {
			// Each synthesized group gets the next id upward from Int.MIN_VALUE (MIN_VALUE,
			// MIN_VALUE + 1, …), so the unnamed groups have distinct ids.
			var fakeId = Int.MIN_VALUE
			val allItems: ArrayList<TabGroup> = ArrayList()
			// Walks the top-level tabs in order. Consecutive plain tapps collect in childList and
			// become a DUMMY group whenever the section type changes, while a GROUPBLOCK tab
			// flushes that list and becomes its own group. For example, A and B in section 1, C in
			// section 2, block G with X and Y, then D give DUMMY{A,B}, DUMMY{C}, a group for G
			// with {X,Y}, and DUMMY{D}.
			if (tapps.size > 0) {
				// The copy is of the list only; the Tab objects are shared with tapps, so the
				// subTapp changes below also show on the stored tabs. If copying throws, the error
				// is logged and grouping goes on with an empty list.
				val tappsCopy: ArrayList<Tab> = try {
					ArrayList(tapps)
				} catch (e: Exception) {
					e.printStackTrace()
					Log.e(TAG, e, "getTappGroups exception", LogData().add("tapps", tapps.size))
					ArrayList()
				}

				// Clears sub tapp links on top-level tabs and their direct children so links from
				// an earlier grouping do not survive; only replacing sub tapps are attached again
				// below.
				for (i in tappsCopy.indices) {
					if (tappsCopy[i] != null && tappsCopy[i].subTapp != null) {
						tappsCopy[i].subTapp = null
					}
					if (tappsCopy[i] != null && tappsCopy[i].childs != null) {
						for (z in tappsCopy[i].childs.indices) {
							if ((tappsCopy[i].childs[z] as Tab).subTapp != null) {
								(tappsCopy[i].childs[z] as Tab).subTapp = null
							}
						}
					}
				}
				// Sub tapps that replace their parent and are not independent are appended at the
				// end of the copy and are grouped like top-level tapps.
				val subTapps = SubTappManager.getINSTANCE().getSubTapps(false)
				if (subTapps.size > 0) {
					for (aSubTapps in subTapps) {
						if (aSubTapps != null) {
							if (aSubTapps.isReplaceParent && !aSubTapps.isIndependent) {
								tappsCopy.add(aSubTapps)
							}
						}
					}
				}
				var childList: ArrayList<Tab?> = ArrayList()
				for (i in tappsCopy.indices) {
					var addToGroup = true
					var ts = tappsCopy[i]
					// Tabs of type UNKNOWN are skipped entirely.
					if (ts == null || ts.type != Tapp.TAPP_TYPE.UNKNOWN.ordinal) {
						// A tab the current login state may not open is swapped for its fallback
						// tapp, or dropped when it has none.
						if (ts != null && !isTappLoggedIn(ts)) {
							//check for fallback
							if (ts.fallbackTapp != null) {
								ts = ts.fallbackTapp
							} else {
								addToGroup = false
							}
						}
						// Infix and binds tighter than <=, so this tests whether the bits of the
						// GROUPBLOCK ordinal are absent from the type.
						if (addToGroup && (ts == null || ts.type and Tapp.TAPP_TYPE.GROUPBLOCK.ordinal <= 0)) {
							if (subTapps.size > 0) {
								for (subTapp in subTapps) {
									if (ts != null && subTapp != null) {
										// The first matching replacing sub tapp is attached to the
										// entry in the copy, which is the original tab even when
										// ts was swapped for its fallback.
										if (subTapp.isReplaceParent && subTapp.isMySubTapp(ts.tappID)) {
											tappsCopy[i].subTapp = subTapp
											break
										}
									}
								}
							}
							// A new group is needed when any pending tapp's section type differs
							// from this tab's.
							var needNewGroup = false
							for (z in childList.indices) {
								if (childList.get(z) != null
										&& tappsCopy[i] != null && childList[z]!!.sectionType != tappsCopy[i].sectionType) {
									needNewGroup = true
									break
								}
							}
							// Flushes the pending tapps as a DUMMY group, sorted by Tab's natural
							// order, before the current tab starts a new list.
							if (needNewGroup && childList.size > 0) {
								val group = Tab()
								group.sectionType = childList[0]!!.sectionType
								group.tappID = fakeId
								group.setChilds(ArrayList(childList))
								group.childs.sort()
								val tabGroup = TabGroup(TabGroup.TYPE.DUMMY, group)
								allItems.add(tabGroup)
								fakeId += 1
								childList.clear()
							}
							childList.add(ts)
						} else if (addToGroup && ts != null && ts.type and Tapp.TAPP_TYPE.GROUPBLOCK.ordinal > 0) {
							//there are tapps to add? then add them to a group without name
							if (childList.size > 0) {
								val group = Tab()
								group.tappID = fakeId
								group.sectionType = childList[0]!!.sectionType
								group.setChilds(ArrayList(childList))
								group.childs.sort()
								val tabGroup = TabGroup(TabGroup.TYPE.DUMMY, group)
								allItems.add(tabGroup)
								fakeId += 1
								childList.clear()
							}
							// The pending list has been flushed; from here it holds the block's
							// accessible children, with the same fallback rule as the top-level
							// tabs.
							childList = ArrayList()
							if (ts.childs != null) {
								var i1 = 0
								// A manual index is used so that skipped children can advance it
								// with continue.
								while (i1 < ts.childs.size) {
									var childTapp = ts.childs[i1] as Tab
									if (!isTappLoggedIn(childTapp)) {
										//check for fallback
										if (childTapp.fallbackTapp != null) {
											childTapp = childTapp.fallbackTapp
										} else {
											i1++
											continue
										}
									}
									if (subTapps.size > 0) {
										for (subTapp in subTapps) {
											if (subTapp != null && subTapp.isReplaceParent && subTapp.isMySubTapp(childTapp.tappID)) {
												childTapp.subTapp = subTapp
												break
											}
										}
									}
									childList.add(childTapp)
									i1++
								}
								// A block whose children were all dropped produces no group.
								if (childList.size > 0) {
									val itemTitleTab = Tab(ts)
									itemTitleTab.setChilds(childList)
									itemTitleTab.childs.sort()
									// ADMIN only when the type equals the GROUPBLOCK ordinal
									// exactly; a block carrying further flag bits becomes OTHER.
									val tabGroup: TabGroup = TabGroup(if ((itemTitleTab.type == Tapp.TAPP_TYPE.GROUPBLOCK.ordinal))
										TabGroup.TYPE.ADMIN
									else
										TabGroup.TYPE.OTHER, itemTitleTab)
									allItems.add(tabGroup)
								}
							}
							// Tapps that follow a block always start a fresh unnamed group.
							childList = ArrayList()
						}
					}
				}

				// Flushes tapps still pending after the last tab.
				if (childList.size > 0) {
					val group = Tab()
					if (childList[0] != null) {
						group.sectionType = childList[0]!!.sectionType
					}
					group.tappID = fakeId
					group.setChilds(ArrayList(childList))
					group.childs.sort()
					val tabGroup = TabGroup(TabGroup.TYPE.DUMMY, group)
					allItems.add(tabGroup)
					childList.clear()
				}
			}
			//custom 'add on' tapp when user is not logged in
			if (!LoginManager.getInstance().isLoggedIn) {
				//add the login tapp
				val tLogin = Tab()
				// The same -500 id is used for the login row that tabsToListView builds while
				// logged out.
				tLogin.tappID = -500
				tLogin.icon = "ts-chayns"
				tLogin.text = TextStrings.General.login

				//create a preset group
				val customGroup = Tab()
				customGroup.sectionType = Tapp.SECTION_TYPE.GENERAL.ordinal
				customGroup.tappID = -500
				customGroup.setChilds(ArrayList<Tab?>().apply { add(tLogin) })

				val tabGroup = TabGroup(TabGroup.TYPE.DUMMY, customGroup)
				// Inserted at index 0, so the login group comes before every grouped tapp.
				allItems.add(0, tabGroup) //always on top
			}
			// Sorts every nested child list by sortId, deepest first; the lists sorted by natural
			// order above are not re-sorted.
			for (group in allItems) {
				if (group != null) {
					sortAllTabs(group.children)
				}
			}
			return allItems
		}

	/**
	 * Adds the tab and then all its descendants in depth-first pre-order; null tabs are ignored.
	 */
	private fun addChildTapp(retTapps: ArrayList<Tab>, tapp: Tab?) {
		if (tapp != null) {
			retTapps.add(tapp)
			if (tapp.childs != null) {
				for (t in tapp.childs) {
					addChildTapp(retTapps, t)
				}
			}
		}
	}
	/**
	 * Give us a list of all Tapps (only real Tapps added to the list, no group titles etc.)
	 *
	 * @return All Tapps
	 */
	fun getTapps(): ArrayList<Tab> {
		// Only leaf tabs the current login state allows are collected, across all levels, then
		// sorted by Tab's natural order while tappsLock is held.
		val allTapps: ArrayList<Tab> = ArrayList()
		synchronized(tappsLock) {
			if (tapps.size > 0) {
				for (i in tapps.indices) {
					addChildTappsToArray(allTapps, tapps[i])
				}
				allTapps.sort()
			}
		}
		return allTapps
	}

	/**
	 * Recursively add tapps to the array
	 *
	 * @param tab Tapp
	 * @param array List where the tapps should be stored
	 */
	private fun addChildTappsToArray(array: ArrayList<Tab>, tab: Tab?) {
		// Group tabs are never added themselves; an empty child list counts as a leaf, and a leaf
		// is kept only when isTappLoggedIn allows it.
		if (tab == null) {
			return
		}
		val childs = tab.childs
		if (childs == null || childs.size <= 0) {
			if (isTappLoggedIn(tab)) {
				array.add(tab)
			}
		} else {
			for (child in childs) {
				addChildTappsToArray(array, child)
			}
		}
	}

	/**
	 * False for null; otherwise true when the tab needs no login or the user is logged in.
	 */
	fun isTappLoggedIn(tab: Tab?): Boolean {
		return tab != null && (!tab.requiresLogin() || LoginManager.getInstance().isLoggedIn)
	}

	/**
	 * getTapp searches allTabItems only when the advanced side menu preference is on, and returns
	 * PageManager items first. A tab PageManager knows is therefore never added, and with the
	 * preference off every tab is added. The lock is reentrant, so the nested lock in getTapp does
	 * not block.
	 */
	fun addTab(tab: Tab) {
		synchronized(syncInstance) {
			if (getTapp(tab.tappID) == null) {
				allTabItems.add(tab)
			}
		}
	}

	/**
	 * Get a Tapp with the given ID
	 *
	 * @param id TappID
	 * @return Gibt ein Tab mit der entsprechenden TappID zurück
	 */
	fun getTapp(id: Int): Tab? {
		// Id -2 is logged and redirected to 552789 before any lookup, so getTapp(-2) returns
		// whatever 552789 resolves to.
		val tappId = if (id == -2) {
			Log.w(TAG, Exception("Redirect TappId -2 to 552789"), "Redirect TappId -2 to 552789", LogData().add("id", id))
			552789
		} else {
			id
		}

		// Navigation items from PageManager take precedence over the locally grouped tabs.
		val nativeTapp = PageManager.getInstance().getNavigationItemById(tappId)
		if (nativeTapp != null) {
			return nativeTapp
		}

		// The preference defaults to true when SlitteApp.isChaynsApp() is false.
		val enableAdvancedSideMenu = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_ADVANCED_SIDE_MENU", !SlitteApp.isChaynsApp())

		if (enableAdvancedSideMenu) {
			try {
				synchronized(syncInstance) {
					if (allTabItems.size > 0) {
						for (t in allTabItems) {
							if (t.tappID == tappId) {
								return t
							}
						}
					}
				}
			} catch (e: Exception) {
				Log.d(TAG, e, "getTapp id exception")
			}
		} else if (LoginManager.getInstance().isLoggedIn) {
			// With the preference off, unknown ids are logged at error level when logged in and at
			// warning level otherwise.
			Log.e(TAG, Exception("Unknown NavigationItem TappID."), "Unknown NavigationItem TappID.", LogData().add("id", id).add("tappID", tappId))
			return null
		} else {
			Log.w(TAG, Exception("Unknown NavigationItem TappID."), "Unknown NavigationItem TappID.", LogData().add("id", id).add("tappID", tappId))
			return null
		}

		// Reached only with the advanced menu enabled and no match in allTabItems.
		Log.w(TAG, Exception("Unknown TappId."), "Unknown TappId.", LogData().add("id", id).add("tappID", tappId).add("isLoggedIn", LoginManager.getInstance().isLoggedIn))
		return null
	}

	/**
	 * Get a Tapp with the given name
	 *
	 * @param internalName internal name of the Tapp/webview
	 * @return Gibt ein Tab mit dem entsprechenden Namen zurück
	 */
	fun getTapp(internalName: String?): Tab? {
		try {
			if (internalName == null) return null
			synchronized(syncInstance) {
				if (allTabItems.size > 0) {
					for (t in allTabItems) {
						// Internal names compare ignoring case; the first match in allTabItems
						// wins.
						if (t.name.equals(internalName, ignoreCase = true)) {
							return t
						}
					}
				}
			}
		} catch (e: Exception) {
			Log.d(TAG, e, "getTapp internalName exception")
		}

		return null
	}

	/**
	 * Get a Tapp with the given show name
	 *
	 * @param showName show name of the Tapp
	 * @return Gibt ein Tab mit dem entsprechenden Namen zurück
	 */
	fun getTappByShowName(showName: String?): Tab? {
		try {
			// The emptiness check runs before the lock is taken; the display text is compared
			// ignoring case.
			if (showName != null && allTabItems.size > 0) {
				synchronized(syncInstance) {
					for (t in allTabItems) {
						if (t.text.equals(showName, ignoreCase = true)) {
							return t
						}
					}
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
			Log.d(TAG, e, "getTapp showName exception")
		}
		return null
	}

	/**
	 * Get a list with the ids of all Tapps
	 *
	 * @return TappIDs, null if there are none
	 */
	fun getTappIds(): ArrayList<Int>? {
		try {
			// Returns null rather than an empty list when there are no items; ids come in
			// allTabItems order and repeat when an item appears more than once.
			if (allTabItems.size > 0) {
				val ret: ArrayList<Int> = ArrayList()
				synchronized(syncInstance) {
					for (t in allTabItems) {
						ret.add(t.tappID)
					}
				}
				return ret
			}
		} catch (e: Exception) {
			e.printStackTrace()
			Log.d(TAG, e, "getTappIds exception")
		}
		return null
	}

	/**
	 * Liefert die bis zu drei am häufigsten aufgerufenen Tapps anhand der gespeicherten Aufrufzähler
	 *
	 * @return Tab / ACHTUNG es können weniger zurückkommen
	 */
	val favoriteTapps: ArrayList<Tab>
		get() {
			val ret: ArrayList<Tab> = ArrayList()
			// Empty when no selection was counted yet, or when no tapps are loaded.
			if (tappCount.size() <= 0) return ret
			// Works on a clone, so removing picked ids does not touch the stored counts.
			val saveTappCount: SparseIntArray = tappCount.clone()
			if (tapps.isEmpty()) return ret
			// Three rounds, each picking the highest count among ids that still resolve through
			// getTapp; because of <= a later entry wins a tie. With counts {10:5, 20:5, 30:2},
			// round one picks 20, round two 10 and round three 30.
			for (z in 0..2) {
				var maxValue = Integer.MIN_VALUE
				var maxId = -1
				for (i in 0 until saveTappCount.size()) {
					if (maxValue <= saveTappCount.valueAt(i)) {
						// Keys -2 and -700 are looked up under the ids this mapping gives.
						var tappId = saveTappCount.keyAt(i)
						if (tappId == -2) {
							tappId = 552789
						}
						if (tappId == -700) {
							tappId = 662163
						}
						// These two ids are considered only while the accounts menu reports the
						// main user.
						if (tappId == 663696 || tappId == 662163) {
							val instance = SlitteActivity.getInstance()
							val accountsMenu = instance?.getAccountsMenu()
							val mainUser = instance != null && accountsMenu != null && accountsMenu.isMainUser
							if (!mainUser) {
								continue
							}
						}
						val tab = this.getTapp(tappId)

						if (tab != null) {
							maxValue = saveTappCount.valueAt(i)
							maxId = tappId
						}
					}
				}
				if (maxId != -1) {
					// maxId was set only after getTapp returned a tab for it, so the second lookup
					// is expected to succeed.
					val tab = this.getTapp(maxId)!!

					ret.add(tab)
					try {
						saveTappCount.delete(maxId)
					} catch (e: Exception) {
						Log.w(TAG, "Remove key failed in TabManager")
					}
				}
			}
			return ret
		}

	/**
	 * Mark the tab as selected and increase the selection count
	 *
	 * @param tapp Selected tab
	 */
	fun selectTapp(tapp: Tab) {
		// The selection flag is always set; counting is limited to the conditions below.
		tapp.isSelected = true
		// Counts are kept only on API level 25 (N_MR1) and higher, and never for hidden, id or
		// admin-only tapps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			if (tapp.isHideFromMenu ||
					tapp.isChaynsIdTapp ||
					tapp.isShowOnlyAdminMode) return
			// SparseIntArray.get returns 0 for a missing key, so the first selection stores 1.
			val count = tappCount.get(tapp.tappID) + 1
			tappCount.put(tapp.tappID, count)
			// The whole count map is written back as JSON on every counted selection.
			Preferences.setPreference(context, "PREF_TAPP_SELECTION_COUNT", Gson().toJson(tappCount))
		}
	}

	/**
	 * Select counts filled from the preferences
	 */
	private val tappCount: SparseIntArray by lazy {
		// Loaded on first use from PREF_TAPP_SELECTION_COUNT; a missing value, a null parse result
		// or a parse error all give an empty map.
		val stringFromPref = getPreference("PREF_TAPP_SELECTION_COUNT")
		try {
			if (stringFromPref != null) Gson().fromJson(stringFromPref, SparseIntArray::class.java) ?: SparseIntArray() else SparseIntArray()
		} catch (e: Exception) {
			SparseIntArray()
		}
	}

	private fun getLocalTapps(): TappsResponse? {
		try {
			// Reads the bundled raw resource into one byte array sized by available().
			val data = context.resources.openRawResource(R.raw.tapps).use { inputStream ->
				val bytes = ByteArray(inputStream.available())
				inputStream.read(bytes)
				bytes
			}
			val json = String(data, Charsets.UTF_8)
			return Gson().fromJson(json, TappsResponse::class.java)
		} catch (e: Exception) {
			e.printStackTrace()
			// On failure the data service is asked for fresh Tabs and Suffixes, and null is
			// returned.
			var intent: Intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs)
			context.startServiceIntent(intent)

			intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes)
			context.startServiceIntent(intent)
		}

		return null
	}

	/**
	 * Recurses into every tab with children and sorts each child list by sortId after its own
	 * children are sorted.
	 */
	private fun sortAllTabs(tabGroup: ArrayList<Tab>) {
		if (tabGroup.size <= 0) return
		for (tab in tabGroup) {
			if (tab.childs != null && tab.childs.size > 0) {
				sortAllTabs(tab.childs)
				Collections.sort(tab.childs, compareBy<Tab> { it.sortId })
			}
		}
	}

	fun refreshTabs() {
		// Does nothing when no activity exists; saveResponse passes true to loadTabs, this passes
		// false.
		if (SlitteActivity.getInstance() != null) {
			SlitteActivity.getInstance()?.loadTabs(false)
		}
	}

	/**
	 * Find the parent of the SubTapp and bind it together.
	 */
	fun checkSubTapps() {
		// _allTabs must already be set, or the !! below throws. Matching starts at the children of
		// each group item, not at the items themselves.
		val subTapps = SubTappManager.getINSTANCE().getSubTapps(false)
		if (subTapps.size > 0) {
			for (subTapp in subTapps) {
				if (subTapp != null && subTapp.isReplaceParent) {
					for (tgs in _allTabs!!) {
						if (tgs.children != null) {
							for (item in tgs.children) {
								if (item.childs != null) {
									setSubTappParent(subTapp, ArrayList(item.childs))
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the tapp that is the parent of the [SubTapp] and connects them
	 *
	 * @param subTapp the sub tapp
	 * @param tabGroup all tabs to search
	 */
	private fun setSubTappParent(subTapp: SubTapp, tabGroup: ArrayList<Tab>) {
		// Depth-first: a subtree of an earlier sibling is searched before later siblings, and a
		// match ends the scan of the current list only.
		for (item in tabGroup) {
			if (subTapp.isMySubTapp(item.tappID)) {
				item.subTapp = subTapp
				break
			} else {
				if (item.childs != null && item.childs.size > 0) {
					setSubTappParent(subTapp, ArrayList(item.childs))
				}
			}
		}
	}

	/**
	 * Assign the suffixes to all Tapps
	 */
	private fun checkTappSuffix() {
		// Re-runs the full tabGroups grouping, caches the result in _allTabs and then assigns
		// suffixes to every tab in it.
		_allTabs = tabGroups
		for (tgs in _allTabs!!) {
			if (tgs.children != null) {
				checkSubTappSuffixes(tgs.children)
			}
		}
	}

	/**
	 * Find a specific Suffix based on the TappID
	 * @param tabGroup all Tapps to search
	 */
	private fun checkSubTappSuffixes(tabGroup: ArrayList<Tab>) {
		for (item in tabGroup) {
			var suffixFound = false
			if (suffixes != null && suffixes!!.size > 0) {
				// The loop does not break, so when several suffixes share a tappId the last one is
				// the one that remains set.
				for (s in suffixes!!) {
					if (s.tappId == item.tappID) {
						item.setSuffix(s)
						val navItem = PageManager.getInstance().getNavigationItemById(item.tappID)
						navItem?.setSuffix(s)
						suffixFound = true
					}
				}
			}
			// Tabs without a suffix are cleared on both the tab and its navigation item, so stale
			// badges disappear.
			if (!suffixFound) {
				item.setSuffix(null)
				val navItem = PageManager.getInstance().getNavigationItemById(item.tappID)
				navItem?.setSuffix(null)
			}
			if (item.childs != null && item.childs.size > 0) {
				checkSubTappSuffixes(ArrayList(item.childs))
			}
		}
	}

	/*
	* Iterate through tabs to find the first tab in a group that should be selected
	* */
	fun findFirstTappInGroup(groupId: Int): Tab? {
		// Cleared first so that stale results from an earlier search cannot leak out.
		retFirstTap = null
		// Breadth-first queue, so shallower tapps are preferred over deeper ones.
		val queue: Queue<Tab> = LinkedList()
		if (_allTabs != null) {
			for (tgs in _allTabs!!) {
				if (tgs.children != null) {
					for (item in tgs.children) {
						// The break leaves only the inner loop; a later group holding the same id
						// runs the search again and replaces the result.
						if (item != null && item.tappID == groupId) {
							queue.offer(item)
							getFirstTapp(queue)
							break
						}
					}
				}
			}
		}
		// retFirstTap is cleared first, so when groupId matches nothing null is returned.
		return retFirstTap
	}

	private fun getFirstTapp(queue: Queue<Tab>) {
		if (queue.isEmpty()) return
		// Only tabs with a non-null child list are queued, so a polled tab without children ends
		// the search.
		val tab = queue.poll()

		if (tab != null && tab.childs != null) {
			for (i in 0 until tab.childs.size) {
				// Children that have a child list are queued for later; leaves are tested in order
				// at this level.
				if ((tab.childs[i] as Tab).childs != null) {
					queue.offer(tab.childs[i])
				} else {
					// Each leaf is stored before it is tested, so when no leaf passes, or no
					// imprint is configured, the last leaf examined is returned.
					retFirstTap = tab.childs[i]
					//never select the imprint Tapp or tapps the user may not open
					if (SettingsManager.getINSTANCE(context).getImprint() != null && SettingsManager.getINSTANCE(context).getImprint().imprintTappId != retFirstTap!!.tappID && isTappLoggedIn(retFirstTap)) {
						//never select tapps that are exclusive
						if (retFirstTap!!.layoutOptions.viewMode != LayoutOptions.ViewModes.EXCLUSIVE && !retFirstTap!!.isSubTapp) {
							// A leaf is accepted when it is not the imprint tapp, the user may
							// open it, it is not EXCLUSIVE and it is not a sub tapp. For children
							// [imprint leaf, subgroup{A}, B], B is returned before A is reached.
							return
						}
					}
				}
			}
			// Continues with the next queued group once this level gave no accepted leaf.
			getFirstTapp(queue)
		}
	}

	/**
	 * Flat list of rows handed to NLevelAdapter; cleared and rebuilt on each tabsToListView call.
	 */
	private val tabItems: MutableList<NLevelItem> = ArrayList()
	/**
	 * Colours are read from ColorManager on first use and cached for the life of this instance.
	 */
	private val selectedBackgroundColor by lazy { ColorManager.getINSTANCE().menuActiveBackground }
	private val nonSelectedIconColor by lazy { ColorManager.getINSTANCE().menuInActiveIcon }
	private val selectedIconColor by lazy { ColorManager.getINSTANCE().menuActiveIcon }
	private val arrowColor by lazy { ColorManager.getINSTANCE().menuGroupArrow }
	private val nonSelectedBackgroundColor by lazy { ColorManager.getINSTANCE().menuInActiveBackground }
	private val selectedTextColor by lazy { ColorManager.getINSTANCE().menuActiveText }
	private val nonSelectedTextColor by lazy { ColorManager.getINSTANCE().menuActiveText }
	private val onlyAdminTappTextColor by lazy { ColorManager.getINSTANCE().menuAdminOnlyText }
	private val typeFaceNormal = FontManager.NORMAL
	private val typeFaceBold = FontManager.BOLD
	/**
	 * Flat list of group items and leaf tapps that the getTapp lookups search; writes go through
	 * syncInstance.
	 */
	private var allTabItems: ArrayList<Tab> = ArrayList()

	fun setTabItems(tabGroups: ArrayList<TabGroup>) {
		// With an empty group list the previous items are kept.
		if (tabGroups.size > 0) {
			allTabItems = ArrayList()
			for (group in tabGroups) {
				if (group.children.size > 0) {
					for (tabItem in group.children) {
						if (tabItem != null) {
							// Each group child is added, and then only the leaves below it.
							synchronized(syncInstance) { allTabItems.add(tabItem) }
							if (tabItem.childs != null && tabItem.childs.size > 0) {
								addTabChildren(tabItem.childs)
							}
						}
					}
				}
			}
		}
		// Order: lookup list first, then sub tapp links, then suffixes (which re-group and cache
		// _allTabs), then the activity's bottom badges.
		checkSubTapps()
		checkTappSuffix()
		if (SlitteActivity.getInstance() != null) {
			SlitteActivity.getInstance()?.setBottomTabBadges()
		}
	}

	/**
	 * Intermediate groups are not added. Deeper leaves are added at once by the recursion, while
	 * this level's leaves are collected and appended after the loop, so children [L1, G{L2}, L3]
	 * yield L2, L1, L3.
	 */
	private fun addTabChildren(children: ArrayList<Tab>) {
		if (children.size > 0) {
			val childList: ArrayList<Tab> = ArrayList()

			try {
				for (t1 in children) {
					if (t1.childs != null && t1.childs.size > 0) {
						this.addTabChildren(t1.childs)
					} else {
						synchronized(syncInstance) {
							childList.add(t1)
						}
					}
				}

				// If the loop throws, the exception is logged and the leaves collected at this
				// level are not added.
				allTabItems.addAll(childList)
			} catch (e: Exception) {
				Log.d(TAG, e, "addTabChildren exception")
			}
		}
	}

	fun getBottomNavigationTabs(): ArrayList<Tab> {
		val bottomTabs: ArrayList<Tab> = ArrayList()

		// Built from tabGroups when no grouping is cached yet.
		if (_allTabs == null) _allTabs = tabGroups

		if (_allTabs != null && _allTabs!!.size > 0) {
			// Countdown of remaining slots; at most five tabs are returned.
			var index = 5

			for (group in _allTabs!!) {
				if (group.children != null) {
					for (t in group.children) {
						val originalGroupChildren: ArrayList<Tab>? = if (t.childs != null) ArrayList(t.childs) else null

						// In this mode, leaves two levels below each group item are taken when
						// they are not EXCLUSIVE and their direct parent is not hidden from the
						// menu; break leaves only the innermost loop, but the index check keeps
						// the count at five.
						if (SlitteApp.isChaynsApp()) {
							if (originalGroupChildren != null) {
								for (tabBase in originalGroupChildren) {
									if (tabBase.childs != null) {
										for (tappLevelTwo in tabBase.childs) {
											if (tappLevelTwo.childs == null && tappLevelTwo.layoutOptions.viewMode != LayoutOptions.ViewModes.EXCLUSIVE && !tabBase.isHideFromMenu) {
												if (index > 0) {
													bottomTabs.add(tappLevelTwo)
													index -= 1
												} else {
													break
												}
											}
										}
									}
								}
							}
						} else {
							if (originalGroupChildren != null) {
								// In the other mode only the group item with the id from
								// R.integer.general_group_tappid is used, taking its direct leaf
								// children.
								if (t.tappID == context.resources.getInteger(R.integer.general_group_tappid)) {
									var couldRegister = true
									for (tappLevelOne in originalGroupChildren) {
										if (tappLevelOne.childs == null && !tappLevelOne.isChaynsIdTapp && isTappLoggedIn(tappLevelOne) && tappLevelOne.layoutOptions.viewMode != LayoutOptions.ViewModes.EXCLUSIVE) {
											if (index > 0) {
												// The first qualifying child is always taken, even
												// when hidden from the menu; later ones only when
												// visible. Qualifying [H hidden, A, H2 hidden, B]
												// gives H, A, B.
												if (couldRegister || !tappLevelOne.isHideFromMenu) {
													bottomTabs.add(tappLevelOne)
													index -= 1
												}
												couldRegister = false
											} else {
												break
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return bottomTabs
	}

	/**
	 * Is the current tab known and may it be opened with the current login state?
	 *
	 * @return isTabAccessible
	 */
	val isTabAccessible: Boolean
		get() = if (getTapp(currentTappId) != null) {
			// Reached only when the current id resolves; otherwise the tab counts as not
			// accessible.
			isTappLoggedIn(getTapp(currentTappId))
		} else {
			false
		}

	/**
	 * Rebuilds the menu rows: the login row when logged out, then for each group child its nested
	 * rows followed by one spacer. It then sets the adapter and click listener and, unless init is
	 * true, expands the group that holds the current tapp.
	 */
	fun tabsToListView(
			activity: Activity,
			alAllTabs: ArrayList<TabGroup>,
			_tabListView: ListView,
			_inflater: LayoutInflater,
			init: Boolean,
	): NLevelAdapter {
		// The inflater and list view are kept because rows are inflated later in the getView
		// callbacks and the click listener; with a null inflater those callbacks return null.
		inflater = _inflater
		tabListView = _tabListView
		_allTabs = alAllTabs
		totalListHeight = 0
		// Read here, so animations started before the first call run with duration 0.
		tabMenuExpandDuration = context.resources.getInteger(R.integer.tab_menu_expand_duration)
		tabItems.clear()

		// The login row uses id -500 and a different icon name from the login group built in
		// tabGroups.
		if (!LoginManager.getInstance().isLoggedIn) {
			val loginTab = Tab()
			loginTab.tappID = -500
			loginTab.icon = "ts-fingerprint"
			loginTab.text = TextStrings.General.login
			val item = NLevelItem(TabWrap(loginTab), null, object : NLevelView {
				override fun getView(item: NLevelItem): View? {
					inflater?.let { inflater ->
						val v = inflater.inflate(R.layout.left_menu_child, null)!!
						val titleView = v.findViewById<TextView>(R.id.tvTappName)
						val iconView = v.findViewById<IconView>(R.id.itvTappIcon)
						val imageView = v.findViewById<ImageView>(R.id.ivTappIconImage)
						titleView.setTextColor(nonSelectedTextColor.toInt())
						val itemLayout = v.findViewById<RelativeLayout>(R.id.rlLeftMenuItemContainer)
						// Highlighted only while this row is the last clicked one.
						val background = if (item == selectedView) selectedBackgroundColor else nonSelectedBackgroundColor
						itemLayout.setBackgroundColor(background.toInt())
						var title: String?
						val tabWrap = item.wrappedObject as TabWrap
						title = tabWrap.getTab().text
						titleView.setTextColor(if (loginTab.isShowOnlyAdminMode) {
							onlyAdminTappTextColor
						} else {
							nonSelectedTextColor
						}.toInt())
						itemLayout.setPadding(0, 0, 0, 0)

						titleView.text = title
						titleView.typeface = typeFaceNormal
						iconView.setTextColor(nonSelectedIconColor.toInt())
						val imageUrl = loginTab.iconUrl
						val icoBase64 = loginTab.iconBase64

						// Icon source order: base64 data first, then a valid URL, then the named
						// font icon with its optional style.
						if (StaticMethods.isBase64(icoBase64)) {
							getTappIcon(icoBase64, iconView, imageView, loginTab.icon)
						} else if (URLUtil.isValidUrl(imageUrl)) {
							getTappIcon(imageUrl, iconView, imageView, loginTab.icon)
						} else {
							if (loginTab.iconStyle != null) {
								iconView.setStyle(Iconify.FAIconStyle.fromInt(loginTab.iconStyle.toInt()))
							}
							iconView.setIcon(loginTab.icon)
							iconView.visibility = View.VISIBLE
							imageView.visibility = View.GONE
						}
						// Outside SlitteApp.isChaynsApp() mode, the PREF_DEBUG_LOGIN_V2 preference
						// opens a browser login page for this location instead of LoginManager's
						// login.
						v.setOnClickListener {
							if (!SlitteApp.isChaynsApp()) {
								val isLoginV2Debug = Preferences.getPreference(context, "PREF_DEBUG_LOGIN_V2", false)
								if (isLoginV2Debug) {
									val tappUrl = "https://frontend.example/runtime/v2/?tappid=407516&colorMode=0&inAppLogin=1&locationId=" + activity.resources.getInteger(R.integer.locationid)
									SlitteApp.openCustomTabIntent(activity, false, tappUrl)
								} else {
									LoginManager.getInstance().login(activity, false)
								}
							} else {
								LoginManager.getInstance().login(activity, false)
							}
						}
						return v
					}

					return null
				}
			})

			if (!tabItems.contains(item)) {
				tabItems.add(item)
				// The login row adds one child row height.
				totalListHeight += context.resources.getDimensionPixelSize(R.dimen.menu_child_height)
			}
		}

		for (groups in alAllTabs) {
			if (groups.children != null) {
				// Each child of a group is a top-level menu item; its nested tabs become rows at
				// level 0.
				for (subTapp in groups.children) {
					if (subTapp != null && subTapp.childs != null) {
						// The item's type and id are passed down unchanged as parentType and
						// parentId for every row below it.
						getTabChildren(ArrayList(subTapp.childs), null, 0, subTapp.type, subTapp.tappID)
					}
					if (subTapp != null) {
						// A spacer follows every item, even one that produced no rows.
						val item = buildGroupSpacerNLevelItem(subTapp)
						tabItems.add(item)
						totalListHeight += context.resources.getDimensionPixelSize(R.dimen.menu_group_spacer)
					}
				}
			}
		}

		// When groups are present the last item is a spacer, and the row before it is dropped if
		// titled "Default". With fewer than two items this is skipped.
		if (tabItems.size >= 2) {
			// The row just before the trailing spacer.
			val item = tabItems[tabItems.size - 2]
			val wrappedObject = item.wrappedObject as TabWrap
			if (wrappedObject.getTab().text != null) {
				val wrappedLastObject = item.wrappedObject as TabWrap
				if (wrappedLastObject.getTab().text == "Default") {
					tabItems.removeAt(tabItems.size - 2)
				}
			}
		}

		nListViewAdapter = NLevelAdapter(activity, tabItems)
		if (tabListView != null) {
			tabListView!!.adapter = nListViewAdapter

			// The adapter is reached through HeaderViewListAdapter, which assumes the ListView
			// wraps its adapter, as it does once a header or footer view is added.
			tabListView!!.setOnItemClickListener { pParent, view, position, _ ->
				if (pParent.getItemAtPosition(position) is NLevelItem) {
					val item = pParent.getItemAtPosition(position) as NLevelItem
					// Set before branching, so group rows drawn afterwards can read it for the
					// arrow and expand animations.
					selectedView = item

					// A leaf click clears all selections, marks this tab and posts an
					// OnSelectTapEvent by tapp id; errors here are only logged.
					if (!item.hasChilds) {
						// Dispatch Event
						try {
							unselectAll()
							val tab = (item.wrappedObject as TabWrap).getTab()
							tab.isSelected = true

							EventBus.getInstance().post(OnSelectTapEvent(
									tab.isSelected,
									tab.tappID,
									null,
									OnSelectTapEvent.TapEventType.TAPPID,
									false
							))

							((tabListView!!.adapter as HeaderViewListAdapter).wrappedAdapter as NLevelAdapter).notifyDataSetChanged()
						} catch (e: Exception) {
							Log.w(TAG, e, "Could not dispatch event OnSelectTapEvent")
						}

						return@setOnItemClickListener
					}

					// Opening a group toggles it in the adapter and refilters; clearing
					// endOfExpandAnim lets its child rows run expand when next drawn.
					if (!item.isExpanded) {
						val adapter = (tabListView!!.adapter as HeaderViewListAdapter).wrappedAdapter as NLevelAdapter
						adapter.toggle(position)
						adapter.filter.filter()

						endOfExpandAnim = false
					} else {
						// Closing a group turns its arrow back from 90 to 0 degrees.
						if (item.hasChilds) {
							if (view != null) {
								val groupArrow = view.findViewById<ImageView>(R.id.ivLeftMenuGroupArrow)
								if (groupArrow != null) {
									groupArrow.rotation = 0f
									val rotate = RotateAnimation(
											90f,
											0f,
											Animation.RELATIVE_TO_SELF,
											0.5f, Animation.RELATIVE_TO_SELF,
											0.5f
									)
									rotate.interpolator = LinearInterpolator()
									rotate.duration = tabMenuExpandDuration.toLong()
									rotate.fillAfter = true
									groupArrow.startAnimation(rotate)
								}
							}
						}
						// Every row whose parent is the clicked group animates closed, but only
						// the first animation to finish toggles the group.
						listRefreshed = false
						for (i in tabItems) {
							val parent = i.parent as? NLevelItem

							if (parent != null && item == parent) {
								collapseGroup(i, position)
							}
						}
					}
				}
			}
		}
		// Cleared so parentPosition searches afresh.
		slectedTabParent = null
		// Reading the property runs its getter, which opens the group holding currentTappId.
		if (!init) {
			parentPosition
		}//searching where the parent of the selected Tapp
		// Assigned a few lines above, so never null here.
		return nListViewAdapter!!
	}

	/**
	 * Set [com.Renrivo.android.slitte.data.model.Tab.getSelected] to false for every tabitem
	 *
	 */
	private fun unselectAll() {
		// Clears the flag on every row's tab, the login row's included.
		for (item in tabItems) {
			(item.wrappedObject as TabWrap).getTab().isSelected = false
		}
	}

	/**
	 * Fills slectedTabParent by searching the cached groups, building them from tabGroups when
	 * missing.
	 */
	private fun getTabParent(tappId: Int) {
		if (_allTabs == null) {
			_allTabs = tabGroups
		}

		if (_allTabs != null) {
			for (group in _allTabs!!) {
				if (group.children != null) {
					for (item in group.children) {
						// Once a parent is found the remaining items of the group are skipped.
						if (slectedTabParent == null) {
							loopTabParents(item, tappId)
						} else {
							break
						}
					}
				}
			}
		}
	}

	private fun loopTabParents(subTabGroup: Tab?, tappId: Int) {
		if (subTabGroup != null) {
			if (subTabGroup.childs != null) {
				// Searches a copy of the child list depth-first.
				for (items in ArrayList(subTabGroup.childs)) {
					if (items.tappID == tappId) {
						// The search does not stop after a match in a deeper call, so the last
						// matching parent reached in depth-first order is kept.
						slectedTabParent = subTabGroup
						break
					} else {
						if (items.childs != null) {
							loopTabParents(items, tappId)
						}
					}
				}
			}
		}
	}

	/**
	 * Property read only for its side effect: it opens the menu group containing the current tapp.
	 */
	private val parentPosition: Unit
		get() {
			if (nListViewAdapter != null && nListViewAdapter!!.count > 0) {
				getTabParent(currentTappId) //searching where the parent of the selected Tapp
				if (slectedTabParent == null) {
					return
				}
				// Rows are matched by displayed title, so the first row whose text equals the
				// parent's text is toggled, even if it is another row with the same title.
				for (i in 0 until nListViewAdapter!!.count) {
					val v = nListViewAdapter!!.getItem(i).view
					if (v != null) {
						// Group rows show their title in tvTitle; tapp rows use tvTappName.
						val tvTappName = v.findViewById<TextView>(if (v.id == R.id.group_layout) R.id.tvTitle else R.id.tvTappName)
						if (tvTappName != null && slectedTabParent != null) {
							if (tvTappName.text == slectedTabParent!!.text) {
								((tabListView!!.adapter as HeaderViewListAdapter).wrappedAdapter as NLevelAdapter).toggle(i)
								((tabListView!!.adapter as HeaderViewListAdapter).wrappedAdapter as NLevelAdapter).filter.filter()
								break
							}
						}
					}
				}
			}
		}

	/**
	 * Adds rows depth-first. A tab with children becomes a group header followed by its children
	 * at level + 1, and a leaf becomes a row preceded by its sub tapp row when it has one. Tabs
	 * the user may not open are skipped with their whole subtree.
	 */
	private fun getTabChildren(
		subTabs: ArrayList<Tab>,
		parent: NLevelItem?,
		level: Int,
		parentType: Int,
		parentId: Int
	) {
		if (subTabs.size <= 0) return
		for (st in ArrayList(subTabs)) {
			if (isTappLoggedIn(st)) {
				val subSubTapps = st.childs
				if (subSubTapps != null && subSubTapps.size > 0) {
					val groupTitle = buildGroupNLevelItem(parent, level, parentType, st)
					groupTitle.parentId = parentId
					if (!tabItems.contains(groupTitle)) {
						tabItems.add(groupTitle)
						// Only level-0 rows that stay visible add height. A level-0 group G with
						// leaves X and Y yields rows G, X and Y but adds one child height.
						if (level == 0 && !st.isTabGroupNotVisible) {
							totalListHeight += context.resources.getDimensionPixelSize(R.dimen.menu_child_height)
						}
						getTabChildren(subSubTapps, groupTitle, level + 1, parentType, st.tappID)
					}
				} else {
					// The sub tapp row comes directly before the tapp it belongs to.
					val subTapp = st.subTapp
					if (subTapp != null) {
						val subTappItem = buildSubTappNLevelItem(parent, level, parentType, st)
						subTappItem.parentId = parentId
						if (!tabItems.contains(subTappItem)) {
							tabItems.add(subTappItem)
							if (level == 0 && !subTapp.isChaynsIdTapp && !subTapp.isHideFromMenu) {
								totalListHeight += context.resources.getDimensionPixelSize(R.dimen.menu_child_height)
							}
						}
					}
					// Nested children get parentId set to the id of the tab one level up; level-0
					// rows get the id of the top-level item.
					val nLevelItem = buildTappNLevelItem(parent, level, parentType, st)
					nLevelItem.parentId = parentId
					if (!tabItems.contains(nLevelItem)) {
						tabItems.add(nLevelItem)
						if (level == 0 && !st.isChaynsIdTapp && !st.isHideFromMenu) {
							totalListHeight += context.resources.getDimensionPixelSize(R.dimen.menu_child_height)
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the divider row placed after each top-level item.
	 */
	private fun buildGroupSpacerNLevelItem(subTapp: Tab): NLevelItem {
		return NLevelItem(TabWrap(subTapp), null, object : NLevelView {
			override fun getView(item: NLevelItem): View? {
				inflater?.let { inflater ->
					val v = inflater.inflate(R.layout.left_menu_group_dummy, null)!!
					v.findViewById<View>(R.id.vSectionDivider).also {
						// The divider height matches the menu_group_spacer amount that
						// tabsToListView adds to totalListHeight.
						val lp = it.layoutParams as LinearLayout.LayoutParams
						lp.height = context.resources.getDimensionPixelSize(R.dimen.menu_group_spacer)
						it.layoutParams = lp
					}
					v.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)

					return v
				}

				return null
			}
		})
	}

	/**
	 * Interface implementation of NLevelView for currently used TabMenu item
	 * @param parent
	 * @param level
	 * @param parentType
	 * @return NLevelView item
	 */
	private fun buildTappNLevelItem(parent: NLevelItem?, level: Int, parentType: Int, tabGroup: Tab): NLevelItem {
		return NLevelItem(TabWrap(tabGroup), parent, object : NLevelView {
			override fun getView(item: NLevelItem): View? {
				inflater?.let { inflater ->
					var view = inflater.inflate(R.layout.left_menu_child, null)!!
					val ivTappIconImageView = view.findViewById<ImageView>(R.id.ivTappIconImage)
					val iconView = view.findViewById<IconView>(R.id.itvTappIcon)
					val itemLayout = view.findViewById<RelativeLayout>(R.id.rlLeftMenuItemContainer)
					val titleView = view.findViewById<TextView>(R.id.tvTappName)
					titleView.setTextColor(nonSelectedTextColor.toInt())
					val tab = (item.wrappedObject as TabWrap).getTab()

					// Without a sub tapp the row is highlighted when it is the current tapp; with
					// a non-replacing sub tapp when either id is current. With a replacing sub
					// tapp it is never highlighted, and below it is shown as an empty Space.
					if (tab.subTapp == null) {
						if (currentTappId == tab.tappID) {
							itemLayout.setBackgroundColor(selectedBackgroundColor.toInt())
						} else {
							itemLayout.setBackgroundColor(nonSelectedBackgroundColor.toInt())
						}
					} else {
						if (!tab.subTapp.isReplaceParent) {
							if (currentTappId == tab.tappID || currentTappId == tab.subTapp.tappID) {
								itemLayout.setBackgroundColor(selectedBackgroundColor.toInt())
							} else {
								itemLayout.setBackgroundColor(nonSelectedBackgroundColor.toInt())
							}
						} else {
							itemLayout.setBackgroundColor(nonSelectedBackgroundColor.toInt())
						}
					}

					val title: String? = (item.wrappedObject as TabWrap).getTab().text
					// Indentation is 50 raw pixels per level; level 2 gives 100 px of left
					// padding.
					itemLayout.setPadding(level * 50, 0, 0, 0)
					titleView.text = title
					titleView.typeface = typeFaceNormal
					iconView.setTextColor(nonSelectedIconColor.toInt())

					// Admin-only tapps are dimmed unless the top-level item's type carries the
					// HIGHLIGHT bit.
					if ((tabGroup.isOnlyInAdminUAC) && parentType and Tapp.TAPP_TYPE.HIGHLIGHT.value <= 0) {
						titleView.setTextColor(onlyAdminTappTextColor.toInt())
						iconView.setTextColor(onlyAdminTappTextColor.toInt())
						iconView.alpha = 0.3f
						titleView.alpha = 0.5f
					} else {
						iconView.alpha = 1f
						titleView.alpha = 1f
					}

					val imageUrl = tabGroup.iconUrl
					val icoBase64 = tabGroup.iconBase64

					if (StaticMethods.isBase64(icoBase64)) {
						getTappIcon(icoBase64, iconView, ivTappIconImageView, tabGroup.icon)
					} else if (URLUtil.isValidUrl(imageUrl)) {
						getTappIcon(imageUrl, iconView, ivTappIconImageView, tabGroup.icon)
					} else {
						if (tabGroup.iconStyle != null) {
							iconView.setStyle(Iconify.FAIconStyle.fromInt(tabGroup.iconStyle.toInt()))
						}
						if (tabGroup.icon != null) {
							iconView.setIcon(tabGroup.icon)
							iconView.visibility = View.VISIBLE
							ivTappIconImageView.visibility = View.GONE
						}
					}
					val slitteActivity = SlitteActivity.getInstance()
					// Each time the row is drawn the activity is asked to check this tapp against
					// the bottom navigation.
					slitteActivity?.checkBottomNavTab(tabGroup)

					// Rows under the group whose title matches the clicked row expand while that
					// group is open and no expand has finished yet.
					if (selectedView != null && item.parent != null) {
						val selectedText = (selectedView!!.wrappedObject as TabWrap).getTab().text
						if ((parent!!.wrappedObject as TabWrap).getTab().text == selectedText && item.parent!!.isExpanded && !endOfExpandAnim) {
							expand(itemLayout)
						}
					}
					// Hidden rows keep their adapter position but draw nothing; setTappSuffix
					// finds no suffix views in a Space and leaves it unchanged.
					if (tabGroup.isChaynsIdTapp || tabGroup.isHideFromMenu || (tabGroup.subTapp != null && tabGroup.subTapp.isReplaceParent)) {
						view = Space(SlitteActivity.getInstance()!!.application)
					}

					setTappSuffix(view, tabGroup, titleView.currentTextColor)

					return view
				}

				return null
			}
		})
	}

	private fun setTappSuffix(view: View, tabGroup: Tab, textColor: Int) {
		// Returns without change when the tab has no suffix, no text or empty text.
		val chaynsChatSuffix = tabGroup.getSuffix() ?: return
		val type = chaynsChatSuffix.type
		val textObject = chaynsChatSuffix.text ?: return
		val text = textObject.value
		if (TextUtils.isEmpty(text)) return
		// Type 0 fills the plain suffix text in the row's text colour, type 1 fills the bubble,
		// and any other type or a missing view leaves both hidden.
		val tvTappSuffixNumber: TextView = when {
			type != null && type.toInt() == 0 -> {
				view.findViewById<TextView>(R.id.tvTappSuffixText)?.also {
					it.setTextColor(textColor)
				}
			}
			type != null && type.toInt() == 1 -> {
				view.findViewById<TextView>(R.id.tvTappSuffixBubbleText)
			}
			else -> {
				return
			}
		} ?: return
		tvTappSuffixNumber.text = text
		// Only ever made visible; rows are inflated anew on each getView, so nothing needs hiding.
		tvTappSuffixNumber.visibility = View.VISIBLE
	}

	/**
	 * The row wraps the sub tapp, so its title comes from the sub tapp, while its icon still comes
	 * from tabGroup.
	 */
	private fun buildSubTappNLevelItem(parent: NLevelItem?, level: Int, parentType: Int, tabGroup: Tab): NLevelItem {
		return NLevelItem(TabWrap(tabGroup.subTapp), parent, object : NLevelView {
			override fun getView(item: NLevelItem): View? {
				inflater?.let { inflater ->
					var v: View = inflater.inflate(R.layout.left_menu_child, null)!!
					val titleView = v.findViewById<TextView>(R.id.tvTappName)
					val iconView = v.findViewById<IconView>(R.id.itvTappIcon)
					val imageView = v.findViewById<ImageView>(R.id.ivTappIconImage)
					titleView.setTextColor(nonSelectedTextColor.toInt())
					val itemLayout = v.findViewById<RelativeLayout>(R.id.rlLeftMenuItemContainer)

					// Highlighted only for a replacing sub tapp when the parent's or the sub
					// tapp's id is current.
					if (tabGroup.subTapp != null && tabGroup.subTapp.isReplaceParent) {
						if (currentTappId == tabGroup.tappID || currentTappId == tabGroup.subTapp.tappID) {
							itemLayout.setBackgroundColor(selectedBackgroundColor.toInt())
						} else {
							itemLayout.setBackgroundColor(nonSelectedBackgroundColor.toInt())
						}
					} else {
						itemLayout.setBackgroundColor(nonSelectedBackgroundColor.toInt())
					}
					val title: String? = (item.wrappedObject as TabWrap).getTab().text
					itemLayout.setPadding(level * 50, 0, 0, 0)
					titleView.text = title
					iconView.setTextColor(nonSelectedIconColor.toInt())

					// Full opacity unless the sub tapp is admin-only or missing and the top-level
					// item lacks the HIGHLIGHT bit.
					if ((tabGroup.subTapp != null && !tabGroup.subTapp.isOnlyInAdminUAC)
						|| parentType and Tapp.TAPP_TYPE.HIGHLIGHT.value > 0) {
						iconView.alpha = 1f
						titleView.alpha = 1f
					} else {
						titleView.setTextColor(onlyAdminTappTextColor.toInt())
						iconView.setTextColor(onlyAdminTappTextColor.toInt())
						iconView.alpha = 0.3f
						titleView.alpha = 0.5f
					}
					titleView.typeface = if (tabGroup.subTapp != null && tabGroup.subTapp.isBoldText) {
						typeFaceBold
					} else {
						typeFaceNormal
					}

					//change color
					if (tabGroup.subTapp != null && tabGroup.subTapp.colorText != null) {
						// Color.parseColor throws on an unknown string; the active colours are
						// used instead.
						try {
							iconView.setTextColor(Color.parseColor(tabGroup.subTapp.colorText))
							titleView.setTextColor(Color.parseColor(tabGroup.subTapp.colorText))
						} catch (e: Exception) {
							e.printStackTrace()
							iconView.setTextColor(selectedIconColor.toInt())
							titleView.setTextColor(selectedTextColor.toInt())
						}
					}

					// A custom background overrides the highlight chosen above.
					if (tabGroup.subTapp != null && tabGroup.subTapp.color != null) {
						try {
							itemLayout.setBackgroundColor(Color.parseColor(tabGroup.subTapp.color))
						} catch (e: Exception) {
							e.printStackTrace()
							itemLayout.setBackgroundColor(selectedBackgroundColor.toInt())
						}
					}

					if (tabGroup.subTapp != null) {
						val imageUrl = tabGroup.iconUrl
						val icoBase64 = tabGroup.iconBase64

						if (StaticMethods.isBase64(icoBase64)) {
							getTappIcon(icoBase64, iconView, imageView, tabGroup.icon)
						} else if (URLUtil.isValidUrl(imageUrl)) {
							getTappIcon(imageUrl, iconView, imageView, tabGroup.icon)
						} else {
							if (tabGroup.iconStyle != null) {
								iconView.setStyle(Iconify.FAIconStyle.fromInt(tabGroup.iconStyle.toInt()))
							}
							iconView.setIcon(tabGroup.icon)
							iconView.visibility = View.VISIBLE
							imageView.visibility = View.GONE
						}
					}
					val slitteActivity = SlitteActivity.getInstance()
					slitteActivity?.checkBottomNavTab(tabGroup)

					if (selectedView != null && item.parent != null) {
						val selectedText = (selectedView!!.wrappedObject as TabWrap).getTab().text
						if ((parent!!.wrappedObject as TabWrap).getTab().text == selectedText && item.parent!!.isExpanded && !endOfExpandAnim) {
							expand(itemLayout)
						}
					}
					// Hidden sub tapps keep their position as an empty Space.
					if (tabGroup.subTapp != null && (tabGroup.subTapp.isChaynsIdTapp || tabGroup.subTapp.isHideFromMenu)) {
						v = Space(SlitteActivity.getInstance()!!.application)
					}

					return v
				}

				return null
			}
		})
	}

	private fun buildGroupNLevelItem(parent: NLevelItem?, level: Int, parentType: Int, tabGroup: Tab): NLevelItem {
		return NLevelItem(TabWrap(tabGroup), parent, object : NLevelView {
			override fun getView(item: NLevelItem): View? {
				inflater?.let { inflater ->
					var v = inflater.inflate(R.layout.left_menu_group, null)!!
					val swAdmin = v.findViewById<SwitchPlus>(R.id.switchAdmin)
					val titleView = v.findViewById<TextView>(R.id.tvTitle)
					val groupLayout = v.findViewById<RelativeLayout>(R.id.rlLeftMenuGroupContainer)
					val groupArrow = v.findViewById<ImageView>(R.id.ivLeftMenuGroupArrow)

					// Admin-only groups are greyed unless the top-level item has the HIGHLIGHT
					// bit.
					if (tabGroup.isOnlyInAdminUAC && parentType and Tapp.TAPP_TYPE.HIGHLIGHT.value <= 0) {
						titleView.setTextColor(Color.GRAY)
						groupArrow.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
					} else {
						titleView.setTextColor(nonSelectedTextColor.toInt())
						groupArrow.setColorFilter(arrowColor.toInt(), PorterDuff.Mode.SRC_ATOP)
					}
					groupLayout.setBackgroundColor(nonSelectedBackgroundColor.toInt())
					// Set only when the row is drawn, so the click listener treats a row as a
					// group only after getView has run for it.
					item.hasChilds = true
					// Left padding is 50 pixels per level plus menu_group_left_padding.
					groupLayout.setPadding((level * 50 + context.resources.getDimension(R.dimen.menu_group_left_padding)).toInt(), 0, 0, 0)
					val title: String? = (item.wrappedObject as TabWrap).getTab().text
					// With the REPLACEWITHUSERNAME bit the logged-in name is shown, falling back
					// to the title when it is null.
					if (((item.wrappedObject as TabWrap).getTab().type and Tapp.TAPP_TYPE.REPLACEWITHUSERNAME.value) > 0) {
						val currentName = LoginManager.getInstance().currentName
						if (currentName == null) titleView.text = title else titleView.text = currentName
					} else {
						titleView.text = title
					}

					// The admin switch shows only with the SHOWADMINMODESWITCH bit and is always
					// drawn unchecked.
					if (((item.wrappedObject as TabWrap).getTab().type and Tapp.TAPP_TYPE.SHOWADMINMODESWITCH.value) > 0) {
						swAdmin.visibility = View.VISIBLE
					} else {
						swAdmin.visibility = View.GONE
					}
					swAdmin.isChecked = false
					titleView.typeface = typeFaceNormal

					// An open group's arrow animates from 0 to 90 degrees when it is the clicked
					// row and otherwise sits at 90; a closed group's arrow is at 0.
					if (item.isExpanded) {
						if (item == selectedView) {
							val rotate = RotateAnimation(
									0f,
									90f,
									Animation.RELATIVE_TO_SELF,
									0.5f, Animation.RELATIVE_TO_SELF,
									0.5f)
							rotate.interpolator = LinearInterpolator()
							rotate.duration = tabMenuExpandDuration.toLong()
							rotate.fillAfter = true
							groupArrow.startAnimation(rotate)
						} else {
							groupArrow.rotation = 90f
						}
					} else {
						groupArrow.rotation = 0f
					}

					if (selectedView != null && item.parent != null) {
						val selectedText = (selectedView!!.wrappedObject as TabWrap).getTab().text
						if ((parent!!.wrappedObject as TabWrap).getTab().text == selectedText && item.parent!!.isExpanded && !endOfExpandAnim) {
							expand(groupLayout)
						}
					}

					// A hidden group still keeps its child rows; only its header becomes an empty
					// Space.
					if (tabGroup.isTabGroupNotVisible) {
						v = Space(SlitteActivity.getInstance()!!.application)
					}

					setTappSuffix(v, tabGroup, titleView.currentTextColor)

					return v
				}
				return null
			}
		})
	}

	/**
	 * Loads the icon from the given url, or decodes it when the source is base64 data
	 */
	private fun getTappIcon(src: String, iconTextView: IconView, imageView: ImageView, altIconString: String) {
		// Sources that are not valid URLs are decoded as base64. On a load error, the font icon
		// altIconString is shown instead.
		if (!URLUtil.isValidUrl(src)) {
			// Everything up to the first comma is dropped, so "data:image/png;base64,AAA" decodes
			// "AAA"; a string without a comma is decoded whole.
			val bytes = try {
				Base64.decode(src.substringAfter(","), Base64.DEFAULT)
			} catch (e: Exception) {
				null
			}
			val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap)
				imageView.visibility = View.VISIBLE
				iconTextView.visibility = View.GONE
			} else {
				iconTextView.setIcon(altIconString)
				iconTextView.visibility = View.VISIBLE
				imageView.visibility = View.GONE
			}
		} else {
			// Loads asynchronously with Coil; the target callbacks swap the views after getView
			// has already returned.
			val request = ImageRequest.Builder(context)
				.data(src)
				.target(
					onError = {
						iconTextView.setIcon(altIconString)
						iconTextView.visibility = View.VISIBLE
						imageView.visibility = View.GONE
					},
					onSuccess = { result ->
						imageView.setImageDrawable(result)
						imageView.visibility = View.VISIBLE
						iconTextView.visibility = View.GONE
					}
				)
				.build()
			Coil.imageLoader(context).enqueue(request)
		}
	}

	/**
	 * Searches the visible list row showing the same title as the given item and collapses it
	 */
	private fun collapseGroup(nLevelItem: NLevelItem, position: Int) {
		// Rows whose view is not created yet, or lack a title view, are skipped.
		val view = nLevelItem.view ?: return
		val titleView: TextView = if (view.id == R.id.group_layout) {
			view.findViewById(R.id.tvTitle)
		} else {
			view.findViewById<TextView>(R.id.tvTappName) ?: return
		}
		// getChildAt covers only attached rows and returns null past them; the first row showing
		// the same title is collapsed.
		if (!titleView.text.isNullOrBlank()) {
			val count = tabListView!!.count
			for (i in 0 until count) {
				val childAt = tabListView!!.getChildAt(i)
				if (childAt != null) {
					val childTitle = childAt.findViewById<TextView>(if (childAt.id == R.id.group_layout) R.id.tvTitle else R.id.tvTappName)
					if (childTitle != null && childTitle.text == titleView.text) {
						collapse(childAt, position)
						return
					}
				}
			}
		}
	}

	/**
	 * Shrinks the row container to zero height over the menu duration and hides it at the end.
	 */
	private fun collapse(view: View, position: Int) {
		val itemLayout: RelativeLayout
		val titleView: TextView?
		if (view.id == R.id.group_layout) {
			itemLayout = view.findViewById(R.id.rlLeftMenuGroupContainer)
			titleView = view.findViewById(R.id.tvTitle)
		} else {
			itemLayout = view.findViewById(R.id.rlLeftMenuItemContainer)
			titleView = view.findViewById(R.id.tvTappName)
		}
		if (titleView != null && !titleView.text.isNullOrBlank()) {
			// Measured height before shrinking; for 120 px at interpolated time 0.25 the height
			// becomes 90.
			val initialHeight = itemLayout.measuredHeight
			view.visibility = View.VISIBLE
			val animation = object : Animation() {
				override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
					if (interpolatedTime == 1f) {
						itemLayout.visibility = View.GONE
					} else {
						itemLayout.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
						itemLayout.requestLayout()
					}
				}

				override fun willChangeBounds(): Boolean {
					return true
				}
			}
			animation.setAnimationListener(object : Animation.AnimationListener {
				override fun onAnimationEnd(arg0: Animation) {
					// refresh the list only once for all collapsed children
					if (!listRefreshed) {
						((tabListView!!.adapter as HeaderViewListAdapter).wrappedAdapter as NLevelAdapter).toggle(position)
						((tabListView!!.adapter as HeaderViewListAdapter).wrappedAdapter as NLevelAdapter).filter.filter()
						// Toggles and refilters the group once for all its collapsing rows;
						// tabsToListView resets the flag before the next collapse.
						listRefreshed = true
					}
				}

				override fun onAnimationRepeat(animation: Animation) {
				}

				override fun onAnimationStart(animation: Animation) {
				}
			})
			animation.duration = tabMenuExpandDuration.toLong()
			itemLayout.startAnimation(animation)
		}
	}

	/**
	 * Grows the row from 1 px to the height measured against menu_item_height_normal.
	 */
	private fun expand(v: View) {
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, context.resources.getDimensionPixelSize(R.dimen.menu_item_height_normal))
		val targetHeight = v.measuredHeight
		if (v.layoutParams != null) {
			v.layoutParams.height = 1
			v.visibility = View.VISIBLE
			val animation = object : Animation() {
				override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
					// For a target of 96 px, interpolated time 0.5 gives 48 px; the final frame
					// sets the exact target.
					v.layoutParams.height = if (interpolatedTime == 1f) targetHeight else (targetHeight * interpolatedTime).toInt()
					v.requestLayout()
				}

				override fun willChangeBounds(): Boolean {
					return true
				}
			}
			animation.setAnimationListener(object : Animation.AnimationListener {
				override fun onAnimationEnd(arg0: Animation) {
					endOfExpandAnim = true
				}

				override fun onAnimationRepeat(animation: Animation) {
				}

				override fun onAnimationStart(animation: Animation) {
				}
			})
			animation.duration = tabMenuExpandDuration.toLong()
			v.startAnimation(animation)
		}
	}

	/**
	 * Returns null when the key has never been stored.
	 */
	private fun getPreference(key: String): String? {
		return Preferences.getPreference(context, key, null as String?)
	}

	/**
	 * Fills the tapps from the saved response, falls back to the bundled tapps
	 */
	fun fillSavedTapps() {
		// The saved response is used first; the bundled raw resource only when that leaves no
		// tapps.
		val preference = getPreference("PREF_SAVED_TAPPS")
		if (preference != null) {
			val retval = Gson().fromJson(preference, TappsResponse::class.java)
			fillData(retval, true)
		}
		if (tapps.isEmpty() && getLocalTapps() != null) {
			val localTapps = getLocalTapps()!!
			fillData(localTapps, true)
		}
	}

	companion object {
		private const val TAG = "TabManager"
		const val tappIdBeaconSetup = 434595
		const val tappIdDeviceSetup = 412464
		/**
		 * Lock for allTabItems, shared across instances because it lives in the companion.
		 */
		private val syncInstance = Any()

		/**
		 * Set through initialize and needed before the first instance is built, since construction
		 * reads preferences and resources through it.
		 */
		@SuppressLint("StaticFieldLeak")
		internal lateinit var context: Context
		private var instance: TabManager? = null

		@get:JvmName("instanceProperty")
		val INSTANCE: TabManager get() = getINSTANCE()

		@JvmStatic
		fun getINSTANCE(): TabManager {
			// Creates the instance on first use and again after clearInstance.
			if (instance == null) {
				instance = TabManager()
			}
			return instance!!
		}

		fun initialize(_context: Context) {
			context = _context
		}

		fun createViewFragment(manager: FragmentManager, _tab: Tab, show: Boolean): Fragment? {
			var fragment: Fragment? = null
			try {
				// Returns null when instantiating the fragment or building its arguments throws.
				fragment = manager.fragmentFactory.instantiate(NewURLFragment::class.java.classLoader, NewURLFragment::class.java.name)
				fragment.arguments = Companion.buildBundle(_tab, show)
			} catch (e: Exception) {
				e.printStackTrace()
				Log.e(TAG, e, "CreateViewFragment. Exception")
			}
			return fragment
		}

		/**
		 * Erzeugt anhand des Tappobjektes ein entsprechendes Bundle
		 *
		 * @param _tab Tapp
		 * @return Bundle
		 */
		private fun buildBundle(_tab: Tab, show: Boolean): Bundle {
			val args = Bundle()
			// The tab goes in as a Parcelable under TAB_ARGS_PARCEL, together with the show flag
			// under SHOWFRAGMENT.
			args.putParcelable("TAB_ARGS_PARCEL", _tab)
			args.putBoolean("SHOWFRAGMENT", show)
			return args
		}
	}
}
