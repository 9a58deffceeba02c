package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;

/**
 * Replaces the default handling (command error) when an action response did not arrive in time.
 */
public interface ActionTimeoutCallback {
    void onActionTimeout() throws DeviceException;
}
