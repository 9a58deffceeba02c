package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Reads and sets the values of an ExtremeLine heater over BLE. The handler gets the call itself
 * and reports every progress step (searching, connected, executed, error) to the callback.
 * All setters are private, so only Gson assigns the values.
 */
class HeaterControlCall : BaseChaynsCall() {

    /**
     * Id of the heater; needed unless [multiSearch] is set.
     */
    var deviceId: String = ""
        private set

    /**
     * Searches all heaters nearby; every other flag is ignored then.
     */
    var multiSearch = false
        private set

    var qa = false
        private set

    var authType = 0
        private set

    var requestBody: Any? = null
        private set

    var disconnect = false
        private set

    /**
     * The password change takes the new password from the authentication response.
     */
    var setPassword = false
        private set

    var setHeatLevel: Int? = null
        private set

    var setMaxHeatTime: Int? = null
        private set

    var setAntiFreezeActivated: Boolean? = null
        private set

    var setAntiFreezeTemperature: Double? = null
        private set

    var setMaxRoomTemperature: Double? = null
        private set

    var setTimeModeActivated: Boolean? = null
        private set

    var deactivateTemperatureSensor = false
        private set

    var getHeatLevel = false
        private set

    var getMaxHeatTime = false
        private set

    var getSerialNumber = false
        private set

    var getFirmwareVersion = false
        private set

    var getTempSensorData = false
        private set

    var getAntiFreezeInfo = false
        private set

    var getMaxRoomTemperature = false
        private set

    private lateinit var callback: String

    internal override fun filterRequiredParameters(): Array<Any?> = arrayOf(callback)

    override fun call() {
        execute(this) { result: Any? ->
            injectJavascript(callback, result)
        }
    }

    /**
     * @property heaters The heaters found, with the values read
     * @property bleConnected True while the heater is connected
     * @property exception Set with progress type ERROR
     */
    class HeaterControlResult(
        val heaters: ArrayList<HeaterData>?,
        val bleConnected: Boolean?,
        progressTypeEnum: ProgressType,
        val exception: HeaterException?
    ) {
        /**
         * Sent as the ordinal.
         */
        val progressType: Int = progressTypeEnum.ordinal

        class HeaterException(
            val type: Int,
            val message: String? = null
        )

        /**
         * Keep this order (same as the bike and lock calls): new entries go at the end.
         */
        enum class ProgressType {
            ERROR, SEARCHING, FOUND, CONNECTING, CONNECTED, COMMAND_EXECUTED
        }
    }

    class HeaterData {
        var deviceName: String? = null
        var deviceId: String? = null
        var heatLevel: Int? = null
        var heatMode: Int? = null
        var maxHeatTime: Int? = null
        var maxRoomTemp: Double? = null
        var serialNumber: String? = null
        var firmwareVersion: String? = null
        var antiFreezeActivated: Boolean? = null
        var antiFreezeTemp: Double? = null
        var tempSensor: TempSensorData? = null
    }

    class TempSensorData {
        var activated: Boolean? = null
        var batVal: Int? = null
        var connected: Boolean? = null
        var currentTemp: Double? = null
        var currentHumidity: Double? = null
        var macAddress: String? = null
    }
}
