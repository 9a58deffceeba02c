/*
 * Builds home-screen shortcuts and the app's dynamic shortcut list through ShortcutManager on
 * newer Android, and through the launcher install broadcast on older versions. Tapp shortcuts
 * start on an IO coroutine: createTappBitmapReverse draws a layered icon, an optional image URL
 * loaded with Coil may replace it, and createShortcutIntent then pins or broadcasts the result. A
 * separate entry point, createShortcut with site, tapp and target values, builds an explicit
 * splash-screen intent with createIntent and hands it to executeCreateShortcut. createAppFlag
 * rebuilds the dynamic shortcuts from favourite tapps, earlier numeric-ID shortcuts and an
 * optional QR scanner entry, while checkPinnedShortcuts enables or disables pinned tapp shortcuts
 * against a list of valid IDs.
 */
package com.Renrivo.android.helpers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.util.TextStrings
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.util.Locale
import java.util.UUID

import coil.Coil
import coil.request.ImageRequest

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ShortcutBuilder {
    private val TAG: String = "ShortcutBuilder"
    /**
     * ID of the QR scanner dynamic shortcut; it is not numeric, so the ID pattern in createAppFlag
     * skips it when earlier dynamic shortcuts are carried over.
     */
    private const val QR_SCANNER_ID = "sc_scan_qr"

    fun createAppShortcut() {
        // No tab and no image: the background job passes a null bitmap with _onlyApp true, which
        // createShortcutIntent accepts and turns into a shortcut that opens the app with the
        // launcher icon resource.
        createShortcut(null, null, true)
    }

    fun createShortcut(_tab: Tab?) {
        createShortcut(_tab, null)
    }

    fun createShortcut(_tab: Tab?, _imageURL: String?) {
        createShortcut(_tab, _imageURL, false)
    }

    /**
     * Does nothing when there is no tab and _onlyApp is false. All bitmap work runs on
     * Dispatchers.IO, and createShortcutIntent is reached on exactly one of three paths: directly,
     * or through the Coil error or success callback.
     */
    private fun createShortcut(_tab: Tab?, _imageURL: String?, _onlyApp: Boolean) {
        if (_tab != null || _onlyApp) {
            CoroutineScope(Dispatchers.IO).launch {
                var b: Bitmap? = null
                // The drawn tapp bitmap is the default icon and stays in use if the URL image
                // fails or is not a BitmapDrawable.
                if (!_onlyApp && _tab != null) {
                    b = createTappBitmapReverse(_tab.icon, null)
                }
                if (_imageURL != null) {
                    try {
                        val request = ImageRequest.Builder(SlitteApp.appContext!!)
                            .data(_imageURL)
                            .allowConversionToBitmap(true)
                            .size(
                                StaticMethods.dpToPx(
                                    SlitteApp.appContext!!.resources.getDimensionPixelSize(
                                        R.dimen.shortcut_width
                                    )
                                ),
                                StaticMethods.dpToPx(
                                    SlitteApp.appContext!!.resources.getDimensionPixelSize(
                                        R.dimen.shortcut_height
                                    )
                                )
                            )
                            .target(
                                onError = {
                                    createShortcutIntent(b, _tab, _onlyApp)
                                },
                                onSuccess = { result ->
                                    b = (result as? BitmapDrawable)?.bitmap ?: b
                                    createShortcutIntent(b, _tab, _onlyApp)
                                }
                            )
                            .build()
                        // Enqueue returns at once; the shortcut is created later from the target
                        // callbacks, not from this coroutine.
                        Coil.imageLoader(SlitteApp.appContext!!).enqueue(request)
                    } catch (e: Exception) {
                        // An exception while building the request is only printed, so no shortcut
                        // is created and createShortcutIntent is never called.
                        e.printStackTrace()
                    }
                } else {
                    createShortcutIntent(b, _tab, _onlyApp)
                }
            }
        }
    }

    /**
     * Both checks throw IllegalArgumentException before any intent is built; a null or empty name
     * is rejected just like a null icon.
     */
    fun createShortcut(siteId: String?, tappId: Int?, target: Uri?, icon: Bitmap?, name: String?) {
        if (icon == null) throw IllegalArgumentException("Icon is required")
        if (name.isNullOrEmpty()) throw IllegalArgumentException("Name is required")

        val shortcutIntent = createIntent(siteId, tappId, target)
        executeCreateShortcut(SlitteApp.appContext!!, shortcutIntent, icon, name)
    }

    /**
     * The explicit component means the splash activity always receives the intent, while the data
     * URI and extras repeat the same siteId, tappId and target values for whichever one that
     * activity reads.
     */
    fun createIntent(siteId: String?, tappId: Int?, target: Uri?): Intent {
        val uriString = getIntentUriString(siteId, tappId, target)
        val uri = Uri.parse(uriString)
        val intent = Intent(SlitteApp.appContext, SlitteSplashScreenActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.data = uri

        siteId?.let {
            intent.putExtra("CHAYNS_INTENT_EXTRA_SITEID", it)
        }

        tappId?.let {
            intent.putExtra("CHAYNS_INTENT_EXTRA_TAPPID", it)
        }

        target?.let {
            // The target is URI-encoded here as well as in the query string, so readers of the
            // extra must decode it.
            intent.putExtra("CHAYNS_INTENT_EXTRA_TARGETURI", Uri.encode(it.toString()))
        }

        return intent
    }

    private fun getIntentUriString(siteId: String?, tappId: Int?, targetUri: Uri?): String {
        val urlPrefix = "chayns-${SlitteApp.siteID}"
        // selectLocation is used only when SlitteApp.isChaynsApp is set and the given site differs
        // from the app's own site; a null siteId in that app also counts as different.
        val path = if (SlitteApp.isChaynsApp && siteId != SlitteApp.siteID) "selectLocation" else "selectTapp"

        val queryParameters = mutableListOf<String>()
        siteId?.let {
            queryParameters += "siteId=$it"
        }
        tappId?.let {
            queryParameters += "tappId=$it"
        }
        targetUri?.let {
            queryParameters += "targetUri=${Uri.encode(it.toString())}"
        }

        // Each parameter is appended with a leading '&', then the first '&' is swapped for '?'.
        // Example: siteId=A and tappId=5 give "&siteId=A&tappId=5", then "?siteId=A&tappId=5";
        // with no parameters the string stays empty and the URI has no query.
        val queryString = StringBuilder().apply {
            queryParameters.forEach { parameter ->
                append("&$parameter")
            }

            if (isNotEmpty()) {
                deleteCharAt(0)
                insert(0, '?')
            }
        }.toString()

        return "$urlPrefix://$path$queryString"
    }

    /**
     * Returns false only when no ShortcutManager is available or, on API 23 to 25, the install
     * permission is missing; otherwise it returns true once the pin request or broadcast is sent,
     * without knowing whether the launcher accepted it.
     */
    private fun executeCreateShortcut(appContext: Context, shortcutIntent: Intent, icon: Bitmap, name: String): Boolean {
        // These flags are set on the caller's intent itself, so the same Intent object passed
        // again keeps them.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        if (Build.VERSION.SDK_INT >= 26) {
            // A fresh random ID for each call means every request becomes a separate pinned
            // shortcut instead of updating an earlier one.
            val shortcutID = UUID.randomUUID().toString()
            val shortcutManager = appContext.getSystemService(ShortcutManager::class.java) ?: return false

            val shortcut = ShortcutInfo.Builder(appContext, shortcutID)
                .setShortLabel(name)
                .setIcon(Icon.createWithBitmap(icon))
                .setIntent(shortcutIntent)
                .build()

            // The null second argument means no callback intent is sent when the user confirms the
            // pin.
            shortcutManager.requestPinShortcut(
                shortcut,
                null
            )
        } else if (Build.VERSION.SDK_INT >= 23) {
            // Android M and above is below Oreo

            if (appContext.checkSelfPermission(Manifest.permission.INSTALL_SHORTCUT) != PackageManager.PERMISSION_GRANTED) {
                // permission not granted, exit
                return false
            }

            // Before API 26 shortcuts are installed by a broadcast the launcher listens for,
            // carrying the target intent, label and bitmap as extras.
            val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon)
            appContext.sendBroadcast(intent)
        } else {
            // Android below Marshmallow always has right to create shortcuts

            val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon)
            appContext.sendBroadcast(intent)
        }

        return true
    }

    /**
     * Only acts when an icon exists or an app shortcut is wanted; a tapp shortcut with a null icon
     * is dropped silently. Any exception is logged together with the tapp ID, or with
     * "_tab"="null" when there is no tab.
     */
    internal fun createShortcutIntent(_icon: Bitmap?, _tab: Tab?, _onlyApp: Boolean) {
        if (_icon != null || _onlyApp) {
            try {
                val context = SlitteApp.appContext!!
                if (Build.VERSION.SDK_INT >= 26) {
                    // The location name is the label for app shortcuts and the fallback when no
                    // tab is given.
                    var shortcutName: String? = context.resources.getString(R.string.location_name)
                    if (_tab != null) {
                        shortcutName = _tab.text
                        // A single trailing asterisk is removed from the tab text, e.g. "News*"
                        // becomes "News"; only one asterisk is stripped.
                        if (shortcutName != null && shortcutName.endsWith("*")) {
                            shortcutName = shortcutName.substring(0, shortcutName.length - 1)
                        }
                    }

                    val shortcutManager = context.getSystemService(ShortcutManager::class.java)
                    if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported) {
                        if (_tab != null && shortcutName != null) {
                            val urlString = "chayns-" + SlitteApp.siteID + "://selectTapp?TappID=" + _tab.tappID
                            // Using the tapp ID as the shortcut ID ties the pinned shortcut to the
                            // ID checks in checkPinnedShortcuts, and the same ID again refers to
                            // the same shortcut.
                            val shortcutID = _tab.tappID.toString()
                            val shortcut = ShortcutInfo.Builder(context, shortcutID)
                                .setShortLabel(shortcutName)
                                .setLongLabel(context.resources.getString(R.string.location_name))
                                .setIcon(Icon.createWithBitmap(_icon))
                                .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(urlString)))
                                .build()
                            shortcutManager.requestPinShortcut(shortcut, null)
                        } else if (_onlyApp && shortcutName != null) {
                            val appIntent = Intent(context, SlitteSplashScreenActivity::class.java)
                            appIntent.action = Intent.ACTION_MAIN
                            // App shortcuts get a random ID, so repeated requests are separate
                            // shortcuts.
                            val shortcut = ShortcutInfo.Builder(context, UUID.randomUUID().toString())
                                .setShortLabel(shortcutName)
                                .setIcon(Icon.createWithResource(context, R.drawable.icon_96x96))
                                .setIntent(appIntent)
                                .build()
                            shortcutManager.requestPinShortcut(shortcut, null)
                        }
                    } else {
                        // This job may run on an IO thread or a Coil callback, so the Toast is
                        // posted to the main looper.
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { Toast.makeText(context, TextStrings.Shortcuts.getShortcutsNotSupportedToast(), Toast.LENGTH_SHORT).show() }
                    }
                } else {
                    val intentShortCut = Intent(context, SlitteSplashScreenActivity::class.java)
                    intentShortCut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intentShortCut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // For tapp shortcuts the chosen tapp ID is passed to the splash activity as an
                    // extra; _tab is non-null here because a non-app call only arrives with a tab.
                    if (!_onlyApp) {
                        intentShortCut.putExtra("PREF_LAST_SELECTED_TAPP", _tab!!.tappID)
                    }

                    val add = Intent()
                    add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentShortCut)

                    if (_onlyApp) {
                        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(R.string.location_name))
                        // The app shortcut uses a packaged icon resource rather than a bitmap, so
                        // _icon may be null on this path.
                        add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_96x96))
                    } else {
                        var shortcutName = _tab!!.text
                        if (shortcutName != null && shortcutName.endsWith("*")) {
                            shortcutName = shortcutName.substring(0, shortcutName.length - 1)
                        }

                        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName)
                        add.putExtra(Intent.EXTRA_SHORTCUT_ICON, _icon)
                    }

                    add.action = "com.android.launcher.action.INSTALL_SHORTCUT"
                    context.sendBroadcast(add)

                    if (!_onlyApp) {
                        val handler = Handler(Looper.getMainLooper())
                        // The creation Toast is shown only when the manufacturer string,
                        // lowercased, contains neither of the two listed names.
                        if (!Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("samsung") && !Build.MANUFACTURER.lowercase(Locale.getDefault())
                                .contains("sony")) {
                            handler.post { Toast.makeText(context, TextStrings.Shortcuts.getShortcutCreatedToast(_tab!!.text), Toast.LENGTH_SHORT).show() }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val data = LogData()
                if (_tab != null) {
                    data.add("tappId", _tab.tappID)
                } else {
                    data.add("_tab", "null")
                }

                Log.e(TAG, e, "Shortcut exception", data)
            }
        }
    }

    /**
     * Creates a Bitmap with drawn icon (FontAwesome) with a design and gradient
     *
     * @param _tabIconName icon name in the FontAwesome library
     * @param style icon style
     * @return Bitmap with icon or null
     */
    internal fun createTappBitmapReverse(_tabIconName: String, style: Iconify.FAIconStyle?): Bitmap? {
        // Declared outside the try so that a failure after the bitmap was created still returns
        // the partly drawn bitmap; a failure before that returns null.
        var newIconBitmap: Bitmap? = null
        try {
            val resources = SlitteApp.appContext!!.resources
            // Output bitmap; the first argument is taken from shortcut_height and the second from
            // shortcut_width, and Bitmap.createBitmap reads them as width and height.
            newIconBitmap = Bitmap.createBitmap(
                resources.getDimensionPixelSize(R.dimen.shortcut_height),
                resources.getDimensionPixelSize(R.dimen.shortcut_width),
                Bitmap.Config.ARGB_8888
            )


            // Draws the chayns background for the shortcut
            val b = BitmapFactory.decodeResource(
                resources,
                if (SlitteApp.appContext!!.resources.getInteger(R.integer.icontransparence) == 1) R.drawable.push else R.drawable.push_chayns
            )
            // The background image is decoded from one of two drawables chosen by the
            // icontransparence integer resource and scaled to the reverse app-icon dimensions with
            // no filtering.
            val bitmap = Bitmap.createScaledBitmap(
                b,
                resources.getDimensionPixelSize(R.dimen.app_icon_height_reverse),
                resources.getDimensionPixelSize(R.dimen.app_icon_width_reverse),
                false
            )

            // A missing context or a null drawable from the icon manager ends the method with
            // null, not with a partly drawn bitmap.
            val iconDrawable = SlitteApp.appContext?.let {
                FAIconManager.getInstance(it).getIconDrawable(
                    it,
                    _tabIconName,  // icon name in the FontAwesome library
                    style,
                    R.dimen.tapp_font_awesome_size_reverse,  // icon size
                    R.dimen.tapp_font_awesome_size_reverse,  // icon size
                    ColorManager.getINSTANCE().getColor(1f),  // color of the icon
                    false,  // should the Icon be animated AnimationDrawable
                    0 // How many frames for AnimationDrawable use 0 to ignore
                )
            } ?: return null

            val tappIconStandard: Bitmap = Bitmap.createBitmap(
                resources.getDimensionPixelSize(R.dimen.tapp_icon_width_reverse),
                resources.getDimensionPixelSize(R.dimen.tapp_icon_height_reverse),
                Bitmap.Config.ARGB_8888
            )
            // The glyph is rendered into its own bitmap first so it can be placed on the main
            // canvas at an offset.
            iconDrawable.current.draw(Canvas(tappIconStandard))

            // Draw order sets the layering: the coloured rectangle, then the glyph, then the
            // full-colour oval, then the white-tinted background image, each painted over the ones
            // before.
            val canvas = Canvas(newIconBitmap)
            val paintGradient = Paint()
            paintGradient.color = ColorManager.getINSTANCE().getColor(0.28f)

            // The rectangle is filled with the ColorManager colour requested with 0.28f and
            // anchored at the top-left corner.
            val rectGradient = Rect(
                0,
                0,
                resources.getDimensionPixelSize(R.dimen.tapp_icon_height_reverse2),
                resources.getDimensionPixelSize((R.dimen.tapp_icon_width_reverse2))
            )

            // Gradient
            canvas.drawRect(rectGradient, paintGradient)

            canvas.drawBitmap(
                tappIconStandard,
                resources.getDimensionPixelSize(R.dimen.dummy_margin).toFloat(),
                resources.getDimensionPixelSize(R.dimen.dummy_margin).toFloat(),
                null
            )

            // Background
            val rect = Rect(
                resources.getDimensionPixelSize(R.dimen.container_top),
                resources.getDimensionPixelSize(R.dimen.container_left),
                resources.getDimensionPixelSize(R.dimen.container_right),
                resources.getDimensionPixelSize(R.dimen.container_bottom)
            )

            // The oval fills the rectangle built from the container dimensions; anti-aliasing
            // smooths its edge.
            val rectf = RectF(rect)
            val paintBackground = Paint()
            paintBackground.color = ColorManager.getINSTANCE().getColor(1.0f)
            paintBackground.isAntiAlias = true

            canvas.drawOval(rectf, paintBackground)

            val paint = Paint()
            // SRC_ATOP keeps the image's alpha but replaces its colour with white, so only its
            // shape shows.
            paint.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

            canvas.drawBitmap(
                bitmap,
                resources.getDimensionPixelSize(R.dimen.tapp_icon_position_left).toFloat(),
                resources.getDimensionPixelSize(R.dimen.tapp_icon_position_top).toFloat(),
                paint
            )

            // The intermediate bitmaps are freed after drawing; the decoded source b is not
            // recycled here.
            bitmap.recycle()
            tappIconStandard.recycle()
            return newIconBitmap
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return newIconBitmap
    }

    /**
     * Checks if a shortcut should still be displayed or deleted.
     * [availableIds] contains the ids that should still be displayed.
     * If a shortcut with the id is displayed but id is not contained in [availableIds], it is deleted.
     *
     * @param availableIds
     */
    fun checkPinnedShortcuts(availableIds: List<String>) {
        // Also skips all work when the app context or ShortcutManager is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // API 23 to API 24 does not support pinning
            return
        }

        val app = SlitteApp.appContext ?: return
        val shortcutManager = app.getSystemService(ShortcutManager::class.java) ?: return

        for (shortcut in shortcutManager.getPinnedShortcuts()) {
            val shortcutIntent = shortcut.intent
            // Shortcuts without an intent or data URI are skipped, and the lowercase comparison
            // matches URIs built as "…://selectTapp?…", whose authority is selectTapp.
            val authority = shortcutIntent?.data?.authority?.lowercase() ?: continue

            if (authority != "selecttapp") {
                // this is not a tapp shortcut
                continue
            }

            // The IDs are compared against shortcut IDs, which for tapp shortcuts are the tapp ID
            // strings set in createShortcutIntent and generateShortcutInfoFromTab.
            if (availableIds.contains(shortcut.id)) {
                // this shortcut is still available
                shortcutManager.enableShortcuts(listOf(shortcut.id))
            } else {
                // this shortcut is not available anymore
                shortcutManager.disableShortcuts(listOf(shortcut.id))
            }
        }
    }

    /**
     * Rebuilds the whole dynamic shortcut list: up to min(system limit, 3) minus one tapp
     * shortcuts, with the QR shortcut added in front when present. Example: with a limit of 3
     * there are at most 2 tapp shortcuts plus the QR entry.
     */
    fun createAppFlag() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // Dynamic shortcuts are not available below API 25
            return
        }

        val app = SlitteApp.appContext ?: return
        val taps = TabManager.INSTANCE.favoriteTapps
        val siteId = SlitteApp.siteID

        // In the chayns app, without a QR shortcut the dynamic shortcuts are left untouched.
        // Outside the chayns app generateQrShortcutInfo always returns null, and no QR shortcut is added.
        val qrScannerShortcut = generateQrShortcutInfo(app, siteId)
        // When SlitteApp.isChaynsApp is set and no QR shortcut could be built, the method returns
        // before touching the existing list.
        if (SlitteApp.isChaynsApp && qrScannerShortcut == null) return
        val shortcutManager = app.getSystemService(ShortcutManager::class.java) ?: return

        // Outside that app the list is null, which turns off the bottom-navigation filter below.
        val bottomNavigationTapps = if (SlitteApp.isChaynsApp) {
            val bottomTapps = mutableListOf<Tab?>()

            SlitteApp.myChaynsBottomNavigationTapps?.let { bottomTapps.addAll(it) }
            bottomTapps.addAll(SlitteApp.myChaynsMoreViewTapps())

            bottomTapps
        } else {
            null
        }

        // One slot is always kept back for the QR entry, so every loop stops at shortcutsMaxCount
        // - 1.
        val shortcutsMaxCount = min(shortcutManager.maxShortcutCountPerActivity, 3)
        val dynamicShortcuts = shortcutManager.dynamicShortcuts
        val addedShortcuts = mutableListOf<ShortcutInfo>()

        // Favourites are skipped entirely when the only favourite is the first tapp, since that
        // tapp never gets a shortcut here.
        if (taps.isNotEmpty() && !(taps.size == 1 && taps[0].tappID == SlitteApp.firstTappId)) {
            for (i in taps.indices) {
                if (addedShortcuts.size >= (shortcutsMaxCount - 1)) {
                    break
                }

                val tab = taps[i]

                if (tab.tappID == SlitteApp.firstTappId) {
                    continue
                }

                val bottomTab = bottomNavigationTapps?.firstOrNull { it?.tappID == tab.tappID }

                // In the chayns app only tapps of the bottom navigation or the more view get a shortcut
                if (bottomNavigationTapps != null && bottomTab == null) {
                    continue
                } else {
                    // A tab whose shortcut cannot be built is skipped without using up a slot.
                    generateShortcutInfoFromTab(app, siteId, tab)?.let {
                        addedShortcuts.add(it)
                    }
                }
            }
        }

        if (addedShortcuts.size < (shortcutsMaxCount - 1)) {
            // Remaining slots are filled from the current dynamic shortcuts in reverse, each
            // inserted at index 0, so carried-over entries keep their original order and come
            // before the favourites. Example: existing [7, 9], favourites [A], one free slot: 9 is
            // inserted first, giving [9, A], and then the loop stops.
            for (i in dynamicShortcuts.indices.reversed()) {
                if (addedShortcuts.size >= (shortcutsMaxCount - 1)) {
                    break
                }

                val shortcut = dynamicShortcuts[i]
                val id = shortcut.id

                // Only IDs that are plain positive decimal numbers with no leading zero are kept,
                // e.g. "42" but not "042" or the QR ID; this also lets the parseInt calls below
                // succeed.
                val isInteger = id.matches("^[1-9][0-9]*$".toRegex())

                if (isInteger) {
                    val isAddedAlready = addedShortcuts.stream().anyMatch { it.id == shortcut.id }
                    if (isAddedAlready) continue

                    // These two IDs are kept only when the activity instance exists, has an
                    // accounts menu, and that menu reports the main user.
                    if (Integer.parseInt(id) == 663696 || Integer.parseInt(id) == 662163) {
                        val mainActivity = SlitteActivity.getInstance()
                        val menu = mainActivity?.accountsMenu

                        if (mainActivity == null || menu == null || !menu.isMainUser) {
                            continue
                        }
                    }
                } else {
                    continue
                }

                val shortcutData = dynamicShortcuts[i]
                val tappId = Integer.parseInt(shortcutData.id)
                val shortcutTab = TabManager.INSTANCE.getTapp(tappId)

                // The shortcut is rebuilt from the current tapp data; if the tapp is no longer
                // known or no icon can be made, the old ShortcutInfo is reused unchanged.
                val newShortcut = generateShortcutInfoFromTab(app, siteId, shortcutTab) ?: shortcutData

                addedShortcuts.add(0, newShortcut)
            }
        }

        // The QR scanner shortcut, when present, comes first in the list.
        qrScannerShortcut?.let { addedShortcuts.add(0, it) }
        // setDynamicShortcuts replaces the previous dynamic set, so shortcuts not in this list are
        // removed.
        shortcutManager.setDynamicShortcuts(addedShortcuts)
    }

    // Generate shortcut info from a Tapp.
    private fun generateShortcutInfoFromTab(context: Context, siteId: String?, tab: Tab?): ShortcutInfo? {
        if (tab == null) {
            return null
        }

        // The tapp ID string is the shortcut ID, matching the numeric-ID pattern that
        // createAppFlag uses to carry shortcuts over, and the intent opens selectTapp with that
        // TappID.
        val style = Iconify.FAIconStyle.fromInt(tab.iconStyle)
        val iconName = tab.icon
        val icon = getIcon(context, iconName, style)

        if (icon == null) {
            return null
        }

        val name = tab.text
        val tappId = tab.tappID.toString()
        val data = "chayns-$siteId://selectTapp?TappID=$tappId"

        return ShortcutInfo.Builder(context, tappId)
            .setShortLabel(name)
            .setLongLabel(name)
            .setIcon(Icon.createWithBitmap(icon))
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(data)))
            .build()
    }

    private fun generateQrShortcutInfo(context: Context, siteId: String?): ShortcutInfo? {
        if (SlitteApp.isChaynsApp) {
            try {
                // The decoded drawable is copied as a mutable ARGB_8888 bitmap because a Canvas
                // can only draw into a mutable bitmap.
                val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.qr_scanner_logo)
                    .copy(Bitmap.Config.ARGB_8888, true)

                val colorPaint = Paint().apply {
                    colorFilter = PorterDuffColorFilter(ColorManager.getINSTANCE().getColor(1f), PorterDuff.Mode.SRC_IN)
                }

                val canvas = Canvas(bitmap)
                // The bitmap is drawn onto itself through an SRC_IN filter, which keeps each
                // pixel's alpha and replaces its colour with the theme colour, tinting the logo.
                // Any exception returns null, which createAppFlag treats as no QR shortcut.
                canvas.drawBitmap(bitmap, 0f, 0f, colorPaint)

                return ShortcutInfo.Builder(context, QR_SCANNER_ID)
                    .setShortLabel(TextStrings.Shortcuts.QRScanner.getShortLabel())
                    .setLongLabel(TextStrings.Shortcuts.QRScanner.getLongLabel())
                    .setIcon(Icon.createWithBitmap(bitmap))
                    .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("chayns-$siteId://selectTapp?tappAction=scan_qr")))
                    .build()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return null
    }

    /**
     * Renders the glyph as a square bitmap whose side is shortcut_icon_width, then redraws it at
     * half size centred on a transparent bitmap of the same size, leaving padding for the launcher
     * mask.
     */
    fun getIcon(context: Context, faIcon: String, style: Iconify.FAIconStyle?): Bitmap {
        val iconBitmap = FAIconManager.getInstance(context).getBitmap(
            context,
            faIcon,  // icon name in the FontAwesome library
            style,
            context.resources.getDimension(R.dimen.shortcut_icon_width).toInt(),  // Width of the Bitmap in pixel
            context.resources.getDimension(R.dimen.shortcut_icon_width).toInt(),  // Height of the Bitmap in pixel
            ColorManager.getINSTANCE().getColor(1f),  // color of the icon
            false,  // should the Icon be animated AnimationDrawable
            0 // How many frames for AnimationDrawable use 0 to ignore
        )

        val heightRatio = iconBitmap.height.toFloat()
        val widthRatio = iconBitmap.width.toFloat()

        // Example: a 96 by 96 source gives a 48 by 48 target with top and left offsets of (96 -
        // 48) / 2 = 24, so the destination rectangle runs from 24 to 72 on each axis.
        val height = heightRatio * 0.5f
        val width = 0.5f * widthRatio

        val top = (heightRatio - height) / 2
        val left = (widthRatio - width) / 2

        val bitmap = Bitmap.createBitmap(widthRatio.toInt(), heightRatio.toInt(), iconBitmap.config)
        Canvas(bitmap).drawBitmap(
            iconBitmap,
            Rect(0, 0, widthRatio.toInt(), heightRatio.toInt()),
            Rect(left.toInt(), top.toInt(), (left + width).toInt(), (top + height).toInt()),
            null
        )

        return bitmap
    }
}
