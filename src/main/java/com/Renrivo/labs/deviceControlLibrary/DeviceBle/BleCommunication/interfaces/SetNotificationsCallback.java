package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Called once all notifications of a setNotifications call are set. enable is false when one of
 * them failed.
 */
public interface SetNotificationsCallback {
    void onSetNotification(int cmdId, boolean enable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
