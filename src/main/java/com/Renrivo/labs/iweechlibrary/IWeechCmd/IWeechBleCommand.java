package com.renrivo.labs.iweechlibrary.IWeechCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;

/** Bytes read from, notified on or written to one of the bike's characteristics. */
public class IWeechBleCommand extends BleReadCommand {
    protected final ParcelUuid characteristicUuid;
    protected final byte[] data;

    public IWeechBleCommand(ParcelUuid characteristicUuid, byte[] data) {
        this.characteristicUuid = characteristicUuid;
        this.data = data == null ? new byte[0] : data;
    }

    public ParcelUuid getCharacteristicUuid() {
        return characteristicUuid;
    }

    public byte[] getData() {
        return data;
    }
}
