/*
 * Sends one numeric command through execute together with an optional vehicle booking and
 * settings, and injects every result into callback. OtaSettings nests an OtaConfig, and
 * OtaVehicleBooking holds a vehicle id, a booking id and begin and end timestamps.
 * OtaCommandResult carries the command, any returned data and a numeric callbackType, while
 * CallbackReturnTypes names 23 codes numbered 0 to 22.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class OtaSendCommandCall : BaseChaynsCall() {

    var command: Int? = null
    private var vehicleBooking: OtaVehicleBooking? = null
    private lateinit var callback: String
    var settings: OtaSettings? = null

    override fun filterRequiredParameters(): Array<Any?> {
        // Both callback and command are listed; because command is nullable, the array can hold
        // null.
        return arrayOf(callback, command)
    }

    override fun call() {
        // command!! throws NullPointerException if command is still null when call runs.
        execute(command!!, vehicleBooking, settings, ({ result: Any? ->
            injectJavascript(callback, result)
        }))
    }

    /**
     * Inner classes keep a reference to the enclosing call, and the private setters mean only code
     * inside each class can assign these properties.
     */
    inner class OtaSettings {
        var connectTimeoutMs: Long? = null
            private set
        var scanTimeoutMs: Long? = null
            private set
        var showNotificationIconOnConnected: Boolean = false
            private set
        var requestVehicleData: Boolean = false
            private set
        var sdkConfig: OtaConfig? = null
            private set
    }

    inner class OtaConfig {
        var productionEnvironment: Boolean? = null
            private set
        var authenticateSdkUrl: String? = null
            private set
        var validateBookingUrl: String? = null
            private set
        var connectTimeoutSec: Int? = null
            private set
        var readTimeoutSec: Int? = null
            private set
        var maxSizeCommandQueue: Int? = null
            private set
    }

    inner class OtaVehicleBooking {
        var vehicleId: Long? = null
            private set
        var id: String? = null
            private set
        var beginTimestampMs: Long? = null
            private set
        var endTimestampMs: Long? = null
            private set
    }

    class OtaCommandResult(
        private val command: Int,
        private val returnedData: Any?,
        private val callbackType: Int
    )

    enum class CallbackReturnTypes(val value: Int) {
        /**
         * Values run consecutively with no gaps; for example, Connected is 7 and ResetSDK is 22.
         */
        SdkServiceInitialized(0),
        SdkAuthenticated(1),
        KeyCreated(2),
        KeyEnabled(3),
        ScanStarted(4),
        VehicleFound(5),
        Connecting(6),
        Connected(7),
        CommandSent(8),
        CommandExecuted(9),
        CommandPerformed(10),
        VehicleDataUpdated(11),
        VehicleDataSync(12),
        ScanStopped(13),
        Disconnecting(14),
        Disconnected(15),
        KeyEnded(16),
        HttpError(17),
        BleError(18),
        ChaynsUserAuthenticated(19),
        ExecutionFinished(20),
        GetCurrentVehicle(21),
        ResetSDK(22);
    }
}
