package com.renrivo.labs.deviceControlLibrary;

import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.loggerInterface.LogData;

/**
 * Settings of a module that hold for all its commands.
 */
public class DeviceAppSettings {
    /**
     * A queued command that has not finished after this many ms is ended with
     * COMMAND_EXECUTION_TIMEOUT, so the queue cannot stall.
     */
    @SerializedName("fallbackCommandExecutionTimeout")
    private int fallbackCommandExecutionTimeout = 30000;

    /**
     * Backend that checks a booking before a command runs. Null or empty skips the online check.
     */
    @SerializedName("validateBookingUrl")
    private String validateBookingUrl;

    public DeviceAppSettings() {
    }

    public DeviceAppSettings(int fallbackCommandExecutionTimeout, String validateBookingUrl) {
        this.fallbackCommandExecutionTimeout = fallbackCommandExecutionTimeout;
        this.validateBookingUrl = validateBookingUrl;
    }

    public int getFallbackCommandExecutionTimeout() {
        return fallbackCommandExecutionTimeout;
    }

    public String getValidateBookingUrl() {
        return validateBookingUrl;
    }

    public void setValidateBookingUrl(String validateBookingUrl) {
        this.validateBookingUrl = validateBookingUrl;
    }

    public LogData getLogData() {
        LogData logData = new LogData();
        logData.add("app_settings", BaseUtil.toPrettyJson(this));
        return logData;
    }
}
