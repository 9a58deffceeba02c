/*
 * Keeps one process-wide registry of device control modules, at most one per module type, and
 * routes commands, permission work and shutdown to them. getInstance builds the single instance
 * under a static lock, and every later call returns that same instance. Walks of the module list
 * share one lock, so adding a module cannot interleave with dispatching or permission checks.
 * Connection and data progress is forwarded to an optional receiver, and a separately locked
 * counter of BLE scans that found no device is compared against a threshold to decide on a restart
 * hint.
 */
package com.renrivo.labs.deviceControlLibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionReceiver;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.CommandFinishedCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.loggerInterface.LogData;
import com.renrivo.loggerInterface.LogInstance;

import java.util.ArrayList;
import java.util.List;

public class DeviceControlApp {

    private static final String TAG = BaseUtil.createTag(DeviceControlApp.class);
    private final static Object syncInstance = new Object();

    private final Object syncModules = new Object();
    private final Object syncBleDeviceFound = new Object();
    private final List<DeviceControlModule> deviceControlModules;


    /**
     * Goes up by one on each increaseBleDevicesNotFound call and back to zero on
     * resetBleDevicesNotFound, so it measures a streak of empty scans.
     */
    private int bleDeviceNotFoundCounter = 0;
    /**
     * A negative value turns the hint off. With the default of 1,
     * wasBleDeviceNotFoundMultipleTimes becomes true after two empty scans in a row, since 2 > 1.
     */
    private int tresholdRestartDeviceHint = 1;

    /**
     * Remembers the code of the last permission request so isPermissionResult can recognise the
     * matching result.
     */
    private int requestPermissionCode = 0;

    /**
     * Guarded by syncInstance in both getInstance and getInstanceIfExists.
     */
    private static DeviceControlApp deviceControlApp = null;
    @Nullable
    protected DeviceConnectionReceiver connectionReceiver;

    @Nullable
    protected CommandFinishedCallback globalCommandFinishedCallback;
    protected final Context appContext;

    /**
     * The log instance is installed first, so the log line at the end of the constructor already
     * goes to it.
     */
    private DeviceControlApp(Context deviceContext, @Nullable DeviceConnectionReceiver deviceConnectionHandler, @Nullable LogInstance logInstance) {
        appContext = deviceContext;
        LogUtil.Companion.setLogInstance(logInstance);
        connectionReceiver = deviceConnectionHandler;
        deviceControlModules = new ArrayList<>();
        LogUtil.Companion.d(TAG, "deviceControlApp initialized");
    }

    /**
     * The first call wins. The context, receiver and log instance passed to later calls are
     * ignored, so a different receiver has to be set through setDeviceConnectionReceiver.
     */
    public static DeviceControlApp getInstance(Context deviceContext, @Nullable DeviceConnectionReceiver deviceConnectionHandler, @Nullable LogInstance logInstance) {
        synchronized (syncInstance) {
            if (deviceControlApp == null) {
                DeviceControlApp deviceControlApp = new DeviceControlApp(deviceContext, deviceConnectionHandler, logInstance);
                DeviceControlApp.deviceControlApp = deviceControlApp;
            }
            return DeviceControlApp.deviceControlApp;
        }
    }

    /**
     * Returns null until getInstance has run once. It never creates the instance.
     */
    public static DeviceControlApp getInstanceIfExists() {
        synchronized (syncInstance) {
            return deviceControlApp;
        }
    }


    public void setGlobalCommandFinishedCallback(@Nullable CommandFinishedCallback commandFinishedCallback) {
        globalCommandFinishedCallback = commandFinishedCallback;
    }

    public CommandFinishedCallback getGlobalCommandFinishedCallback() {
        return globalCommandFinishedCallback;
    }

    public void setDeviceConnectionReceiver(@Nullable DeviceConnectionReceiver handler) {
        connectionReceiver = handler;
    }

    /**
     * Calls destroy on each module but leaves every module registered and the singleton in place,
     * so getModule still returns them afterwards.
     */
    public void destroy() {
        synchronized (syncModules) {
            for (DeviceControlModule deviceControlModule : deviceControlModules) {
                deviceControlModule.destroy();
            }
        }
    }

    public void closeAllConnections() {
        LogUtil.Companion.v(TAG, "closeAllConnections");
        synchronized (syncModules) {
            for (DeviceControlModule deviceControlModule : deviceControlModules) {
                deviceControlModule.closeConnections();
            }
        }
    }

    /**
     * Linear search under the module lock. Returns null when no registered module has the
     * requested type.
     */
    public DeviceControlModule getModule(ModuleType moduleType) {
        synchronized (syncModules) {
            for (DeviceControlModule deviceControlModule : deviceControlModules) {
                if (deviceControlModule.getModuleType() == moduleType) {
                    return deviceControlModule;
                }
            }
        }
        return null;
    }

    /**
     * Null modules are dropped. If a module of the same type is already registered, the new one is
     * ignored and the first stays, which keeps lookups by type unambiguous.
     */
    public void addModule(@Nullable DeviceControlModule module) {
        if (module == null) {
            return;
        }
        synchronized (syncModules) {
            for (DeviceControlModule deviceControlModule : deviceControlModules) {
                if (deviceControlModule != null && deviceControlModule.getModuleType() == module.getModuleType()) {
                    return;
                }
            }
            deviceControlModules.add(module);
        }
    }

    public Context getContext() {
        return appContext;
    }


    /**
     * Merges the permissions of all modules in registration order and drops repeats. For example,
     * [A, B] and [B, C] give [A, B, C].
     */
    public String[] getAllRequiredPermissions() {
        List<String> permissionList = new ArrayList<>();
        synchronized (syncModules) {
            for (int i = 0; i < deviceControlModules.size(); i++) {
                String[] modulePermission = deviceControlModules.get(i).getRequiredPermissions();
                for (int k = 0; k < modulePermission.length; k++) {
                    final String permissionItem = modulePermission[k];
                    if (!permissionList.contains(permissionItem)) {
                        permissionList.add(permissionItem);
                    }
                }
            }
        }
        return permissionList.toArray(new String[0]);
    }

    /**
     * The code is stored before the request is made so the later result can be matched. A true
     * return only means the request was issued, not that it was granted. Any exception is logged
     * together with the SDK level and yields false.
     */
    public boolean requestAllModulePermissions(Activity activity, int permissionRequestCode) {
        try {
            this.requestPermissionCode = permissionRequestCode;
            ActivityCompat.requestPermissions(activity, getAllRequiredPermissions(), permissionRequestCode);
        } catch (Exception e) {
            LogUtil.Companion.e(TAG, e, "requestPermissions - Exception", LogUtil.Companion.createLogData("sdk version: " + Build.VERSION.SDK_INT));
            return false;
        }
        return true;
    }

    /**
     * With no modules registered this returns true.
     */
    public boolean allModulePermissionGranted() {
        synchronized (syncModules) {
            for (final DeviceControlModule module : deviceControlModules) {
                if (!module.allPermissionGranted()) {
                    return false;
                }
            }
        }
        return true;
    }



    /**
     * Before any request the stored code is 0, so a result carrying code 0 also matches.
     */
    public boolean isPermissionResult(int permissionRequestCode) {
       return permissionRequestCode == requestPermissionCode;
    }

    /**
     * Both arguments are required. A missing one, or a command whose type matches no module, only
     * logs a warning, and the callback is never invoked in those cases. Otherwise only the single
     * module of that type runs the command.
     */
    public void executeCommand(@Nullable final DeviceCommand cmd, @Nullable final DeviceCommandCallback commandCallback) {
        if (commandCallback == null) {
            LogUtil.Companion.w(TAG, "executeCommand, no callback provided");
            return;
        }
        if (cmd == null) {
            LogUtil.Companion.w(TAG, "executeCommand, no cmd provided");
            return;
        }
        synchronized (syncModules) {
            for (DeviceControlModule deviceControlModule : deviceControlModules) {
                if (deviceControlModule.getModuleType() == cmd.getModuleType()) {
                    deviceControlModule.executeCommand(cmd, commandCallback);
                    return;
                }
            }
        }
        LogUtil.Companion.w(TAG, "executeCommand, module with type " + cmd.getModuleType() + " not found");
    }


    // the receiver is optional (see getInstance)
    void onConnectionStateChanged(DeviceProgress deviceProgress) {
        if (connectionReceiver != null) {
            connectionReceiver.onConnectionStateChanged(deviceProgress);
        }
    }

    /**
     * Like onConnectionStateChanged, this does nothing when no receiver is set.
     */
    void onDataChanged(DeviceProgress deviceProgress) {
        if (connectionReceiver != null) {
            connectionReceiver.onDataChanged(deviceProgress);
        }
    }

    public void increaseBleDevicesNotFound() {
        synchronized (syncBleDeviceFound) {
            bleDeviceNotFoundCounter++;
            LogData logData = new LogData();
            logData.add("bleDeviceNotFoundCounter", bleDeviceNotFoundCounter);
            LogUtil.Companion.v(TAG, "no ble devices found", logData);
        }
    }

    /**
     * The count is logged before it is cleared, so the log shows how long the streak was.
     */
    public void resetBleDevicesNotFound() {
        synchronized (syncBleDeviceFound) {
            LogData logData = new LogData();
            logData.add("bleDeviceNotFoundCounter", bleDeviceNotFoundCounter);
            LogUtil.Companion.v(TAG, "reset ble devices not found", logData);
            bleDeviceNotFoundCounter = 0;
        }
    }

    public void setTresholdRestartDeviceHint(int tresholdRestartDeviceHint) {
        this.tresholdRestartDeviceHint = tresholdRestartDeviceHint;
    }

    /**
     * The comparison is strict. A threshold of 0 needs one empty scan and a threshold of 1 needs
     * two.
     */
    public boolean wasBleDeviceNotFoundMultipleTimes() {
        synchronized (syncBleDeviceFound) {
            if (tresholdRestartDeviceHint < 0) {
                return false;
            }
            return bleDeviceNotFoundCounter > tresholdRestartDeviceHint;
        }
    }


    /**
     * Fixed version values of this library that match getVersionName.
     */
    public static int getVersionCode() {
        return 111;
    }

    public static String getVersionName() {
        return "1.1.1";
    }
}
