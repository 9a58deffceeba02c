package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import java.util.ArrayList;
import java.util.List;

/**
 * An action type number and what a module knows about it. Types 0-7 are built in and handled by
 * the library itself (see isSupported); module types subclass this and add their own numbers.
 */
public class DeviceActionType {
    public static final int SEARCH_DEVICE = 0;
    public static final int CONNECT = 1;
    public static final int DISCONNECT = 2;
    public static final int DELETE_KEY = 4;
    public static final int GET_KEY = 5;
    public static final int CONNECTION_STATE = 6;
    public static final int FINISH_MULTI_SEARCH = 7;

    protected final int numVal;

    public DeviceActionType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static boolean isKeyCommand(int actionType) {
        return actionType == DELETE_KEY || actionType == GET_KEY;
    }

    public boolean isSupported() {
        switch (numVal) {
            case SEARCH_DEVICE:
            case CONNECT:
            case DISCONNECT:
            case DELETE_KEY:
            case GET_KEY:
            case CONNECTION_STATE:
            case FINISH_MULTI_SEARCH:
                return true;
            default:
                return false;
        }
    }

    /**
     * Built-in actions get no device response; module actions do unless a subclass says otherwise.
     */
    public boolean responseExpected(DeviceAction deviceAction, int bleCmdId) {
        return numVal > FINISH_MULTI_SEARCH;
    }

    public boolean mustUseStringValue() {
        return false;
    }

    /**
     * A read carries no value to set: a negative number, or no string for string-valued types.
     */
    public boolean isReadAction(DeviceAction deviceAction) {
        if (deviceAction == null) {
            return false;
        }
        if (mustUseStringValue()) {
            return deviceAction.getStringValue() == null;
        }
        return deviceAction.getValue() != null && deviceAction.getValue() < 0;
    }

    /**
     * The BLE command ids that can serve this action on the given device type.
     */
    public List<Integer> getFittingBleCommandIds(DeviceAction deviceAction, int deviceType) {
        return new ArrayList<>();
    }

    /**
     * The BLE command ids that must be sent, in order, to carry out this action.
     */
    public List<Integer> getNecessaryBleCommandIds(DeviceAction deviceAction, int deviceType) {
        return getFittingBleCommandIds(deviceAction, deviceType);
    }
}
