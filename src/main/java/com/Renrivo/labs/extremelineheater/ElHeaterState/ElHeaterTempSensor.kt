/*
 * Keeps the latest readings of the heater's external temperature sensor, filled from the sensor
 * responses that ElHeaterData.update passes on. Each sensor response overwrites every field, so
 * values from an earlier response never linger. A temperature of exactly 0.0 together with a
 * humidity of exactly 0.0 is treated as no usable reading. All properties start null until the
 * first sensor response.
 */
package com.renrivo.labs.extremelineheater.ElHeaterState

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleReadCommand

class ElHeaterTempSensor {
    companion object {
        private val TAG = BaseUtil.createTag(ElHeaterTempSensor::class.java)
    }

    /**
     * returns FALSE, if cmd did not contain tempSensor data,
     * returns TRUE otherwise.
     */
    fun update(cmd: ElHeaterBleReadCommand): Boolean {
        //Parse values from characteristic which was received by BLE
        if (!cmd.isTempSensorData()) return false
        // The address is stored even when null, so a response without one clears the previous
        // address.
        val parsedMacAddress = cmd.parseTempSensorMacAddress()
        parsedMacAddress?.let{ parsedMacAddress ->
            LogUtil.d(TAG,"parsed current temp sensor macAddress: " + parsedMacAddress)
        }
        this.macAddress = parsedMacAddress
        val parsedBatVal = cmd.parseTempSensorBatVal()
        parsedBatVal?.let{ parsedBatVal ->
            LogUtil.d(TAG,"parsed current temp sensor batVal: $parsedBatVal %")
        }
        val parsedTemp = cmd.parseTempSensorTemperature()
        parsedTemp?.let { parsedTemp ->
            LogUtil.d(TAG,"parsed current room temperature: $parsedTemp °C")
        }
        val parsedHumidity = cmd.parseTempSensorRoomHumidity()
        parsedHumidity?.let { parsedHumidity ->
            LogUtil.d(TAG,"parsed current room humidity: $parsedHumidity %")
        }
        // Zero temperature and zero humidity together mark the reading invalid, and the battery
        // value then decides whether the sensor still counts as connected. For example, temp 0.0,
        // humidity 0.0 and battery 80 give connected true and activated false, while battery 0 or
        // null gives connected false.
        if (parsedTemp == 0.0 && parsedHumidity == 0.0) {
            //heater reported weird values => invalidate readings
            this.activated = false
            this.currentTemp = null
            this.currentHumidity = null
            if (parsedBatVal == null || parsedBatVal == 0) {
                this.connected = false
                this.batVal = null
            } else {
                this.connected = true
                this.batVal = parsedBatVal
            }
        } else {
            // Readings are stored as parsed, nulls included; connected and activated become true
            // whenever the pair is not both 0.0, even if one of them is null.
            this.batVal = parsedBatVal
            this.currentTemp = parsedTemp
            this.currentHumidity = parsedHumidity
            this.connected = true
            this.activated = true
        }
        // true means only that the payload was sensor data, not that any value changed, and
        // ElHeaterData.update stops its parsing on it.
        return true
    }

    var macAddress: String? = null
        private set
    var connected: Boolean? = null
        private set
    var activated: Boolean? = null
        private set

    /** percent */
    var batVal: Int? = null
        private set
    /** ° C */
    var currentTemp: Double? = null
        private set
    /** percent */
    var currentHumidity: Double? = null
        private set
}
