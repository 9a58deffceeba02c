package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;

import java.util.List;

/**
 * One step of a DeviceCommand: an action type with a numeric and/or string value. While it runs,
 * it walks through the BLE command ids its module needs for it and tracks the two halves of each
 * BLE command: the write/read callback and the device's response.
 */
public class DeviceAction {

    @SerializedName("type")
    Integer type;

    @SerializedName("value")
    Integer value;

    @SerializedName("stringValue")
    String stringValue;

    private transient boolean actionResponseReceived = false;
    private transient boolean actionExecuteCallbackReceived = false;
    private transient boolean expectedDataWasSet = false;
    private transient boolean executed = false;
    private transient boolean tryAgain = false;
    private transient int tryCount = 0;
    private transient int maxTryCount = 3;
    private transient int currentBleCommandIndex = 0;
    private transient byte[] rawBleCommand;
    private transient DeviceData expectedData;

    public DeviceAction() {
    }

    public DeviceAction(Integer type, Integer value) {
        this.type = type;
        this.value = value;
    }

    public DeviceAction(Integer type, String stringValue) {
        this.type = type;
        this.stringValue = stringValue;
    }

    public DeviceAction(Integer type, Integer value, String stringValue) {
        this.type = type;
        this.value = value;
        this.stringValue = stringValue;
    }

    public Integer getType() {
        return type;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public String getStringValue() {
        return stringValue;
    }

    // ---------------------------- execution state ----------------------------

    /**
     * Clears both halves and the retry flag before a BLE command is (re)sent.
     */
    public synchronized void resetFinished() {
        actionResponseReceived = false;
        actionExecuteCallbackReceived = false;
        tryAgain = false;
    }

    public synchronized boolean isCompletelyFinished() {
        return actionResponseReceived && actionExecuteCallbackReceived;
    }

    /**
     * @param tryAgain true when the device answered but could not do what was asked, so the
     *                 action should be sent again
     */
    public synchronized void setActionResponseReceived(boolean received, boolean tryAgain) {
        this.actionResponseReceived = received;
        this.tryAgain = tryAgain;
    }

    public synchronized boolean setActionResponseReceivedAndCheckCompletelyFinished(boolean received, boolean tryAgain) {
        setActionResponseReceived(received, tryAgain);
        return isCompletelyFinished();
    }

    public synchronized void setActionExecuteCallbackReceived(boolean received) {
        this.actionExecuteCallbackReceived = received;
    }

    public synchronized boolean getActionExecuteCallbackReceived() {
        return actionExecuteCallbackReceived;
    }

    public synchronized boolean setActionExecuteCallbackReceivedAndCheckCompletelyFinished(boolean received) {
        setActionExecuteCallbackReceived(received);
        return isCompletelyFinished();
    }

    public void setIsExecuted() {
        this.executed = true;
    }

    public boolean isExecuted() {
        return executed;
    }

    public boolean getExpectedDataWasSet() {
        return expectedDataWasSet;
    }

    public void setExpectedDataWasSet(boolean expectedDataWasSet) {
        this.expectedDataWasSet = expectedDataWasSet;
    }

    // ---------------------------- BLE command ids ----------------------------

    /**
     * The BLE command id the action is at, or -1 when the module needs none (more) for it.
     */
    public int getCurrentBleCommandId(DeviceControlModule module) {
        List<Integer> ids = module.getNecessaryBleCommandIds(this);
        if (ids == null || currentBleCommandIndex >= ids.size()) {
            return -1;
        }
        return ids.get(currentBleCommandIndex);
    }

    public int getCurrentBleCommandIndex() {
        return currentBleCommandIndex;
    }

    /**
     * Moves on to the next BLE command id of this action. False when the current one was the last.
     */
    public boolean switchToNextBleCommandId(DeviceControlModule module) {
        List<Integer> ids = module.getNecessaryBleCommandIds(this);
        if (ids == null || currentBleCommandIndex + 1 >= ids.size()) {
            return false;
        }
        currentBleCommandIndex++;
        resetFinished();
        return true;
    }

    // ---------------------------- retries ----------------------------

    public boolean isTryAgain() {
        return tryAgain;
    }

    public void setTryAgain(boolean tryAgain) {
        this.tryAgain = tryAgain;
    }

    public boolean isTryAgainPossible() {
        return tryCount < maxTryCount;
    }

    /**
     * Counts one more try. False once the maximum is used up.
     */
    public boolean increaseTryCount() {
        if (!isTryAgainPossible()) {
            return false;
        }
        tryCount++;
        return true;
    }

    public int getTryCount() {
        return tryCount;
    }

    public int getMaxTryCount() {
        return maxTryCount;
    }

    public void setMaxTryCount(int maxTryCount) {
        this.maxTryCount = maxTryCount;
    }

    // ---------------------------- data ----------------------------

    public byte[] getRawBleCommand() {
        return rawBleCommand;
    }

    public void setRawBleCommand(byte[] rawBleCommand) {
        this.rawBleCommand = rawBleCommand;
    }

    public DeviceData getExpectedData() {
        return expectedData;
    }

    public void setExpectedData(DeviceData expectedData) {
        this.expectedData = expectedData;
    }

    @Override
    public String toString() {
        return "DeviceAction{type=" + type + ", value=" + value + (stringValue != null ? ", stringValue set" : "") + "}";
    }
}
