package com.renrivo.labs.mokoplug.MokoPlugCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;

/**
 * A frame on one of the plug's characteristics: header (request, response or notification),
 * command, length of the data, data.
 */
public class MokoplugBleCommand extends BleReadCommand {
    protected final ParcelUuid characteristicUuid;
    protected final byte[] data;

    public MokoplugBleCommand(ParcelUuid characteristicUuid, byte[] data) {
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
