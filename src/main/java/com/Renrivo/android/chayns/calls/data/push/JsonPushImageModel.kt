package com.Renrivo.android.chayns.calls.data.push

/**
 * The picture of a push: type 0 is shown as big picture, type 1 as round icon.
 */
data class JsonPushImageModel(
        var url: String? = null,
        var type: Int? = null
)
