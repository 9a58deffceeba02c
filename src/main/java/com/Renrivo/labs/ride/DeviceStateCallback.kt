package com.renrivo.labs.ride

interface DeviceStateCallback {
    fun onSpeedChange(speed: Byte)
    fun onOdometerChanged(speed: Int, odometer: Int, trip: Int)

    /** A value of -1 is not known yet. */
    fun onBatteryStateChanged(voltage: Int, percentage: Int)
    fun onPowerStateChange(on: Boolean)
    fun onDriveStateChange(state: DriveState)
    fun onAuxStateChanged(parkingLight: Boolean, lowBeam: Boolean, speedLimit: Boolean, heater: Boolean, hazardLights: Boolean)
    fun onIndicatorChanged(brakeFluid: Boolean, turnRight: Boolean, turnLeft: Boolean, highBeam: Boolean, lowBeam: Boolean, handbrake: Boolean, motorTemperature: Boolean)
}
