package com.renrivo.labs.deviceControlLibrary.DeviceBle;

import com.renrivo.labs.deviceControlLibrary.DeviceProgress;

/**
 * Receives every progress step of one executed command, up to ON_COMMAND_FINISHED or
 * ON_COMMAND_ERROR.
 */
public interface DeviceCommandCallback {
    void onProgressChanged(DeviceProgress progress);
}
