/*
 * Runs a Bluetooth LE device module as a lazily created singleton on top of the shared
 * device-control base class, turning queued device actions into characteristic reads and writes.
 * Once the base class reports a connection, the module writes an authentication command. It then
 * waits for the auth notification, enables notifications on the configured read characteristics
 * and reports the connection as ready. After that, every notification updates the device's
 * IWeechData and may complete the action in progress. An action finishes only when both its write
 * callback and any expected response have arrived. The mutable isPendingAuth flag and the base
 * class's currentCmdBundle are the state that all these callbacks share.
 */
package com.renrivo.labs.iweechlibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.SetNotificationsCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.iweechlibrary.IWeechCmd.Enum.IWeechActionType;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleCommand;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleReadCommand;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleWriteCommand;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechCmdConfig;
import com.renrivo.labs.iweechlibrary.IWeechState.IWeechData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every callback here reads and changes currentCmdBundle, so each one assumes a command bundle is
 * active when it runs.
 */
@SuppressWarnings("WeakerAccess")
public class IWeechModule extends DeviceControlModule {
    private static final String TAG = BaseUtil.createTag(IWeechModule.class);
    /**
     * Holds the single shared instance; it is set only inside the synchronized getInstance.
     */
    private static IWeechModule iWeechModule = null;

    /**
     * True from the moment the auth write is issued until the auth notification validates or the
     * next command starts. While it is true, incoming notifications are checked only as auth
     * replies and never as responses to actions.
     */
    private boolean isPendingAuth = false;

    /**
     * Private so that getInstance is the only way to build the module, which also limits the Gson
     * type adapter registration to one run.
     */
    private IWeechModule(DeviceControlApp app, IWeechAppSettings appSettings, DeviceCommandSettings cmdSettings) {
        super(ModuleType.IWeech, app, appSettings, cmdSettings);
        IWeechUtil.registerGsonTypeAdapters();
        LogUtil.Companion.d(TAG, "IWeechModule initialized");
	}

    /**
     * The arguments are used only on the first call; later calls return the existing instance and
     * ignore whatever settings they pass.
     */
    public static synchronized IWeechModule getInstance(DeviceControlApp app, IWeechAppSettings appSettings, DeviceCommandSettings cmdSettings) {
        if (iWeechModule == null) {
            iWeechModule = new IWeechModule(app, appSettings, cmdSettings);
        }
        return iWeechModule;
    }

    /**
     * Casts the base class's settings field back to the settings type that the constructor
     * accepted.
     */
    public IWeechAppSettings getIWeechAppSettings() {
        return (IWeechAppSettings)deviceAppSettings;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public static String getVersionName() { return "0.5.1"; }
    public static int getVersionCode() { return 51; }

    @Override
    public boolean resetDataAfterDeviceDisconnected() {
        return true;
    }

    /**
     * Accepts every scan result; the scan itself narrows devices by service UUID in startBleScan.
     */
    @Override
    public boolean verifyDeviceFound(BleDevice bleDevice) {
        return true;
    }

    @Override
    protected void onCommandFinished(DeviceCommand cmd, DeviceProgress cmdProgress, DeviceException ex) {}

    @Override
    public void onConnectionStateChanged(final DeviceProgress connectionProgress) {
        super.onConnectionStateChanged(connectionProgress);
        switch (connectionProgress.getDevice().getConnectionState()) {
            case CONNECTED:
                try {
                    String bleAuthKey = IWeechUtil.getAuthKey(currentCmdBundle.getCommand());
                    if (bleAuthKey == null)
                        throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "ble auth key is missing!");
                    // The check counts String characters, so a 15-character key is rejected with
                    // INVALID_PARAMETER before any write happens.
                    if (bleAuthKey.length() != 16)
                        throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid ble auth key length: " + bleAuthKey.length() + ". Length must be 16 bytes.");

                    String iWeechUserId = getIWeechAppSettings().getiWeechUserId();
                    if (iWeechUserId == null || iWeechUserId.length() == 0)
                        throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "userId of iWeech-Module is not set!");
                    IWeechBleWriteCommand bleWriteCommand = IWeechBleWriteCommand.getAuthCommand(iWeechUserId, bleAuthKey);
                    if (bleWriteCommand != null) {
                        // The flag is set before the write so that an auth notification arriving
                        // quickly is already routed into the auth branch of
                        // onCharacteristicChanged.
                        isPendingAuth = true;
                        // Arms the bundle's response handler with the command's action timeout,
                        // because completion of the auth depends on a notification and not on the
                        // write itself.
                        currentCmdBundle.activateResponseHandler(currentCmdBundle.getCommand().getSettings().getActionTimeoutMs());

                        // write action (1); the auth result arrives in onCharacteristicChanged()
                        executeAction(1, currentCmdBundle.getBleDevice(),
                                bleWriteCommand, new CharacteristicActionCallback() {
                                    // Left empty because the auth outcome is judged only from the
                                    // notification, not from the write confirmation.
                                    @Override
                                    public void onCharacteristicAction(int type, BluetoothGatt gatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
                                    }
                                });
                    } else LogUtil.Companion.w(TAG, "not possible to execute auth, no auth command available");
                }
                catch (DeviceException e) {
                    // Any validation or write failure ends the current bundle's progress;
                    // unexpected exceptions are wrapped as UNHANDLED_EXCEPTION.
                    currentCmdBundle.finishProgress(e);
                } catch (Exception e) {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        return new IWeechData();
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        return new ArrayList<Integer>(Arrays.asList(
            301,
            302
        ));
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        IWeechActionType iWeechActionType = new IWeechActionType(actionType);
        return iWeechActionType.isSupported();
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle commandBundle, boolean isStartingCommandExecution) {
        isPendingAuth = false;
    }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException ex) {
        switch (progressType) {
            default:
                break;
        }
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction deviceAction) {
        IWeechActionType actionType = new IWeechActionType(deviceAction.getType());
        return actionType.getNecessaryBleCommandIds(deviceAction, 0);
    }

    /* EVENT-RECEIVER-METHODS: */
    @Override
    public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data) {
        try {
            ParcelUuid readUuid = ParcelUuid.fromString(bluetoothGattCharacteristic.getUuid().toString());
            IWeechBleReadCommand readBleCmd = new IWeechBleReadCommand(readUuid, data);

            LogUtil.Companion.d(TAG, "onCharacteristicChanged", LogUtil.Companion.createLogData("\n-----------onCharacteristicChanged--------------" + "\n" +
                    "read characteristic: " + bluetoothGattCharacteristic.getUuid().toString() + "\n" +
                    "(hex): " + BaseUtil.byteArrayToHex(data) + "\n" +
                    "--------------------------------"));


            // update local data of device:
            if (updateData(readBleCmd)) {
                // The data-changed progress is sent only when updateData reports that the stored
                // data actually changed; an empty payload never triggers it.
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
            }

            if (isPendingAuth) {
                // Characteristic 0 of config 0 serves as the auth response characteristic;
                // startBleScan puts the same UUID on its ignore list.
                IWeechCmdConfig cmdConfig = IWeechCmdConfig.get(0);
                if (cmdConfig != null) {
                    ParcelUuid cmdResponseUuid = cmdConfig.getCharacteristic(0);

                    if (cmdResponseUuid != null && readBleCmd.isCharacterType(cmdResponseUuid.getUuid().toString())) {
                        // check auth char
                        if (!((IWeechData) currentCmdBundle.getDevice().getData()).isBleAuthOk()) {
                            LogUtil.Companion.d(TAG, "onCharacteristicChanged, received auth, auth not validated");
                        } else {
                            isPendingAuth = false;
                            LogUtil.Companion.d(TAG, "onCharacteristicChanged, auth VALIDATED");
                            // auth ok, set notifications and report the connection as ready


                            // set read characteristics notifiable:
                            final List<SetNotificationData> readUuidsList = IWeechCmdConfig.getSetNotificationDataList();

                            // Clears the response timeout before notifications are enabled, so the
                            // wait for the auth reply cannot expire during that setup.
                            currentCmdBundle.clearResponseTimeout();

                            // With no read characteristics to enable, the connection is reported
                            // ready at once.
                            if (readUuidsList.size() > 0) {
                                bleHandler.setNotifications(currentCmdBundle.getBleDevice(), readUuidsList,
                                        currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), false,
                                        new SetNotificationsCallback() {
                                            @Override
                                            public void onSetNotification(int cmdId, boolean enable, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
                                                // Only a callback that reports enabling marks the
                                                // connection ready; a disable callback does nothing.
                                                if (enable)
                                                    onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                                            }
                                        });
                            } else
                                onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                        }
                    } else
                        LogUtil.Companion.w(TAG, "onCharacteristicChanged, isPendingAuth but received cmd is not auth-cmd");
                } else
                    LogUtil.Companion.w(TAG, "onCharacteristicChanged, no auth characteristic found");
            } else {
                // Notifications count as action responses only after the connection is ready, only
                // when an action is running with its response handler armed, and only when the
                // UUID maps to a known config that fits the action.
                if (currentCmdBundle.getDevice().getConnectionState() == DeviceConnectionState.CONNECTION_READY) {
                    // continue to run action, maybe one is waiting for expected response
                    DeviceAction actionInProgress = currentCmdBundle.getCommand().getCurrentAction();
                    if (actionInProgress != null) {
                        if (currentCmdBundle.isResponseHandlerActivated()) {
                            IWeechActionType currentActionType = new IWeechActionType(actionInProgress.getType());
                            // Read actions are completed inside the read callback of
                            // executeCurrentAction, so here notifications can only answer write
                            // actions.
                            if (!currentActionType.isReadAction(actionInProgress)) {
                                IWeechCmdConfig cmdConfig = IWeechCmdConfig.getByCharUuid(readBleCmd.getCharacteristicUuid());
                                if (cmdConfig != null) {
                                    if (currentActionType.notifiedDataFitsToOriginalCmd(actionInProgress, cmdConfig.getCmdId())) {
                                        if (currentActionType.isExpectedResponseReceived(currentCmdBundle.getCommand(), actionInProgress, (IWeechData) currentCmdBundle.getDevice().getData())) {
                                            // Records the response half of completion. If the
                                            // write callback has already arrived, the action is
                                            // fully finished and the bundle advances. Otherwise
                                            // the write callback in executeCurrentAction advances
                                            // it later, so the order of the two events does not
                                            // matter.
                                            actionInProgress.setActionResponseReceived(true, false);
                                            if (actionInProgress.isCompletelyFinished()) {
                                                LogUtil.Companion.d(TAG, "iWeech, expected response received, action completely finished, switchToNextAction...");
                                                currentCmdBundle.switchToNextAction();
                                            } else {
                                                LogUtil.Companion.d(TAG, "iWeech, expected response received, but onCharacteristicWrite() not received yet.");
                                            }
                                        } else
                                            LogUtil.Companion.d(TAG, "onCharacteristicChanged, response received but has response was not expected");
                                    } else
                                        LogUtil.Companion.d(TAG, "onCharacteristicChanged, read data not fits to currentActionType",
                                                LogUtil.Companion.createLogData("currentActionType: " + actionInProgress.getType()
                                                        + ", readUuid: " + readBleCmd.getCharacteristicUuid()));
                                } else
                                    LogUtil.Companion.d(TAG, "onCharacteristicChanged, no cmdConfig found from read data",
                                            LogUtil.Companion.createLogData("readUuid: " + readBleCmd.getCharacteristicUuid()));
                            } else
                                LogUtil.Companion.d(TAG, "onCharacteristicChanged, current action is not a write action -> break");
                        } else
                            LogUtil.Companion.d(TAG, "response handler not activated");
                    } else
                        LogUtil.Companion.d(TAG, "onCharacteristicChanged, no current action");
                } else
                    LogUtil.Companion.d(TAG, "onCharacteristicChanged, connection not ready yet");
            }
        }
        catch (DeviceException e) {
            // Errors from parsing, updating data or advancing actions end the bundle's progress,
            // the same way as in onConnectionStateChanged.
            currentCmdBundle.finishProgress(e);
        } catch (Exception e) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
        }
    }

    @Override
    public void onAddedScanResult(Device device) {}


    /* HELPER-METHODS: */
    private boolean updateData(IWeechBleReadCommand readCommand) throws DeviceException {
        if (readCommand.getData().length > 0)
            return currentCmdBundle.getDevice().getData().update(readCommand);
        else
            return false;
    }

    @Override
    public void executeCurrentAction(final DeviceAction deviceAction) throws DeviceException {
        DeviceCommand command = currentCmdBundle.getCommand();
        IWeechActionType iWeechActionType = new IWeechActionType(deviceAction.getType());
        IWeechData iWeechData = (IWeechData)currentCmdBundle.getDevice().getData();
        int bleCommandId = deviceAction.getCurrentBleCommandId(this);
        // A negative id means there is no BLE command to send, so the action is skipped and the
        // bundle moves on.
        if (bleCommandId < 0) {
            currentCmdBundle.switchToNextAction();
            return;
        }
        boolean isReadAction = iWeechActionType.isReadAction(deviceAction);

        // ble action type: 0 = read, 1 = write
        int bleActionType;
        IWeechBleCommand bleCmd;
        if (isReadAction) {
            bleActionType = 0;
            bleCmd = IWeechBleReadCommand.getReadCommand(bleCommandId);
        } else {
            bleActionType = 1;
            bleCmd = IWeechBleWriteCommand.getWriteCommand(deviceAction, bleCommandId);
        }

        // If no command can be built for this id, the action is skipped instead of being sent.
        if (bleCmd == null) {
            currentCmdBundle.switchToNextAction();
            return;
        }

        // Clears the completion flags before new ones are set below, so flags from an earlier BLE
        // command of the same action cannot finish it early.
        deviceAction.resetFinished();
        boolean responseExpected = iWeechActionType.responseExpected(deviceAction, bleCommandId);
        if (bleActionType == 1 && responseExpected) {
            // look if the expected response was already notified
            if (IWeechBleWriteCommand.isExpectedResponseAlreadySet(deviceAction, bleCommandId, iWeechData)) {
                responseExpected = false;
            }
        }

        // For the WLAN pair 301/302, the command must carry both settings. The last action of the
        // pair always waits for a response, even when the check above had turned the wait off.
        if (deviceAction.getType() == 301 || deviceAction.getType() == 302) {
            if (!IWeechUtil.isValidSetWlanSettingsCommand(currentCmdBundle.getCommand()))
                throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid command provided to update WLAN-config, wlanSsid and WlanPsk must be set in one command.");
            else {
                if (IWeechUtil.getIsLastOfWlanCmdSettingsActions(command, deviceAction.getType())) {
                    responseExpected = true;
                }
            }
        }

        // Without an expected response, the response half is marked done now, so the write or read
        // callback alone completes the action.
        if (responseExpected) {
            // the response is processed in onCharacteristicChanged():
            int actionTimeout = command.getSettings().getActionTimeoutMs();
            currentCmdBundle.activateResponseHandler(actionTimeout);
        } else
            deviceAction.setActionResponseReceived(true, false);

        // Captures the final decision in a final copy, because the anonymous callback can only
        // read effectively final locals.
        final boolean finalResponseExpected = responseExpected;

        executeAction(bleActionType, currentCmdBundle.getBleDevice(),
                bleCmd, new CharacteristicActionCallback() {
                    @Override
                    public void onCharacteristicAction(int type, BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                        try {
                            LogUtil.Companion.d(TAG, "onCharacteristicAction", LogUtil.Companion.createLogData("type: " + BleUtil.getBleActionTypeName(type) + ", characteristic: " + characteristic.getUuid().toString()));

                            // Reports ON_ACTION_SENT only for the first BLE command of an action,
                            // so an action that needs several commands reports it once.
                            if (deviceAction.getCurrentBleCommandIndex() == 0)
                                currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);

                            deviceAction.setActionExecuteCallbackReceived(true);
                            // When no response is expected, the callback alone is enough to
                            // advance, for reads and writes alike.
                            if (!finalResponseExpected) {
                                currentCmdBundle.switchToNextAction();
                            } else {
                                // A write callback advances only if the notification half has
                                // already been recorded; otherwise onCharacteristicChanged
                                // advances it later.
                                if (type == 1) {
                                    // write done: switch to the next action only once the expected notify has arrived too
                                    if (deviceAction.isCompletelyFinished()) {
                                        LogUtil.Companion.d(TAG, "iWeech, onCharacteristicAction() received, action completely finished, switchToNextAction...");
                                        currentCmdBundle.switchToNextAction();
                                    } else {
                                        LogUtil.Companion.d(TAG, "iWeech, onCharacteristicAction() received, but notify not received yet.");
                                    }
                                } else if (type == 0) {
                                    // the read response is evaluated here:
                                    ParcelUuid readUuid = ParcelUuid.fromString(characteristic.getUuid().toString());
                                    {
                                        // A read returns its value in this callback rather than as
                                        // a notification. The value is stored and the action
                                        // completes here. An unknown UUID or one that does not fit
                                        // the action only logs, so the action waits until its
                                        // timeout.
                                        IWeechCmdConfig cmdConfig = IWeechCmdConfig.getByCharUuid(readUuid);
                                        if (cmdConfig != null) {
                                            IWeechBleReadCommand readCommand = new IWeechBleReadCommand(readUuid, characteristic.getValue());
                                            // update data in device class:
                                            updateData(readCommand);

                                            if (iWeechActionType.notifiedDataFitsToOriginalCmd(deviceAction, cmdConfig.getCmdId())) {
                                                deviceAction.setActionResponseReceived(true, false);
                                                currentCmdBundle.switchToNextAction();
                                            } else {
                                                LogUtil.Companion.d(TAG, "read characteristic not fits to actionType", LogUtil.Companion.createLogData("uuid: " + readUuid.getUuid().toString() + ", actionType: " + deviceAction.getType()));
                                            }
                                        } else {
                                            LogUtil.Companion.w(TAG, "read characteristic uuid is unknown, uuid: " + readUuid.getUuid().toString());
                                        }
                                    }
                                }
                            }
                        }
                        catch (DeviceException e) {
                            currentCmdBundle.finishProgress(e);
                        } catch (Exception e) {
                            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                        }
                    }
                }
        );
    }

    /**
     * Sends the command's characteristic UUID and payload through the BLE handler, using the
     * current command's action timeout, and returns the handler's result.
     */
    private boolean executeAction(int actionType, BleDevice bleDevice, IWeechBleCommand cmdToWrite, CharacteristicActionCallback callback) throws DeviceException {
        return bleHandler.executeAction(actionType, bleDevice, cmdToWrite.getCharacteristicUuid(),
                cmdToWrite.getData(), currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), callback);
    }

    @Override
    public void startBleScan(DeviceCommand command) {

        // The auth response characteristic from config 0 is passed as the list of UUIDs to ignore.
        // If that config or characteristic is missing, the list stays empty.
        List<ParcelUuid> ignoreServiceUuids = new ArrayList<>();
        IWeechCmdConfig cmdConfig = IWeechCmdConfig.get(0);
        if (cmdConfig != null) {
            ParcelUuid cmdResponseUuid = cmdConfig.getCharacteristic(0);
            if (cmdResponseUuid != null) ignoreServiceUuids.add(cmdResponseUuid);
        }

        // The scan is limited to the module's device service UUID, which is why verifyDeviceFound
        // accepts every result.
        bleHandler.startScan(command.getSettings(), IWeechUtil.serviceUuidDevice, true, ignoreServiceUuids);
    }
}
