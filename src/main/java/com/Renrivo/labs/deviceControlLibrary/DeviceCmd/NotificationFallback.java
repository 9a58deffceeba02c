package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import android.os.ParcelUuid;

/**
 * A characteristic that is read by polling when its notification may have been missed.
 */
public class NotificationFallback {
    private final ParcelUuid serviceUuid;
    private final ParcelUuid characteristicUuid;

    public NotificationFallback(ParcelUuid serviceUuid, ParcelUuid characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public ParcelUuid getCharacteristicUuid() {
        return characteristicUuid;
    }
}
