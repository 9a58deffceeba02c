package com.renrivo.labs.iweechlibrary.IWeechCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.iweechlibrary.IWeechState.IWeechData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Action type codes for the bike. 1xx can be written (value >= 0) or read (value -1), 2xx can only
 * be read, 300 carries the booking's BLE key (string value) and needs no BLE command of its own,
 * 301 and 302 set the WLAN SSID and key (string values) and go together.
 */
public class IWeechActionType extends DeviceActionType {
    public static final int LOCK = 100;
    public static final int LIGHT = 101;

    public static final int BATTERY = 200;
    public static final int MOTOR_TEMPERATURE = 201;
    public static final int SPEED = 202;
    public static final int RIDE_MODE = 203;
    public static final int TREADLE_POWER = 204;
    public static final int POSITION = 205;
    public static final int BIKE_SERIAL = 206;
    public static final int BRAIN_VERSION = 207;
    public static final int GATT_SERVER_VERSION = 208;
    public static final int BRAIN_DESTINATION = 209;
    public static final int WLAN_STATUS = 210;

    public static final int BLE_AUTHORIZE = 300;
    public static final int WLAN_SSID = 301;
    public static final int WLAN_PSK = 302;

    public IWeechActionType(int numVal) {
        super(numVal);
    }

    @Override
    public boolean isSupported() {
        return super.isSupported() || numVal == BLE_AUTHORIZE || !getFittingBleCommandIds(null, 0).isEmpty();
    }

    @Override
    public boolean mustUseStringValue() {
        return numVal >= BLE_AUTHORIZE;
    }

    @Override
    public boolean isReadAction(DeviceAction deviceAction) {
        if (numVal >= 200 && numVal < 300) return true;
        if (numVal >= 300) return false;
        return super.isReadAction(deviceAction);
    }

    /** The commands (see IWeechCmdConfig) that carry out the action, in order. */
    @Override
    public List<Integer> getFittingBleCommandIds(DeviceAction deviceAction, int deviceType) {
        switch (numVal) {
            case LOCK: return ids(5);
            case LIGHT: return ids(6);
            case BATTERY: return ids(8);
            case MOTOR_TEMPERATURE: return ids(7);
            case SPEED: return ids(9);
            case RIDE_MODE: return ids(10);
            case TREADLE_POWER: return ids(11);
            case POSITION: return ids(12, 13);
            case BIKE_SERIAL: return ids(16);
            case BRAIN_VERSION: return ids(18);
            case GATT_SERVER_VERSION: return ids(19);
            case BRAIN_DESTINATION: return ids(23);
            case WLAN_STATUS: return ids(34);
            case WLAN_SSID: return ids(32);
            case WLAN_PSK: return ids(33);
            default: return new ArrayList<>();
        }
    }

    private static List<Integer> ids(Integer... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    /**
     * Reads wait for the value read; lock and light writes for the bike's notification of the new
     * state; the WLAN writes only as the last of the pair (decided by the module).
     */
    @Override
    public boolean responseExpected(DeviceAction deviceAction, int bleCmdId) {
        if (!super.responseExpected(deviceAction, bleCmdId)) return false;
        return isReadAction(deviceAction) || numVal == LOCK || numVal == LIGHT;
    }

    /** Whether data of command cmdId answers the action: one of its commands, the WLAN status for the WLAN writes. */
    public boolean notifiedDataFitsToOriginalCmd(DeviceAction deviceAction, int cmdId) {
        if ((numVal == WLAN_SSID || numVal == WLAN_PSK) && cmdId == 34) return true;
        return getNecessaryBleCommandIds(deviceAction, 0).contains(cmdId);
    }

    /** Whether the bike's data shows what the write asked for. */
    public boolean isExpectedResponseReceived(DeviceCommand command, DeviceAction deviceAction, IWeechData data) {
        Integer value = deviceAction.getValue();
        switch (numVal) {
            case LOCK:
                return value != null && data.isUnlocked() != null && data.isUnlocked() == (value == 0);
            case LIGHT:
                return value != null && data.isLightsOn() != null && data.isLightModeAuto() != null
                        && data.isLightsOn() == (value == 1 || value == 3) && data.isLightModeAuto() == (value == 2 || value == 3);
            case WLAN_SSID:
            case WLAN_PSK:
                return Boolean.TRUE.equals(data.isWlanConfigured());
            default:
                return true;
        }
    }
}
