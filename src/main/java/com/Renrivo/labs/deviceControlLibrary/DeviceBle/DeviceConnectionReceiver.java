package com.renrivo.labs.deviceControlLibrary.DeviceBle;

import com.renrivo.labs.deviceControlLibrary.DeviceProgress;

/**
 * App-wide listener for connection state and data changes of any module. Both methods default to
 * doing nothing, so a listener overrides only what it needs.
 */
public interface DeviceConnectionReceiver {
    default void onConnectionStateChanged(DeviceProgress progress) {
    }

    default void onDataChanged(DeviceProgress progress) {
    }
}
