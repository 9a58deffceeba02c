package com.renrivo.labs.iweechlibrary.IWeechCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class IWeechBleReadCommand extends IWeechBleCommand {

    public IWeechBleReadCommand(ParcelUuid characteristicUuid, byte[] data) {
        super(characteristicUuid, data);
    }

    public boolean isCharacterType(String characteristicUuid) {
        return BaseUtil.equalsIgnoreCase(this.characteristicUuid.toString(), characteristicUuid);
    }

    /** The read of command bleCommandId's characteristic; null for an unknown id. */
    public static IWeechBleReadCommand getReadCommand(int bleCommandId) {
        IWeechCmdConfig config = IWeechCmdConfig.get(bleCommandId);
        return config == null ? null : new IWeechBleReadCommand(config.getCharacteristic(0), new byte[0]);
    }
}
