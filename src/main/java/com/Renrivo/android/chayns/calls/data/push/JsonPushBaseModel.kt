package com.Renrivo.android.chayns.calls.data.push

/**
 * A push as the server sends it: aps (text, sound, category, badge), the tp1 payload, the type
 * string t ("<type>;<id or tapp name>") and a title.
 */
open class JsonPushBaseModel(
        var aps: JsonPushAPSModel? = null,
        var tp1: JsonPushTp1Model? = null,
        var t: String? = null,
        var title: String? = null
)
