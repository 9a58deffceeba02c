package com.renrivo.labs.deviceControlLibrary.DeviceBle;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;

public enum DeviceConnectionState {
    CONNECTING,
    CONNECTED,
    CONNECTION_READY,
    DISCONNECTING,
    DISCONNECTED;

    /**
     * The progress type that reports a change into this state.
     */
    public ProgressType parse() {
        switch (this) {
            case CONNECTING: return ProgressType.ON_CONNECTING;
            case CONNECTED: return ProgressType.ON_CONNECTED;
            case CONNECTION_READY: return ProgressType.ON_CONNECTION_READY;
            case DISCONNECTING: return ProgressType.ON_DISCONNECTING;
            default: return ProgressType.ON_DISCONNECTED;
        }
    }
}
