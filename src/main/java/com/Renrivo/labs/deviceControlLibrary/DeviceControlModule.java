/*
 * Drives BLE device control for one module type: it validates incoming commands, queues them,
 * authenticates them against the backend and hands each one to a single shared command bundle that
 * drives the BLE connection. executeCommand builds a bundle for each call and enqueues it on a new
 * thread. It then runs key and authentication steps and passes the bundle to
 * currentCmdBundle.executeNextCommand, disconnecting first when the target device differs. BLE
 * events come back through onBleConnectionUpdate and onError into the same shared bundle. When an
 * enqueued command finishes, cmdFinishedCallback dequeues it and calls the subclass's
 * onCommandFinished; subclasses supply the device-specific scanning, action execution and
 * action-type lists.
 */
package com.renrivo.labs.deviceControlLibrary;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.content.Context;

import com.renrivo.labs.deviceControlLibrary.Authentication.BackendAuthentication;
import com.renrivo.labs.deviceControlLibrary.Authentication.CheckUserBookingCallback;
import com.renrivo.labs.deviceControlLibrary.Authentication.DeviceKey;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.CommandFinishedCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.loggerInterface.LogData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class DeviceControlModule {

    protected final CommandQueue commandQueue;
    protected final BleHandler bleHandler;
    protected final BackendAuthentication backendAuthentication;
    /**
     * The bundle that holds the command currently executing; each new command is passed into it
     * via executeNextCommand, and BLE progress and errors from onBleConnectionUpdate and onError
     * are applied to it.
     */
    public final DeviceCommandBundle currentCmdBundle;
    private static final String TAG = BaseUtil.createTag(DeviceControlModule.class);
    /**
     * Stays -1 until requestPermissions stores a code; isPermissionResult treats any negative
     * value as no request made yet and returns true.
     */
    private int requestPermissionCode = -1;
    private final DeviceControlApp deviceControlApp;
    private final ModuleType moduleType;
    protected DeviceAppSettings deviceAppSettings;
    /**
     * Field initializers, including these calls to overridable and abstract methods, run before
     * the constructor body, so a subclass's implementations here execute before the subclass's own
     * fields and constructor have run.
     */
    private DeviceCommandSettings defaultCommandSettings = getDefaultCommandSettings();
    private List<Integer> requiresOnlineAuthenticationActions = getDefaultOnlineAuthorizationActions();

    /**
     * Action types that may run without authentication; the setter can replace this list, and the
     * getter returns this same list object.
     */
    private List<Integer> allowedActionsWithoutAuth = getDefaultAllowedActionsWithoutAuth();

    public ModuleType getModuleType() {
        return moduleType;
    }

    public DeviceControlApp getDeviceControlApp() {
        return deviceControlApp;
    }

    /**
     * Null app settings fall back to a new DeviceAppSettings, while null command settings leave
     * the field-initializer default in place. Order matters: the queue takes its timeout from the
     * resolved app settings, and the shared bundle needs bleHandler and cmdFinishedCallback, which
     * is already set because field initializers run first.
     */
    protected DeviceControlModule(ModuleType moduleType, DeviceControlApp deviceControlApp, DeviceAppSettings deviceAppSettings, DeviceCommandSettings defaultCommandSettings) {
        this.moduleType = moduleType;
        this.deviceControlApp = deviceControlApp;
        this.deviceAppSettings = deviceAppSettings == null ? new DeviceAppSettings() : deviceAppSettings;
        setDefaultCommandSettings(defaultCommandSettings);
        this.backendAuthentication = new BackendAuthentication(this);
        this.commandQueue = new CommandQueue(this.deviceAppSettings.getFallbackCommandExecutionTimeout());
        this.bleHandler = new BleHandler(this);
        this.currentCmdBundle = DeviceCommandBundle.getEmpty(this, bleHandler, cmdFinishedCallback);
        // Marks the shared bundle finished at once, before any command is executed through it.
        this.currentCmdBundle.finishProgress();
        LogUtil.Companion.d(TAG, "deviceControlModule initialized (moduleType: " + moduleType.getNumVal() + ")", getLogData());
    }

    /**
     * Unregisters the BLE receiver before ending the client connection; closeConnections alone
     * does not unregister it.
     */
    public void destroy() {
        bleHandler.getBleClient().getBleCore().unregisterReceiver();
        closeConnections();
    }

    public void closeConnections() {
        // Failures while ending the client are logged with the module type and swallowed, so
        // callers never see them.
        try {
            bleHandler.getBleClient().end();
        } catch (Exception exc) {
            LogData logData = new LogData();
            logData.add("moduleType", moduleType.getNumVal());
            LogUtil.Companion.w(TAG, exc, "closeConnections failed", logData);
        }
    }

    public Context getContext() {
        return deviceControlApp.getContext();
    }

    private LogData getLogData() {
        LogData logData = new LogData();
        logData.add("app_settings", BaseUtil.toPrettyJson(this.deviceAppSettings));
        logData.add("default_command_settings", BaseUtil.toPrettyJson(this.getDefaultCommandSettings()));
        return logData;
    }

    public List<Integer> getRequiresOnlineAuthenticationActions() {
        return requiresOnlineAuthenticationActions;
    }

    /**
     * A null argument is ignored and the current list is kept; a non-null list is stored by
     * reference.
     */
    public void setRequiresOnlineAuthenticationActions(List<Integer> requiresOnlineAuthenticationActions) {
        if (requiresOnlineAuthenticationActions != null) {
            this.requiresOnlineAuthenticationActions = requiresOnlineAuthenticationActions;
        }
    }

    public List<Integer> getAllowedActionsWithoutAuth() {
        return allowedActionsWithoutAuth;
    }

    public void setAllowedActionsWithoutAuth(List<Integer> allowedActionsWithoutAuth) {
        if (allowedActionsWithoutAuth != null) {
            this.allowedActionsWithoutAuth = allowedActionsWithoutAuth;
        }
    }

    /**
     * Requires every action's type to be in allowedActionsWithoutAuth; a null action or type fails
     * the whole command, and a command with no actions returns true. With the default list, types
     * [0, 4] pass but [0, 3] fail at 3.
     */
    public boolean allActionsAreAllowedWithoutAuth(DeviceCommand deviceCommand) {
        for (DeviceAction deviceAction : deviceCommand.getActions()) {
            if (deviceAction == null || deviceAction.getType() == null) {
                return false;
            }
            boolean allowedActionWithoutAuth = false;
            for (Integer allowedActionId : allowedActionsWithoutAuth) {
                if (deviceAction.getType().equals(allowedActionId)) {
                    allowedActionWithoutAuth = true;
                    break;
                }
            }
            if (!allowedActionWithoutAuth) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any one action's type is in requiresOnlineAuthenticationActions;
     * null actions or types are skipped, so a command made only of those, or with no actions,
     * returns false.
     */
    public boolean onlineAuthorizationRequired(DeviceCommand deviceCommand) {
        for (DeviceAction deviceAction : deviceCommand.getActions()) {
            if (deviceAction != null && deviceAction.getType() != null) {
                for (Integer requiresAuthenticationActionId : requiresOnlineAuthenticationActions) {
                    if (deviceAction.getType().equals(requiresAuthenticationActionId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public String[] getRequiredPermissions() {
        return bleHandler.getBleClient().getBlePermission().getRequiredPermissions();
    }

    /**
     * Until requestPermissions has stored a code, every request code counts as a permission
     * result; after that the BLE permission helper decides.
     */
    public boolean isPermissionResult(int requestCode) {
        if (requestPermissionCode < 0) {
            return true;
        }
        return bleHandler.getBleClient().getBlePermission().isBleClientPermissionResult(requestCode);
    }

    public boolean requestPermissions(Activity activity, int requestCode) {
        // Stored so that isPermissionResult stops accepting every result.
        this.requestPermissionCode = requestCode;
        return bleHandler.getBleClient().getBlePermission().requestPermissions(activity, requestCode);
    }

    public boolean allPermissionGranted() {
        return bleHandler.getBleClient().getBlePermission().allPermissionGranted();
    }

    /**************************************************************************
     * ************************ Execute device command ************************
     * *************************************************************************
     */
    public void executeCommand(final DeviceCommand deviceCommand, final DeviceCommandCallback deviceCommandCallback) {
        // Without a callback there is nowhere to report failure, so the command is dropped after a
        // warning and nothing is queued.
        if (deviceCommandCallback == null) {
            LogUtil.Companion.w(TAG, "executeDeviceCommand(), no callback defined");
            return;
        }
        // Missing settings are filled from the module defaults on the caller's command object
        // itself, before logging and validation.
        if (deviceCommand != null && deviceCommand.getSettings() == null) {
            deviceCommand.setSettings(getDefaultCommandSettings());
        }
        LogData logData = new LogData();
        logData.add("device_command", BaseUtil.toPrettyJson(deviceCommand));
        LogUtil.Companion.i(TAG, "execute deviceCommand", logData);
        // The bundle starts with no finished callback; cmdFinishedCallback, which dequeues, is
        // attached only after the command is enqueued, so validation failures below report to the
        // caller without touching the queue.
        final DeviceCommandBundle cmdBundle = DeviceCommandBundle.getEmpty(this, bleHandler, null);
        cmdBundle.setCommandBundle(deviceCommand, null, deviceCommandCallback);

        // Checks run in order (command, booking, settings, actions, multi-device rule); the first
        // failure ends the bundle with INVALID_PARAMETER and the later checks are skipped.
        if (deviceCommand == null) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "no cmd provided"));
            return;
        }
        if (deviceCommand.getBooking() == null || !deviceCommand.getBooking().isValid()) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid booking provided"));
            return;
        }
        if (!deviceCommand.getSettings().isValid()) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid settings provided"));
            return;
        }

        if (!deviceCommand.hasActions()) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "no cmd-actions provided"));
            return;
        }

        // A multi-device booking passes only if hasOnlySpecificActionType holds for one of the
        // types 2, 0 or 7.
        if (deviceCommand.getBooking().isMultiDeviceCommand()
                && !deviceCommand.hasOnlySpecificActionType(2)
                && !deviceCommand.hasOnlySpecificActionType(0)
                && !deviceCommand.hasOnlySpecificActionType(7)) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "actions except SEARCH_DEVICE and FINISH_MULTI_SEARCH are not allowed for multi device search."));
            return;
        }
        final DeviceCommand cmd = deviceCommand;
        // Queueing, key handling and backend authentication run on a new thread, so executeCommand
        // returns at once and results arrive only through the callback.
        new Thread() {
            public void run() {
                try {
                    // enqueue command
                    commandQueue.enqueue(cmd, new CommandQueueCallback() {
                        @Override
                        public void onCommandEnqueued() {
                            // The subclass hook runs before the finished callback is attached and
                            // before ON_COMMAND_ENQUEUED is reported.
                            onNewCommandEnqueued(cmdBundle);
                            cmdBundle.setCommandFinishedCallback(cmdFinishedCallback);
                            cmdBundle.progressCallback(ProgressType.ON_COMMAND_ENQUEUED, null);
                            // Asks the shared bundle to finish if it is running a multiple search,
                            // now that a new command is queued.
                            currentCmdBundle.finishIfIsMultipleSearch();
                        }

                        @Override
                        public void onExecutionTimeout() {
                            // The queue's timeout comes from the fallback execution timeout in
                            // deviceAppSettings and ends this bundle with
                            // COMMAND_EXECUTION_TIMEOUT.
                            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.COMMAND_EXECUTION_TIMEOUT));
                        }
                    });
                    // handle key actions
                    if (cmdBundle.handleKeyActions(backendAuthentication)) {
                        cmdBundle.finishProgress();
                        return;
                    }
                    // authenticate user
                    cmdBundle.progressCallback(ProgressType.ON_AUTHENTICATING, null);
                    backendAuthentication.authenticateUser(cmdBundle.getCommand(), new CheckUserBookingCallback() {
                        @Override
                        public void onAuthenticated(boolean isBlackList, DeviceKey deviceKey, boolean keyCreated, boolean keyUpdated) {
                            try {
                                cmdBundle.setCurrentKey(deviceKey);
                                cmdBundle.progressCallback(ProgressType.ON_AUTHENTICATED, null);
                                ProgressType progressType = null;
                                // Only one key event is reported: if a key is both created and
                                // updated, ON_KEY_UPDATED wins because it is assigned second.
                                if (keyCreated) {
                                    progressType = ProgressType.ON_KEY_CREATED;
                                }
                                if (keyUpdated) {
                                    progressType = ProgressType.ON_KEY_UPDATED;
                                }
                                if (progressType != null) {
                                    cmdBundle.progressCallback(progressType, null);
                                }

                                // currentDevice belongs to the shared bundle, that is, to the last
                                // command handed to it; deviceChanged decides whether the existing
                                // connection can be reused.
                                Device currentDevice = currentCmdBundle.getDevice();
                                Device cmdDevice = cmdBundle.getDevice();
                                boolean deviceChanged = deviceChanged(currentDevice, cmdDevice);
                                // handle connection state action
                                if (cmdBundle.handleConnectionStateAction(currentDevice, deviceChanged)) {
                                    cmdBundle.finishProgress();
                                    return;
                                }
                                // disconnect first if the device changed, then execute the next command
                                if (deviceChanged) {
                                    bleHandler.disconnect(new DisconnectCallback() {
                                        @Override
                                        public void onDisconnected() {
                                            currentCmdBundle.executeNextCommand(cmdBundle, deviceChanged);
                                        }
                                    });
                                } else {
                                    currentCmdBundle.executeNextCommand(cmdBundle, deviceChanged);
                                }
                            } catch (Exception exc) {
                                cmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, exc));
                            }
                        }

                        @Override
                        public void onError(DeviceException DeviceException) {
                            cmdBundle.finishProgress(DeviceException);
                        }
                    });
                } catch (DeviceException exc) {
                    cmdBundle.finishProgress(exc);
                } catch (Exception exc) {
                    cmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, exc));
                }
            }
        }.start();
    }

    /**************************************************************************
    ************************** Communicate with Ble **************************
    **************************************************************************/
    public void onBleConnectionUpdate(ProgressType type, BleDevice device) {
        // BLE progress goes to the shared bundle; if handling it throws, the running command is
        // finished with that error, and non-DeviceException failures are wrapped as
        // UNHANDLED_EXCEPTION.
        try {
            currentCmdBundle.onProgressChanged(type, device);
        } catch (DeviceException DeviceException) {
            currentCmdBundle.finishProgress(DeviceException);
        } catch (Exception exc) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, exc));
        }
    }

    public void onError(DeviceException DeviceException) {
        currentCmdBundle.finishProgress(DeviceException);
    }

    public abstract void onCharacteristicChanged(BleDevice currentDevice, BluetoothGattCharacteristic characteristic, byte[] data);

    // Checks whether a ble device is the searched device of the current booking
    public boolean isSearchedDevice(BleDevice scannedDevice) {
        if (scannedDevice == null) {
            return false;
        }
        // Expects the shared bundle to hold a command; only a null booking is guarded. A device id
        // takes precedence, and the name is used only when no id is set, as a suffix match with
        // the prefix flag and a full-name match otherwise.
        DeviceBooking booking = currentCmdBundle.getCommand().getBooking();
        if (booking == null) {
            return false;
        }
        if (booking.hasDeviceId()) {
            return scannedDevice.hasMac(booking.getDeviceId());
        } else if (booking.hasDeviceName()) {
            if (!booking.isUseDeviceNamePrefix()) {
                return scannedDevice.hasName(booking.getDeviceName());
            } else {
                return scannedDevice.endsWithName(booking.getDeviceName());
            }
        }
        return false;
    }

    /**
     * Like the BleDevice overload, a suffix match is used when the prefix flag is set, otherwise
     * the full name is compared.
     */
    public boolean isSearchedDevice(BluetoothDevice scannedDevice) {
        if (scannedDevice == null) {
            return false;
        }
        DeviceBooking booking = currentCmdBundle.getCommand().getBooking();
        if (booking == null) {
            return false;
        }
        if (booking.hasDeviceId()) {
            return BaseUtil.hasMac(scannedDevice, booking.getDeviceId());
        } else if (booking.hasDeviceName()) {
            if (!booking.isUseDeviceNamePrefix()) {
                return BaseUtil.hasName(scannedDevice, booking.getDeviceName());
            }
            try {
                // getName can throw SecurityException when Bluetooth permission is missing, which
                // counts as no match. Both names are uppercased, so a booking name "ab12" matches
                // a scanned "LOCK-AB12".
                String scannedName = scannedDevice.getName();
                return scannedName != null && scannedName.toUpperCase().endsWith(booking.getDeviceName().toUpperCase());
            } catch (SecurityException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Accepts every scan record unless a subclass overrides it.
     */
    public boolean verifyScanRecord(BluetoothDevice bluetoothDevice, ScanRecord scanRecord, byte[] scanData) {
        return true;
    }

    /**
     * The subclass decides first through getDeviceChangedType. A null answer falls through to
     * comparing MACs when both devices have one, then names when both have one; with the prefix
     * flag set, the name check asks whether the booking ends with the command device's name.
     */
    private boolean deviceChanged(Device currentDevice, Device cmdDevice) {
        Boolean deviceChangedType = getDeviceChangedType(currentDevice, cmdDevice);
        if (deviceChangedType != null) {
            return deviceChangedType;
        }
        String currentDeviceMac = currentDevice.getMac(), cmdDeviceMac = cmdDevice.getMac();
        if (cmdDeviceMac != null && cmdDeviceMac.length() > 0 && currentDeviceMac != null && currentDeviceMac.length() > 0) {
            // currentCmdBundle.getDevice() is the same device as currentDevice at the only call
            // site, in executeCommand.
            return !currentCmdBundle.getDevice().hasMac(cmdDeviceMac);
        }
        String currentDeviceName = currentDevice.getName(), cmdDeviceName = cmdDevice.getName();
        if (cmdDeviceName != null && cmdDeviceName.length() > 0 && currentDeviceName != null && currentDeviceName.length() > 0) {
            if (currentCmdBundle.getCommand() != null && currentCmdBundle.getCommand().getBooking() != null && currentCmdBundle.getCommand().getBooking().isUseDeviceNamePrefix()) {
                return !currentCmdBundle.getCommand().getBooking().endsWithName(cmdDevice.name);
            }
            return !currentCmdBundle.getDevice().hasName(cmdDeviceName);
        }
        // When neither a MAC pair nor a name pair is available, the device counts as unchanged and
        // no disconnect happens.
        return false;
    }

    /**************************************************************************
     ************************** Communicate with Cmd **************************
     **************************************************************************/
    protected abstract void onCommandFinished(DeviceCommand command, DeviceProgress commandProgress, DeviceException DeviceException);

    DeviceCommandBundle getCurrentCmdBundle() {
        return currentCmdBundle;
    }

    public DeviceAppSettings getSettings() {
        return deviceAppSettings;
    }

    /**
     * Builds the fallback settings once and caches them; later calls, including the field
     * initializer's, return the same object unless setDefaultCommandSettings replaces it.
     */
    public DeviceCommandSettings getDefaultCommandSettings() {
        if (this.defaultCommandSettings != null) {
            return this.defaultCommandSettings;
        }
        this.defaultCommandSettings = new DeviceCommandSettings(
                15000,
                10000,
                10000,
                5000,
                5,
                BleScanMode.LOW_LATENCY,
                BleMatchMode.AGGRESSIVE,
                3,
                false);
        return this.defaultCommandSettings;
    }

    /**
     * Null keeps the current defaults and only logs a warning; executeCommand copies the defaults
     * into commands that arrive without settings.
     */
    public void setDefaultCommandSettings(DeviceCommandSettings newDefaultCommandSettings) {
        if (newDefaultCommandSettings != null) {
            this.defaultCommandSettings = newDefaultCommandSettings;
            LogUtil.Companion.d(TAG, "setDefaultCommandSettings", newDefaultCommandSettings.getLogData());
        } else {
            LogUtil.Companion.w(TAG, "setDefaultCommandSettings, settings are null");
        }
    }

    /**
     * Replacing app settings also pushes the new fallback timeout into the existing queue, which
     * otherwise keeps the value it got at construction.
     */
    public void setDeviceAppSettings(DeviceAppSettings newSettings) {
        if (newSettings != null) {
            deviceAppSettings = newSettings;
            commandQueue.setExecutionTimeout(deviceAppSettings.getFallbackCommandExecutionTimeout());
            LogUtil.Companion.i(TAG, "set appSettings", deviceAppSettings.getLogData());
        } else {
            LogUtil.Companion.w(TAG, "set appSettings, appSettings are null");
        }
    }

    /**
     * Returns a new mutable list on each call, so later changes to the stored list do not alter
     * these defaults.
     */
    public List<Integer> getDefaultAllowedActionsWithoutAuth() {
        return new ArrayList<>(Arrays.asList(0, 2, 4, 5, 6, 7));
    }

    public void onConnectionStateChanged(DeviceProgress progress) {
        deviceControlApp.onConnectionStateChanged(progress);
    }

    public void onDataChanged(DeviceProgress progress) {
        deviceControlApp.onDataChanged(progress);
    }

    /**
     * Hook called from onCommandEnqueued; the base implementation does nothing.
     */
    public void onNewCommandEnqueued(DeviceCommandBundle commandBundle) {
    }

    public abstract boolean verifyDeviceFound(BleDevice bleDevice);

    public abstract void onProgressChanged(ProgressType type, DeviceException deviceException);

    public abstract boolean resetDataAfterDeviceDisconnected();

    public abstract void onAddedScanResult(Device deviceFound);

    public abstract void startBleScan(DeviceCommand command);

    public abstract List<Integer> getDefaultOnlineAuthorizationActions();

    public abstract boolean isSupportedActionType(Integer actionType);

    public abstract DeviceData getEmptyDeviceData();

    public abstract void executeCurrentAction(DeviceAction action) throws DeviceException;

    /**
     * Retry hook; the base implementation does nothing.
     */
    public void onRetryAction(DeviceAction action) throws DeviceException {
    }

    public abstract void onExecuteNextCommand(DeviceCommandBundle commandBundle, boolean deviceChanged);

    public abstract List<Integer> getNecessaryBleCommandIds(DeviceAction action);

    /**
     * Returning null lets deviceChanged fall back to MAC and name comparison; a non-null value is
     * used directly as the answer.
     */
    public Boolean getDeviceChangedType(Device currentDevice, Device cmdDevice) {
        return null;
    }

    /**
     * Finish path for enqueued commands: it clears the pending disconnect callback, dequeues the
     * finished command and stops the notification simulator before informing the subclass.
     */
    private CommandFinishedCallback cmdFinishedCallback = new CommandFinishedCallback() {
        @Override
        public void onCommandFinishedCallback(DeviceCommand command, DeviceProgress commandProgress, Map<String, Object> GattCache, DeviceException DeviceException) {
            bleHandler.resetDisconnectCallback();
            commandQueue.dequeue();
            currentCmdBundle.stopNotificationSimulator();
            onCommandFinished(command, commandProgress, DeviceException);
        }
    };

    public static int getVersionCode() {
        return 111;
    }

    public static String getVersionName() {
        return "1.1.1";
    }
}
