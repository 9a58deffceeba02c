/*
 * Resolves icon name strings to FAIcon entries and renders them as Drawables or Bitmaps. The
 * constructor, reached through getInstance, loads three JSON assets once: the icon table, a map of
 * legacy names to current names, and the shim rows. Every lookup reads these. getFAIcon and
 * getIcon parse a style prefix such as "fal " and pass the bare "fa-" or "ts-" name to
 * getShimmedIcon, which tries the icon table, then the legacy names, then the shim rows, and
 * otherwise returns fallbackIcon. Lookups set name and style on the shared FAIcon instances they
 * return, so those values persist between calls.
 */
package com.Renrivo.android.icons.iconify

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import com.Renrivo.android.icons.iconify.Iconify.FAIconStyle
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class FAIconManager private constructor(context: Context) {
    /**
     * Rows from shims.json. getShimmedIcon compares index 0 with a name stripped of its first
     * three characters and, when index 2 is non-null, resolves "fa-" plus index 2.
     */
    private lateinit var shim: ArrayList<ArrayList<String?>>
    /**
     * Icon table keyed by full name such as "fa-star". Its FAIcon values are returned directly and
     * changed by lookups.
     */
    private lateinit var icons: Map<String, FAIcon>
    /**
     * Maps an old icon name to its current key in icons.
     */
    private lateinit var legacyNames: Map<String, String>

    /**
     * Gets the FAIcon for the specified font icon name.
     */
    fun getFAIcon(iconName: String): FAIcon {
        try {
            // Finds the first "fa-" or "ts-" name inside the string, e.g. "fa-star" in "fal
            // fa_star" once underscores become hyphens.
            val regex = Pattern.compile("(fa|ts)-[\\w\\-]+")
            val regexMatcher = regex.matcher(iconName.replace("_", "-"))
            // Styled form: a name starting with "ts-", or a whole string like "fal fa-star" with
            // one style letter from b, d, l, r or s.
            if (iconName.startsWith("ts-") || iconName.replace("_", "-")
                    .matches("^fa[bdlrs]\\sfa-[\\w\\-]+".toRegex())
            ) {
                regexMatcher.reset()
                return if (regexMatcher.find()) {
                    val identiferName = regexMatcher.group()
                    val icon = getIconByName(identiferName)
                    // The character at index 2 picks the style. Any letter not listed gives SOLID.
                    val style = iconName.replace("_", "-").substring(2, 3)
                    // For "fal fa-star" index 2 is 'l', giving LIGHT. For a "ts-" name it is '-',
                    // giving SOLID.
                    icon.style = when (style) {
                        "l" -> FAIconStyle.LIGHT
                        "r" -> FAIconStyle.REGULAR
                        "sh" -> FAIconStyle.SHARP
                        "th" -> FAIconStyle.THIN
                        "d" -> FAIconStyle.DUOTONE
                        "b" -> FAIconStyle.BRANDS
                        else -> FAIconStyle.SOLID
                    }
                    icon
                } else {
                    fallbackIcon
                }
            }
            // Unstyled form such as "fa-star" or "fa_star": the first match goes through the shim
            // lookup, so legacy and shim names also resolve.
            return if (regexMatcher.find()) {
                getShimmedIcon(regexMatcher.group())
            } else fallbackIcon
        } catch (e: IllegalStateException) {
            // A matcher state error is logged with the name, and the call then returns
            // fallbackIcon.
            Log.v(TAG, iconName)
            e.printStackTrace()
        }
        return fallbackIcon
    }

    /**
     * Gets an Iconify Bitmap for the specified font icon.
     */
    fun getBitmap(
        context: Context, icon: FAIcon, faIconStyle: FAIconStyle? = null,
        widthPx: Int, heightPx: Int, color: Int, withShadow: Boolean = false, paddingDp: Int = 0
    ): Bitmap {
        // Draws into a transparent bitmap of the requested pixel size, with the drawable sized to
        // the same width and height.
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val icon = getIconDrawable(context, icon, faIconStyle, widthPx, heightPx, color, withShadow, paddingDp)
        icon.draw(canvas)
        return bmp
    }

    /**
     * Gets an Iconify Bitmap for the specified font icon.
     */
    fun getBitmap(
        context: Context, iconName: String, faIconStyle: FAIconStyle? = null,
        widthPx: Int, heightPx: Int, color: Int, withShadow: Boolean = false, paddingDp: Int = 0
    ): Bitmap {
        // Resolves the name with getIcon, so a prefix like "fad " sets the icon's style before
        // rendering.
        val icon = getIcon(iconName)
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val drawable = getIconDrawable(context, icon, faIconStyle, widthPx, heightPx, color, withShadow, paddingDp)
        drawable.draw(canvas)
        return bmp
    }

    /**
     * Get Drawable for icon
     */
    fun getIconDrawable(
        context: Context, icon: FAIcon, fastyle: FAIconStyle?,
        widthPx: Int, heightPX: Int, color: Int,
        withShadow: Boolean, paddingDp: Int
    ): Drawable {
        val icon = IconDrawable(context, icon, color, fastyle)
            .sizeRes(widthPx, heightPX)

        // Shadow and padding are set after sizing, and paddingDp is passed to the drawable
        // unchanged.
        icon.withShadow = withShadow
        icon.padding = paddingDp
        icon.current

        return icon
    }

    /**
     * Get Icondrawable for icon
     */
    fun getIconDrawable(
        context: Context, iconName: String, fastyle: FAIconStyle?,
        widthPx: Int, heightPX: Int, color: Int = Color.BLACK,
        withShadow: Boolean = false, paddingDp: Int = 0
    ): Drawable {
        val icon = IconDrawable(context, getIcon(iconName), color, fastyle)
            .sizeRes(widthPx, heightPX)

        icon.withShadow = withShadow
        icon.padding = paddingDp

        val preDrawable = icon.getCurrent()
        var wrappedDrawable = preDrawable
        return wrappedDrawable
    }

    fun getIconDrawableIdentifier(context: Context, iconName: String): Int {
        val res = context.resources
        var iconName = iconName
        // Names with no DUOTONE entry are mapped through getShimmedIcon. A result without a name
        // becomes "fa-plus".
        if (!iconExists(iconName, FAIconStyle.DUOTONE)) {
            iconName = getShimmedIcon(iconName).name ?: "fa-plus"
        }
        // getIdentifier returns 0 when no drawable has that name. For example, "fa-arrow-up" looks
        // up the drawable "arrow_up".
        return res.getIdentifier(
            getDrawableIconName(iconName),
            "drawable", context.packageName
        )
    }

    /**
     * Checks the icon table first, then the legacy map. The found entry has its name set to the
     * key it is stored under, so a legacy name returns the icon carrying its new key. An unknown
     * name gives fallbackIcon.
     */
    private fun getIconByName(iconName: String): FAIcon {
        val icon = icons[iconName]
        if (icon == null) {
            val newName = legacyNames[iconName] ?: return fallbackIcon
            val newIcon = icons[newName] ?: return fallbackIcon
            newIcon.name = newName
            return newIcon
        }
        icon.name = iconName
        return icon
    }

    /**
     * Uses the same lookup order as getIconByName but changes no icon. A null style accepts any
     * entry; otherwise the entry's styles must contain the style.
     */
    fun iconExists(iconName: String, style: FAIconStyle? = null): Boolean {
        val icon = icons[iconName]
        if (icon == null) {
            val newName = legacyNames[iconName] ?: return false
            val newIcon = icons[newName] ?: return false
            if (style == null) return true
            return newIcon.styles.contains(style)
        }
        return if (style == null) true else icon.styles.contains(style)
    }

    private fun readAssetFile(context: Context, filename: String): String? {
        var json: String? = null
        try {
            // Reads available() bytes in a single read and decodes them as UTF-8. An IOException
            // yields null.
            context.assets.open(filename).use { `is` ->
                val size = `is`.available()
                val buffer = ByteArray(size)
                `is`.read(buffer)
                json = String(buffer, StandardCharsets.UTF_8)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
        return json
    }

    /**
     * Gets the FAIcon for the specified font icon name.
     */
    fun getIcon(iconName: String): FAIcon {
        // Matches the whole string against faRegex: group 2 is the optional one-letter style after
        // "fa", and group 3 is the "fa-" name. "fad fa-star" gives DUOTONE. A plain "fa-star"
        // leaves style null, so the icon keeps whatever style it already had.
        faRegex.toRegex().matchEntire(iconName)?.groups?.let { groups ->
            var style: FAIconStyle? = null
            val styleResult = groups[2]?.value
            style = when (styleResult) {
                "l" -> FAIconStyle.LIGHT
                "r" -> FAIconStyle.REGULAR
                "sh" -> FAIconStyle.SHARP
                "t" -> FAIconStyle.THIN
                "d" -> FAIconStyle.DUOTONE
                "b" -> FAIconStyle.BRANDS
                "s" -> FAIconStyle.SOLID
                else -> style
            }
            groups[3]?.let { group ->
                val icon = getShimmedIcon(group.value)
                style?.let {
                    icon.style = it
                }
                return icon
            }
        }
        // Reached only when faRegex does not match. Group 1 is the whole "ts-" name. FONT_TS is
        // chosen only when the lookup kept that exact name, so a legacy or shim substitute, or
        // fallbackIcon named "fa-plus", gets REGULAR.
        tsRegex.toRegex().matchEntire(iconName)?.groups?.get(1)?.let { group ->
            val icon = getShimmedIcon(group.value)
            icon.style = if (iconName == icon.name) FAIconStyle.FONT_TS else FAIconStyle.REGULAR
            return icon
        }
        return fallbackIcon
    }

    private fun getDrawableIconName(iconName: String): String {
        return iconName.replace("fa-", "").replace("-", "_")
    }

    /**
     * Direct and legacy names resolve first. Otherwise the name loses its first three characters,
     * e.g. "fa-star-o" becomes "star-o". The first shim row with that value at index 0 and a
     * non-null index 2 redirects to "fa-" plus index 2. substring(3) requires the name to be at
     * least three characters long.
     */
    private fun getShimmedIcon(iconName: String): FAIcon {
        if (iconExists(iconName)) {
            return getIconByName(iconName)
        }
        return (shim.firstOrNull {
            it[0] == iconName.substring(3) && it[2] != null
        }?.let {
            getIconByName("fa-" + it[2])
        }) ?: fallbackIcon
    }

    companion object {
        private val TAG = FAIconManager::class.java.name
        const val faRegex = "^(fa([bdlrst])?\\s)?(fa-[\\w-]+)"
        const val tsRegex = "^(ts-[\\w-]+)"
        private var instance: FAIconManager? = null

        @JvmStatic
        fun getInstance(context: Context): FAIconManager {
            // Creates the instance on the first call with the given context. Later calls return
            // the same instance and ignore their context.
            return instance ?: FAIconManager(context).also { instance = it }
        }

        /**
         * Returned for every unresolved name: a plus glyph offered in six styles, without BRANDS.
         * It is one shared object, so styles set on it by callers stay set.
         */
        val fallbackIcon = FAIcon(
            '+', arrayListOf(
                FAIconStyle.SOLID,
                FAIconStyle.LIGHT,
                FAIconStyle.THIN,
                FAIconStyle.REGULAR,
                FAIconStyle.DUOTONE,
                FAIconStyle.SHARP
            )
        ).apply {
            name = "fa-plus"
        }
    }

    init {
        val gson = GsonBuilder().create()
        try {
            // Assets load in the order icons, legacy names, shims. All three share one try block,
            // so an exception in one step skips the assignments after it.
            icons = Json.decodeFromString<Map<String, FAIcon>>(
                readAssetFile(context, "icons.json")?.let { asset -> asset } ?: ""
            )

            // A null parse result, as Gson gives for a null string, becomes an empty map. The shim
            // table below gets an empty list the same way.
            legacyNames = gson.fromJson(
                readAssetFile(context, "legacy_names.json"),
                object : TypeToken<Map<String, String>>() {}.type
            ) ?: HashMap()

            shim = gson.fromJson(
                readAssetFile(context, "shims.json"),
                object : TypeToken<ArrayList<ArrayList<String?>>>() {}.type
            ) ?: ArrayList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
