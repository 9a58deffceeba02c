/*
 * Models a bike control request coming from JavaScript. Boolean get-flags, which all default to
 * false, pick what to query. Nullable setting fields stay null unless assigned. The callback field
 * names the JavaScript function that receives the answer. Every property has a private setter, so
 * code outside the class cannot assign it through the property. call() hands the whole object to
 * execute and passes whatever result comes back to callback. BikeControlCallResult and its nested
 * types describe the shape of a reply.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class BikeControlCall : BaseChaynsCall() {

    var getRegion = false
        private set

    var getDistance = false
        private set

    var getMainBatteryInfo = false
        private set

    var getSubBatteryInfo = false
        private set

    var getFirmwareInfo = false
        private set

    var getShiftingPoints = false
        private set

    var getAlarmInfo = false
        private set

    var getShiftingMode = false
        private set

    var getLightMode = false
        private set

    var getPowerMode = false
        private set

    var getUnlocked = false
        private set

    var region: Int? = null
        private set

    var lightMode: Int? = null
        private set

    var shiftingMode: Int? = null
        private set

    var powerMode: Int? = null
        private set

    var unlock: Boolean? = null
        private set

    var shiftingPoints: ShiftingPoints? = null
        private set

    var alarmEnabled: Boolean? = null
        private set

    /**
     * Identifies a bike as a string, matching BikeInfo.bikeId in the result.
     */
    var bikeId: String? = null
        private set

    var multiSearchBikeType: Int? = null
        private set

    var getModuleState = false
        private set

    var setSleepMode: Boolean? = null
        private set

    var qa = false
        private set

    var disconnect = false
        private set

    var authType = 0
        private set

    var requestBody: Any? = null
        private set

    /**
     * lateinit, so reading it before it is assigned throws UninitializedPropertyAccessException;
     * both filterRequiredParameters and call read it.
     */
    private lateinit var callback: String

    /**
     * Only callback is listed as required; every flag and setting has a default, so none of them
     * has to be supplied.
     */
    internal override fun filterRequiredParameters(): Array<Any?> = arrayOf(callback)

    /**
     * The request is the call object itself, so execute sees every flag and setting at once; the
     * lambda forwards the untyped result unchanged.
     */
    override fun call() {
        execute(this, { result: Any? ->
            injectJavascript(callback, result)
        })
    }

    /**
     * bikeInfos holds one entry per reported bike and may be empty; exception and bleConnected are
     * nullable, while progressType is always present as a plain Int.
     */
    class BikeControlCallResult(
        val bikeInfos: ArrayList<BikeInfo>,
        val bleConnected: Boolean?,
        val progressType: Int,
        val exception: BikeException?
    ) {
        class BikeException(
            val type: Int,
            val message: String? = null
        )

        /**
         * Every field is nullable and defaults to null, so a reply can fill in only the values its
         * get-flags asked for.
         */
        class BikeInfo {
            var region: Int? = null
            var distance: Int? = null
            var batVal: Int? = null
            var batState: Int? = null
            var subBatVal: Int? = null
            var subBatState: Int? = null
            var firmware: Firmware? = null
            var shiftingPoints: ShiftingPoints? = null
            var alarmState: Int? = null
            var alarmMode: Int? = null
            var shiftingMode: Int? = null
            var lightMode: Int? = null
            var powerMode: Int? = null
            var unlocked: Boolean? = null
            var bleAuthOk: Boolean? = null
            var moduleState: Int? = null
            var bikeId: String? = null
            var bikeName: String? = null

            class Firmware {
                var bike: String? = null
            }
        }

        enum class ProgressType {
            ERROR, SEARCHING, FOUND, CONNECTING, CONNECTED, COMMAND_EXECUTED;
        }
    }

    /**
     * Six non-null thresholds, three upward and three downward; the same type is used for the
     * request field and for BikeInfo.shiftingPoints.
     */
    class ShiftingPoints(
        val upTwo: Int,
        val upThree: Int,
        val upFour: Int,
        val downThree: Int,
        val downTwo: Int,
        val downOne: Int,
    )
}
