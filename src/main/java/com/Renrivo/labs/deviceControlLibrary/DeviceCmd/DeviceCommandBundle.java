/*
 * Runs one multi-step device command at a time over BLE and keeps the state it needs: the command,
 * its client callback, the key, the scan result, the connected BLE device and the client-side
 * Device. Control enters through executeNextCommand or executeCurrentAction, which chooses by
 * action type whether to scan, disconnect, skip, or hand the action to the module. BLE events come
 * back through onProgressChanged, which updates the scan result and connection state, forwards the
 * event through progressCallback and, when an event completes the current action, calls
 * switchToNextAction. switchToNextAction retries the action, repeats it for its next BLE command
 * id, or advances to the next action until finishProgress ends the command. A main-looper Handler
 * runs response timeouts, which are cleared on every action switch and on finish, and the
 * command's finished flag makes the finish callbacks run at most once per command.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import android.os.Handler;
import android.os.Looper;

import com.renrivo.labs.deviceControlLibrary.Authentication.BackendAuthentication;
import com.renrivo.labs.deviceControlLibrary.Authentication.DeviceKey;
import com.renrivo.labs.deviceControlLibrary.BleHandler;
import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.NotificationSimulator;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.loggerInterface.LogstashData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This bundle has all necessary instances to execute a deviceCommand.
 */
public class DeviceCommandBundle {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = BaseUtil.createTag(DeviceCommandBundle.class);
    // ============================ private vars ==========================
    // - the module that has created this bundle
    private final DeviceControlModule deviceControlModule;
    // - update this device as it is "currentDevice" (for client)
    private final Device currentDevice;
    // - the single command containing all deviceActions
    private DeviceCommand command;
    // - callback used for UI updates
    private DeviceCommandCallback callback;
    // - returned by BLE methods as "connected device"
    private BleDevice connectedBleDevice;
    /**
     * Lock for connectedBleDevice only; getBleDevice and setHwBleDevice both read and write that
     * field under it.
     */
    private final Object connectedDeviceSync = new Object();
    // - key for authentication process
    private DeviceKey currentKey;
    // - multiple devices found for current command
    private final List<Device> currentScanResult;
    // - handler used for timeout checks after a defined delay
    private final Handler responseHandler;
    // - used by synchronized methods to restart and cancel the timeout handler
    private final Object syncResponseHandler;
    // - whether <code>postDelayed()</code> was already called on the <code>responseHandler</code> or not.
    private boolean responseHandlerActivated;
    // - callback notified when the command has finished
    private CommandFinishedCallback cmdFinishedCallback;
    // - set once a disconnect was triggered after an error, so it is not executed again
    private boolean disconnectingWasExecuted = false;
    /**
     * Set true by an ON_SCAN_STARTED event and reset to false when the command finishes; exposed
     * through isBleScanWasStarted.
     */
    private boolean bleScanWasStarted = false;
    /**
     * Used to stop scans, disconnect, connect to a found device and check whether Bluetooth is on.
     */
    private final BleHandler bleHandler;
    /**
     * Created once per bundle with the no-argument constructor; this class only hands it out
     * through getDefaultAuthAction.
     */
    private final DeviceAction defaultAuthAction;
    /**
     * At most one simulator is held; start and stop replace or clear it under
     * syncNotificationSimulator.
     */
    private NotificationSimulator notificationSimulator = null;
    private final Object syncNotificationSimulator = new Object();
    /**
     * Milliseconds slept before a retried action is resent; zero or a negative value skips the
     * sleep.
     */
    private int retryDelay = 200;
    private final Object syncBackStackLog = new Object();
    /**
     * Key/value data handed to both finish callbacks; the transient modifier leaves it out of Java
     * serialization.
     */
    private final transient Map<String, Object> backStackLog = new HashMap<>();

    /**
     * Private, so bundles are created only through getEmpty.
     */
    private DeviceCommandBundle(final DeviceControlModule deviceControlModule,
                                final BleHandler bleHandler,
                                final CommandFinishedCallback cmdFinishedCallback) {
        this.deviceControlModule = deviceControlModule;
        this.bleHandler = bleHandler;
        this.cmdFinishedCallback = cmdFinishedCallback;
        this.syncResponseHandler = new Object();
        this.responseHandlerActivated = false;

        // ================ prepare device baseActions ================
        this.currentScanResult = new ArrayList<>();
        // Placeholder command with no actions, marked finished at once, so events arriving before
        // setCommandBundle only reach the module: progressCallback returns early and
        // switchToNextAction does nothing.
        this.command = new DeviceCommand(deviceControlModule.getModuleType(), new DeviceBooking(), null, new DeviceAction[0]);
        this.command.setFinished();
        // No-op callback so progressCallback can call the client callback without a null check
        // before a real one is set.
        this.callback = new DeviceCommandCallback() {
            @Override
            public void onProgressChanged(DeviceProgress progress) {}

        };
        this.connectedBleDevice = null;
        this.currentKey = null;
        // ================ prepare client baseActions ================
        this.currentDevice = new Device(deviceControlModule);
        // Bound to the main looper, so every timeout runnable posted in activateResponseHandler
        // runs on the main thread.
        this.responseHandler = new Handler(Looper.getMainLooper());

        this.defaultAuthAction = new DeviceAction();
    }

    public DeviceCommand getCommand() {
        return command;
    }

    // ====================== getters/setters of private vars =====================

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public DeviceCommandCallback getCallback() {
        return callback;
    }

    // ==================== getEmpty ========================
    public static DeviceCommandBundle getEmpty(final DeviceControlModule deviceControlModule,
                                               final BleHandler bleHandler,
                                               final CommandFinishedCallback cmdFinishedCallback) {
        // The only way to create a bundle; it starts with the finished placeholder command and an
        // empty scan result.
        return new DeviceCommandBundle(deviceControlModule, bleHandler, cmdFinishedCallback);
    }

    // ===================== update device / ble device =======================

    public BleDevice getBleDevice() {
        synchronized (connectedDeviceSync) {
            return this.connectedBleDevice;
        }
    }

    /**
     * Bekommt das Gerät, mit welchem wir eine Verbindung aufgebaut haben und unter "connectedDevice" gespeichert wird.
     * Es wird dabei geschaut, welche Infos im Hw-Device gesetzt sind, um diese im Client-Device zu speichern.
     */
    public void setHwBleDevice(final BleDevice connectedBleDevice) {
        // update this._connectedDevice
        synchronized (this.connectedDeviceSync) {
            // Passing null clears only the BLE reference and leaves the client device's fields as
            // they were. Only non-null BLE fields are copied, so a MAC or name set earlier from
            // the booking stays when the BLE device lacks it.
            this.connectedBleDevice = connectedBleDevice;
            // update _context.device
            if (this.connectedBleDevice != null) {
                if (this.connectedBleDevice.getAddress() != null) {
                    this.currentDevice.setMac(this.connectedBleDevice.getAddress());
                }
                if (this.connectedBleDevice.getName() != null) {
                    this.currentDevice.setName(this.connectedBleDevice.getName());
                }
                if (this.connectedBleDevice.getScanRecord() != null) {
                    this.currentDevice.setScanRecord(this.connectedBleDevice.getScanRecord());
                }
                if (this.connectedBleDevice.getScanRecordObj() != null) {
                    this.currentDevice.setScanRecordObj(this.connectedBleDevice.getScanRecordObj());
                }
                if (this.connectedBleDevice.getRssi() != null) {
                    this.currentDevice.setRssi(this.connectedBleDevice.getRssi());
                }
            }
        }
    }

    /**
     * Hängt ein Gerät an das Scan-Ergebnis an, sofern es dort noch nicht enthalten ist.
     *
     * @param bleDevice      a {@link BleDevice} object.
     * @param connectionState a {@link DeviceConnectionState} object.
     * @return true, if the device was added
     */
    public boolean addToScanResult(final BleDevice bleDevice,
                               final DeviceConnectionState connectionState) {
        // Ensure that device does not already exist within scan result
        Device existingDevice;
        // Linear search by MAC address. An entry without a MAC, or a BLE device without an
        // address, never matches, so such a device is always added as a new entry.
        for (int i = 0; i < this.currentScanResult.size(); i++) {
            existingDevice = this.currentScanResult.get(i);
            if (existingDevice != null && existingDevice.getMac() != null && bleDevice.getAddress() != null && existingDevice.getMac().equals(bleDevice.getAddress())) {
                LogUtil.Companion.v(TAG, "addToScanResult, device already exists, mac: " + existingDevice.getMac());
                // A duplicate returns false, but onProgressChanged still dispatches the
                // ON_DEVICE_FOUND progress afterwards.
                return false;
            }
        }
        // - create new device
        final Device newDevice = new Device(this.deviceControlModule, bleDevice, connectionState);
        // - update new device by response data of bleDevice
        newDevice.getData().updateByScanRecord(bleDevice.getScanRecord(), bleDevice.getScanRecordObj(), bleDevice.getAddress());
        // - add new device to scan result
        this.currentScanResult.add(newDevice);
        // The module is told only about devices that were actually added.
        this.deviceControlModule.onAddedScanResult(newDevice);

        return true;
    }

    /**
     * Finds the first scan-result entry with the same MAC, replaces its raw scan record and
     * re-parses its data from the new record. Returns false when no entry matches or anything
     * throws; onProgressChanged uses false to drop the update event entirely.
     */
    public boolean updateScanRecord(final BleDevice bleDevice) {
        try {
            for (int i = 0; i < this.currentScanResult.size(); i++) {
                final Device device = this.currentScanResult.get(i);
                if (device != null && device.getMac() != null && bleDevice.getAddress() != null && device.getMac().equals(bleDevice.getAddress())) {
                    final byte[] oldRecord = device.getScanRecord();
                    final byte[] newRecord = bleDevice.getScanRecord();
                    // Logs the old and new raw records as hex, one per line, so changes between
                    // advertisements can be compared.
                    LogUtil.Companion.v(TAG, "update scan record, device:" + bleDevice.getName() + "\n" + BaseUtil.byteArrayToHex(oldRecord) + "\n" + BaseUtil.byteArrayToHex(newRecord));
                    // - set by ScanRecord data
                    this.currentScanResult.get(i).setScanRecord(bleDevice.getScanRecord());
                    // - update device by response data of bleDevice
                    device.getData().updateByScanRecord(bleDevice.getScanRecord(), bleDevice.getScanRecordObj(), bleDevice.getAddress());
                    return true;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown; the method then returns false.
            LogUtil.Companion.w(TAG, e, "failed to update scanRecord");
        }
        return false;
    }

    // ========================== set bundle =====================

    /**
     * Setzt Command, Key und Callback, übernimmt MAC und Namen aus der Buchung
     * und leert das aktuelle Scan-Ergebnis.
     *
     * @param command                the command to set
     * @param currentKey             the key for the authentication process
     * @param callback a {@link DeviceCommandCallback} object.
     */
    public void setCommandBundle(final DeviceCommand command, DeviceKey currentKey, final DeviceCommandCallback callback) {
        // Overwrites command, key and callback without touching the connection state or the
        // connected BLE device. MAC and name come from the booking, and the scan result is emptied
        // so that devices found for an earlier command do not appear in this command's progress.
        this.command = command;
        this.currentKey = currentKey;
        this.callback = callback;
        this.currentDevice.setMac(command.getBooking().getDeviceId());
        this.currentDevice.setName(command.getBooking().getDeviceName());
        this.currentScanResult.clear();
    }

    public void removeConnectedDevice() {
        // Delegates to setHwBleDevice with null, which clears the BLE reference but keeps the
        // client device's data.
        this.setHwBleDevice( null);
    }

    public Device getDevice() {
        return this.currentDevice;
    }

    /**
     * <p>getCurrentScanResult.</p>
     *
     * @return a {@link List} object.
     */
    public List<Device> getCurrentScanResult() {
        // Returns the live list, not a copy; the same list object is also put into every
        // DeviceProgress.
        return this.currentScanResult;
    }

    public void finishProgress() {
        // Success path: with no exception, finishProgress reports ON_COMMAND_FINISHED.
        this.finishProgress(null);
    }

    /**
     * disconnecting (on error) -> disconnected -> errorProgress
     *
     * @param deviceException a {@link DeviceException} object.
     */
    public void finishProgress(final DeviceException deviceException) {
        // The timeout is cleared first, so a pending timeout cannot fire a second error after the
        // command has ended.
        this.clearResponseTimeout();
        if (deviceException != null) {
            try {
                // The scan is stopped only on the error path; a stop failure is logged and does
                // not block the error report.
                this.bleHandler.stopScan();
            } catch (Exception e) {
                LogUtil.Companion.e(TAG, e, "finish progress, error in stop scan");
            }
            // When a disconnect is due, the error is reported only from the disconnect callback,
            // so listeners see it after the link is down. The flag stops a second error from
            // starting another disconnect, and progressCallback resets it once the command is
            // finished.
            if (this.checkForceDisconnectAfterProgress() && !this.disconnectingWasExecuted) {
                this.disconnectingWasExecuted = true;
                bleHandler.disconnect(new DisconnectCallback() {
                    @Override
                    public void onDisconnected() {
                        progressCallback(ProgressType.ON_COMMAND_ERROR, deviceException);
                    }
                });
            } else {
                // No disconnect needed, or one already triggered: the error is reported right
                // away.
                this.progressCallback(ProgressType.ON_COMMAND_ERROR, deviceException);
            }
        } else {
            this.progressCallback(ProgressType.ON_COMMAND_FINISHED, null);
        }
    }

    /**
     * Looks from the current action to the end of the action list for a pending disconnect action
     * (type 2), and also forces a disconnect while the device is CONNECTING or CONNECTED. For
     * example, with actions of types 0, 3, 2 and current index 1, index 2 matches and the result
     * is true. If reading the actions throws, the error is logged, no pending disconnect is
     * assumed, and only the connection state decides.
     */
    public boolean checkForceDisconnectAfterProgress() {
        boolean forceDisconnect = false;
        try {
            if (this.command != null && this.command.getActions() != null) {
                for (int i = this.command.getCurrentActionIndex(); i < this.command.getActions().length; i++) {
                    DeviceAction deviceAction = this.command.getActions()[i];
                    // - action type 2: disconnect
                    if (deviceAction != null && deviceAction.getType() != null && deviceAction.getType().intValue() == 2) {
                        LogUtil.Companion.v(TAG, "exception, forceDisconnect");
                        forceDisconnect = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.Companion.w(TAG, e, "failed to get forceDisconnect");
        }
        return forceDisconnect || this.currentDevice.getConnectionState() == DeviceConnectionState.CONNECTING || this.currentDevice.getConnectionState() == DeviceConnectionState.CONNECTED;
    }

    /**
     * Maps connection-related progress types to a connection state, always notifies the module,
     * and, while the command is still running, builds a progress snapshot, finalizes the command
     * on finish or error, and lastly calls the client callback.
     */
    public void progressCallback(final ProgressType progressType, final DeviceException deviceException) {
        // - set connection-state if necessary
        switch (progressType) {
            case ON_CONNECTING:
                this.setConnectionState(DeviceConnectionState.CONNECTING);
                break;
            case ON_CONNECTED:
                this.setConnectionState(DeviceConnectionState.CONNECTED);
                break;
            case ON_CONNECTION_READY:
                this.setConnectionState(DeviceConnectionState.CONNECTION_READY);
                break;
            case ON_DISCONNECTING:
                this.setConnectionState(DeviceConnectionState.DISCONNECTING);
                break;
            case ON_DISCONNECTED:
                // Whether the client device's data is wiped on disconnect is decided by the
                // module.
                if (this.deviceControlModule.resetDataAfterDeviceDisconnected()) {
                    this.currentDevice.resetData();
                }
                this.setConnectionState(DeviceConnectionState.DISCONNECTED);
                // The BLE reference is dropped after the state change, so the DISCONNECTED
                // notification is built while it is still set.
                this.removeConnectedDevice();
                break;
            default:
                break;
        }

        // - dispatch progress change to monitor
        this.deviceControlModule.onProgressChanged(progressType, deviceException);
        // After the command has finished, only the module sees further events; the client callback
        // and finish callbacks are skipped and the event is just logged.
        if (this.command.isFinished()) {
            LogUtil.Companion.v(TAG, "command already finished", LogUtil.Companion.createLogData("progressType: " + progressType + (deviceException != null ? "\n" + deviceException.getLogString() : "")));
            return;
        }

        // Snapshot taken before setFinished, so it carries the current action as it was when the
        // command ended.
        final DeviceProgress deviceProgress = this.getCurrentProgress(progressType, deviceException);
        String logMsg = "onProgressChanged: " + progressType.toString();
        if (progressType == ProgressType.ON_COMMAND_FINISHED || progressType == ProgressType.ON_COMMAND_ERROR) {
            // - save information that command is finished
            this.command.setFinished();
            // Reset here so the next command can again trigger one disconnect on error.
            this.disconnectingWasExecuted = false;
            // - log finished progress
            try {
                // A global finish callback, if the app has one, replaces the built-in logging
                // below; exceptions from either are caught and logged.
                CommandFinishedCallback finishedCallback = this.deviceControlModule.getDeviceControlApp().getGlobalCommandFinishedCallback();
                if (finishedCallback != null) {
                    finishedCallback.onCommandFinishedCallback(this.command, deviceProgress, this.getBackStackLog(), deviceException);
                } else {
                    final String desc = progressType == ProgressType.ON_COMMAND_FINISHED ? "deviceCommand finished" : "deviceCommand failed";
                    final LogstashData logData = deviceProgress.getLogData();
                    logData.setEventId(this.command.getModuleType().getNumVal());
                    // Without an exception the custom number is the numeric value of OK, so
                    // successful runs can be told apart from failed ones in the log.
                    logData.setCustomNumber((deviceException != null ? deviceException.getExceptionType() : ProgressErrorType.OK).getNumVal());
                    logData.setCustomText(this.getDevice().getMac());
                    if (progressType == ProgressType.ON_COMMAND_ERROR)
                        logData.add("device_command", this.command.getLogJson());
                    if (progressType == ProgressType.ON_COMMAND_FINISHED) {
                        LogUtil.Companion.i(TAG, desc, logData);
                    } else {
                        LogUtil.Companion.w(TAG, desc, logData);
                    }
                }
            } catch (Exception e) {
                LogUtil.Companion.w(TAG, e, "failed to log deviceCommand finished");
            }
            try {
                // A non-empty scan result at the end of the command resets the app-wide not-found
                // state, if an app instance exists.
                if (DeviceControlApp.getInstanceIfExists() != null && deviceProgress.getScanResult() != null && deviceProgress.getScanResult().size() > 0) {
                    DeviceControlApp.getInstanceIfExists().resetBleDevicesNotFound();
                }
            } catch (Exception e) {
                LogUtil.Companion.v(TAG, "failed to set setBleDevicesFound");
            }
            // - callback is only called once, as the command is marked finished above
            if (this.cmdFinishedCallback != null) {
                // The bundle's own finish callback runs in addition to the global one and receives
                // the same command, progress, log map and exception.
                this.cmdFinishedCallback.onCommandFinishedCallback(this.command, deviceProgress, this.getBackStackLog(), deviceException);
            }

            // Cleared so isBleScanWasStarted reports only scans of the next command.
            this.bleScanWasStarted = false;
        } else {
            LogUtil.Companion.v(TAG, logMsg);
        }

        // The client callback is called last, for ordinary events as well as for finish and error.
        this.callback.onProgressChanged(deviceProgress);

    }

    /**
     * Builds a new progress object on each call; it refers to the live scan-result list, client
     * device and key, not to copies.
     */
    public DeviceProgress getCurrentProgress(final ProgressType progressType, final DeviceException deviceException) {
        return new DeviceProgress(this.deviceControlModule.getModuleType(), progressType, this.command.getCurrentAction(),
                this.currentScanResult, this.currentDevice, this.currentKey, deviceException);
    }


    /**
     * Sets the new connection state and notifies the module, if the state has changed.
     */
    private void setConnectionState(final DeviceConnectionState newConnectionState) {
        // Writes the new state every time but notifies the module only on a change; two CONNECTED
        // events in a row produce one notification. The progress type sent is derived from the
        // state through parse.
        final DeviceConnectionState lastConnectionState = this.currentDevice.getConnectionState();
        this.currentDevice.setConnectionState(newConnectionState);
        if (lastConnectionState != newConnectionState) {
            final DeviceProgress deviceProgress = new DeviceProgress(this.deviceControlModule.getModuleType(),
                    newConnectionState.parse(), this.command.getCurrentAction(), this.currentScanResult,
                    this.currentDevice, this.currentKey, null);
            String logMsg = "onConnectionStateChanged, new state: " + newConnectionState.toString();
            LogUtil.Companion.d(TAG, logMsg, deviceProgress.getLogData());
            this.deviceControlModule.onConnectionStateChanged(deviceProgress);
        }
    }


    /**
     * @return true, if the current action was finished
     * @throws com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException in case of an device exception
     */
    public boolean onProgressChanged(final ProgressType progressType, final BleDevice bleDevice) throws DeviceException {
        // Returns true only when this event completes the current action and switchToNextAction
        // has run; every other path returns false. A null progress type is ignored.
        if (progressType == null) {
            return false;
        } else if (progressType == ProgressType.ON_SCAN_STARTED) {
            this.bleScanWasStarted = true;
        } else if (progressType == ProgressType.ON_DEVICE_FOUND) {
            // Found devices enter the scan result as DISCONNECTED; a duplicate is not added, but
            // the event is still dispatched below.
            this.addToScanResult(bleDevice, DeviceConnectionState.DISCONNECTED);
        } else if (progressType == ProgressType.ON_DEVICE_UPDATED) {
            LogUtil.Companion.v(TAG, "ON_DEVICE_UPDATED, name: " + bleDevice.getName());
            // - update scanRecord and callback, if there is a new message
            if ( !this.updateScanRecord(bleDevice)) {
                return false;
            }
        }

        // - within multiple device search only the progress is dispatched
        if (this.command.isMultipleDeviceSearch() ) {
            this.progressCallback(progressType, null);
            return false;
        } else {
            // In a single-device command the found or connected BLE device becomes the connected
            // device, which copies its MAC, name, record and RSSI into the client device.
            if (progressType == ProgressType.ON_DEVICE_FOUND || progressType == ProgressType.ON_CONNECTED) {
                // - save connected device
                this.setHwBleDevice( bleDevice);
            }

            // - update and notify progress listeners
            this.progressCallback(progressType, null);

            final DeviceAction currentAction = this.command.getCurrentAction();

            if (currentAction != null && currentAction.getType() != null) {
                // The progress type decides, by action type, whether this event completes the
                // current action.
                if (progressType.isFinished(currentAction.getType())) {
                    this.switchToNextAction();
                    // - action is finished
                    return true;
                } else if (currentAction.getType().intValue() != 2 && !this.bleHandler.getBleClient().getBleCore().btIsOn()) {
                    // - action type 2 (disconnect) does not need bluetooth to be on
                    this.setConnectionState(DeviceConnectionState.DISCONNECTED);
                    // The state is set to DISCONNECTED before the error, so
                    // checkForceDisconnectAfterProgress sees no active connection; a pending
                    // disconnect action can still trigger a disconnect.
                    this.finishProgress(new DeviceException(ProgressErrorType.BLUETOOTH_OFF, "cmd cannot be finished; bt is off"));
                    return false;
                } else if (progressType == ProgressType.ON_CONNECTION_READY) {
                    // Once the connection is ready the current action runs immediately.
                    this.executeCurrentAction();
                } else if (progressType == ProgressType.ON_DEVICE_FOUND) {
                    // A found device is connected to at once; the following connection events come
                    // back through this method.
                    this.bleHandler.getBleClient().connect( bleDevice);
                }
            }
        }
        return false;
    }

    /**
     * A new client-bundle can send a new command.
     *
     * @param clientBundle       a {@link DeviceCommandBundle} object.
     * @param callbackAfterRestart a boolean.
     */
    public void executeNextCommand(final DeviceCommandBundle clientBundle, final boolean callbackAfterRestart) {
        // Takes command, key and callback from the given bundle, tells the module about the
        // handover and starts the first action. A DeviceException ends the command as it is; any
        // other exception is wrapped as UNHANDLED_EXCEPTION.
        try {
            // - set the new command
            this.setCommandBundle(clientBundle.getCommand(), clientBundle.getCurrentKey(), clientBundle.getCallback());
            // - hand over the bundle to the module, then execute the new command
            this.deviceControlModule.onExecuteNextCommand(clientBundle, callbackAfterRestart);
            this.executeCurrentAction();
        } catch (DeviceException e) {
            this.finishProgress(e);
        } catch (Exception ue) {
            this.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ue));
        }
    }

    /**
     * deviceCommandBundle allows to receive simple steps:
     * Action 1 -> ActionFinished -> Action 2 -> ActionFinished -> ... -> CommandFinished
     * <p>
     * In case of errors, the deviceException indicates, what happened.
     *
     * @throws com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException in case of an device exception
     */
    public void switchToNextAction() throws DeviceException {
        // Simulator and timeout are stopped before anything else, so notifications or a timeout
        // from the previous step cannot act on the next one.
        this.stopNotificationSimulator();

        this.clearResponseTimeout();

        // Ignores late completions after the command has ended, for example when a timeout already
        // finished it.
        if (this.command.isFinished()) {
            LogUtil.Companion.d(TAG, "switchToNextAction() disabled, because progress finished already");
            return;
        }

        final DeviceAction currentAction = this.command.getCurrentAction();
        // Retry path: increaseTryCount returning false means the try limit is used up and the
        // command fails. Otherwise the calling thread sleeps retryDelay ms and the module resends
        // the same action.
        if (currentAction != null && currentAction.isTryAgain()) {
            if (!currentAction.increaseTryCount()) {
                throw new DeviceException(ProgressErrorType.EXPECTED_RESPONSE_COULD_NOT_BE_SET, "device could not set the expected response after " + currentAction.getMaxTryCount() + " tries.");
            } else {
                LogUtil.Companion.i(TAG, "switchToNextAction(), try again", LogUtil.Companion.createLogData("current try-count: " + currentAction.getTryCount()));
                if (this.retryDelay > 0) {
                    try {
                        Thread.sleep(this.retryDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                this.deviceControlModule.onRetryAction(currentAction);
            }
        } else if (currentAction == null || !currentAction.switchToNextBleCommandId(this.deviceControlModule)) {
            // - callback method: onProgressChanged()
            // - switch to next action (have to do that from here)
            this.progressCallback(ProgressType.ON_ACTION_FINISHED, null);
            // False means no action is left, so the command ends successfully.
            if (!this.command.switchToNextAction()) {
                // - cmd is finished
                this.finishProgress();
            } else {
                // - execute new Action
                if (this.command.getSettings().getActionPauseMs() > 0) {
                    try {
                        Thread.sleep(this.command.getSettings().getActionPauseMs());
                    } catch (Exception e) {}
                }
                this.executeCurrentAction();
            }
        } else {
            // we are directly within a bleAction
            if (this.command.getSettings().getActionPauseMs() > 0) {
                try {
                    Thread.sleep(this.command.getSettings().getActionPauseMs());
                } catch (Exception e) {}
            }
            this.executeCurrentAction();
        }

    }

    /**
     * <p>executeCurrentAction.</p>
     *
     * @throws com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException in case of an device exception
     */
    public void executeCurrentAction() throws DeviceException {
        // - get deviceAction
        final DeviceAction currentAction = this.command.getCurrentAction();
        // A missing action or a missing action type is skipped, not treated as an error.
        if (currentAction == null) {
            LogUtil.Companion.w(TAG, "currentAction is null; switch to next action...");
            this.switchToNextAction();

        } else {
            final Integer actionType = currentAction.getType();
            if (actionType == null) {
                LogUtil.Companion.w(TAG, "unknown actionType; switch to next action...");
                this.switchToNextAction();
            } else {
                // - check, if the action type is supported by the module
                if ( !this.deviceControlModule.isSupportedActionType(actionType)) {
                    this.finishProgress(new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "actionType is not supported, actionType = " + actionType.toString()));
                } else if (DeviceActionType.isKeyCommand(actionType)) {
                    LogUtil.Companion.v(TAG, "actionType is key command; switch to next action...");
                    this.switchToNextAction();

                } else {
                    // get current connection-state of device
                    final DeviceConnectionState connectionState = this.currentDevice.getConnectionState();

                    // Types 7 and 2 are checked before the connection state, so finishing a
                    // multi-search or disconnecting works in any state.
                    if (actionType.intValue() == 7) {
                        LogUtil.Companion.v(TAG, "actionType is FINISH_MULTI_SEARCH, switch to next action...");
                        this.switchToNextAction();
                    } else if (actionType.intValue() == 2) {
                        // - action type 2: disconnect
                        this.bleHandler.disconnect(null);
                    } else if (connectionState == DeviceConnectionState.DISCONNECTED || this.command.isMultipleDeviceSearch()) {
                        this.deviceControlModule.startBleScan( this.command);
                    } else if (connectionState == DeviceConnectionState.CONNECTION_READY) {
                        // - action types 0 and 1 are done once the connection is ready
                        if (actionType.intValue() == 0 || actionType.intValue() == 1) {
                            LogUtil.Companion.d(TAG, "actionType " + actionType + ", already connected...; switch to next action...");
                            this.switchToNextAction();
                        } else {
                            // Any running simulator is stopped before the module sends the action,
                            // so only the new action's responses are handled.
                            this.stopNotificationSimulator();
                            // - execute device command
                            this.deviceControlModule.executeCurrentAction( currentAction);
                            // - continue executing command in defined callback

                        }
                    } else {
                        // - connection or disconnection is currently in progress
                        this.finishProgress(new DeviceException(ProgressErrorType.CONNECTION_NOT_READY_YET, "connection not ready yet"));
                    }
                }
            }
        }
    }

    // ================= DEVICE RESPONSE HANDLER & TIMER FUNCTIONS ==================

    // - called when the expected BLE response took too long

    public void activateResponseHandler(final int timeout) {
        // Without a custom callback a timeout ends the command with BLE_RESPONSE_NOT_RECEIVED.
        this.activateResponseHandler(timeout, null);
    }

    /**
     * Starts the timeout for the expected device response.
     *
     * @param timeout delay in ms after which the timeout is handled
     */
    public void activateResponseHandler(final int timeout, final ActionTimeoutCallback actionTimeoutCallback) {
        // Sets the flag and posts under one lock. Timeouts posted earlier stay pending unless
        // clearResponseTimeout is called first.
        synchronized (this.syncResponseHandler) {
            this.responseHandlerActivated = true;
            this.responseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (actionTimeoutCallback == null) {
                        // With a timeout of 3000 the message reads "no action-response received
                        // from device after 3000ms".
                        final String errorMsg = "no action-response received from device after " + timeout + "ms";
                        finishProgress(new DeviceException(ProgressErrorType.BLE_RESPONSE_NOT_RECEIVED, errorMsg));
                    } else {
                        // Exceptions from the custom callback end the command: a DeviceException
                        // as it is, anything else wrapped as UNHANDLED_EXCEPTION.
                        try {
                            LogUtil.Companion.w(TAG, "onActionTimeout() after " + timeout + "ms, using custom callback");
                            actionTimeoutCallback.onActionTimeout();
                        } catch (DeviceException e) {
                            finishProgress(e);
                        } catch (Exception e) {
                            finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                        }
                    }
                }
            }, timeout);
        }
    }

    /**
     * Clear timeout callback for any response
     */
    public void clearResponseTimeout() {
        try {
            synchronized (this.syncResponseHandler) {
                // A null token removes every pending runnable and message of this handler, so
                // every timeout posted through activateResponseHandler is cancelled.
                this.responseHandler.removeCallbacksAndMessages(null);
                this.responseHandlerActivated = false;
            }
        } catch (Exception e) {
            LogUtil.Companion.w(TAG, e, "clearResponseTimeout() error");
        }
    }

    /**
     * Return boolean flag of response activation
     */
    public boolean isResponseHandlerActivated() {
        // Reports whether a timeout was posted since the last clear; the flag is not reset when a
        // timeout fires.
        synchronized (this.syncResponseHandler) {
            return this.responseHandlerActivated;
        }
    }

    // =============================================================================================

    public void finishIfIsMultipleSearch() {
        // Acts only while a multiple-device search is still running: stops the scan, waits 100 ms,
        // then ends the command as successful.
        if (this.command.isMultipleDeviceSearch() && !this.command.isFinished()) {
            LogUtil.Companion.d(TAG, "new command, stopping the current multiple device search...");
            this.bleHandler.stopScan();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
            this.finishProgress();
        }
    }

    public void setCommandFinishedCallback(CommandFinishedCallback cmdFinishedCallback) {
        this.cmdFinishedCallback = cmdFinishedCallback;
    }

    public DeviceKey getCurrentKey() {
        return currentKey;
    }

    public void setCurrentKey(DeviceKey currentKey) {
        this.currentKey = currentKey;
    }

    /**
     * Type 4 deletes the stored key and type 5 loads a key into currentKey; both report
     * ON_ACTION_FINISHED and advance the command. Returns true when no action follows, leaving the
     * finish to the caller; other action types return false and change nothing.
     */
    public boolean handleKeyActions(BackendAuthentication backendAuthentication) throws DeviceException {
        DeviceAction action = command.getCurrentAction();
        if (action != null && action.getType() != null) {
            // - action type 4: delete key, action type 5: get key
            if (action.getType().intValue() == 4) {
                backendAuthentication.deleteKey();
                this.progressCallback(ProgressType.ON_ACTION_FINISHED, null);
                return !this.command.switchToNextAction();
            } else if (action.getType().intValue() == 5) {
                setCurrentKey(backendAuthentication.getKey());
                this.progressCallback(ProgressType.ON_ACTION_FINISHED, null);
                return !this.command.switchToNextAction();
            }
        }
        return false;
    }

    /**
     * Artificial setting current device state
     */
    public boolean handleConnectionStateAction(Device device, boolean isExistingDevice) throws DeviceException {
        // For type 6 the given device's connection state is copied only when isExistingDevice is
        // false. The copy goes straight to the client device, not through setConnectionState, so
        // the module gets no state-change notification. The action then finishes and advances,
        // returning true when no action is left.
        DeviceAction action = command.getCurrentAction();
        if (action != null && action.getType() != null) {
            // - action type 6: connection state action
            if (action.getType().intValue() == 6 && !isExistingDevice) {
                this.currentDevice.setConnectionState(device.getConnectionState());
            }
            if (action.getType().intValue() == 6) {
                this.progressCallback(ProgressType.ON_ACTION_FINISHED, null);
                return !this.command.switchToNextAction();
            }
        }
        return false;
    }

    /**
     * True only when the current action exists and has type 6.
     */
    public boolean isConnectionStateAction() {
        DeviceAction action = command.getCurrentAction();
        return action != null && action.getType() != null && action.getType().intValue() == 6;
    }

    public DeviceAction getDefaultAuthAction() {
        return this.defaultAuthAction;
    }

    public int getRetryDelay() {
        return this.retryDelay;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    /**
     * The lock covers only reading the reference; callers get the live map, so later additions and
     * clears show up in it.
     */
    public Map<String, Object> getBackStackLog() {
        synchronized (this.syncBackStackLog) {
            return this.backStackLog;
        }
    }

    /**
     * Null keys or values are ignored; an existing key has its value replaced.
     */
    public void addToBackStackLog(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        synchronized (this.syncBackStackLog) {
            try {
                this.backStackLog.put(key, value);
            } catch (Exception e) {
                LogUtil.Companion.w(TAG, e, "addCustomLogData failed");
            }
        }
    }

    public void clearBackStackLog() {
        synchronized (this.syncBackStackLog) {
            this.backStackLog.clear();
        }
    }

    /**
     * Any running simulator is stopped first, and the new one is bound to the current BLE device.
     * The nested stop call takes the same lock, which Java allows because monitors are reentrant.
     */
    public void startNotificationSimulator(ArrayList<NotificationFallback> notificationFallback, final int commandId, final int lengthBytePos, final int endingByteCount) {
        synchronized (this.syncNotificationSimulator) {
            this.stopNotificationSimulator();
            this.notificationSimulator = new NotificationSimulator(this.deviceControlModule, this.getBleDevice(),
                                                                   commandId, lengthBytePos, endingByteCount, notificationFallback);

            this.notificationSimulator.start();
        }
    }

    /**
     * Stops and drops the simulator if one is running; calling it with none running does nothing.
     */
    public void stopNotificationSimulator() {
        synchronized (this.syncNotificationSimulator) {
            if (this.notificationSimulator != null) {
                this.notificationSimulator.stop();
                this.notificationSimulator = null;
            }
        }
    }

    /**
     * True from an ON_SCAN_STARTED event until the command finishes.
     */
    public boolean isBleScanWasStarted() {
        return this.bleScanWasStarted;
    }

}
