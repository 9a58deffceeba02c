package com.renrivo.labs.iweechlibrary.IWeechCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData;
import com.renrivo.labs.iweechlibrary.IWeechUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The bike's commands, each on its own characteristic: 0 auth (write the encrypted user id, the
 * bike notifies 1 when accepted), 1 write status, 2 read status, 5 lock mode, 6 lights, 7 motor
 * temperature, 8 battery, 9 speed, 10 ride mode, 11 treadle power, 12 latitude, 13 longitude,
 * 16 bike serial, 18 brain version, 19 GATT server version, 23 brain destination, 32 WLAN SSID,
 * 33 WLAN key, 34 WLAN status. The ids the bike notifies get notifications once auth is done.
 */
public class IWeechCmdConfig {
    private static final int[] CMD_IDS = {0, 1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 16, 18, 19, 23, 32, 33, 34};
    private static final int[] NOTIFIED_CMD_IDS = {1, 2, 5, 6, 34};

    private static final List<IWeechCmdConfig> configs = new ArrayList<>();

    static {
        for (int cmdId : CMD_IDS) {
            boolean notified = false;
            for (int id : NOTIFIED_CMD_IDS) notified |= id == cmdId;
            configs.add(new IWeechCmdConfig(cmdId, notified, IWeechUtil.getCharacteristicUuid(cmdId)));
        }
    }

    private final int cmdId;
    private final boolean notified;
    private final ParcelUuid[] characteristics;

    private IWeechCmdConfig(int cmdId, boolean notified, ParcelUuid... characteristics) {
        this.cmdId = cmdId;
        this.notified = notified;
        this.characteristics = characteristics;
    }

    public static IWeechCmdConfig get(int cmdId) {
        for (IWeechCmdConfig config : configs) {
            if (config.cmdId == cmdId) return config;
        }
        return null;
    }

    public static IWeechCmdConfig getByCharUuid(ParcelUuid characteristicUuid) {
        for (IWeechCmdConfig config : configs) {
            for (ParcelUuid uuid : config.characteristics) {
                if (uuid.equals(characteristicUuid)) return config;
            }
        }
        return null;
    }

    public static List<IWeechCmdConfig> getAll() {
        return new ArrayList<>(configs);
    }

    /** The notified characteristics other than auth's, which is enabled on connecting. */
    public static List<SetNotificationData> getSetNotificationDataList() {
        List<SetNotificationData> list = new ArrayList<>();
        for (IWeechCmdConfig config : configs) {
            if (config.notified && config.cmdId != 0) {
                list.add(new SetNotificationData(IWeechUtil.serviceUuidDevice, config.getCharacteristic(0), true));
            }
        }
        return list;
    }

    public int getCmdId() {
        return cmdId;
    }

    public boolean isNotified() {
        return notified;
    }

    public ParcelUuid getCharacteristic(int index) {
        return index >= 0 && index < characteristics.length ? characteristics[index] : null;
    }
}
