package com.Renrivo.android.chayns.calls.processing.deserializers

import com.Renrivo.android.chayns.calls.action.base.RegisterErrorListenerCall
import com.Renrivo.android.chayns.calls.action.base.RootChaynsCall
import com.Renrivo.android.chayns.calls.processing.ChaynsCallException
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Reads `{"action": n, "value": {...}}` into a RootChaynsCall whose value has the type argument of [typeOfT]. */
class CallAnnotationDeserializer<T> : JsonDeserializer<T> {

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        val obj = json.asJsonObject
        val action = obj.get("action")?.takeIf { it.isJsonPrimitive }?.asInt ?: -1
        val valueType = (typeOfT as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
            ?: throw ChaynsCallException(
                String.format(RegisterErrorListenerCall.MESSAGE_UNKOWN_CALL, action),
                RegisterErrorListenerCall.ErrorCodes.UNKOWN_CALL, action
            )
        // A call without a "value" object still gets its payload, so missing fields show up as such.
        val valueJson = obj.get("value")?.takeIf { it.isJsonObject } ?: com.google.gson.JsonObject()
        val value: Any? = try {
            context.deserialize<Any?>(valueJson, valueType)
        } catch (e: JsonParseException) {
            throw ChaynsCallException(e.message, RegisterErrorListenerCall.ErrorCodes.WRONG_VARIABLE_TYPE, action)
        } catch (e: IllegalStateException) {
            throw ChaynsCallException(e.message, RegisterErrorListenerCall.ErrorCodes.WRONG_VARIABLE_TYPE, action)
        } catch (e: NumberFormatException) {
            throw ChaynsCallException(e.message, RegisterErrorListenerCall.ErrorCodes.WRONG_VARIABLE_TYPE, action)
        }
        return RootChaynsCall(action, value) as T
    }
}
