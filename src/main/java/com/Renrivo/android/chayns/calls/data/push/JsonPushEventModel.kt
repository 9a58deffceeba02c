/*
 * Links an optional push and category with an actionId, default 0, and optional value.
 */
package com.Renrivo.android.chayns.calls.data.push

data class JsonPushEventModel(
        var push: JsonPushBaseModel? = null,
        var category: JsonPushCategory? = null,
        var actionId: Int = 0,
        var value: String? = null
)
