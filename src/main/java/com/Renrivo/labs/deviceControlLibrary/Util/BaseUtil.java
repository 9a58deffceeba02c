package com.renrivo.labs.deviceControlLibrary.Util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.ScanRecordSegment;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.ModuleType;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Byte, hex and JSON helpers shared by the library and its modules. Multi-byte numbers are passed
 * least significant byte first.
 */
public class BaseUtil {

    public static Gson gson = new Gson();

    /**
     * Platform classes (exceptions, Android objects) are not walked by reflection.
     */
    private static final ExclusionStrategy platformFieldExclusion = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            String declaringClass = f.getDeclaringClass().getName();
            return declaringClass.startsWith("java.") || declaringClass.startsWith("android.") || declaringClass.startsWith("kotlin.");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    };

    private static Gson prettyGson = buildPrettyGson();

    private static Gson buildPrettyGson() {
        return new GsonBuilder()
                .setPrettyPrinting()
                .addSerializationExclusionStrategy(platformFieldExclusion)
                .registerTypeAdapter(ModuleType.class, new ModuleType.ModuleTypeTypeSerializer())
                .registerTypeAdapter(ProgressErrorType.class, new ProgressErrorType.ProgressErrorTypeSerializer())
                .create();
    }

    /**
     * Modules call this once they are set up, so log output uses the readable enum serializers.
     */
    public static synchronized void rebuildPrettyGson() {
        prettyGson = buildPrettyGson();
    }

    public static String createTag(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    public static String toPrettyJson(Object object) {
        try {
            return prettyGson.toJson(object);
        } catch (Exception e) {
            return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
        }
    }

    // ----------------------------------- hex -----------------------------------

    public static String byteArrayToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * "0a1B" -> {0x0a, 0x1b}. Spaces and ':' are ignored; an odd length throws.
     */
    public static byte[] hexStringToByteArray(String hex) {
        String clean = hex.replace(" ", "").replace(":", "");
        if (clean.length() % 2 != 0) {
            throw new IllegalArgumentException("hex string of odd length: " + clean.length());
        }
        byte[] result = new byte[clean.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(clean.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Bytes as space-separated hex in brackets, e.g. "[01 ff]".
     */
    public static String getPrettyString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.append(']').toString();
    }

    /**
     * The bytes as ASCII text; non-printable bytes become '.'.
     */
    public static String toString(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length && i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
        }
        return sb.toString();
    }

    // ----------------------------------- numbers -----------------------------------

    public static int getUByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Unsigned value of up to 4 bytes, least significant byte first.
     */
    public static int getUInt(byte... bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            value |= (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * Signed (two's complement) value of up to 4 bytes, least significant byte first.
     */
    public static int getSInt(byte... bytes) {
        int count = Math.min(bytes.length, 4);
        if (count == 0) {
            return 0;
        }
        int value = getUInt(bytes);
        int shift = 32 - 8 * count;
        return (value << shift) >> shift;
    }

    /**
     * The low 16 bits as two bytes, most significant first.
     */
    public static byte[] splitShort(int value) {
        return new byte[]{(byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};
    }

    // ----------------------------------- strings -----------------------------------

    public static boolean equalsIgnoreCase(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }

    // ----------------------------------- advertisement -----------------------------------

    /**
     * Splits raw advertisement bytes into their AD structures; stops at the first zero length
     * (the padding) or at a structure running past the end.
     */
    public static ScanRecordSegment[] extractScanRecordSegments(byte[] scanRecord) {
        List<ScanRecordSegment> segments = new ArrayList<>();
        if (scanRecord != null) {
            int pos = 0;
            while (pos < scanRecord.length) {
                int length = scanRecord[pos] & 0xFF;
                if (length == 0) {
                    break;
                }
                if (pos + 1 + length > scanRecord.length) {
                    break;
                }
                byte type = scanRecord[pos + 1];
                byte[] value = new byte[length - 1];
                System.arraycopy(scanRecord, pos + 2, value, 0, length - 1);
                segments.add(new ScanRecordSegment(type, value));
                pos += 1 + length;
            }
        }
        return segments.toArray(new ScanRecordSegment[0]);
    }

    // ----------------------------------- devices -----------------------------------

    public static boolean hasMac(BluetoothDevice device, String mac) {
        return device != null && mac != null && mac.equalsIgnoreCase(device.getAddress());
    }

    @SuppressLint("MissingPermission")
    public static boolean hasName(BluetoothDevice device, String name) {
        try {
            return device != null && name != null && name.equalsIgnoreCase(device.getName());
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean isLocationEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager != null && locationManager.isLocationEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * MAC of the Wi-Fi interface, or "" when it cannot be read.
     */
    public static String getMacAddr() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02X", b & 0xFF));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null && model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
