package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;

import java.util.Map;

public interface CommandFinishedCallback {
    /**
     * @param backStackLog extra data collected while the command ran
     * @param deviceException null when the command finished without error
     */
    void onCommandFinishedCallback(DeviceCommand command, DeviceProgress commandProgress, Map<String, Object> backStackLog, DeviceException deviceException);
}
