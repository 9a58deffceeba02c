package com.renrivo.labs.mokoplug.MokoPlugCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.mokoplug.MokoPlugCmd.Enum.MokoplugActionType;
import com.renrivo.labs.mokoplug.MokoplugUtil;

import static com.renrivo.labs.mokoplug.MokoPlugCmd.MokoPlugCmdDefinition.*;

/** A request to the plug, written to its write characteristic. */
public class MokoplugBleWriteCommand extends MokoplugBleCommand {

    private MokoplugBleWriteCommand(byte[] frame) {
        super(MokoplugUtil.writeCharacteristic, frame);
    }

    /**
     * The request that carries out the action: the get request for a read, else the set request
     * with the action's value. Null for a type the plug has no request for.
     */
    public static MokoplugBleWriteCommand getWriteCommand(DeviceAction action, MokoplugActionType actionType) {
        boolean read = actionType.isReadAction(action);
        Integer v = action.getValue();
        byte[] frame;
        switch (actionType.getNumVal()) {
            case MokoplugActionType.SWITCH_STATE:
                frame = read ? getState.request() : setState.request((byte) (v == 1 ? 1 : 0));
                break;
            case MokoplugActionType.BROADCAST_INTERVAL:
                frame = read ? getBroadcastInterval.request() : setBroadcastInterval.request((byte) (v / 100));
                break;
            case MokoplugActionType.BROADCAST_NAME:
                frame = read ? getBroadcastName.request() : setBroadcastName.request(action.getStringValue().getBytes());
                break;
            case MokoplugActionType.POWER_ON_SWITCH_STATE:
                frame = read ? getDevicePowerOnStatus.request() : setDevicePowerOnStatus.request(v.byteValue());
                break;
            case MokoplugActionType.OVERLOAD_PROTECTION:
                frame = read ? getOverloadInformation.request() : setOverloadProtection.request((byte) (v >> 8), (byte) v.intValue());
                break;
            case MokoplugActionType.CURRENT_CONSUMPTION: frame = getCurrentConsumption.request(); break;
            case MokoplugActionType.TOTAL_CONSUMPTION: frame = getTotalConsumption.request(); break;
            case MokoplugActionType.LOAD_STATE: frame = getLoadStatus.request(); break;
            case MokoplugActionType.COUNTDOWN_INFORMATION: frame = getCountdownInformation.request(); break;
            case MokoplugActionType.FIRMWARE_VERSION: frame = getFirmwareVersion.request(); break;
            case MokoplugActionType.ENERGY_STORAGE_PARAMETER: frame = getTotalEnergyConsumptionParameter.request(); break;
            case MokoplugActionType.ELECTRIC_CONSTANT: frame = getElectricConstant.request(); break;
            case MokoplugActionType.RESET_TOTAL_CONSUMPTION: frame = resetTotalConsumption.request(); break;
            case MokoplugActionType.SET_COUNTDOWN:
                frame = setCountdown.request((byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v.intValue());
                break;
            default:
                return null;
        }
        return new MokoplugBleWriteCommand(frame);
    }
}
