/*
 * Drives two kinds of BLE lock, a cabinet (device type 0) and a bike lock (device type 1), through
 * the generic device-command framework, using the device type byte kept in OmniData to choose the
 * path. A command bundle (currentCmdBundle) steps through DeviceActions: executeCurrentAction
 * builds an encrypted write command and sends it via executeAction, while onCharacteristicChanged
 * parses each notification, merges it into the device data and passes it to the cabinet or bike
 * lock handler. An action or the authentication step counts as complete only when both the write
 * callback and, if one is expected, the matching notification have been recorded, and either side
 * may arrive first. Authentication must finish, and ON_CONNECTION_READY be reported, before the
 * command's actions run. Per-connection key state held in the util classes is cleared on every
 * disconnect.
 */
package com.renrivo.labs.omnilibrary;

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
import com.renrivo.labs.omnilibrary.OmniCmd.Enum.OmniActionType;
import com.renrivo.labs.omnilibrary.OmniCmd.OmniBleWriteCommand;
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.BikeLockReadCommand;
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.CabinetBleReadCommand;
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.OmniBleReadCommand;
import com.renrivo.labs.omnilibrary.OmniState.OmniData;
import com.renrivo.labs.omnilibrary.Util.OmniBikeLockUtil;
import com.renrivo.labs.omnilibrary.Util.OmniCabinetUtil;
import com.renrivo.labs.omnilibrary.Util.OmniUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OmniModule extends DeviceControlModule {

    private static final String TAG = BaseUtil.createTag(OmniModule.class);

    /**
     * Shared instance, assigned only in getInstance and never cleared in this class.
     */
    private static OmniModule omniModule = null;

    /**
     * Synchronized so that concurrent first calls create just one module; later calls ignore their
     * arguments and return the existing instance.
     */
    public static synchronized OmniModule getInstance(DeviceControlApp app, OmniAppSettings deviceAppSettings, DeviceCommandSettings defaultCommandSettings) {
        if(omniModule==null) {
            omniModule = new OmniModule(app, deviceAppSettings, defaultCommandSettings);
        }
        return omniModule;
    }

    public static int getVersionCode() {
        return 41;
    }

    public static  String getVersionName() {
        return "0.4.1";
    }

    /**
     * Being public, this constructor can also create modules beside the shared one returned by
     * getInstance.
     */
    public OmniModule(DeviceControlApp app, OmniAppSettings deviceAppSettings, DeviceCommandSettings defaultCommandSettings) {
        super(ModuleType.Omni, app, deviceAppSettings, defaultCommandSettings);

        OmniUtil.registerGsonTypeAdapters();

        LogUtil.Companion.d(TAG, "OmniModule initialized");
    }

    /**
     * The constructor only accepts OmniAppSettings, so this cast holds as long as the inherited
     * field keeps the value passed to super.
     */
    public OmniAppSettings getOmniAppSettings() {
        return (OmniAppSettings)deviceAppSettings;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onAddedScanResult(Device scanResult) {
    }

    @Override
    public void onConnectionStateChanged(DeviceProgress data) {
        // Handles connect and disconnect here first; super.onConnectionStateChanged is still
        // called afterwards for every progress type.
        switch (data.getProgressType()) {
            case ON_CONNECTED:
                try {
                    // Clears the auth action's flags so that each new connection must authenticate
                    // again.
                    currentCmdBundle.getDefaultAuthAction().resetFinished();

                    Byte lockType = ((OmniData) currentCmdBundle.getDevice().getData()).getDeviceType();
                    // Only a cabinet is sent the verify-key command at once, always with its
                    // existing key; a bike lock is authenticated later from
                    // handleBikeLockReceivedData, once its first notification shows whether it
                    // already holds a key.
                    if (lockType != null && lockType == 0) {   // cabinet
                        boolean newKey = false;
                        sendAuthCommandToLock(lockType, newKey);
                    }

                } catch (DeviceException e) {
                    // Any failure while starting authentication ends the whole command progress.
                    currentCmdBundle.finishProgress(e);
                } catch (Exception e) {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
                break;

            case ON_DISCONNECTED:
                // Resets per-connection key material so that the next connection starts a fresh
                // handshake.
                OmniBikeLockUtil.resetRandomNumber();   // reset for next connection/re-connection
                OmniCabinetUtil.resetComKey();
                int currentActionIdx = currentCmdBundle.getCommand().getCurrentActionIndex();
                // If a type-301 action still lies after the current one, pause 3 s on this thread
                // before the base class continues. For example, with the current index at 2 and
                // the last 301 at 5 it sleeps; with the last 301 at 2 or earlier it does not.
                int lastDisconnectIdx = currentCmdBundle.getCommand().getLastActionIndexOfType(301);
                if (lastDisconnectIdx > currentActionIdx) {
                    LogUtil.Companion.v(TAG, "disconnect is not last action, wait a bit before connecting again...");
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.Companion.v(TAG, "disconnect is last action, DON'T delay execution.");
                }
                break;
        }

        super.onConnectionStateChanged(data);

    }

    /**
     * The response timeout is armed first, so a lock that never answers the verify command still
     * fails the progress. The write callback below and the notification handlers each record one
     * half of the auth action, and whichever half arrives second reports ON_CONNECTION_READY.
     */
    private void sendAuthCommandToLock(byte lockType, boolean newKey) throws DeviceException {
        currentCmdBundle.activateResponseHandler(currentCmdBundle.getCommand().getSettings().getActionTimeoutMs());
        currentCmdBundle.getDefaultAuthAction().resetFinished();

        String pw = getCurrentBleAuthPw();
        // getCurrentBleAuthPw already throws when there is no type-301 action, so this branch
        // covers such an action whose string value is null.
        if (pw == null) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.AUTH_PW_MISSING));
            return;
        }

        OmniBleWriteCommand verifyCmd = OmniBleWriteCommand.getVerifyingKeyCommand(pw, lockType, newKey);

        // The auth action is marked executed only if the write really started;
        // handleBikeLockReceivedData relies on this flag to tell a first attempt from a failed
        // retry.
        if (executeAction(1, currentCmdBundle.getBleDevice(), verifyCmd,
                new CharacteristicActionCallback() {

                    @Override
                    public void onCharacteristicAction(int actionType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        try {
                            currentCmdBundle.getDefaultAuthAction().setActionExecuteCallbackReceived(true);
                            if (currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
                                // Reports the connection as ready only if the already-received
                                // response left OmniData with auth ok; otherwise it only logs a
                                // warning.
                                if(((OmniData) currentCmdBundle.getDevice().getData()).isAuthOk()) {
                                    onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, new BleDevice(gatt));
                                } else {
                                    LogUtil.Companion.w(TAG, "omni auth not ok");
                                }
                            } else {
                                LogUtil.Companion.d(TAG, "Omni, write verifying auth command OK, waiting for response from lock");
                            }
                        } catch (Exception e) {
                            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                        }
                    }
                })) {
            currentCmdBundle.getDefaultAuthAction().setIsExecuted();
        }
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        return new ArrayList<Integer>(Arrays.asList(
                300,
                302));
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        return new OmniActionType(actionType).isSupported();
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        return new OmniData();
    }

    /**
     * Only ON_DEVICE_FOUND is handled. For a single-device search, the found device's scan record
     * is parsed into its data, and multiple-device searches skip this step.
     */
    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException e) {
        switch (progressType) {
            case ON_DEVICE_FOUND:
                if (!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
                    Device foundDevice = currentCmdBundle.getDevice();
                    foundDevice.getData().updateByScanRecord(foundDevice.getScanRecord(),
                            foundDevice.getScanRecordObj(), foundDevice.getMac());
                }
                break;
        }
    }

    /**
     * Returns an empty list while the device type is still unknown; otherwise OmniActionType
     * chooses the BLE command ids from the action and the device type.
     */
    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action) {

        OmniActionType actionType = new OmniActionType(action.getType());
        Byte deviceType = ((OmniData) currentCmdBundle.getDevice().getData()).getDeviceType();
        if(deviceType == null) {
            return new ArrayList<>();
        } else {
            return actionType.getNecessaryBleCommandIds(action, deviceType);
        }
    }

    @Override
    public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        try {
            // The lock type is read from the characteristic. Values other than 0 or 1 leave
            // readCommand null and the notification is dropped.
            byte lockType = OmniUtil.getLockType(characteristic);
            ParcelUuid uuid = ParcelUuid.fromString(characteristic.getUuid().toString());
            OmniBleReadCommand readCommand = null;
            if (lockType == 0) {            // cabinet
                readCommand = new CabinetBleReadCommand(uuid, value);
            } else if (lockType == 1) {     // bike lock
                readCommand = new BikeLockReadCommand(lockType, uuid, value);
            }

            if(readCommand == null) {
                return;
            }

            // Logs the payload both as received (encrypted) and decrypted.
            LogUtil.Companion.v(TAG,"read data", LogUtil.Companion.createLogData("(hex): \ne: " + BaseUtil.byteArrayToHex(readCommand.getEncryptedData()) + "\nd: " + BaseUtil.byteArrayToHex(readCommand.getDecryptedData())));

            // The device data is updated before the handlers run, so they read fresh values such
            // as isAuthOk or isUnlocked. ON_DATA_CHANGED is reported only when update says
            // something changed.
            boolean deviceDataChanged = currentCmdBundle.getDevice().getData().update(readCommand);
            if (deviceDataChanged) {
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
            }

            // readCommand is non-null here, so lockType is 0 or 1 and each cast matches the class
            // built above.
            if (lockType == 0) {
                handleCabinetReceivedData(device, (CabinetBleReadCommand) readCommand);
            } else {
                handleBikeLockReceivedData(device, (BikeLockReadCommand) readCommand);
            }

        } catch (DeviceException e) {
            currentCmdBundle.finishProgress(e);
        } catch (Exception e) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
        }
    }

    /**
     * The checks run in this order: error replies first, then the verify-key reply, then replies
     * to the current action.
     */
    private void handleCabinetReceivedData(BleDevice device, CabinetBleReadCommand cabinetReadCommand) throws DeviceException {
        OmniData omniData = (OmniData) currentCmdBundle.getDevice().getData();

        if (cabinetReadCommand.isErrorCommand()) {
            // If auth is not yet ok when an error arrives, the error is treated as an
            // authentication failure; otherwise it is a general BLE error.
            if (!omniData.isAuthOk()) {  // auth failed
                currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.BLE_AUTH_FAILED, "auth failed, errorCode: " + (omniData.getErrorCode() != null ? omniData.getErrorCode() : "")));
            } else {    // error
                currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.BLE_ERROR, "errorCommandReceived failed, errorCode: " + (omniData.getErrorCode() != null ? omniData.getErrorCode() : "")));
            }
        } else if (cabinetReadCommand.isVerifingKeyCommand()) {
            // Records the response half of the auth action; the write-callback half is recorded in
            // sendAuthCommandToLock, so readiness is reported by whichever comes last.
            currentCmdBundle.getDefaultAuthAction().setActionResponseReceived(true, false);

            if (omniData.isAuthOk()) { // auth successful
                currentCmdBundle.clearResponseTimeout();
                if(currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
                    onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, device);
                }
            } else {    // auth failed
                currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PASSWORD, "invalid password provided"));
            }
        } else {  // response to the current action

            DeviceAction action = currentCmdBundle.getCommand().getCurrentAction();
            if (action == null) {
                return;
            }

            OmniActionType actionType = new OmniActionType(action.getType());

            // Ignores notifications whose command does not fit the current action, leaving that
            // action pending.
            if (!actionType.fits(action, cabinetReadCommand.getCmd(), 0)) {
                return;
            }

            // The action advances only through the explicit switches below. A reply with an
            // unexpected value leaves it current.
            action.setActionResponseReceived(true, false);

            if (cabinetReadCommand.isOpeningInstructionCommand()) {
                // An opening reply moves on only once the stored state says unlocked; a null or
                // false state keeps waiting.
                if(omniData.isUnlocked() != null && omniData.isUnlocked()) {
                    currentCmdBundle.switchToNextAction();
                }
            } else if (cabinetReadCommand.isGetStatusCommand()) {
                currentCmdBundle.switchToNextAction();
            } else if (cabinetReadCommand.isGetStatusCommand()) {
                currentCmdBundle.switchToNextAction();
            } else if (cabinetReadCommand.isChangePasswordCommand()) {
                byte[] data = cabinetReadCommand.getData();
                // A first data byte of 1 means success. Empty data or any other first byte fails
                // the progress.
                if (data.length > 0 && data[0] == 1) {
                    currentCmdBundle.switchToNextAction();
                } else {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "failed to set newPw"));
                }
            } else if (cabinetReadCommand.isSetLowBatteryUnlockMode()) {
                // Action value 1 expects the stored flag to be true, and any other value expects
                // false. For example, value 0 with a stored false advances, and a null flag always
                // fails.
                if(omniData.getAutoUnlockOnLowBattery() != null && omniData.getAutoUnlockOnLowBattery() == (action.getValue() == 1)) {
                    currentCmdBundle.switchToNextAction();
                } else {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "failed to set auto unlock mode low battery"));
                }
            }

        }
    }


    /**
     * Until authentication completes, notifications drive the key handshake. After that, they
     * decide whether the current action is done, based on its type and value.
     */
    private void handleBikeLockReceivedData(BleDevice device, BikeLockReadCommand bikeLockReadResponse) throws DeviceException {

            if(!currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
                // A key-verify notification during the handshake is ignored here.
                if(bikeLockReadResponse.isKeyVerify()) {
                    return;
                } else if (bikeLockReadResponse.isLocalKeyExists() && (bikeLockReadResponse.isKeyVerifyPassedOk() || bikeLockReadResponse.isKeepKey())) {
                    // The lock holds a key and accepted it, or kept it, so the response half of
                    // auth is recorded and the timeout is cleared.
                    currentCmdBundle.getDefaultAuthAction().setActionResponseReceived(true, false);
                    currentCmdBundle.clearResponseTimeout();
                    if(currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
                        onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, device);
                    } else if (!currentCmdBundle.getDefaultAuthAction().isExecuted()
                            && bikeLockReadResponse.isKeyVerifyPassedOk()) {
                        LogUtil.Companion.d(TAG, "key verfiy already passed, no auth action required, connection is ready");
                        // key is already verified, so mark the auth action as finished
                        currentCmdBundle.getDefaultAuthAction().setActionExecuteCallbackReceived(true);
                        onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, device);
                    }
                } else if (!currentCmdBundle.getDefaultAuthAction().isExecuted()) {
                    // key verify failed --> send auth command, import key if none exists on the lock
                    sendAuthCommandToLock((byte) 1, !bikeLockReadResponse.isLocalKeyExists());
                } else {
                    // A verify command was already sent and the lock still rejects it, so the
                    // password is treated as wrong.
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PASSWORD, "invalid password provided"));
                }
            } else { // main cmd
                DeviceAction action = currentCmdBundle.getCommand().getCurrentAction();
                if (action == null) {
                    return;
                }

                int actionType = action.getType();
                // Type 300 advances only for value 0 once the lock reports unlocked. Other values
                // never advance here.
                if (actionType == 300) {
                    boolean unlocked = bikeLockReadResponse.isUnlocked();
                    if (action.getValue() == 0 && unlocked) {
                        currentCmdBundle.switchToNextAction();
                    }
                } else if (actionType == 200) {
                    currentCmdBundle.switchToNextAction();
                } else if (actionType == 303) {
                    boolean isUnlockModeBleOnly = bikeLockReadResponse.isUnlockModeBleOnly();
                    if (action.getValue() == 0 && !isUnlockModeBleOnly) {
                        currentCmdBundle.switchToNextAction();
                    } else if (action.getValue() == 1 && isUnlockModeBleOnly) {
                        currentCmdBundle.switchToNextAction();
                    }
                } else if (actionType == 302) {
                    // When the lock reports no stored key, a type 2 action with value 1 and a type
                    // 301 action carrying this action's string value are inserted at offsets 1 and
                    // 2, then the command moves on.
                    if(bikeLockReadResponse.isKeyVerify() && !bikeLockReadResponse.isLocalKeyExists()) {
                        // no key saved on ble lock, insert actions to import key
                        DeviceCommand currentCommand = currentCmdBundle.getCommand();
                        DeviceAction getKeyAction = new DeviceAction(2, 1);
                        currentCommand.insertAfterCurrentAction(getKeyAction, 1);
                        currentCommand.insertAfterCurrentAction(new DeviceAction(301, action.getStringValue()), 2);
                        currentCmdBundle.switchToNextAction();
                    }
                } else if (actionType == 304) {
                    boolean autoAntiTheftMode = bikeLockReadResponse.isAntiTheftModeAuto();
                    if (action.getValue() == 1 && autoAntiTheftMode) {
                        currentCmdBundle.switchToNextAction();
                    } else if (action.getValue() == 0 && !autoAntiTheftMode) {
                        currentCmdBundle.switchToNextAction();
                    }
                }
            }

    }

    @Override
    protected void onCommandFinished(DeviceCommand finishedCommand, DeviceProgress data, DeviceException e) {
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle commandBundle, boolean aborted) {
    }

    @Override
    public void startBleScan(DeviceCommand command) {
        // The scan is limited by OmniUtil.bleFilterList.
        bleHandler.startScan(command.getSettings(), OmniUtil.bleFilterList/*filter*/);
    }

    @Override
    public void executeCurrentAction(DeviceAction currentAction) throws DeviceException {

        DeviceCommand command = currentCmdBundle.getCommand();

        OmniActionType actionType = new OmniActionType(currentAction.getType());

        int bleCmdId = currentAction.getCurrentBleCommandId(this);
        if(bleCmdId < 0) { // no need for ble command for this action
            currentCmdBundle.switchToNextAction();
            return;
        }

        Byte lockType = ((OmniData) currentCmdBundle.getDevice().getData()).getDeviceType();

        String authPassWord = null;
        // Only the bike lock's write commands receive the auth password; for a cabinet it stays
        // null.
        if(lockType != null && lockType == 1) {    // bike lock
            authPassWord = getCurrentBleAuthPw();
        }
        OmniBleWriteCommand bleWriteCommand = OmniBleWriteCommand.getWriteCommand(lockType, currentAction, authPassWord, bleCmdId);
        if(bleWriteCommand == null) {   // no write command for this action
            currentCmdBundle.switchToNextAction();
            return;
        }

        // Clears the flags left by this action's previous BLE command, so completion is judged
        // afresh for this one.
        currentAction.resetFinished();

        boolean responseIsExpected = actionType.responseExpected(currentAction, bleCmdId);


        // Cabinet unlock with value 0: if no type-200 action (logged as GET_STATUS) comes before
        // this one, one is inserted ahead and executed first, so the status is known before
        // unlocking. Once it sits at a lower index than the unlock, getStateWasExecutedBefore is
        // true and no second insert happens.
        if(lockType.byteValue() == 0
                && currentAction.getType().intValue() == 300
                && currentAction.getValue().intValue() == 0) {    // Unlock On

            if(!getStateWasExecutedBefore()) {
                if(!getStateWasExecutedBefore()) {     // insert action to get first cabinet status before unlocking
                    LogUtil.Companion.v(TAG, "add GET_STATUS before unlocking");
                    DeviceAction getStatusAction = new DeviceAction(200, -1);
                    command.insertBeforeCurrentAction(getStatusAction);
                    currentCmdBundle.executeCurrentAction();
                    return;
                }
                LogUtil.Companion.v(TAG, "DON'T add GET_STATUS, status already requested before");
            }

            // no response required if the cabinet is already unlocked
            if (currentDeviceIsUnlocked()) {
                LogUtil.Companion.v(TAG, "lock is already unlocked, no response is required!");
                responseIsExpected = false;
            }
        }

        // With a reply expected, the timeout is armed; otherwise the response half is marked now,
        // so the write callback alone completes the action.
        if (responseIsExpected) {
            int timeoutToUse = command.getSettings().getActionTimeoutMs();
            currentCmdBundle.activateResponseHandler(timeoutToUse);
        } else {    // no response expected, mark it as received
            currentAction.setActionResponseReceived(true, false);
        }

        LogUtil.Companion.v(TAG, "UNLOCK state: " + ((OmniData) currentCmdBundle.getDevice().getData()).isUnlocked());


        executeAction(1, currentCmdBundle.getBleDevice(), bleWriteCommand,
                new CharacteristicActionCallback() {
                    @Override
                    public void onCharacteristicAction(int bleActionType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {


                        try {
                            // report ON_ACTION_SENT after the first ble command of the action was written
                            if(currentAction.getCurrentBleCommandIndex() == 0) {
                                currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                            }

                            currentAction.setActionExecuteCallbackReceived(true);
                            // If the reply has not been recorded yet, the action stays current and
                            // the notification handlers move it on.
                            if (currentAction.isCompletelyFinished()) {
                                LogUtil.Companion.v(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
                                currentCmdBundle.switchToNextAction();
                            } else {
                                LogUtil.Companion.v(TAG, "onCharacteristicAction received, but action not completely finished yet");
                            }

                        } catch (DeviceException e) {
                            currentCmdBundle.finishProgress(e);
                        } catch (Exception e) {
                            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                        }
                    }
                });

    }


    /**
     * Treats a null state or any exception while reading it as locked.
     */
    private boolean currentDeviceIsUnlocked() {
        try {
            Boolean curState = ((OmniData)currentCmdBundle.getDevice().getData()).isUnlocked();
            return (curState == null) ? false : curState;
        } catch (Exception e) {
            LogUtil.Companion.w(TAG, "check currentDeviceIsUnlocked failed");
            return false;
        }
    }


    /**
     * The password is the string value of the last type-301 action in the command. The method
     * throws AUTH_PW_MISSING when there is none and may return null.
     */
    private String getCurrentBleAuthPw() throws DeviceException {
        DeviceAction setAuthPwAction = currentCmdBundle.getCommand().getLastActionOfType(301);
        if(setAuthPwAction == null) {
            throw new DeviceException(ProgressErrorType.AUTH_PW_MISSING);
        }

        String pw = setAuthPwAction.getStringValue();
        return pw;
    }


    /**
     * Writes the encrypted bytes to the device's default write characteristic, using the command's
     * action timeout. It throws BLE_ERROR when there is no such characteristic and returns whether
     * the handler started the write.
     */
    private boolean executeAction(int bleActionType, BleDevice bleDevice, OmniBleWriteCommand writeCommand, CharacteristicActionCallback actionCallback) throws DeviceException {

        LogUtil.Companion.v(TAG,"send data", LogUtil.Companion.createLogData("(hex): \ne: " + BaseUtil.byteArrayToHex(writeCommand.getEncryptedData()) + "\nd: " + BaseUtil.byteArrayToHex(writeCommand.getDecryptedData())));

        BluetoothGattCharacteristic charToWrite = bleDevice.getDefaultCharacteristicToWrite();
        if(charToWrite == null) {
            throw new DeviceException(ProgressErrorType.BLE_ERROR, "no characteristic to write");
        }

        boolean writeStarted = bleHandler.executeAction(bleActionType, bleDevice, ParcelUuid.fromString(charToWrite.getUuid().toString()), writeCommand.getEncryptedData(), currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), actionCallback);
        return writeStarted;
    }

    @Override
    public boolean verifyDeviceFound(BleDevice bleDevice) {
        // A device counts as found only when OmniUtil recognises its scan record and address.
        return OmniUtil.isOmniLock(bleDevice.getScanRecord(), bleDevice.getAddress()) != null;
    }

    @Override
    public boolean resetDataAfterDeviceDisconnected() {
        return true;
    }

    /**
     * True only when a type-200 action sits at an index below the current action. For example, 200
     * at 0 with current 1 gives true, 200 at 2 with current 1 gives false, and a negative index
     * gives false.
     */
    private boolean getStateWasExecutedBefore() {
        int getStatusIndex = currentCmdBundle.getCommand().getActionIndex(200);
        if (getStatusIndex < 0) {
            return false;
        }
        int curActionIndex = currentCmdBundle.getCommand().getCurrentActionIndex();
        boolean wasRequestedBefore = getStatusIndex < curActionIndex;

        LogUtil.Companion.v(TAG, "getStateWasExecutedBefore, getStatusIndex: " + getStatusIndex + ", curActionIndex: " + curActionIndex + ", was requested before --> " + wasRequestedBefore);
        return wasRequestedBefore;
    }

}
