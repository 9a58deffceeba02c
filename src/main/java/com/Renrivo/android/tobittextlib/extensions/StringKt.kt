package com.renrivo.android.tobittextlib.extensions

import com.renrivo.android.tobittextlib.TobitTextLib
import java.util.Locale
import kotlin.text.titlecase

/**
 * Get the text for this identifier from [TobitTextLib].
 */
fun String.getTextString(): String = TobitTextLib.getTextString(this)

/**
 * Passes fallback on to TobitTextLib together with this identifier.
 */
fun String.getTextString(
    fallback: String,
): String = TobitTextLib.getTextString(
    key = this,
    fallback = fallback,
)

/**
 * Get the text for this identifier from [TobitTextLib]. Also allow the
 * [replacements] parameter to pull replacements from.
 */
fun String.getTextString(
    vararg replacements: Pair<String, Any?>,
): String = TobitTextLib.getTextString(
    key = this,
    replacements = *replacements,
)

/**
 * Takes an array instead of a vararg so fallback can follow it; the array is spread into
 * replacements.
 */
fun String.getTextString(
    replacements: Array<Pair<String, Any?>>,
    fallback: String,
): String = TobitTextLib.getTextString(
    key = this,
    replacements = *replacements,
    fallback = fallback,
)

/**
 * Pass the text for this identifier to [delegate] and return its result.
 * [delegate] will be called once: You may freely use non-pure functions
 * such as random generators
 */
fun String.getTextString(
    delegate: (fallback: String) -> String
): String = delegate(TobitTextLib.getTextString(key = this))

/**
 * Get a `this` with the first letter capitalized
 */
fun String.capitalized(): String {
    // An empty string comes back unchanged, and a first char that is not lowercase is kept as is.
    return this.replaceFirstChar {
        // Titlecasing uses the default locale, so under a Turkish locale "i" becomes "İ".
        if (it.isLowerCase()) it.titlecase(
            Locale.getDefault()
        ) else it.toString()
    }
}
