/*
 * Pairs a Bluetooth device with three read-only flags for features it supports.
 */
package com.Renrivo.android.slitte.ble

import android.bluetooth.BluetoothDevice

internal class RegisteredBleDevice(val bluetothDevice:BluetoothDevice, val keepAliveSupported:Boolean, val binaryCommandSupported:Boolean,val lanSupported:Boolean)
