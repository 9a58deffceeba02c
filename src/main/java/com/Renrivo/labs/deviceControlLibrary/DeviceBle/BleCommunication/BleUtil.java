package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

public class BleUtil {
    public static final int BLE_ACTION_READ = 0;
    public static final int BLE_ACTION_WRITE = 1;

    public static String getBleActionTypeName(int bleActionType) {
        switch (bleActionType) {
            case BLE_ACTION_READ: return "read";
            case BLE_ACTION_WRITE: return "write";
            default: return "unknown (" + bleActionType + ")";
        }
    }
}
