package com.Renrivo.android.chayns.calls.data.push

/**
 * A notification category as it is handed to the web page together with a push event.
 */
data class JsonPushCategory(
        var name: String? = null,
        var textInput: String? = null,
        var buttons: ArrayList<JsonPushCategoryButton>? = null
)
