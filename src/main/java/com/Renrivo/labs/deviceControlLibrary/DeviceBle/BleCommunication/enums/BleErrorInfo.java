package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

/**
 * Detail of a BleErrorType: where in the BLE flow it happened.
 */
public enum BleErrorInfo {
    NONE,
    ADAPTER_NOT_AVAILABLE,
    SCAN_FAILED,
    GATT_CONNECT_FAILED,
    SERVICE_DISCOVERY_FAILED,
    SERVICE_NOT_FOUND,
    CHARACTERISTIC_NOT_FOUND,
    OPERATION_FAILED,
    OPERATION_TIMEOUT,
    DEVICE_NOT_CONNECTED
}
