/*
 * Runs Bluetooth LE Airdentify device searches for web calls, and only inside the chayns app.
 * startBleBeaconSearch asks for Bluetooth and location permissions, then doBleBeaconSearch
 * subscribes to BleManager. Each list update is filtered by a type bitmask and converted by
 * parseDevice, and non-empty results go to the callback stored at that moment. The single instance
 * keeps the active subscription, the callback and the current filter between calls, and stopping
 * clears them. getBleDevices gives a one-time snapshot of the devices the BleManager currently
 * knows, without subscribing.
 */
package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.Context;

import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.renrivo.android.utilities.ble.Airdentify;
import com.renrivo.android.utilities.ble.AirdentifySubscription;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import java.util.ArrayList;
import java.util.Objects;

public class ChaynsBluetoothFactoryMyChaynsExtension {

    /**
     * getAndroidOS compares device OS strings with these values and maps them to 1 for Android and
     * 2 for iOS.
     */
    private static final String OS_ANDROID = "android";
    private static final String OS_IOS = "ios";

    private final String TAG = ChaynsBluetoothFactoryMyChaynsExtension.class.getName();

    /**
     * Created lazily under syncInstance, so concurrent first calls share one instance. Other
     * members use no locking.
     */
    private static ChaynsBluetoothFactoryMyChaynsExtension instance = null;
    private static final Object syncInstance = new Object();
    public static ChaynsBluetoothFactoryMyChaynsExtension getInstance() {
        synchronized (syncInstance) {
            if (instance == null){
                instance = new ChaynsBluetoothFactoryMyChaynsExtension();
            }
            return instance;
        }
    }

    private ChaynsBluetoothFactoryMyChaynsExtension() {
    }

    /**
     * Non-null exactly while a search is running, which is what isBleSearchStarted reports.
     */
    private AirdentifySubscription subscription = null;
    private Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> mSearchCallback;

    public boolean isBleSearchStarted() {
        return subscription != null;
    }

    public void stopBleBeaconSearch(Activity activity) {
        // Stopping goes through the same path with start false, skips the permission request and
        // leaves no callback.
        startBleBeaconSearch(false, null, 0, activity, null);
    }

    public void startBleBeaconSearch(boolean start, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer typeFilter, Activity activity, final String type) {
        // Outside the chayns app nothing happens, and the callback is never called.
        if (!SlitteApp.Companion.isChaynsApp()) {
            return;
        }


        if (start) {
            PermissionManager.INSTANCE.requestBluetoothAndLocationPermissions(activity, true, true, null, () -> doBleBeaconSearch(true, callback, typeFilter, activity));
        } else {
            doBleBeaconSearch(false, callback, typeFilter, activity);
        }
    }

    /**
     * Type bitmask of the running subscription; null or 0 means all types. Starts at 0, so a first
     * start with null is not treated as the same filter.
     */
    private Integer mCurrentFilter = 0;

    private void doBleBeaconSearch(boolean start, final Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer typeFilter, Context context) {
        // A null manager is reported as a licence problem to both the callback and the log.
        BleManager manager = BleManager.tryGet(context, null);
        // Replaced on every call, stop included. The subscription reports to this field rather
        // than to a captured callback.
        mSearchCallback = callback;

        if (manager == null) {
            if (callback != null) {
                callback.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(false,false,false,false,"It seems that you have some trouble with your licence. Check your log."));
            }
            Log.e(TAG,"It seems that you have some trouble with your licence. Check your log.");
            return;
        }

        // The Bluetooth check only applies to starts, so a stop still unsubscribes while Bluetooth
        // is off.
        if (start && !manager.isBluetoothEnabled()) {
            if (mSearchCallback != null) {
                callback.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(false,false,true,false,"Bluetooth is disabled"));
            }
            Log.v(TAG,"Bluetooth is disabled");
            return;
        }

        if (!start) {
            Log.v(TAG,"stopBlePersonSearch");
            if (subscription != null) {
                // true is passed here, and false when a search is restarted below.
                manager.unsubscribeAirdentify(subscription, true);
            }
            subscription = null;
            mSearchCallback = null;
            return;
        }

        // An active search with the same filter is left running. It reports to the callback
        // most recently stored in mSearchCallback.
        if (subscription != null && Objects.equals(typeFilter, mCurrentFilter)) {
            return;
        }

        if (subscription != null) {
            manager.unsubscribeAirdentify(subscription, false);
        }

        subscription = new AirdentifySubscription() {

            @Override
            public void onAirdentifyUpdated(String id, int rSignal, AirdentifyBase.Type type, Integer battery) {
                Log.v(TAG, "onAirdentifyUpdated", new LogData().add("id", id).add("sig", rSignal).add("typ", type).add("bat", battery));
                /* irrelevant */
            }

            @Override
            public void onAirdentifyLost(String id, AirdentifyBase.Type type) {
                Log.v(TAG, "onAirdentifyLost", new LogData().add("id", id).add("typ", type));
                /* irrelevant */
            }

            @Override
            public void onAirdentifyListUpdated(Airdentify[] airdentifys) {
                Log.v(TAG, "onAirdentifyListUpdated", new LogData().add("len", airdentifys.length));

                ArrayList<FindBleAirdentifyCall.AirdentifyDevice> devices = new ArrayList<>();
                for (Airdentify item : airdentifys) {
                    // Drops items whose type flag shares no bit with the filter. For example,
                    // filter 6 (binary 110) and flag 1 (binary 001) give 6 & 1 = 0, so the item is
                    // skipped. A filter of 1 or 3 would keep it.
                    if (mCurrentFilter != null && mCurrentFilter > 0 && (item.getType().getFlag() & mCurrentFilter) == 0) {
                        continue;
                    }

                    FindBleAirdentifyCall.AirdentifyDevice device = parseDevice(item);
                    if (device != null) {
                        devices.add(device);
                    }
                }

                // Copies the field so that a stop clearing mSearchCallback between the check and
                // the call cannot cause a null dereference. Updates that leave no devices are not
                // reported.
                Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> current = mSearchCallback;
                if (devices.size() > 0 && current != null) {
                    current.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(devices));
                }
            }

            @Override
            public void onAirdentifyDiscovered(String id, int rSignal, AirdentifyBase.Type type) {
                Log.v(TAG, "onAirdentifyDiscovered", new LogData().add("id", id).add("typ", type).add("sig", rSignal));
                /* irrelevant */
            }

            @Override
            public void onError(String message, boolean bluetoothState, boolean permissionState)
            {
                Log.v(TAG, "onError", new LogData().add("msg", message).add("btc", bluetoothState).add("prs", permissionState));
                Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> current = mSearchCallback;
                if (current == null) {
                    return;
                }

                // Errors go to the current callback with the first two result flags null, plus the
                // Bluetooth and permission states.
                current.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(null, null, bluetoothState, permissionState, message));
            }
        };

        // Stops any running scan before subscribing again. A failure here is only logged, so the
        // new subscription still goes ahead.
        try {
            manager.stopAirdentifyScanning(false, false);
        } catch (Exception ex) {
            Log.w(TAG, ex,"stopAirdentifyScanning failed");
        }

        // 18 * 1000 milliseconds, so a device counts as lost after 18 seconds without a sighting.
        manager.setDeviceLostTimeout(18 * 1000);
        // A null or 0 filter subscribes to all types. mCurrentFilter keeps the raw value, null or
        // 0, for the equality check above.
        manager.subscribeAirdentify(subscription, true, typeFilter != null && typeFilter != 0 ? typeFilter : AirdentifyBase.Type.All.getFlag());
        mCurrentFilter = typeFilter;
    }

    /**
     * Maps the device state to a status code: Lost gives 0 and no signal values, Discovered gives
     * 1, and SignalChanged gives 2. Any other state returns null, and the list callback drops it.
     */
    private FindBleAirdentifyCall.AirdentifyDevice parseDevice(Airdentify device) {
        FindBleAirdentifyCall.AirdentifyDevice airdentifyDevice = null;
        switch (device.getDType()){
            case Lost:
                airdentifyDevice = new FindBleAirdentifyCall.AirdentifyDevice(device.getId(),
                                                        0,
                                                        null,
                                                        null,
                                                        null,
                                                        device.getType().getFlag(),
                                                        null,
                                                        getAndroidOS(device),
                                                        null);
                break;
            case Discovered:
                airdentifyDevice = new FindBleAirdentifyCall.AirdentifyDevice(device.getId(),
                                                        1,
                                                        device.getSignal(),
                                                        device.getAvgSignal(),
                                                        null,
                                                        device.getType().getFlag(),
                                                        null,
                                                        getAndroidOS(device),
                                                        null);
                break;
            case SignalChanged:
                airdentifyDevice = new FindBleAirdentifyCall.AirdentifyDevice(device.getId(),
                        2,
                        device.getSignal(),
                        device.getAvgSignal(),
                        null,
                        device.getType().getFlag(),
                        null,
                        getAndroidOS(device),
                        null);
                break;
        }
        return airdentifyDevice;
    }

    /**
     * Returns 2 for "ios", 1 for "android", and null for a null device or any other OS string.
     */
    private Integer getAndroidOS(Airdentify device){
        if(device == null) return null;
        if(device.getOs().equals(OS_IOS)) return 2;
        if(device.getOs().equals(OS_ANDROID)) return 1;
        return null;
    }

    /**
     * A null callback stops the call before the manager is touched. Unlike a search, this is not
     * limited to the chayns app.
     */
    public void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer typeFilter, IChaynsWebView manager) {
        if (callback == null) {
            return;
        }

        BleManager bleManager = BleManager.tryGet(manager.getActivity(), null);

        if (bleManager == null) {
            callback.callback(new GetBleDevicesCall.GetBleDevicesRetValue(false, false, false, false, "It seems that you have some trouble with your licence. Check your log."));
            Log.e(TAG, "getBleDevices - It seems that you have some trouble with your licence. Check your log.");
            return;
        }

        if (!bleManager.isBluetoothEnabled()) {
            callback.callback(new GetBleDevicesCall.GetBleDevicesRetValue(null, null, true, false, "Bluetooth is disabled"));
            Log.v(TAG, "Bluetooth is disabled");
            return;
        }

        // Reads the manager's current device list without starting a scan. A null or 0 filter
        // means all types, as in doBleBeaconSearch.
        Airdentify[] currentDevices = bleManager.getCurrentDevices(typeFilter == null || typeFilter == 0 ? AirdentifyBase.Type.All.getFlag() : typeFilter);

        ArrayList<GetBleDevicesCall.AirdentifyDevice> devices = new ArrayList<>();
        for (Airdentify item : currentDevices) {
            // Every snapshot entry gets status 1, and its distance is narrowed to float.
            devices.add(new GetBleDevicesCall.AirdentifyDevice(item.getId(), 1, item.getSignal(), item.getAvgSignal(), null, item.getType().getFlag(), null, getAndroidOS(item),(float)item.getDistance()));
        }

        String messages = null;
        // When no scan is running, the found devices are still returned, together with this hint.
        if (!bleManager.isScanning()) {
            messages = "Currently not scanning for new BLE devices. You might want to start the scanner first.";
        }

        GetBleDevicesCall.GetBleDevicesRetValue getBleDevicesRetValue = new GetBleDevicesCall.GetBleDevicesRetValue(false, false, false, false, messages);

        // With no devices, the device list is left as the constructor set it and is not replaced
        // by an empty list.
        if (devices.size() > 0) {
            getBleDevicesRetValue.setDevices(devices);
        }

        callback.callback(getBleDevicesRetValue);
    }
}
