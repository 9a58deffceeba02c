/*
 * Routes numbered web calls for Bluetooth devices (bikes, heaters, locks, plugs, ride devices,
 * beacons) to per-device helper factories, and passes itself into most of them. The companion
 * holds what all of these share: the default command settings, the list of device modules and a
 * global callback that logs how each device command ended. deviceControlAppInstance joins these
 * parts by fetching the DeviceControlApp, adding the modules and installing the threshold and
 * callback each time it is read. The wrapper methods turn Kotlin lambdas into the library's
 * Callback type before delegating.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.call.bike.BikeControlFactory
import com.Renrivo.android.slitte.web.call.heater.ChaynsHeaterControlFactory
import com.Renrivo.android.slitte.web.call.iweech.ChaynsIWeechFactory
import com.Renrivo.android.slitte.web.call.mokoplug.ChaynsMokoPlugFactory
import com.Renrivo.android.slitte.web.call.ride.ChaynsRideDeviceFactory
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.CommandFinishedCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionReceiver
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.extremelineheater.ElHeaterAppSettings
import com.renrivo.labs.extremelineheater.ElHeaterModule
import com.renrivo.labs.iweechlibrary.IWeechAppSettings
import com.renrivo.labs.iweechlibrary.IWeechModule
import com.renrivo.labs.mokoplug.MokoplugAppSettings
import com.renrivo.labs.mokoplug.MokoplugModule
import com.renrivo.labs.switchbot.SwitchBotAppSettings
import com.renrivo.labs.switchbot.SwitchBotModule
import com.renrivo.labs.vanmoof.VanMoofAppSettings
import com.renrivo.labs.vanmoof.VanMoofModule
import com.renrivo.loggerInterface.LogData
import kotlin.reflect.KFunction

class ChaynsBleDevicesFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    companion object {
        private const val TAG = "ChaynsBleDevicesFactory"

        /** Logs how a device command ended: info when it finished, a warning otherwise. */
        fun logBleProgressResult(numVal: Int, moduleType: ModuleType?, deviceId: String?, deviceName: String?, status: Int, backStackLog: Map<String, Any>?, error: Any?) {
            val data = LogData()
                .add("progressType", numVal)
                .add("moduleType", moduleType?.toString())
                .add("deviceId", deviceId)
                .add("deviceName", deviceName)
                .add("status", status)
                .add("backStackLog", backStackLog)
                .add("error", error?.toString())
            // Only ON_COMMAND_FINISHED counts as success. Every other progress value, including
            // errors, is logged as a warning.
            if (numVal == ProgressType.ON_COMMAND_FINISHED.numVal) {
                Log.i(TAG, "deviceCommand finished", data)
            } else {
                Log.w(TAG, "deviceCommand failed", data)
            }
        }

        /**
         * Passed to setTresholdRestartDeviceHint on every read of deviceControlAppInstance.
         */
        const val tresholdRestartDeviceHint = 0
        const val MELEX_PERMISSION_CODE = 0xff

        /**
         * With no result, the progress value falls back to ON_COMMAND_ERROR, so the entry is
         * logged as a warning. Device id and name come from the result's device first, then from
         * the command's booking. With no error, the status is OK.
         */
        val commandFinishedCallback = CommandFinishedCallback { command, result, debug, error ->
            logBleProgressResult(
                result?.progressType?.numVal ?: ProgressType.ON_COMMAND_ERROR.numVal,
                command?.moduleType,
                result?.device?.mac ?: command?.booking?.deviceId,
                result?.device?.name ?: command?.booking?.deviceName,
                (error?.exceptionType ?: ProgressErrorType.OK).numVal,
                debug,
                error
            )
        }

        /**
         * A getter, so every module lambda that reads it gets a newly built settings object rather
         * than a shared one.
         */
        private val defaultCommandSettings: DeviceCommandSettings
            get() = DeviceCommandSettings(
                15000, 10000, 10000, 5000,
                5, BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE,
                5, false, 50
            )

        /** The device modules the calls drive, one line each; a module is added once per type. */
        private val modules: List<(DeviceControlApp) -> DeviceControlModule?> = listOf(
            { app -> VanMoofModule.getInstance(app, VanMoofAppSettings(30000, ""), defaultCommandSettings) },
            { app -> ElHeaterModule.getInstance(app, ElHeaterAppSettings(30000, ""), defaultCommandSettings) },
            { app -> SwitchBotModule.getInstance(app, SwitchBotAppSettings(30000, ""), defaultCommandSettings) },
            { app -> IWeechModule.getInstance(app, IWeechAppSettings(30000, "", null), defaultCommandSettings) },
            { app -> MokoplugModule.getInstance(app, MokoplugAppSettings(30000, ""), defaultCommandSettings) },
            { app -> com.renrivo.labs.vianslock.ViansLockModule.getInstance(app, com.renrivo.labs.vianslock.ViansLockAppSettings(30000, "", 60), defaultCommandSettings) },
            { app -> com.renrivo.labs.omnilibrary.OmniModule.getInstance(app, com.renrivo.labs.omnilibrary.OmniAppSettings(30000, ""), defaultCommandSettings) },
            { app -> com.renrivo.labs.pslocklibrary.PsLockModule.getInstance(app, com.renrivo.labs.pslocklibrary.PsLockAppSettings(30000, ""), defaultCommandSettings) },
            { app -> com.renrivo.labs.ibeacon.IBeaconModule.getInstance(app, com.renrivo.labs.ibeacon.IBeaconAppSettings(30000, ""), defaultCommandSettings) },
        )
    }

    /**
     * These helpers are created once per factory and keep a reference back to it, so they can
     * reach shared state such as deviceControlAppInstance.
     */
    private val bikeControlFactory = BikeControlFactory(this)
    private val heaterControlFactory = ChaynsHeaterControlFactory(this)
    private val lockCalls = com.Renrivo.android.slitte.web.call.bleLock.ChaynsLockCalls(this)
    private val redBearBeaconFactory = ChaynsRedBearBeaconFactory(this)

    /** One entry per call number. */
    override fun initFactory(): Map<Int, KFunction<*>> {
        // Entries built inline, such as the two ChaynsIWeechFactory ones, each construct their own
        // helper when the map is built. So the entries for 234 and 235 do not share one object.
        return mapOf(
            269 to ::bikeControl,
            277 to ::heaterControl,
            233 to ChaynsRideDeviceFactory(webView)::sendRideDeviceAction,
            234 to ChaynsIWeechFactory(this, webView)::sendIWeechAction,
            235 to ChaynsIWeechFactory(this, webView)::getIWeechData,
            263 to ChaynsMokoPlugFactory(this, webView)::mokoPlugControl,
            232 to lockCalls::sendPsLockAction,
            252 to lockCalls::sendBleLockAction,
            260 to lockCalls::sendBleLockActionV2,
            267 to lockCalls::assembleLock,
            262 to ::assembleRedBearBeacon,
            264 to ChaynsBeaconTxPowerFactory(this)::setBeaconTxPower,
        )
    }

    /**
     * Wraps the lambda in a Callback and passes the web view's current activity at the time of the
     * call.
     */
    fun bikeControl(call: BikeControlCall, callback: (Any?) -> Unit) =
        bikeControlFactory.bikeControl(call, Callback { callback(it) }, webView.getActivity())

    fun heaterControl(call: HeaterControlCall, callback: (Any?) -> Unit) =
        heaterControlFactory.heaterControl(webView.getActivity(), call, Callback { callback(it) })

    /**
     * Forwards every argument unchanged. Only the callback is wrapped into the library's Callback
     * type.
     */
    fun assembleRedBearBeacon(callback: (Any?) -> Unit, setMajorMinorId: Boolean, mac: String?, serialNumber: String?, startSingleSearch: Boolean, callingCode: String?) =
        redBearBeaconFactory.assembleRedBearBeacon(Callback { callback(it) }, setMajorMinorId, mac, serialNumber, startSingleSearch, callingCode)

    /**
     * The app's one DeviceControlApp (the one BleManager uses as well) with the device modules
     * added. Null while the app has no context.
     */
    val deviceControlAppInstance: DeviceControlApp?
        get() {
            // Without an app context, or when DeviceControlApp.getInstance gives null, no modules
            // are added and callers get null.
            val context = SlitteApp.getAppContext() ?: return null
            // The connection receiver is an empty object, so no connection events are handled
            // here.
            val app = DeviceControlApp.getInstance(context, object : DeviceConnectionReceiver {}, Log.asLogInstance()) ?: return null
            // Because this is a getter, each read runs every module lambda and calls addModule
            // again, along with the two setters below.
            modules.forEach { app.addModule(it(app)) }
            app.setTresholdRestartDeviceHint(tresholdRestartDeviceHint)
            // Makes commandFinishedCallback the app-wide hook, so finished commands are logged
            // through logBleProgressResult.
            app.setGlobalCommandFinishedCallback(commandFinishedCallback)
            return app
        }
}
