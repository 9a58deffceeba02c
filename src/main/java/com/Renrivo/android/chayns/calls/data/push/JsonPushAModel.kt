package com.Renrivo.android.chayns.calls.data.push

/**
 * What a push button does: buttonId matches a category button (-1 is the tap on the push),
 * actionType 1 opens the app, 2 posts to url in the background, 3 posts and opens depending on
 * the button's active mode.
 */
data class JsonPushAModel(
        var buttonId: Int = -1,
        var actionType: Int = -1,
        var url: String? = null
)
