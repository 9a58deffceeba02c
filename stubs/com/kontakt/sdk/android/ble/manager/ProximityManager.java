// Stand-in for com.kontakt.sdk.android.ble.manager.ProximityManager of the Kontakt.io Android SDK
// (com.kontaktio:sdk, not served by any registry). Scans with Android's BluetoothLeScanner and
// turns advertisements carrying iBeacon manufacturer data (company 0x004C, 0x02 0x15, UUID, major,
// minor, tx power) into IBeaconDevices: the first sighting is reported as discovered, later ones
// are batched into onIBeaconsUpdated every deviceUpdateCallbackInterval, and beacons not seen for
// the activity check's timeout are reported lost. A Kontakt short id and battery level are taken
// from Kontakt's service data (0xFE6A: id as ASCII after a version byte, battery at index 1) when
// present.
package com.kontakt.sdk.android.ble.manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.exception.ScanError;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class ProximityManager {
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final ParcelUuid KONTAKT_SERVICE = ParcelUuid.fromString("0000fe6a-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Configurator configurator = new Configurator();
    private final Map<String, Beacon> beacons = new LinkedHashMap<>();
    private final List<IBeaconDevice> pendingUpdates = new ArrayList<>();
    private IBeaconListener iBeaconListener;
    private ScanStatusListener scanStatusListener;
    private boolean connected = false;
    private ScanCallback scanCallback;

    ProximityManager(Context context) {
        this.context = context;
    }

    public class Configurator {
        ScanMode scanMode = ScanMode.BALANCED;
        long deviceUpdateCallbackInterval = 3000;
        ActivityCheckConfiguration activityCheck = ActivityCheckConfiguration.DEFAULT;

        public Configurator scanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Configurator deviceUpdateCallbackInterval(long intervalMs) {
            this.deviceUpdateCallbackInterval = intervalMs;
            return this;
        }

        public Configurator activityCheckConfiguration(ActivityCheckConfiguration configuration) {
            this.activityCheck = configuration;
            return this;
        }
    }

    public Configurator configuration() {
        return configurator;
    }

    public void setIBeaconListener(IBeaconListener listener) {
        this.iBeaconListener = listener;
    }

    public void setScanStatusListener(ScanStatusListener listener) {
        this.scanStatusListener = listener;
    }

    public void connect(OnServiceReadyListener listener) {
        connected = true;
        if (listener != null) listener.onServiceReady();
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        stopScanning();
        connected = false;
    }

    public boolean isScanning() {
        return scanCallback != null;
    }

    public void startScanning() {
        if (scanCallback != null) return;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothLeScanner scanner = manager == null || manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            if (scanStatusListener != null) scanStatusListener.onScanError(new ScanError("bluetooth le scanner not available"));
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onResult(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) onResult(result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (scanStatusListener != null) scanStatusListener.onScanError(new ScanError("scan failed, error code " + errorCode));
            }
        };
        try {
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(configurator.scanMode.androidScanMode).build(), scanCallback);
        } catch (SecurityException e) {
            scanCallback = null;
            if (scanStatusListener != null) scanStatusListener.onScanError(new ScanError(e.getMessage()));
            return;
        }
        if (scanStatusListener != null) {
            scanStatusListener.onScanStart();
            scanStatusListener.onMonitoringCycleStart();
        }
        handler.postDelayed(updateRunnable, configurator.deviceUpdateCallbackInterval);
        handler.postDelayed(activityCheckRunnable, configurator.activityCheck.checkPeriodMs);
    }

    public void stopScanning() {
        if (scanCallback == null) return;
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null && manager.getAdapter() != null && manager.getAdapter().getBluetoothLeScanner() != null) {
                manager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
            }
        } catch (SecurityException ignored) {
        }
        scanCallback = null;
        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(activityCheckRunnable);
        synchronized (beacons) {
            beacons.clear();
            pendingUpdates.clear();
        }
        if (scanStatusListener != null) {
            scanStatusListener.onMonitoringCycleStop();
            scanStatusListener.onScanStop();
        }
    }

    public void restartScanning() {
        stopScanning();
        startScanning();
    }

    private void onResult(ScanResult result) {
        Beacon beacon = parse(result);
        if (beacon == null) return;
        boolean discovered;
        synchronized (beacons) {
            discovered = beacons.put(beacon.getAddress(), beacon) == null;
            if (!discovered) {
                pendingUpdates.removeIf(b -> b.getAddress().equals(beacon.getAddress()));
                pendingUpdates.add(beacon);
            }
        }
        if (discovered && iBeaconListener != null) {
            iBeaconListener.onIBeaconDiscovered(beacon, IBeaconRegion.EVERYWHERE);
        }
    }

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            List<IBeaconDevice> updates;
            synchronized (beacons) {
                updates = new ArrayList<>(pendingUpdates);
                pendingUpdates.clear();
            }
            if (!updates.isEmpty() && iBeaconListener != null) {
                iBeaconListener.onIBeaconsUpdated(updates, IBeaconRegion.EVERYWHERE);
            }
            if (scanCallback != null) handler.postDelayed(this, configurator.deviceUpdateCallbackInterval);
        }
    };

    private final Runnable activityCheckRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            List<IBeaconDevice> lost = new ArrayList<>();
            synchronized (beacons) {
                Iterator<Beacon> it = beacons.values().iterator();
                while (it.hasNext()) {
                    Beacon beacon = it.next();
                    if (now - beacon.seenAtMs > configurator.activityCheck.inactivityTimeoutMs) {
                        lost.add(beacon);
                        it.remove();
                    }
                }
            }
            if (iBeaconListener != null) {
                for (IBeaconDevice beacon : lost) iBeaconListener.onIBeaconLost(beacon, IBeaconRegion.EVERYWHERE);
            }
            if (scanCallback != null) handler.postDelayed(this, configurator.activityCheck.checkPeriodMs);
        }
    };

    private static Beacon parse(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) return null;
        byte[] data = record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) return null;
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;
        int txPower = buffer.get();
        String uniqueId = null;
        int battery = -1;
        byte[] kontakt = record.getServiceData(KONTAKT_SERVICE);
        if (kontakt != null && kontakt.length > 2) {
            battery = kontakt[1] & 0xFF;
            uniqueId = new String(kontakt, 2, kontakt.length - 2, StandardCharsets.US_ASCII).trim();
        }
        return new Beacon(uuid, uniqueId, result.getDevice().getAddress(), major, minor, result.getRssi(), txPower, battery);
    }

    private static class Beacon implements IBeaconDevice {
        private final UUID uuid;
        private final String uniqueId;
        private final String address;
        private final int major;
        private final int minor;
        private final int rssi;
        private final int txPower;
        private final int battery;
        final long seenAtMs = System.currentTimeMillis();

        Beacon(UUID uuid, String uniqueId, String address, int major, int minor, int rssi, int txPower, int battery) {
            this.uuid = uuid;
            this.uniqueId = uniqueId;
            this.address = address;
            this.major = major;
            this.minor = minor;
            this.rssi = rssi;
            this.txPower = txPower;
            this.battery = battery;
        }

        @Override public UUID getProximityUUID() { return uuid; }
        @Override public String getUniqueId() { return uniqueId; }
        @Override public String getAddress() { return address; }
        @Override public int getMajor() { return major; }
        @Override public int getMinor() { return minor; }
        @Override public int getRssi() { return rssi; }
        @Override public int getTxPower() { return txPower; }
        @Override public int getBatteryPower() { return battery; }

        @Override
        public String toString() {
            return "IBeacon{" + address + ", " + uuid + ", " + major + "/" + minor + ", rssi " + rssi + "}";
        }
    }
}
