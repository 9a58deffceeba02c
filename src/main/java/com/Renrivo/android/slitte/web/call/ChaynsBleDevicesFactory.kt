package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.CommandFinishedCallback
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.ModuleType
import kotlin.reflect.KFunction

class ChaynsBleDevicesFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    companion object {
        fun logBleProgressResult(numVal: Int, moduleType: ModuleType?, deviceId: String?, deviceName: String?, status: Int, backStackLog: Map<String, Any>?, error: Any?) {
        }

        const val tresholdRestartDeviceHint = 0
        const val MELEX_PERMISSION_CODE = 0xff

        val commandFinishedCallback = CommandFinishedCallback { command, result, debug, error ->
        }
    }

    /**
     * The map is empty, so no call ids are handled by this factory.
     */
    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
        )
    }


    /**
     * This getter always returns null, so callers have to handle a missing instance.
     */
    val deviceControlAppInstance: DeviceControlApp?
        get() = null
}
