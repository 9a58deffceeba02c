package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Called once a read (bleActionType 0) or write (1) of a characteristic completed successfully.
 */
public interface CharacteristicActionCallback {
    void onCharacteristicAction(int bleActionType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
