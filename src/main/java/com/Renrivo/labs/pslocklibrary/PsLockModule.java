/*
 * Drives PsLock devices over BLE inside the shared device-control framework. It scans for the lock
 * service, turns each queued action into BLE command ids, writes the matching command, and waits
 * for the write callback and, where one is required, a notification. After that it moves the
 * command bundle to the next action. currentCmdBundle and bleHandler are not declared here, but
 * every step reads and advances the same currentCmdBundle, so the write callback and
 * onCharacteristicChanged both feed one action state. Notifications also update the device's
 * PsLockData, and device data is reset at the start of each command.
 */
package com.renrivo.labs.pslocklibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockActionType;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockBleCommand;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockBleWriteCommand;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockCmdConfig;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockNotifiedData;
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PsLockModule extends DeviceControlModule {
    private final static String TAG = BaseUtil.createTag(PsLockModule.class);

    // *********************
    // ***** Singleton *****
    // *********************

    private static PsLockModule psLockModule = null;

    public PsLockModule(DeviceControlApp deviceControlApp, PsLockAppSettings psLockAppSettings, DeviceCommandSettings defaultCommandSettings) {
        super(ModuleType.PsLock, deviceControlApp, psLockAppSettings, defaultCommandSettings);

        // register gson type adapters
        PsLockUtil.registerGsonTypeAdapters();

        LogUtil.Companion.d(TAG, "PsLockModule initialized");
    }

    /**
     * Creates the module on the first call only; later calls return that instance and ignore their
     * arguments. synchronized keeps two threads from both seeing null and building two instances.
     */
    public static synchronized PsLockModule getInstance(DeviceControlApp deviceControlApp, PsLockAppSettings psLockAppSettings, DeviceCommandSettings defaultCommandSettings) {
        if (psLockModule == null) {
            psLockModule = new PsLockModule(deviceControlApp, psLockAppSettings, defaultCommandSettings);
        }
        return psLockModule;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    // ********************************
    // ***** Module Specific Code *****
    // ********************************

    @Override
    public void startBleScan(DeviceCommand command) {
        // Scans for PsLockUtil.serviceUuidDevice together with the notify characteristics named by
        // PsLockCmdConfig, and passes the command's settings through unchanged.
        bleHandler.startScan(
                command.getSettings(), PsLockUtil.serviceUuidDevice, true, PsLockCmdConfig.getInterestedNotifyCharacteristicUuids()
        );
    }

    @Override
    public boolean verifyDeviceFound(BleDevice bleDevice) {
        // Accepts every scanned device, so no device is rejected at this stage.
        return true;
    }

    @Override
    public void onAddedScanResult(Device device) {
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction deviceAction) {
        // Delegates to PsLockActionType for the BLE command ids the action needs; the second
        // argument is always 0 here.
        return new PsLockActionType(deviceAction.getType()).getNecessaryBleCommandIds(deviceAction, 0);
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        // A new ArrayList is built on every call, so a caller can change the returned list without
        // affecting later calls.
        List<Integer> defaultOnlineAuthorizationActions = new ArrayList<>(
                Arrays.asList(301, 305, 302, 303, 304)
        );
        return defaultOnlineAuthorizationActions;
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        return new PsLockActionType(actionType).isSupported();
    }

    /**
     * Sends the current BLE command of the current action, or skips ahead when there is nothing to
     * send. The checks run in this order: admin-mode prerequisite, no command id left, already
     * finished, no write command. Each skip calls switchToNextAction and returns without writing,
     * while a failed admin check throws to the caller.
     */
    @Override
    public void executeCurrentAction(DeviceAction currentAction) throws DeviceException {
        DeviceCommand command = currentCmdBundle.getCommand();
        PsLockActionType actionType = new PsLockActionType(currentAction.getType());
        // An action that needs admin mode requires a Set_Admin_Mode_Enable action earlier in the
        // same command. With that action at index 1, current index 2 passes, while current index 0
        // or 1 throws REQUIRED_ACTION_MISSING. A command without it throws as well.
        if (actionType.isAdminModeRequired()) {
            int adminModeActionIndex = command.getActionIndex(PsLockActionType.Set_Admin_Mode_Enable);
            if (adminModeActionIndex < 0) {
                throw new DeviceException(ProgressErrorType.REQUIRED_ACTION_MISSING, "for actionType " + actionType.getNumVal() + ", adminMode must be enabled.");
            }
            if (command.getCurrentActionIndex() <= adminModeActionIndex) {
                throw new DeviceException(ProgressErrorType.REQUIRED_ACTION_MISSING, "adminMode must be enabled BEFORE executing the actionType " + actionType.getNumVal() + ".");
            }
        }
        int cmdId = currentAction.getCurrentBleCommandId(this);
        // A negative id means the action has no further BLE command to send.
        if (cmdId < 0) {
            // next action
            currentCmdBundle.switchToNextAction();
            return;
        }
        // A finished action is skipped unless it asks to be tried again. Set_Admin_Mode_Enable is
        // never skipped this way and is written again even when finished.
        if (currentAction.isCompletelyFinished() && !currentAction.isTryAgain() && currentAction.getType() != PsLockActionType.Set_Admin_Mode_Enable) {
            // next action
            currentCmdBundle.switchToNextAction();
            return;
        }
        PsLockBleWriteCommand cmd = PsLockBleWriteCommand.getWriteCommand(currentAction, actionType, cmdId);
        if (cmd == null) {
            currentCmdBundle.switchToNextAction();
            return;
        }
        // Clears the action's finished state before the flags for this write are set below.
        currentAction.resetFinished();
        // enable response handler
        if (actionType.responseExpected(currentAction, cmdId)) {
            // When a reply is expected, the response handler is armed with the command's action
            // timeout. onCharacteristicChanged only processes replies while the handler is active.
            int actionTimeout = command.getSettings().getActionTimeoutMs();
            currentCmdBundle.activateResponseHandler(actionTimeout);
        } else {
            // When no reply is expected, the response part is marked received now with valueNotSet
            // false, so the write callback alone can complete the action.
            currentAction.setActionResponseReceived(true, false);
        }


        // The callback runs later, so an error inside it cannot propagate to this method and is
        // passed to finishProgress instead.
        executeAction(1, currentCmdBundle.getBleDevice(), cmd, new CharacteristicActionCallback() {
            @Override
            public void onCharacteristicAction(int status, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int length) {
                try {
                    // send feedback to app that first command is now sending
                    if (currentAction.getCurrentBleCommandIndex() == 0) {
                        // ON_ACTION_SENT is reported only for the action's first BLE command
                        // (index 0), not for later commands of the same action.
                        currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                    }
                    currentAction.setActionExecuteCallbackReceived(true);
                    // This callback and onCharacteristicChanged each record their part and then
                    // test isCompletelyFinished, so the action advances from whichever path
                    // completes it.
                    if (currentAction.isCompletelyFinished()) {
                        LogUtil.Companion.v(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
                        currentCmdBundle.switchToNextAction();
                    } else {
                        LogUtil.Companion.v(TAG, "onCharacteristicAction received, but action not completely finished yet");
                    }
                } catch (DeviceException deviceException) {
                    currentCmdBundle.finishProgress(deviceException);
                } catch (Exception e) {
                    currentCmdBundle.finishProgress(
                            new DeviceException(
                                    ProgressErrorType.UNHANDLED_EXCEPTION, e
                            )
                    );
                }
            }
        });
    }

    /**
     * Writes cmd's data to its characteristic on bleDevice, using the action timeout from the
     * current command's settings. A DeviceException from bleHandler propagates to the caller.
     */
    private boolean executeAction(int writtenUuids, BleDevice bleDevice, PsLockBleCommand cmd, CharacteristicActionCallback characteristicActionCallback) throws DeviceException {
        return bleHandler.executeAction(
                writtenUuids,
                bleDevice,
                cmd.getCharacteristicUuid(),
                cmd.getData(),
                currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(),
                characteristicActionCallback
        );
    }

    /**
     * Handles a notification in two stages. First it merges non-empty data into the device's
     * PsLockData, even when no action is waiting. Then it decides whether the data answers the
     * current action; each filter below logs and returns without touching the action. Any
     * exception, including a failed cast of the device data, ends the progress through
     * finishProgress.
     */
    @Override
    public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        try {
            ParcelUuid uuid = ParcelUuid.fromString(characteristic.getUuid().toString());
            PsLockNotifiedData received = new PsLockNotifiedData(uuid, data);
            LogUtil.Companion.v(TAG, "onCharacteristicChanged", LogUtil.Companion.createLogData("(hex): " + BaseUtil.byteArrayToHex(data)
                    + ", str: " + BaseUtil.toString(data, 0, data.length)));
            PsLockData psLockData = ((PsLockData) currentCmdBundle.getDevice().getData());
            // Empty payloads are skipped, and onDataChanged fires only when update returns true.
            if (received.getData().length > 0 && psLockData.update(received)) {
                super.onDataChanged(
                        currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null)
                );
            }

            DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
            if (currentAction == null) {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, no current action");
                return;
            }
            // Without an armed response handler, the data was already merged above but the action
            // is not advanced.
            if (!currentCmdBundle.isResponseHandlerActivated()) {
                LogUtil.Companion.v(TAG, "response handler not activated");
                return;
            }
            boolean valueNotSet = false;
            PsLockActionType actionType = new PsLockActionType(currentAction.getType());
            // Read actions are not completed here; only non-read actions continue to the checks
            // below.
            if (actionType.isReadAction(currentAction)) {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, current action is not a write action -> break");
                return;
            }
            if (received.getCmdConfig() == null) {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, no cmdConfig found from read data", LogUtil.Companion.createLogData("readUuid: " + received.getCharacteristicUuid()));
                return;
            }
            // notifiedDataFitsToOriginalCmd compares the notification's command id with the
            // current action. A mismatch leaves the action waiting.
            if (!actionType.notifiedDataFitsToOriginalCmd(currentAction, received.getCmdConfig().getCmdId())) {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, notified data not fits to currentActionType", LogUtil.Companion.createLogData(currentAction.getType() + ", readUuid: " + received.getCharacteristicUuid()));
                return;
            }
            // check if the data agrees with expectation (1: not expected, 2: value could not be set)
            int expectedResponseReceived = actionType.isExpectedResponseReceived(currentAction, received.getStateNotifyData());
            // Result 1 leaves the action waiting. Result 2 still completes the response but flags
            // it as valueNotSet, and any other value counts as a plain reply.
            if (expectedResponseReceived == 1) {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, response received but has response was not expected");
                return;
            }
            if (expectedResponseReceived == 2) {
                valueNotSet = true;
            }
            if (valueNotSet) {
                // value could not be set -> log it
                LogUtil.Companion.w(
                        TAG, "onCharacteristicChanged, value could not be set", LogUtil.Companion.createLogData("actionType: " + actionType.getNumVal()
                                + ", received data: " + BaseUtil.byteArrayToHex(data))
                );
            }
            // Applies the action's expected values to the device data before the action is marked
            // answered, and reports a change when this returns true.
            if (psLockData.setExpectedResponseValues(currentCmdBundle.getDevice(), currentAction)) {
                super.onDataChanged(
                        currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null)
                );
            }
            // valueNotSet is passed along with the response flag, so a value that could not be set
            // still lets the action finish.
            currentAction.setActionResponseReceived(true, valueNotSet);
            if (currentAction.isCompletelyFinished()) {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, expected response received, action isCompletelyFinished, switch to next action");
                currentCmdBundle.switchToNextAction();
            } else {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, expected response received, but action not completely finished yet");
            }
        } catch (DeviceException deviceException) {
            currentCmdBundle.finishProgress(deviceException);
        } catch (Exception e) {
            currentCmdBundle.finishProgress(
                    new DeviceException(
                            ProgressErrorType.UNHANDLED_EXCEPTION,
                            "unhandled exception in onCharacteristicChanged", e
                    )
            );
        }
    }

    // **************************************
    // ***** DeviceControlModule Methods *****
    // **************************************

    @Override
    protected void onCommandFinished(
            DeviceCommand finishedCommand, DeviceProgress deviceProgress, DeviceException error
    ) {
    }

    /**
     * Restarts from the first action of the command rather than the failed one. Earlier actions
     * such as Set_Admin_Mode_Enable therefore run again before the actions that require them.
     */
    @Override
    public void onRetryAction(DeviceAction currentAction) throws DeviceException {
        // restart from the first action
        currentCmdBundle.getCommand().setFirstAction();
        currentCmdBundle.executeCurrentAction();
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        // onCharacteristicChanged casts the device data to PsLockData, which is the type supplied
        // here.
        return new PsLockData();
    }

    @Override
    public boolean resetDataAfterDeviceDisconnected() {
        return true;
    }

    @Override
    public void onConnectionStateChanged(DeviceProgress deviceProgress) {
        // Base handling runs first. Only CONNECTED adds an ON_CONNECTION_READY update for the
        // bundle's BLE device; other states get no extra step.
        super.onConnectionStateChanged(deviceProgress);
        switch (deviceProgress.getDevice().getConnectionState()) {
            case CONNECTED:
                onBleConnectionUpdate(
                        ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice()
                );
                break;
        }
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle deviceCommandBundle, boolean commandRestarted) {
        // Clears the device data before every command, including a restarted one, because neither
        // argument is checked.
        currentCmdBundle.getDevice().resetData();
    }


    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException error) {
        switch (progressType) {
            case ON_DEVICE_FOUND:
                // In a single-device search, the found device's data is filled from its scan
                // record, parsed record and MAC; a multiple-device search skips this step.
                if (!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
                    Device device = currentCmdBundle.getDevice();
                    device.getData().updateByScanRecord(
                            device.getScanRecord(),
                            device.getScanRecordObj(),
                            device.getMac()
                    );
                }
                break;
        }
    }

    // **********************
    // ***** Versioning *****
    // **********************

    public static int getVersionCode() {
        // The code 58 matches the version name 0.5.8 with the dots removed.
        return 58;
    }

    public static String getVersionName() {
        return "0.5.8";
    }
}
