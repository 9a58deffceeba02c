package com.Renrivo.android.chayns.calls.processing.serializers

import com.Renrivo.android.chayns.calls.action.base.ChaynsCallReturn
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/** Writes a call's answer: `{"retVal": ..., "addJSONParam": ...}`, leaving out what is null. */
class CallAnnotationSerializer<T> : JsonSerializer<T> {

    override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val ret = src as? ChaynsCallReturn ?: return JsonNull.INSTANCE
        return JsonObject().apply {
            ret.retVal?.let { add("retVal", context.serialize(it)) }
            ret.addJSONParam?.let { add("addJSONParam", context.serialize(it)) }
        }
    }
}
