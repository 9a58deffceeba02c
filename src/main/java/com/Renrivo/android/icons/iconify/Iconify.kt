/*
 * Turns text containing {fa-...} or {ts-...} tokens into icon glyphs and gives text views the
 * typeface that draws them. addIcons and the TextView overload of compute first pick a style, then
 * load that style's font through getTypeface, then pass the text to Utils.replaceIcons. The style
 * comes from an IconTextView's style, or for other views from whether the text starts with "{ts".
 * Spanned text is round-tripped through HTML so its styling survives the replacement. Each style's
 * typeface is read from the app assets on first request and kept in a private field for every
 * later call.
 */
package com.Renrivo.android.icons.iconify

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.widget.IconTextView
import android.widget.TextView
import kotlin.jvm.JvmStatic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The main class used to set up Iconify library
 */
@Suppress("unused")
object Iconify {
    private val TAG: String = Iconify::class.java.simpleName

    /**
     * Asset file names, relative to the assets root, passed to Typeface.createFromAsset; renaming
     * an asset means changing the matching constant here.
     */
    private const val FA6_REGULAR_TTF_FILE = "fa6.2_regular.otf"
    private const val FA6_LIGHT_TTF_FILE = "fa6.2_light.otf"
    private const val FA6_DUOTONE_TTF_FILE = "fa6.2_duotone.otf"
    private const val FA6_SOLID_TTF_FILE = "fa6.2_solid.otf"
    private const val FA6_BRANDS_TTF_FILE = "fa6.2_brands.otf"
    private const val FA6_THIN_TTF_FILE = "fa6.2_thin.otf"
    private const val FA6_SHARP_TTF_FILE = "fa6.2_sharp.otf"
    private const val TS_TTF_FILE = "FontTS-1.4.0.ttf"
    /**
     * One cache slot per style, filled on the first getTypeface call for that style and never
     * cleared, so the assets of the first Context used decide the font for as long as this object
     * lives.
     */
    private lateinit var typefaceFARegular: Typeface
    private lateinit var typefaceFALight: Typeface
    private lateinit var typefaceFASolid: Typeface
    private lateinit var typefaceFABrands: Typeface
    private lateinit var typefaceFAThin: Typeface
    private lateinit var typefaceFASharp: Typeface
    private lateinit var typefaceFADuotone: Typeface
    private lateinit var typefaceTS: Typeface

    /**
     * Finds all views specified and replaces icon tokens with actual Iconify icons.
     *
     * @param context the current Context or Activity that this method is called from
     * @param textViews one or more views to find and replace icons on
     */
    fun addIcons(context: Context, vararg textViews: TextView) {
        // The view's own text is read, converted and written back in place; if conversion throws,
        // the view ends up with empty text because compute returns an empty result on failure.
        for (view in textViews) {
            val text = view.text
            view.text = compute(context, view, text)
        }
    }

    fun compute(context: Context, textView: TextView, charSequence: CharSequence = textView.text):  CharSequence {
        return try {
            // An IconTextView chooses its font by its style property; any other view gets FONT_TS
            // when the text begins with "{ts" and REGULAR otherwise, e.g. "{ts-logo} Home" selects
            // FontTS while "Home {ts-logo}" selects the regular font.
            if (textView is IconTextView) {
                textView.typeface = getTypeface(
                    textView.context, textView.style
                )
            } else {
                textView.typeface =
                    getTypeface(
                        textView.context, charSequence.toString()
                    )
            }
            var result: CharSequence = ""
            // Spanned input is turned into HTML, tokens are replaced in that markup, and the HTML
            // is parsed back, which keeps bold, links and other spans that a plain toString would
            // drop.
            if (charSequence is Spanned) {
                val html = Html.toHtml(charSequence as Spanned)
                result = Html.fromHtml(Utils.replaceIcons(context, html))
            } else {
                result = Utils.replaceIcons(context, charSequence.toString())
            }
            result
        } catch (ex: Exception) {
            // Any failure, including a font asset that createFromAsset cannot load, yields an
            // empty result instead of propagating to the caller.
            ex.printStackTrace()
            ""
        }
    }

    /**
     * Performs the same replacement as the other overload but sets no typeface, so whatever
     * displays the result needs a suitable icon font set separately.
     */
    fun compute(context: Context, charSequence: CharSequence): CharSequence {
        return try {
            var result: CharSequence = ""
            when (charSequence) {
                is Spanned -> {
                    val html = Html.toHtml(charSequence as Spanned)
                    result = Html.fromHtml(Utils.replaceIcons(context, html))
                }
                else -> {
                    result = Utils.replaceIcons(context, charSequence.toString())
                }
            }
            result
        } catch (ex: Exception) {
            Log.e(TAG, "error computing icons", ex)
            ""
        }

    }

    /**
     * Returns a Typeface for use in the getTypeface() method
     * @param context the current Context or Activity that this method is called from
     * @return the typeface
     */
    @Deprecated("")
    fun getTypeface(context: Context, text: String): Typeface {
        // Only a leading "{ts" is checked, so text with a leading space or a ts token later in the
        // string falls back to REGULAR.
        val style = if (text.startsWith("{ts"))
            FAIconStyle.FONT_TS
        else
            FAIconStyle.REGULAR;
        return getTypeface(context = context, iconStyle = style)
    }

    @Deprecated("")
    fun getTypeface(context: Context, text: String, fa5: Boolean): Typeface {
        val style = if (text.startsWith("{ts"))
            FAIconStyle.FONT_TS
        else
            FAIconStyle.REGULAR;
        return getTypeface(context = context, iconStyle = style)
    }

    /**
     * Serial names are the lowercase strings this enum takes in serialized data, e.g. "brands"
     * decodes to BRANDS; declaration order also fixes the indices that fromInt reads.
     */
    @Serializable
    enum class FAIconStyle {
        @SerialName("solid")
        SOLID,
        @SerialName("regular")
        REGULAR,
        @SerialName("light")
        LIGHT,
        @SerialName("duotone")
        DUOTONE,
        @SerialName("brands")
        BRANDS,
        @SerialName("ts")
        FONT_TS,
        @SerialName("thin")
        THIN,
        @SerialName("sharp")
        SHARP;

        /**
         * fromInt maps an ordinal back to a style: 0 gives SOLID, 5 gives FONT_TS, and anything
         * outside 0..7, such as -1 or 8, gives REGULAR.
         */
        companion object {
            /**
             * Cached copy of values() so fromInt does not allocate a new array on each call.
             */
            private val values = values()

            /** Falls back to REGULAR for an out-of-range index. */
            @JvmStatic
            fun fromInt(value: Int) = values.getOrNull(value) ?: REGULAR
        }
    }

    @Deprecated("")
    fun getTypefaceFA(context: Context, text: String, iconStyle: FAIconStyle): Typeface {
        // Text starting with "{ts" overrides the requested style, so getTypefaceFA(ctx, "{ts-x}",
        // SOLID) returns the FontTS typeface.
        return getTypeface(
            context,
            if (text.startsWith("{ts")) FAIconStyle.FONT_TS else iconStyle
        )
    }

    /** Loads the typeface for the given style from the assets once and caches it. */
    fun getTypeface(context: Context, iconStyle: FAIconStyle): Typeface {
        // The when is exhaustive over FAIconStyle, so adding a style needs a new branch here
        // together with its own asset constant and cache field.
        val typeface: Typeface = when (iconStyle) {
            FAIconStyle.SOLID -> if(::typefaceFASolid.isInitialized) typefaceFASolid else {
                typefaceFASolid = Typeface.createFromAsset(
                    context.assets,
                    FA6_SOLID_TTF_FILE
                )
                typefaceFASolid
            }
            FAIconStyle.LIGHT -> if(::typefaceFALight.isInitialized) typefaceFALight else {
                typefaceFALight = Typeface.createFromAsset(
                    context.assets,
                    FA6_LIGHT_TTF_FILE
                )
                typefaceFALight
            }
            FAIconStyle.REGULAR -> if(::typefaceFARegular.isInitialized) typefaceFARegular else {
                typefaceFARegular = Typeface.createFromAsset(
                    context.assets,
                    FA6_REGULAR_TTF_FILE
                )
                typefaceFARegular
            }
            FAIconStyle.BRANDS -> if(::typefaceFABrands.isInitialized) typefaceFABrands else {
                typefaceFABrands = Typeface.createFromAsset(
                    context.assets,
                    FA6_BRANDS_TTF_FILE
                )
                typefaceFABrands
            }
            FAIconStyle.DUOTONE -> if(::typefaceFADuotone.isInitialized) typefaceFADuotone else {
                typefaceFADuotone = Typeface.createFromAsset(
                    context.assets,
                    FA6_DUOTONE_TTF_FILE
                )
                typefaceFADuotone
            }
            FAIconStyle.FONT_TS -> {
                if(::typefaceTS.isInitialized) typefaceTS else {
                    typefaceTS = Typeface.createFromAsset(
                        context.assets,
                        TS_TTF_FILE
                    )
                    typefaceTS
                }
            }
            FAIconStyle.THIN -> if(::typefaceFAThin.isInitialized) typefaceFAThin else {
                typefaceFAThin = Typeface.createFromAsset(
                    context.assets,
                    FA6_THIN_TTF_FILE
                )
                typefaceFAThin
            }
            FAIconStyle.SHARP -> if(::typefaceFASharp.isInitialized) typefaceFASharp else {
                typefaceFASharp = Typeface.createFromAsset(
                    context.assets,
                    FA6_SHARP_TTF_FILE
                )
                typefaceFASharp
            }
        }
        return typeface
    }
}
