package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.loggerInterface.LogData;

/**
 * Timeouts (ms), scan parameters and queue size for executing one command.
 */
public class DeviceCommandSettings {

    @SerializedName("authenticateTimeoutMs")
    private int authenticateTimeoutMs;

    @SerializedName("scanTimeoutMs")
    private int scanTimeoutMs;

    @SerializedName("connectTimeoutMs")
    private int connectTimeoutMs;

    @SerializedName("actionTimeoutMs")
    private int actionTimeoutMs;

    @SerializedName("actionPauseMs")
    private Integer actionPauseMs;

    @SerializedName("scanMode")
    private BleScanMode scanMode;

    @SerializedName("matchMode")
    private BleMatchMode matchMode;

    @SerializedName("maxCommandQueueSize")
    private int maxCommandQueueSize;

    @SerializedName("forceAuthentificationRequest")
    private boolean forceAuthentificationRequest;

    /**
     * Pause (ms) between connection and enabling the notifications.
     */
    @SerializedName("delayedEnableNotification")
    private int delayedEnableNotification = 0;

    /**
     * Whether a repeated advertisement of an already found device is reported (ON_DEVICE_UPDATED).
     */
    @SerializedName("refreshFoundDevices")
    private boolean refreshFoundDevices = true;

    @SerializedName("forceRecreateConnection")
    private boolean forceRecreateConnection = false;

    @SerializedName("recreateConnectionCount")
    private int recreateConnectionCount = 0;

    @SerializedName("recreateConnectionDelay")
    private int recreateConnectionDelay = 0;

    public DeviceCommandSettings(int authenticateTimeoutMs, int scanTimeoutMs, int connectTimeoutMs, int actionTimeoutMs,
                                 Integer actionPauseMs, BleScanMode scanMode, BleMatchMode matchMode,
                                 int maxCommandQueueSize, boolean forceAuthentificationRequest) {
        this.authenticateTimeoutMs = authenticateTimeoutMs;
        this.scanTimeoutMs = scanTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.actionTimeoutMs = actionTimeoutMs;
        this.actionPauseMs = actionPauseMs;
        this.scanMode = scanMode;
        this.matchMode = matchMode;
        this.maxCommandQueueSize = maxCommandQueueSize;
        this.forceAuthentificationRequest = forceAuthentificationRequest;
    }

    public DeviceCommandSettings(int authenticateTimeoutMs, int scanTimeoutMs, int connectTimeoutMs, int actionTimeoutMs,
                                 Integer actionPauseMs, BleScanMode scanMode, BleMatchMode matchMode,
                                 int maxCommandQueueSize, boolean forceAuthentificationRequest, int delayedEnableNotification) {
        this(authenticateTimeoutMs, scanTimeoutMs, connectTimeoutMs, actionTimeoutMs, actionPauseMs, scanMode, matchMode,
                maxCommandQueueSize, forceAuthentificationRequest);
        this.delayedEnableNotification = delayedEnableNotification;
    }

    /**
     * All timeouts must be positive, the queue must hold at least one command, and a scan mode
     * must be given.
     */
    public boolean isValid() {
        return authenticateTimeoutMs > 0 && scanTimeoutMs > 0 && connectTimeoutMs > 0 && actionTimeoutMs > 0
                && maxCommandQueueSize > 0 && scanMode != null
                && (actionPauseMs == null || actionPauseMs >= 0);
    }

    public LogData getLogData() {
        LogData logData = new LogData();
        logData.add("device_command_settings", BaseUtil.toPrettyJson(this));
        return logData;
    }

    public int getAuthenticateTimeoutMs() {
        return authenticateTimeoutMs;
    }

    public int getScanTimeoutMs() {
        return scanTimeoutMs;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getActionTimeoutMs() {
        return actionTimeoutMs;
    }

    public int getActionPauseMs() {
        return actionPauseMs == null ? 0 : actionPauseMs;
    }

    public BleScanMode getScanMode() {
        return scanMode == null ? BleScanMode.LOW_LATENCY : scanMode;
    }

    public BleMatchMode getMatchMode() {
        return matchMode == null ? BleMatchMode.AGGRESSIVE : matchMode;
    }

    public int getMaxCommandQueueSize() {
        return maxCommandQueueSize;
    }

    public boolean isForceAuthentificationRequest() {
        return forceAuthentificationRequest;
    }

    public int getDelayedEnableNotification() {
        return delayedEnableNotification;
    }

    public void setDelayedEnableNotification(int delayedEnableNotification) {
        this.delayedEnableNotification = delayedEnableNotification;
    }

    public boolean isRefreshFoundDevices() {
        return refreshFoundDevices;
    }

    public void setRefreshFoundDevices(boolean refreshFoundDevices) {
        this.refreshFoundDevices = refreshFoundDevices;
    }

    public boolean isForceRecreateConnection() {
        return forceRecreateConnection;
    }

    public void setForceRecreateConnection(boolean forceRecreateConnection) {
        this.forceRecreateConnection = forceRecreateConnection;
    }

    public int getRecreateConnectionCount() {
        return recreateConnectionCount;
    }

    public void setRecreateConnectionCount(int recreateConnectionCount) {
        this.recreateConnectionCount = recreateConnectionCount;
    }

    public int getRecreateConnectionDelay() {
        return recreateConnectionDelay;
    }

    public void setRecreateConnectionDelay(int recreateConnectionDelay) {
        this.recreateConnectionDelay = recreateConnectionDelay;
    }
}
