/*
 * Drives iBeacon devices through the shared command framework as a single module instance: it
 * filters scans, reports connection readiness and turns each queued DeviceAction into one BLE read
 * or write. executeCurrentAction picks the command and service UUID, arms a response timeout when
 * a notification is expected, and registers a callback for the write or read completion. An action
 * that expects a response finishes only after both that callback and a matching notification in
 * onCharacteristicChanged arrive, in either order; whichever comes second calls
 * switchToNextAction. Writes of some values queue a follow-up action whose read result is checked
 * against the written value.
 */
package com.renrivo.labs.ibeacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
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
import com.renrivo.labs.ibeacon.IBeaconCmd.Enum.IBeaconActionType;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleCommand;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleReadCommand;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleWriteCommand;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconCmdConfig;
import com.renrivo.labs.ibeacon.IBeaconState.IBeaconData;

import java.util.ArrayList;
import java.util.List;

public class IBeaconModule extends DeviceControlModule {
    private final static String TAG = BaseUtil.createTag(IBeaconModule.class);

    /**
     * startBleScan raises any smaller delayed-notification setting of a command to this value.
     */
    public static final int minDelayedNotificationValue = 500; // minimum delayed notification time: 500ms

    /**
     * Set once by getInstance; the read callback in executeCurrentAction also reports data changes
     * through it.
     */
    private static IBeaconModule iBeaconModule = null;

    /**
     * Only the first call builds the module; later calls return that instance and ignore their
     * arguments.
     */
    public static synchronized IBeaconModule getInstance(DeviceControlApp app, IBeaconAppSettings deviceAppSettings, DeviceCommandSettings defaultCommandSettings) {
        if (iBeaconModule == null) {
            iBeaconModule = new IBeaconModule(app, deviceAppSettings, defaultCommandSettings);
        }
        return iBeaconModule;
    }

    private IBeaconModule(DeviceControlApp app, IBeaconAppSettings deviceAppSettings, DeviceCommandSettings defaultCommandSettings) {
        super(ModuleType.IBeacon, app, deviceAppSettings, defaultCommandSettings);

        // register Gson type adapters
        IBeaconUtil.registerGsonTypeAdapters();

        LogUtil.Companion.d(TAG, "IBeaconModule initialized");
    }

    /**
     * Casts the settings passed to the constructor, which getInstance receives as
     * IBeaconAppSettings.
     */
    public IBeaconAppSettings getIWeechAppSettings() {
        return (IBeaconAppSettings) deviceAppSettings;
    }

    @Override
    public void destroy() {
        super.destroy();
    }


    /****** Module events ******/
    @Override
    public void onConnectionStateChanged(DeviceProgress deviceProgress) {
        super.onConnectionStateChanged(deviceProgress);
        // The base handling runs first. On CONNECTED this waits 200 ms on the calling thread
        // before reporting ON_CONNECTION_READY for the current bundle's BLE device. An interrupt
        // or any other failure there ends the current command with UNHANDLED_EXCEPTION.
        switch (deviceProgress.getDevice().getConnectionState()) {
            case CONNECTED:
                try {
                    Thread.sleep(200);

                    // ble connection is ready here: progress
                    onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                } catch (Exception e) {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }

                break;
            default:
                break;
        }
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        return new ArrayList<>();
    }

    @Override
    public boolean isSupportedActionType(Integer type) {
        return new IBeaconActionType(type).isSupported();
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        return new IBeaconData();
    }

    @Override
    public void onProgressChanged(ProgressType type, DeviceException e) {
        // Both enqueue and device-found refresh the device data from the stored scan record and
        // MAC, but only when the command is not a multiple-device search.
        switch (type) {
            case ON_COMMAND_ENQUEUED:
            case ON_DEVICE_FOUND:
                if(!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
                    // update device data from scan record
                    Device device = currentCmdBundle.getDevice();
                    device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), device.getMac());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean verifyDeviceFound(BleDevice device) {
        // Accepts every scan result; the narrowing happens earlier, through the filter list passed
        // in startBleScan.
        return true;
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle cmdBundle, boolean firstInQueue) {

    }

    @Override
    protected void onCommandFinished(DeviceCommand cmd, DeviceProgress progress, DeviceException error) {

    }


    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action) {
        return new IBeaconActionType(action.getType()).getNecessaryBleCommandIds(action, 0);
    }

    @Override
    public void onAddedScanResult(Device device) {

    }

    @Override
    public boolean resetDataAfterDeviceDisconnected() {
        return true;
    }

    /**
     * Characteristic Changed Callback received
     */
    @Override
    public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Each notification is wrapped as a read command and merged into the device data before
        // any connection or action check, so values keep updating even while no action waits for
        // them.
        try {
            ParcelUuid uuid = ParcelUuid.fromString(characteristic.getUuid().toString());
            IBeaconBleReadCommand readCommand = new IBeaconBleReadCommand(uuid, value);

            LogUtil.Companion.v(TAG, "onCharacteristicChanged", LogUtil.Companion.createLogData("\n-----------onCharacteristicChanged--------------" +
                    "\nread characteristic: " + characteristic.getUuid().toString() +
                    "\n(hex): " + BaseUtil.byteArrayToHex(value) +
                    "\n--------------------------------"
            ));

            // update local DeviceData
            if(updateData(readCommand)) {
                // progress callback only for changed data
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
            }


            // Each early return below leaves the current action unfinished, waiting for a later
            // notification or, if armed, its response timeout.
            if (currentCmdBundle.getDevice().getConnectionState() != DeviceConnectionState.CONNECTION_READY) {
                // break when connection is not ready yet
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, connection not ready yet");
                return;
            }


            // execute action
            DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
            if (currentAction == null) {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, no current action");
                return;
            }

            if (!currentCmdBundle.isResponseHandlerActivated()) {
                // break if response is not expected
                LogUtil.Companion.v(TAG, "response handler not activated");
                return;
            }

            IBeaconActionType currentActionType = new IBeaconActionType(currentAction.getType());
            if (currentActionType.isReadAction(currentAction)) {
                // break when current action is a read action
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, current action is not a write action -> break");
                return;
            }

            // find cmdConfig to check data for
            IBeaconCmdConfig dataCmdConfig = IBeaconCmdConfig.getByCharUuid(readCommand.getCharacteristicUuid());
            // Maps the notified characteristic back to a command config; an unknown UUID is
            // ignored.
            if (dataCmdConfig == null) {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, no cmdConfig found from read data", LogUtil.Companion.createLogData("readUuid: " + readCommand.getCharacteristicUuid()));
                return;
            }

            // check valide read
            if(!currentActionType.notifiedDataFitsToOriginalCmd(currentAction, dataCmdConfig.getCmdId())) {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, read data not fits to currentActionType", LogUtil.Companion.createLogData("currentActionType: " + currentAction.getType() + ", readUuid: " + readCommand.getCharacteristicUuid()));
                return;
            }
            else if(!currentActionType.isExpectedResponseReceived(currentCmdBundle.getCommand(), currentAction, (IBeaconData) currentCmdBundle.getDevice().getData())){
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, response received but has response was not expected");
                return;
            }

            // update currentAction not finished status
            currentAction.setActionResponseReceived(true, false);

            // switch to next action
            if (currentAction.isCompletelyFinished()) {
                // Completion also needs the write callback from executeCurrentAction. If that
                // callback came first, this path moves the queue on; otherwise the callback does
                // it when it arrives.
                LogUtil.Companion.v(TAG, "iWeech, expected response received, action completely finished, switchToNextAction...");
                currentCmdBundle.switchToNextAction();
            }
            else{
                LogUtil.Companion.v(TAG, "iWeech, expected response received, but onCharacteristicWrite() not received yet.");
            }


        } catch (DeviceException e) {
            // A DeviceException raised here ends the command unchanged; anything else is wrapped
            // as UNHANDLED_EXCEPTION with the cause kept.
            currentCmdBundle.finishProgress(e);
        } catch (Exception e) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
        }
    }

    @Override
    public void startBleScan(DeviceCommand cmd) {
        // Changes the command's own settings: a delay of 200 becomes 500, while 800 is left alone.
        if(cmd.getSettings().getDelayedEnableNotification() < minDelayedNotificationValue) {
            cmd.getSettings().setDelayedEnableNotification(minDelayedNotificationValue);
        }
        bleHandler.startScan(cmd.getSettings(), IBeaconUtil.bleFilterList); // filter scanresults: only accept target device scan result
    }

    @Override
    public void executeCurrentAction(DeviceAction currentAction) throws DeviceException {
        final DeviceCommand currentCmd = currentCmdBundle.getCommand();
        IBeaconActionType actionType = new IBeaconActionType(currentAction.getType());
        final IBeaconData newDeviceData = (IBeaconData) currentCmdBundle.getDevice().getData();

        // A negative id here, or a missing BLE command below, skips the action instead of failing
        // the command.
        final int bleCommandId = currentAction.getCurrentBleCommandId(this);
        if(bleCommandId < 0){
            // no bleCommandId found, switch to next action
            currentCmdBundle.switchToNextAction();
            return;
        }

        // The action type decides between read and write, and that choice selects which factory
        // builds the BLE command for this id.
        boolean isWriteCommand = !actionType.isReadAction(currentAction);
        IBeaconBleCommand bleCommand = null;
        if(isWriteCommand){
            bleCommand = IBeaconBleWriteCommand.getWriteCommand(currentAction, bleCommandId);
        }
        else{
            bleCommand = IBeaconBleReadCommand.getReadCommand(bleCommandId);
        }

        if(bleCommand == null){
            // no bleCommand found, switch to next action
            currentCmdBundle.switchToNextAction();
            return;
        }

        // Type 300 is skipped once the device data already reports BLE authorization as ok, so its
        // command is not sent again.
        if (newDeviceData.isBleAuthOk() && actionType.getNumVal() == 300) {
            // password already set
            LogUtil.Companion.d(TAG, "password already set, --> switchToNextAction()");
            currentCmdBundle.switchToNextAction();
            return;
        }

        // iBeacon: reset finished flag of action
        currentAction.resetFinished();

        // only wait for Notification when there is data expected
        final boolean waitForNotificationChanged = actionType.responseExpected(currentAction, bleCommandId);

        // With a response expected, a timeout handler is armed for this action. Without one, the
        // response half is marked done now, so the completion callback alone finishes the action.
        if (waitForNotificationChanged) {
            // set response handler for action timeout
            int timeout = currentCmd.getSettings().getActionTimeoutMs();
            currentCmdBundle.activateResponseHandler(timeout);
        }
        else{
            // no response expected: action is finished after write completion
            currentAction.setActionResponseReceived(true, false);
        }

        // use password service uuid for action types 300 and 201
        ParcelUuid uuid = IBeaconUtil.serviceUuidDevice;
        if(actionType.getNumVal() == 300 || actionType.getNumVal() == 201){
            uuid = IBeaconUtil.serviceUuidPw;
        }

        // insert extra actions after current action for verification
        if(isWriteCommand){
            // For a write of type 100, 101, 102 or 105, an action of the same type with value -1
            // is queued right after this one. When a read for that type completes, the callback
            // below compares the read value with the one recorded on write and fails the command
            // on a mismatch.
            if(currentAction.getType() == 100){
                currentCmd.insertAfterCurrentAction(new DeviceAction(100, -1), 1);
            }
            else if(currentAction.getType() == 101){
                currentCmd.insertAfterCurrentAction(new DeviceAction(101, -1), 1);
            }
            else if(currentAction.getType() == 102){
                currentCmd.insertAfterCurrentAction(new DeviceAction(102, -1), 1);
            }
            else if(currentAction.getType() == 105){
                currentCmd.insertAfterCurrentAction(new DeviceAction(105, -1), 1);
            }
        }

        // ble action type: 1 = write, 0 = read
        executeAction(isWriteCommand ? 1 : 0, uuid, currentCmdBundle.getBleDevice(), bleCommand, new CharacteristicActionCallback(){
                    @Override
                    public void onCharacteristicAction(int bleActionType, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
                        try {
                            LogUtil.Companion.v(TAG, "onCharacteristicAction", LogUtil.Companion.createLogData("type: " + BleUtil.getBleActionTypeName(bleActionType) + ", characteristic: " + characteristic.getUuid().toString()));

                            // ON_ACTION_SENT is reported only for the action's first BLE command
                            // index, so an action sent as several commands reports it once.
                            if(currentAction.getCurrentBleCommandIndex() == 0){
                                currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                            }

                            // Marks the callback half of completion; isCompletelyFinished also
                            // needs the response half from onCharacteristicChanged or the read
                            // branch below.
                            currentAction.setActionExecuteCallbackReceived(true);

                            // Records the value just written, so the later verification read for
                            // the same type has something to compare against.
                            if(bleActionType == 1){
                                if(currentAction.getType() == 100){
                                    newDeviceData.setWrittenMajorId(currentAction.getValue());
                                }
                                else if(currentAction.getType() == 101){
                                    newDeviceData.setWrittenMinorId(currentAction.getValue());
                                }
                                else if(currentAction.getType() == 102){
                                    newDeviceData.setWrittenUuid(currentAction.getStringValue());
                                }
                                else if(currentAction.getType() == 105){
                                    newDeviceData.setWrittenTxPower(currentAction.getValue());
                                }
                            }

                            // There are three cases. An action with no response expected finishes
                            // now. A write finishes only if its notification already arrived. A
                            // read is completed here from the characteristic's value.
                            if (!waitForNotificationChanged) {
                                // if callback received for action without response expectation: switch to next action
                                currentCmdBundle.switchToNextAction();
                            }
                            else if(bleActionType == 1) {
                                // switch to next action when write callback was received AND data for write was received before
                                if (currentAction.isCompletelyFinished()) {
                                    LogUtil.Companion.v(TAG, "iBeacon, onCharacteristicAction() received, action completely finished, switchToNextAction...");
                                    currentCmdBundle.switchToNextAction();
                                }
                                else{
                                    LogUtil.Companion.v(TAG, "iBeacon, onCharacteristicAction() received, but notify not received yet.");
                                }
                            }
                            else if(bleActionType == 0){
                                ParcelUuid readUuid = ParcelUuid.fromString(characteristic.getUuid().toString());
                                IBeaconCmdConfig cmdConfig = IBeaconCmdConfig.getByCharUuid(readUuid);

                                if(cmdConfig != null){

                                    // Parses the value carried by the read callback's
                                    // characteristic, the same way a notification is parsed.
                                    IBeaconBleReadCommand readCommand = new IBeaconBleReadCommand(readUuid, characteristic.getValue());

                                    // Same merge as in onCharacteristicChanged; the change is
                                    // reported through the singleton field, which holds this same
                                    // module.
                                    if (updateData(readCommand)) {
                                        // progress callback only for changed data
                                        iBeaconModule.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
                                    }

                                    // A read for another command id leaves the action waiting; a
                                    // matching one completes it and runs the write verification.
                                    if(actionType.notifiedDataFitsToOriginalCmd(currentAction, cmdConfig.getCmdId()))
                                    {
                                        // read response successfully received: response ok
                                        currentAction.setActionResponseReceived(true, false);

                                        // check write success via extra read
                                        if(currentAction.getType() == 100 && !newDeviceData.checkMajorIdWasWrittenSuccessfully()) {
                                            // These DeviceExceptions are caught below and end the
                                            // current command with BLE_EXECUTE_ACTION_FAILED,
                                            // naming both the written and the read value.
                                            throw new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "write majorId failed, written majorId: " + newDeviceData.getWrittenMajorId() + ", checked majorId: " + newDeviceData.getMajorId());
                                        }
                                        if(currentAction.getType() == 101 && !newDeviceData.checkMinorIdWasWrittenSuccessfully()) {
                                            throw new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "write minorId failed, written minorId: " + newDeviceData.getWrittenMinorId() + ", checked minorId: " + newDeviceData.getMinorId());
                                        }
                                        if(currentAction.getType() == 102 && !newDeviceData.checkUuidWasWrittenSuccessfully()) {
                                            throw new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "write uuid failed, written uuid: " + newDeviceData.getWrittenUuid() + ", checked uuid: " + newDeviceData.getUuid());
                                        }
                                        if(currentAction.getType() == 105 && !newDeviceData.checkTxPowerWasWrittenSuccessfully()) {
                                            throw new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "write txPower failed, written txPower: " + newDeviceData.getWrittenTxPower() + ", checked txPower: " + newDeviceData.getTxPower());
                                        }

                                        // switch to next action when read callback received
                                        currentCmdBundle.switchToNextAction();
                                    }
                                    else{
                                        LogUtil.Companion.v(TAG, "read characteristic not fits to actionType", LogUtil.Companion.createLogData("uuid: " + readUuid.getUuid().toString() + ", actionType: " + currentAction.getType()));
                                    }
                                }
                                else{
                                    LogUtil.Companion.w(TAG, "read characteristic uuid is unknown, uuid: " + readUuid.getUuid().toString());
                                }
                            }
                        } catch (DeviceException e) {
                            // The callback runs after executeCurrentAction has returned, so its
                            // errors cannot reach that caller and end the command here instead.
                            currentCmdBundle.finishProgress(e);
                        } catch (Exception e) {
                            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                        }
                    }
                }
        );
    }

    /**
     * updates DeviceData with the data of the read command
     *
     * @param readCommand
     * @return true if updated data was new data
     */
    private boolean updateData(IBeaconBleReadCommand readCommand) throws DeviceException {
        // Missing or empty data returns false without touching the device data, so no
        // ON_DATA_CHANGED is reported for it.
        byte[] data = readCommand.getData();
        if(data != null && data.length > 0) {
            // always update deviceData (read data could contain multiple new values)
            return currentCmdBundle.getDevice().getData().update(readCommand);
        }
        return false;
    }

    /**
     * executes a ble read (0) or write (1) action for the given command
     */
    private boolean executeAction(int isWriteCommand, ParcelUuid mainUuid, BleDevice bleDevice, IBeaconBleCommand bleCommand, CharacteristicActionCallback actionCallbackIf) throws DeviceException {
        // The int argument is 1 for a write and 0 for a read. The timeout comes from the current
        // command's settings, and the handler's boolean result is returned unchanged.
        return bleHandler.executeAction(isWriteCommand, bleDevice, mainUuid, bleCommand.getCharacteristicUuid(), bleCommand.getData(), currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), actionCallbackIf);
    }


    public static String getVersionName() {
        return "0.3.4";
    }

    public static int getVersionCode() {
        return 34;
    }
}
