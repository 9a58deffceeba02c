package com.renrivo.labs.mokoplug;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.mokoplug.MokoPlugState.MokoPlugAdvertisingData;

import java.util.Arrays;
import java.util.List;

/**
 * The plug's GATT layout and advertisement. The plug's own UUIDs are not in the sources: those
 * below are this build's own. Requests go to the write characteristic, answers come on the
 * response characteristic, and changes the plug reports by itself on the notify characteristic.
 */
public class MokoplugUtil {
    public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString("3b7f0000-52c1-4e0a-8d6b-2f4c9a1e5d70");
    public static final ParcelUuid writeCharacteristic = ParcelUuid.fromString("3b7f0001-52c1-4e0a-8d6b-2f4c9a1e5d70");
    public static final ParcelUuid responseCharacteristic = ParcelUuid.fromString("3b7f0002-52c1-4e0a-8d6b-2f4c9a1e5d70");
    public static final ParcelUuid notifyCharacteristic = ParcelUuid.fromString("3b7f0003-52c1-4e0a-8d6b-2f4c9a1e5d70");

    /** Notifications enabled right after connecting. */
    public static final List<ParcelUuid> notifyCharacteristics = Arrays.asList(responseCharacteristic, notifyCharacteristic);

    public static void registerGsonTypeAdapters() {
        BaseUtil.rebuildPrettyGson();
    }

    /**
     * The plug advertises service data under its service UUID: switch state, overload state, then
     * voltage (2 bytes), current (3 bytes) and power (2 bytes), high byte first, scaled as the read
     * of the current consumption. Null when the record holds no such data.
     */
    public static MokoPlugAdvertisingData parseDeviceInfo(ScanRecord scanRecord) {
        if (scanRecord == null) return null;
        byte[] d = scanRecord.getServiceData(serviceUuidDevice);
        if (d == null || d.length < 9) return null;
        return new MokoPlugAdvertisingData(d[0], d[1],
                String.valueOf(0.1 * BaseUtil.getUInt(d[3], d[2])),
                String.valueOf((double) BaseUtil.getUInt(d[6], d[5], d[4]) / 1000),
                String.valueOf(0.1 * BaseUtil.getUInt(d[8], d[7])));
    }

    public static Double toDouble(String value) {
        try {
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double roundThreeDecimals(Double value) {
        return value == null ? null : Math.round(value * 1000) / 1000.0;
    }

    public static boolean valueIsSet(Object currentValue, Object expectedValue) {
        return currentValue != null && currentValue.equals(expectedValue);
    }
}
