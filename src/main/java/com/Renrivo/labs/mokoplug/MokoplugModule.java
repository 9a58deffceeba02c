/*
 * Drives a plug device over BLE for the shared device-control framework, which calls the overrides
 * here to filter scan results, run each action of the current command bundle and feed
 * notifications back in. executeCurrentAction builds a write command for the action, may insert a
 * follow-up read action that checks the written value, arms a response timeout and sends the
 * write. The action advances only once the write callback and any expected notification have both
 * marked it finished. onCharacteristicChanged decodes each notification into the device's
 * MokoplugData, reports data changes and checks the data against the current action's expected
 * response. Both paths end the bundle's progress with a DeviceException on failure.
 */
package com.renrivo.labs.mokoplug;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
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
import com.renrivo.labs.mokoplug.MokoPlugCmd.Enum.MokoplugActionType;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoPlugReadCommand;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoplugBleCommand;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoplugBleWriteCommand;
import com.renrivo.labs.mokoplug.MokoPlugState.MokoplugData;

import java.util.ArrayList;
import java.util.List;

public class MokoplugModule extends DeviceControlModule {

    private final static String TAG = BaseUtil.createTag(MokoplugModule.class);
    /**
     * Shared by getInstance; the public constructor can still create further instances outside it.
     */
    private static MokoplugModule instance = null;

    /**
     * The arguments are used only on the first call; later calls return the existing module and
     * ignore them.
     */
    public static synchronized MokoplugModule getInstance(DeviceControlApp app, MokoplugAppSettings appSettings, DeviceCommandSettings mokoplugSettings)
    {
        if (instance == null) {
            instance = new MokoplugModule(app, appSettings, mokoplugSettings);
        }

        return instance;
    }

    public MokoplugModule(DeviceControlApp app, MokoplugAppSettings appSettings, DeviceCommandSettings settings)
    {
        super(ModuleType.MokoPlug, app, appSettings, settings);

        // Type adapters are registered on every construction, not only when the singleton is
        // built.
        MokoplugUtil.registerGsonTypeAdapters();

        LogUtil.Companion.d(TAG, "MokoplugModule initialized");
    }

    @Override
    public void destroy() {
        super.destroy();
    }


    @Override
    public void onConnectionStateChanged(DeviceProgress deviceProgress) {
        super.onConnectionStateChanged(deviceProgress);

        // CONNECTED is reported straight away as ON_CONNECTION_READY, with no further setup step
        // in this module before actions start.
        switch (deviceProgress.getDevice().getConnectionState()) {
            case CONNECTED:
                onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyScanRecord(BluetoothDevice device, ScanRecord scanRecord, byte[] fullScanData) {
        // A scan record counts as this device only if MokoplugUtil can parse device info from it;
        // verifyDeviceFound then accepts every device that passed this check.
        return MokoplugUtil.parseDeviceInfo(scanRecord) != null;
    }

    @Override
    public boolean verifyDeviceFound(BleDevice bleDevice) {
        return true;
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        // No action needs online authorization by default, so a fresh empty list is returned.
        return new ArrayList<>();
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        return new MokoplugActionType(actionType).isSupported();
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        return new MokoplugData();
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle cmdBundle, boolean executingLastCommandAgain)
    {
        // Device data is cleared before a repeated command, and before any command while the
        // connection is not yet ready, so values from an earlier attempt are not carried over.
        if(executingLastCommandAgain || currentCmdBundle.getDevice().getConnectionState() != DeviceConnectionState.CONNECTION_READY)
            currentCmdBundle.getDevice().resetData();
    }

    @Override
    public boolean resetDataAfterDeviceDisconnected() {
        // Returning false keeps the last read data after a disconnect.
        return false;
    }

    @Override
    public void onAddedScanResult(Device device) {

    }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException e) {
        switch (progressType) {
            case ON_DEVICE_FOUND:
                // Scan-record data is copied into the device data only for single-device searches.
                if(!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
                    Device device = currentCmdBundle.getDevice();
                    device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), device.getMac());
                }
                break;

            default: {

            }
        }
    }

    @Override
    protected void onCommandFinished(DeviceCommand cmd, DeviceProgress deviceProgress, DeviceException deviceException) {
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction deviceAction) {
        return new MokoplugActionType(deviceAction.getType()).getNecessaryBleCommandIds(deviceAction, 0);
    }

    @Override
    public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] value) {
        DeviceAction currentAction = null;

        try {
            // Empty notifications are dropped before any parsing or action bookkeeping.
            if(value.length <= 0)
                return;

            // The UUID is rebuilt as a ParcelUuid through its string form to build the read
            // command.
            ParcelUuid cUuid = ParcelUuid.fromString(characteristic.getUuid().toString());
            MokoPlugReadCommand bleReadCommand = new MokoPlugReadCommand(cUuid, value);
            MokoplugData mokoplugData = (MokoplugData) this.currentCmdBundle.getDevice().getData();

            // Listeners get ON_DATA_CHANGED only when update returns true.
            if (mokoplugData.update(bleReadCommand)) {
                DeviceProgress deviceProgress = this.currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null);
                super.onDataChanged(deviceProgress);
            }

            // A notification with no current action still updates data but does no action
            // bookkeeping.
            currentAction = currentCmdBundle.getCommand().getCurrentAction();
            if(currentAction == null)
                return;

            MokoplugActionType actionType = new MokoplugActionType(currentAction.getType());
            // null means this action expects no specific response. true marks the response as
            // received. false throws, and the catch below ends the whole command.
            Boolean okResponseReceived = MokoPlugReadCommand.okResponseReceived(currentAction.getRawBleCommand(), value);

            //If response is expected and response received --> set response to received
            if (okResponseReceived != null) {
                if (okResponseReceived) {
                    currentAction.setActionResponseReceived(true, false);
                    LogUtil.Companion.v(TAG, "expected response was received!");
                } else
                    throw new DeviceException(ProgressErrorType.EXPECTED_RESPONSE_COULD_NOT_BE_SET, "ok response not received");
            }

            // A mismatch with the expected read data is only logged and does not fail the action.
            if (!mokoplugData.expectedReadDataReceived(currentAction, actionType))
                LogUtil.Companion.w(TAG, "expectedReadData not received!");

            //If expectedDataWasSet not successful --> set now, after data/response received
            if (mokoplugData.expectedDataWasSet(currentAction, actionType)) {
                currentAction.setExpectedDataWasSet(true);
                LogUtil.Companion.v(TAG, "expected data was set!");
            }

            // The write callback runs the same check, so the action advances from whichever of the
            // two events leaves it completely finished.
            if(currentAction.isCompletelyFinished()) {
                LogUtil.Companion.v(TAG, "MokoPlug, response received, action completely finished, switchToNextAction...");
                currentCmdBundle.switchToNextAction();
            }
            else
                LogUtil.Companion.v(TAG, "MokoPlug, response received, but not totally finaihed yet.");

        } catch (DeviceException e) {
            // Any failure ends the whole command bundle, not just the current action.
            currentCmdBundle.finishProgress(e);

        } catch (Exception e) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
        }
    }

    @Override
    public void startBleScan(DeviceCommand deviceCommand) {
        bleHandler.startScan(deviceCommand.getSettings(), MokoplugUtil.serviceUuidDevice, false, MokoplugUtil.notifyCharacteristics);
    }

    @Override
    public void executeCurrentAction(DeviceAction currentAction) throws DeviceException
    {
        DeviceCommand currentCmd = currentCmdBundle.getCommand();
        MokoplugActionType mokoplugActionType = new MokoplugActionType(currentAction.getType());
        int bleCmdId = currentAction.getCurrentBleCommandId(this);

        // A negative command id means the action has no BLE step left, so it is skipped without
        // sending anything.
        if(bleCmdId < 0) {
            this.currentCmdBundle.switchToNextAction();
            return;
        }

        // Actions for which no write command can be built are skipped the same way.
        MokoplugBleWriteCommand writeCommand = MokoplugBleWriteCommand.getWriteCommand(currentAction, mokoplugActionType);
        boolean isReadAction = mokoplugActionType.isReadAction(currentAction);

        if(writeCommand == null) {
            this.currentCmdBundle.switchToNextAction();
            return;
        }

        // Finish flags are reset before the callback or a notification can set them again. The raw
        // bytes are stored so onCharacteristicChanged can match the reply against them.
        currentAction.resetFinished();
        currentAction.setRawBleCommand(writeCommand.getData());
        currentAction.setExpectedDataWasSet(false); //followup-actions could be added, which needs to set this true first

        // Runs before the response check, so a write action that gets a read-back follow-up
        // already has expectedDataWasSet true.
        appendCheckValueCommandIfNeccessary(isReadAction, currentAction, currentCmd, mokoplugActionType);

        // When no response is expected, or on SDK 23 and below, both response flags are set at
        // once, so the write callback alone finishes the action. Otherwise the bundle arms a
        // timeout of getActionTimeoutMs.
        if(mokoplugActionType.responseExpected(currentAction, bleCmdId) && (Build.VERSION.SDK_INT > 23)) {
            int timeoutMs = currentCmd.getSettings().getActionTimeoutMs();
            currentCmdBundle.activateResponseHandler(timeoutMs);

        } else {
            currentAction.setActionResponseReceived(true, false);
            currentAction.setExpectedDataWasSet(true);
        }

        executeAction(1, currentCmdBundle.getBleDevice(), writeCommand, new CharacteristicActionCallback() {
            @Override
            public void onCharacteristicAction(int status, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int cmdId)
            {
                try {
                    // ON_ACTION_SENT is reported once per action, for its first BLE command only.
                    if(currentAction.getCurrentBleCommandIndex() == 0)
                        currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);

                    // older Android versions: wait a little after the write callback
                    if (Build.VERSION.SDK_INT <= 23)  {
                        LogUtil.Companion.v(TAG, "wait 500ms, because android 5");
                        // Blocks the callback thread for 500 ms on SDK 23 and below before the
                        // callback is marked received.
                        Thread.sleep(500);
                    }

                    currentAction.setActionExecuteCallbackReceived(true);

                    if (currentAction.isCompletelyFinished()) {
                        LogUtil.Companion.v(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
                        currentCmdBundle.switchToNextAction();
                    }
                    else
                        LogUtil.Companion.v(TAG, "onCharacteristicAction received, but action not completely finished yet");

                } catch (DeviceException e) {
                    currentCmdBundle.finishProgress(e);

                } catch (Exception e) {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
            }
        });
    }

    /**
     * For write actions only, queues a read action right after the current one, with the
     * just-written value as its expected data, so the later read can confirm the write. Types 101,
     * 102, 103 and 105 read back with their own type. Types 300 and 301 read back through 201 and
     * 203, expecting zero total energy and the set countdown value. Types 302 and 303 queue
     * nothing and only mark their expected data as set; other types are left untouched.
     */
    private void appendCheckValueCommandIfNeccessary(boolean isReadAction, DeviceAction currentAction, DeviceCommand currentCmd, MokoplugActionType mokoplugActionType) {
        if (isReadAction)
            return;

        boolean appendedCommand = false;
        MokoplugData expectedReadData = new MokoplugData();
        Integer typeToRead = currentAction.getType();
        if (currentAction.getType() == 101) {
            expectedReadData.setBroadcastIntervalMs(currentAction.getValue());
            appendedCommand = true;

        } else if (currentAction.getType() == 102) {
            expectedReadData.setBroadcastName(currentAction.getStringValue());
            appendedCommand = true;

        } else if (currentAction.getType() == 103) {
            expectedReadData.setPowerOnSwitchState((byte) currentAction.getValue().intValue());
            appendedCommand = true;

        } else if (currentAction.getType() == 105) {
            expectedReadData.setOverloadProtectionValue(currentAction.getValue());
            appendedCommand = true;

        } else if (currentAction.getType() == 300) {
            expectedReadData.setTotalEnergyConsumption(0.0);
            typeToRead = 201;
            appendedCommand = true;

        } else if (currentAction.getType() == 301) {
            expectedReadData.setCountdownValueSet(currentAction.getValue());
            typeToRead = 203;
            appendedCommand = true;

        } else if (currentAction.getType() == 302) {
            currentAction.setExpectedDataWasSet(true);

        } else if (currentAction.getType() == 303) {
            currentAction.setExpectedDataWasSet(true);
        }

        if (appendedCommand) {
            currentAction.setExpectedDataWasSet(true);
            DeviceAction followupAction = new DeviceAction(typeToRead, -1);
            followupAction.setExpectedData(expectedReadData);

            currentCmd.insertAfterCurrentAction(followupAction, 1);

        }
    }

    @Override
    public void onRetryAction(DeviceAction currentAction) throws DeviceException
    {
        DeviceCommand currentCmd = currentCmdBundle.getCommand();

        // A retry restarts from the first action of the command, not from the one that failed, so
        // earlier actions run again.
        currentCmd.setFirstAction();
        this.currentCmdBundle.executeCurrentAction();
    }

    private boolean executeAction(int writeType, BleDevice bleDevice, MokoplugBleCommand bleCommand, CharacteristicActionCallback callback) throws DeviceException
    {
        // Every write uses the command's action timeout, the same value given to the response
        // handler.
        return bleHandler.executeAction(writeType, bleDevice, bleCommand.getCharacteristicUuid(), bleCommand.getData(), currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), callback);
    }

    /*
       GETTER / SETTER
     */

    public static int getVersionCode() {
        return 111;
    }

    public static String getVersionName() {
        return "1.1.1";
    }
}
