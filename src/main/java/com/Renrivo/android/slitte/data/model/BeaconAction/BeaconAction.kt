package com.Renrivo.android.slitte.data.model.BeaconAction

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import kotlin.jvm.JvmStatic

/**
 * BeaconAction represent abstract beaconAction
 */
open class BeaconAction {

    /**
     * Numeric codes stored in the raw `type` field; `type` stays an Int, so unknown numbers parse
     * without error.
     */
    enum class Type constructor(var value: Int) {

        NO_ACTION(0),

        OPEN_CHAYNS_LOCATION(1),

        REQUEST_URL(2),

        LOCAL_PUSH(3),

        CC_ACTION(4)
    }




    /**
     * @see Type
     */
    @SerializedName("type")
    var type: Int = 0
        private set


    companion object {

        /**
         * BeaconAction - TAG for tobitLogging
         */
        private val TAG = "BeaconAction"

        /**
         * parseAction - Method to try to parse a a generic action into given type
         * @param[action] action to parse
         * @param[type] type of the model class
         * @return the generated model class
         */
        @JvmStatic
        fun <T : BeaconAction> parseAction(action: JsonElement?, type: Class<T>): T? {
            // A missing or JSON-null action yields null instead of an exception.
            if (action == null || action.isJsonNull) {
                return null
            } else {
                // Requires BaseUtil.gson to be set, otherwise this throws; the element is parsed
                // again as a JsonElement, then mapped onto the requested class.
                return BaseUtil.gson!!.fromJson(BaseUtil.gson!!.fromJson(action, JsonElement::class.java), type)
            }
        }

        /**
         * getActionType - Method to try to parse an type of a generic action
         * @param[action] action to parse type
         * @return type of the given action model class
         */
        @JvmStatic
        fun getActionType(action: JsonElement?): Int {
            // Parse failures are logged and fall back to NO_ACTION, the same value an absent
            // "type" field gives.
            try {
                if (action != null && !action.isJsonNull) {
                    val modelClass = parseAction(action, BeaconAction::class.java)
                    if (modelClass != null) {
                        return modelClass.type
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "getActionType failed")
            }

            return Type.NO_ACTION.value
        }
    }
}
