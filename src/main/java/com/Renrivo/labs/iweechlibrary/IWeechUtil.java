package com.renrivo.labs.iweechlibrary;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bike's service and helpers. The bike's own UUIDs are not in the sources: those here are this
 * build's own; each command's characteristic is the service UUID with 0x0100 + command id in its
 * first part.
 */
public class IWeechUtil {
    private static final String UUID_FORMAT = "7e1c%04x-9a0b-4f5e-b2d8-61c3a8e4f019";

    public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString(String.format(UUID_FORMAT, 0));

    public static ParcelUuid getCharacteristicUuid(int cmdId) {
        return ParcelUuid.fromString(String.format(UUID_FORMAT, 0x100 + cmdId));
    }

    public static void registerGsonTypeAdapters() {
        BaseUtil.rebuildPrettyGson();
    }

    /**
     * The booking's BLE key: the string value of the command's authorize action (300).
     */
    public static String getAuthKey(DeviceCommand command) {
        DeviceAction action = command.getAction(300);
        return action == null ? null : action.getStringValue();
    }

    /** A WLAN change needs the SSID (301) and the key (302) together. */
    public static boolean isValidSetWlanSettingsCommand(DeviceCommand command) {
        DeviceAction ssid = command.getAction(301);
        DeviceAction psk = command.getAction(302);
        return ssid != null && ssid.getStringValue() != null && psk != null && psk.getStringValue() != null;
    }

    /** Whether actionType is the later of the two WLAN actions: the bike answers after that one. */
    public static boolean getIsLastOfWlanCmdSettingsActions(DeviceCommand command, int actionType) {
        int last = Math.max(command.getLastActionIndex(301), command.getLastActionIndex(302));
        return last >= 0 && command.getLastActionIndex(actionType) == last;
    }

    /**
     * AES-128 (ECB) with the 16 characters of the key; data is padded with zeros to whole blocks.
     */
    public static byte[] encrypt(String key, byte[] data) throws DeviceException {
        try {
            byte[] padded = new byte[Math.max(16, (data.length + 15) / 16 * 16)];
            System.arraycopy(data, 0, padded, 0, data.length);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(padded);
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.ENCRYPT_ERROR, "data-length: " + data.length + ", error: " + e.getMessage());
        }
    }
}
