package com.Renrivo.android.slitte.data.model.BeaconAction

import android.content.Intent
import android.os.Bundle
import com.Renrivo.android.slitte.SlitteActivity
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

/**
 * CCAction - Beacon action model class for CC action
 */
class CCAction : BeaconAction() {

    /**
     * CCAction - this objects stores current result of the CC action
     */
    @SerializedName("ccAction")
    var ccAction: JsonElement? = null
        private set

    /**
     * CCAction - this objects stores additional parameters to proess in frontend
     */
    @SerializedName("addJSONParam")
    var addJSONParam: Any? = null
        private set

    /**
     * executeCC - Method to execute given CC action
     */
    fun executeCC() {
        val activity = SlitteActivity.getInstance()
        val bundle = Bundle()


        // Nothing is sent without ccAction; addJSONParam alone is never forwarded.
        if (ccAction != null) {
            bundle.putString(INTENT_CC_ACTION_RESULT, BaseUtil.gson!!.toJson(this.ccAction))
            // Both extras hold JSON text; a null addJSONParam is written as the string "null".
            bundle.putString(INTENT_ADDJSONPARAM_RESULT, BaseUtil.gson!!.toJson(addJSONParam))


            val intent = Intent()
            intent.putExtras(bundle)

            // Without an activity the intent is built but dropped.
            if (activity != null) {
                activity.sendQRScannerResult(intent, null)
            }
        }

    }

    /**
     * CCActionResultWrapper - warpper class to create JSON object for next frontend
     */
    class CCActionResultWrapper(val ccAction: JsonElement?, addJSONParam: Any?)


    companion object {

        /**
         * CCAction A - Intent ConstantS for action and additonly param
         *
         * Action = Actual Action
         * AJP = additional json params
         */
        const val INTENT_CC_ACTION_RESULT = "INTENT_CC_ACTION_RESULT"
        const val INTENT_ADDJSONPARAM_RESULT = "INTENT_ADDJSONPARAM_RESULT"
    }
}
