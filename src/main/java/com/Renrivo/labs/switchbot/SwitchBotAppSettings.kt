/*
 * Passes the fallback command execution timeout and the optional booking validation URL straight
 * to the shared device settings base class.
 */
package com.renrivo.labs.switchbot

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

class SwitchBotAppSettings(
    fallbackCommandExecutionTimeout: Int,
        validateBookingUrl: String?)
    : DeviceAppSettings(fallbackCommandExecutionTimeout, validateBookingUrl) {

    private val TAG = BaseUtil.createTag(SwitchBotAppSettings::class.java)

}
