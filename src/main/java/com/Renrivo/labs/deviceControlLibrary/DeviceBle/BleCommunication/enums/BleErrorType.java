package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

/**
 * Errors of the BLE layer. ProgressErrorType.parse maps them to command errors.
 */
public enum BleErrorType {
    BLE_NOT_SUPPORTED,
    BLUETOOTH_OFF,
    BLE_SCAN_TIMEOUT,
    BLE_CONNECT_TIMEOUT,
    PERMISSION_NOT_GRANTED,
    BLE_ERROR,
    BLE_START_SCAN_FAILED,
    UNHANDLED_EXCEPTION,
    BLE_SCAN_ERROR,
    BLE_CONNECT_ERROR,
    BLE_SEND_DATA_ERROR,
    BLE_READ_DATA_ERROR
}
