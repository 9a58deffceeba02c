package com.renrivo.labs.deviceControlLibrary;

import com.renrivo.labs.deviceControlLibrary.Authentication.DeviceKey;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.loggerInterface.LogstashData;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a running command as reported to callbacks: which step, the current action, the
 * device and everything found so far. The scan result is a copy taken when the step happened.
 */
public class DeviceProgress {
    private final ModuleType moduleType;
    private final ProgressType progressType;
    private final DeviceAction currentAction;
    private final List<Device> scanResult;
    private final Device device;
    private final transient DeviceKey deviceKey;
    private final DeviceException deviceException;

    public DeviceProgress(ModuleType moduleType, ProgressType progressType, DeviceAction currentAction, List<Device> scanResult,
                          Device device, DeviceKey deviceKey, DeviceException deviceException) {
        this.moduleType = moduleType;
        this.progressType = progressType;
        this.currentAction = currentAction;
        this.scanResult = scanResult == null ? new ArrayList<>() : new ArrayList<>(scanResult);
        this.device = device;
        this.deviceKey = deviceKey;
        this.deviceException = deviceException;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public ProgressType getProgressType() {
        return progressType;
    }

    public DeviceAction getCurrentAction() {
        return currentAction;
    }

    public List<Device> getScanResult() {
        return scanResult;
    }

    public Device getDevice() {
        return device;
    }

    public DeviceKey getDeviceKey() {
        return deviceKey;
    }

    public DeviceException getDeviceException() {
        return deviceException;
    }

    public LogstashData getLogData() {
        LogstashData logData = new LogstashData();
        logData.add("module_type", moduleType == null ? null : moduleType.getNumVal());
        logData.add("progress_type", progressType == null ? null : progressType.toString());
        logData.add("current_action", currentAction == null ? null : currentAction.toString());
        logData.add("scan_result_count", scanResult.size());
        if (device != null) {
            logData.add("device_mac", device.getMac());
            logData.add("device_name", device.getName());
            logData.add("connection_state", String.valueOf(device.getConnectionState()));
        }
        if (deviceException != null) {
            logData.add("device_exception", deviceException.getLogString());
        }
        return logData;
    }

    @Override
    public String toString() {
        return BaseUtil.toPrettyJson(this);
    }
}
