package com.renrivo.labs.iweechlibrary.IWeechCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.iweechlibrary.IWeechCmd.Enum.IWeechActionType;
import com.renrivo.labs.iweechlibrary.IWeechState.IWeechData;
import com.renrivo.labs.iweechlibrary.IWeechUtil;

import java.nio.charset.StandardCharsets;

public class IWeechBleWriteCommand extends IWeechBleCommand {

    public IWeechBleWriteCommand(ParcelUuid characteristicUuid, byte[] data) {
        super(characteristicUuid, data);
    }

    /**
     * The user id, encrypted with the booking's key, to the auth characteristic (command 0).
     */
    public static IWeechBleWriteCommand getAuthCommand(String userId, String bleAuthKey) throws DeviceException {
        IWeechCmdConfig config = IWeechCmdConfig.get(0);
        if (config == null) return null;
        return new IWeechBleWriteCommand(config.getCharacteristic(0),
                IWeechUtil.encrypt(bleAuthKey, userId.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Lock: 1 locks (lock mode 1), 0 unlocks (lock mode 2). Lights: the light mode (0 off, 1 on,
     * 2 auto, 3 on and auto). WLAN SSID and key: their text. Null for anything else.
     */
    public static IWeechBleWriteCommand getWriteCommand(DeviceAction action, int bleCmdId) {
        IWeechCmdConfig config = IWeechCmdConfig.get(bleCmdId);
        if (config == null || action.getType() == null) return null;
        byte[] data;
        switch (action.getType()) {
            case IWeechActionType.LOCK:
                data = new byte[]{(byte) (action.getValue() == 1 ? 1 : 2)};
                break;
            case IWeechActionType.LIGHT:
                data = new byte[]{action.getValue().byteValue()};
                break;
            case IWeechActionType.WLAN_SSID:
            case IWeechActionType.WLAN_PSK:
                data = action.getStringValue().getBytes(StandardCharsets.UTF_8);
                break;
            default:
                return null;
        }
        return new IWeechBleWriteCommand(config.getCharacteristic(0), data);
    }

    /** Whether the bike already is as the lock or light action asks. */
    public static boolean isExpectedResponseAlreadySet(DeviceAction action, int bleCmdId, IWeechData data) {
        IWeechActionType type = new IWeechActionType(action.getType());
        if (action.getType() != IWeechActionType.LOCK && action.getType() != IWeechActionType.LIGHT) return false;
        return type.isExpectedResponseReceived(null, action, data);
    }
}
