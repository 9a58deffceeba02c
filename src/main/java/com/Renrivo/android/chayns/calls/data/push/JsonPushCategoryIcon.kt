package com.Renrivo.android.chayns.calls.data.push

/**
 * The icon of a category button: a font icon name and its color.
 */
data class JsonPushCategoryIcon(
        var name: String? = null,
        var color: String? = null
)
