package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import android.os.ParcelUuid;

/**
 * A characteristic whose notifications are to be switched on or off. A null service means the
 * characteristic is looked up in all discovered services.
 */
public class SetNotificationData {
    private final ParcelUuid serviceUuid;
    private final ParcelUuid characteristicUuid;
    private final boolean enable;

    public SetNotificationData(ParcelUuid serviceUuid, ParcelUuid characteristicUuid, boolean enable) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.enable = enable;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public ParcelUuid getCharacteristicUuid() {
        return characteristicUuid;
    }

    public boolean isEnable() {
        return enable;
    }
}
