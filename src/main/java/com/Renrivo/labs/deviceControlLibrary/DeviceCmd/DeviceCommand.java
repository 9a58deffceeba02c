/*
 * Holds one device command, made of a module type, a booking, settings and an ordered array of
 * actions, plus a cursor into that array that callers move as the command runs. Commands come from
 * JSON through parseString or from the public constructor. The cursor advances only through
 * switchToNextAction, moves back through setFirstAction or setPreviousAction, and is pushed past
 * the end by setFinished. Actions can be inserted around the cursor while running, and the
 * executed BLE read command ids are recorded so callers can skip repeats.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.loggerInterface.LogData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DeviceCommand is a container to store a command to control a device
 * including all steps/Actions that will be processed in the correct
 * order.
 */
public class DeviceCommand {
    private static final String TAG = BaseUtil.createTag(DeviceCommand.class);

    /**
     * Plain Gson, so every non-transient field maps to JSON by name, including the cursor, the
     * finished flag and the executed-read list.
     */
    private static final Gson gson = new Gson();

    @SerializedName("moduleType")
    private ModuleType moduleType;

    @SerializedName("booking")
    private DeviceBooking booking;

    @SerializedName("settings")
    private DeviceCommandSettings settings;

    /**
     * Starts as an empty array so that length checks work when no actions are given.
     */
    @SerializedName("actions")
    private DeviceAction[] actions = new DeviceAction[0];

    /**
     * Normally in 0..length-1; it equals length after setFinished, or when there are no actions.
     */
    private int currentActionIndex = 0;

    private final List<Integer> executedBleReadCommandIds = new ArrayList<>();

    private boolean finished = false;

    /**
     * Gson can use this private no-arg constructor when parsing, so field initializers such as the
     * empty actions array still apply when the JSON leaves a field out.
     */
    private DeviceCommand() {
        // use other constructor to avoid empty device commands.
    }

    public DeviceCommand(ModuleType moduleType, DeviceBooking booking, DeviceCommandSettings settings, DeviceAction[] actions) {
        this.moduleType = moduleType;
        this.booking = booking;
        this.settings = settings;
        // Going through setActions means a null or empty array leaves the empty default in place.
        setActions(actions);
    }

    /**
     * Parses through an intermediate JsonElement; any failure is logged with the input string, and
     * null is returned.
     */
    public static DeviceCommand parseString(String scooterCommandDataString) {
        DeviceCommand deviceCommand = null;
        try {
            JsonElement element = gson.fromJson(scooterCommandDataString, JsonElement.class);
            deviceCommand = gson.fromJson(element, DeviceCommand.class);
        } catch (Exception ex) {
            LogUtil.Companion.e(TAG, ex, "parseString error", LogUtil.Companion.createLogData("scooterCommandDataString = " + scooterCommandDataString));
            return null;
        }
        return deviceCommand;
    }

    public LogData getLogData(){
        LogData logData = new LogData();
        logData.add("device_command", BaseUtil.toPrettyJson(this));
        return logData;
    }

    public String getLogJson(){
        return BaseUtil.toPrettyJson(this);
    }

    public DeviceBooking getBooking() {
        // booking may be missing when the command was deserialized without one
        // or it was not set on the command object.
        return booking == null ? new DeviceBooking() : booking;
    }

    public boolean isMultipleDeviceSearch() {
         // Example: a booking with neither device id nor name, plus actions all of type 0, gives
         // true; an empty action array also passes the type check.
         return booking != null && booking.isMultiDeviceCommand() && hasOnlySpecificActionType(0);
    }

    public void setBooking(DeviceBooking booking) {
        this.booking = booking;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    public DeviceCommandSettings getSettings() {
        return settings;
    }

    public void setSettings(DeviceCommandSettings settings) {
        this.settings = settings;
    }

    public boolean hasActions() {
        return actions.length > 0;
    }

    public DeviceAction[] getActions() {
        return actions;
    }

    public void setActions(DeviceAction[] actions) {
        // A null or empty array is ignored and the current one kept; a non-empty array is stored
        // as given, and currentActionIndex is not reset.
        if(actions != null && actions.length > 0){
            this.actions = actions;
        }
    }

    /**
     * finds the index of the first appearance of the given actionType.
     * @param actionType type of action to get the index.
     * @return the index of the needed action. -1 if no action with this type was found.
     */
    public int getActionIndex(int actionType){
        int actionIndex = -1;
        if(this.actions != null) {
            for (int idx = 0; idx < this.actions.length; idx++) {
                // getType is null-checked before unboxing, so null entries and untyped actions
                // never match.
                if (actions[idx] != null && actions[idx].getType() != null && actions[idx].getType() == actionType) {
                    actionIndex = idx;
                    break;
                }
            }
        }
        return actionIndex;
    }

    public int getLastActionIndex(int actionType){
        int actionIndex = -1;
        if(this.actions != null) {
            for (int idx = 0; idx < this.actions.length; idx++) {
                // Unlike getActionIndex there is no break, so the last match wins; e.g. types [3,
                // 1, 3] with actionType 3 give 2.
                if (actions[idx] != null && actions[idx].getType() != null && actions[idx].getType() == actionType) {
                    // iterate to the end to find the last match.
                    actionIndex = idx;
                }
            }
        }
        return actionIndex;
    }

    public DeviceAction getAction(int actionType){
        DeviceAction action = null;
        final int actionIndex = getActionIndex(actionType);
        if(actionIndex >= 0){
            action = actions[actionIndex];
        }
        return action;
    }
    public DeviceAction getLastActionOfType(int actionType){
        DeviceAction action = null;
        final int actionIndex = getLastActionIndex(actionType);
        if(actionIndex >= 0){
            action = actions[actionIndex];
        }
        return action;
    }

    public int getLastActionIndexOfType(int actionType) {
        return getLastActionIndex(actionType);
    }

    public DeviceAction getCurrentAction(){
        // Returns null once the cursor is at or past the end, which is the case after setFinished.
        if(currentActionIndex >= actions.length) return null;
        return actions[currentActionIndex];
    }

    public int getCurrentActionIndex() {
        return currentActionIndex;
    }

    public void insertBeforeCurrentAction(DeviceAction action){
        List<DeviceAction> actionList = new ArrayList<>();
        actionList.addAll(Arrays.asList(actions));
        // The new action takes the cursor's slot and becomes current, and the old current action
        // moves one place later; e.g. [A, B, C] at index 1 becomes [A, X, B, C] with X current.
        actionList.add(currentActionIndex, action);
        actions = actionList.toArray(new DeviceAction[actionList.size()]);
    }

    public void insertAfterCurrentAction(DeviceAction action, int delayActions) {
        List<DeviceAction> deviceActions = new ArrayList<>(Arrays.asList(actions));
        // Counts from the cursor: at index 0 with delay 1, [A, B] becomes [A, X, B]; delay 0
        // inserts at the cursor, and any index at or past the size appends.
        int insertIndex = currentActionIndex + delayActions;
        if (insertIndex >= deviceActions.size()) {
            deviceActions.add(action);
        } else {
            deviceActions.add(insertIndex, action);
        }
        actions = deviceActions.toArray(new DeviceAction[]{});
    }

    public boolean isLastAction(){
        // Also true for an empty action array, where length - 1 is -1.
        return currentActionIndex >= (actions.length -1);
    }

    public boolean switchToNextAction(){
        boolean switched = false;
        // Stops on the last action and returns false there; reaching length needs setFinished.
        if(this.currentActionIndex < this.actions.length -1){
            this.currentActionIndex++;
            switched = true;
        }
        return switched;
    }

    public void addBleReadCommandExecuted(int cmdWithoutEncryption) {
        // Stored in a list, so repeated ids are kept; bleReadCmdWasAlreadyExecuted only checks
        // whether any entry equals the id.
        executedBleReadCommandIds.add(cmdWithoutEncryption);
    }

    public boolean bleReadCmdWasAlreadyExecuted(int cmdWithoutEncryption){
        return executedBleReadCommandIds.contains(cmdWithoutEncryption);
    }

    public void setFinished(){
        LogUtil.Companion.v(TAG, "finished command()");
        // With the cursor at length, getCurrentAction returns null and isLastAction is true;
        // setFirstAction and setPreviousAction can later move the cursor but leave finished set.
        currentActionIndex = actions.length; // finished
        finished = true;
    }

    public boolean hasOnlySpecificActionType(int actionType) {
        if (actions == null) {
            return false;
        }
        for (DeviceAction action : actions) {
            // Any null entry, null type or different type makes the result false, while an empty
            // array returns true.
            if (action == null || action.getType() == null || action.getType() != actionType) {
                return false;
            }
        }
        return true;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFirstAction() {
        currentActionIndex = 0;
    }

    public void setPreviousAction() {
        if (currentActionIndex > 0) {
            currentActionIndex--;
        }
    }

    public boolean wasActionAlreadyExecutedByValue(DeviceAction deviceAction) {
        return wasActionAlreadyExecuted(deviceAction.type, deviceAction.value);
    }

    public boolean wasActionAlreadyExecuted(int actionType, int actionValue) {
        // Scans up to and including the cursor, so the current action counts as executed; e.g.
        // with [type 1 value 5, type 2 value 0] and the cursor at 0, (1, 5) gives true and (2, 0)
        // gives false.
        for (int i = 0; i <= currentActionIndex && i < actions.length; i++) {
            if (actions[i] != null && actions[i].getType() != null &&
                actions[i].type == actionType &&
                actions[i].value == actionValue) {
                return true;
            }
        }
        return false;
    }
}
