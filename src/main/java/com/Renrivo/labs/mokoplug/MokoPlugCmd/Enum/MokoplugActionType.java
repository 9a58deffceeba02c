package com.renrivo.labs.mokoplug.MokoPlugCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Action type codes for the plug. Codes 1xx are settings that can be written (value >= 0, for the
 * name a string) or read (value -1), 2xx are values that can only be read, 3xx are writes only.
 */
public class MokoplugActionType extends DeviceActionType {
    public static final int SWITCH_STATE = 100;
    public static final int BROADCAST_INTERVAL = 101;
    public static final int BROADCAST_NAME = 102;
    public static final int POWER_ON_SWITCH_STATE = 103;
    public static final int OVERLOAD_PROTECTION = 105;

    public static final int CURRENT_CONSUMPTION = 200;
    public static final int TOTAL_CONSUMPTION = 201;
    public static final int LOAD_STATE = 202;
    public static final int COUNTDOWN_INFORMATION = 203;
    public static final int FIRMWARE_VERSION = 204;
    public static final int ENERGY_STORAGE_PARAMETER = 205;
    public static final int ELECTRIC_CONSTANT = 206;

    public static final int RESET_TOTAL_CONSUMPTION = 300;
    public static final int SET_COUNTDOWN = 301;

    public MokoplugActionType(int numVal) {
        super(numVal);
    }

    @Override
    public boolean isSupported() {
        if (super.isSupported()) return true;
        switch (numVal) {
            case SWITCH_STATE: case BROADCAST_INTERVAL: case BROADCAST_NAME: case POWER_ON_SWITCH_STATE: case OVERLOAD_PROTECTION:
            case CURRENT_CONSUMPTION: case TOTAL_CONSUMPTION: case LOAD_STATE: case COUNTDOWN_INFORMATION: case FIRMWARE_VERSION:
            case ENERGY_STORAGE_PARAMETER: case ELECTRIC_CONSTANT:
            case RESET_TOTAL_CONSUMPTION: case SET_COUNTDOWN:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean mustUseStringValue() {
        return numVal == BROADCAST_NAME;
    }

    @Override
    public boolean isReadAction(DeviceAction deviceAction) {
        if (numVal >= 200 && numVal < 300) return true;
        if (numVal >= 300) return false;
        return super.isReadAction(deviceAction);
    }

    /**
     * Each action is one request to the plug.
     */
    @Override
    public List<Integer> getFittingBleCommandIds(DeviceAction deviceAction, int deviceType) {
        return new ArrayList<>(Collections.singletonList(numVal));
    }
}
