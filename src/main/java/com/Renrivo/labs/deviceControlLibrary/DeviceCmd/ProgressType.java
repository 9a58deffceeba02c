package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.annotations.SerializedName;

/**
 * The steps a command reports through DeviceCommandCallback.
 */
public enum ProgressType {
    @SerializedName("0") ON_SCAN_STARTED,
    @SerializedName("1") ON_DEVICE_FOUND,
    @SerializedName("2") ON_DEVICE_UPDATED,
    @SerializedName("3") ON_CONNECTING,
    @SerializedName("4") ON_CONNECTED,
    @SerializedName("5") ON_CONNECTION_READY,
    @SerializedName("6") ON_DISCONNECTING,
    @SerializedName("7") ON_DISCONNECTED,
    @SerializedName("8") ON_AUTHENTICATING,
    @SerializedName("9") ON_AUTHENTICATED,
    @SerializedName("10") ON_KEY_CREATED,
    @SerializedName("11") ON_KEY_UPDATED,
    @SerializedName("12") ON_COMMAND_ENQUEUED,
    @SerializedName("13") ON_ACTION_SENT,
    @SerializedName("14") ON_ACTION_FINISHED,
    @SerializedName("15") ON_DATA_CHANGED,
    @SerializedName("16") ON_COMMAND_FINISHED,
    @SerializedName("17") ON_COMMAND_ERROR;

    /**
     * The code the type is serialized as, which is its position in this list.
     */
    public int getNumVal() {
        return ordinal();
    }

    /**
     * Whether this progress completes a built-in action: search (0) and connect (1) are done when
     * the connection is ready, disconnect (2) when the device is disconnected. Module actions are
     * completed by their device responses, never by a progress.
     */
    public boolean isFinished(int actionType) {
        switch (actionType) {
            case DeviceActionType.SEARCH_DEVICE:
            case DeviceActionType.CONNECT:
                return this == ON_CONNECTION_READY;
            case DeviceActionType.DISCONNECT:
                return this == ON_DISCONNECTED;
            default:
                return false;
        }
    }
}
