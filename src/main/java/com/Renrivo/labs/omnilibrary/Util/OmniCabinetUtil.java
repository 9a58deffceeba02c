/*
 * Builds the byte frames for a BLE cabinet lock and prepares them for sending. Each builder fills
 * a fixed layout: two prefix bytes, a length byte at index 2, zero bytes at indexes 3 and 4, and a
 * command type at index 5. encryption masks the frame with the byte at index 3 and appends a
 * table-driven CRC. The scan filter ties the device service to its notify characteristic. comKey
 * is static mutable state shared by every caller, and only its three accessors touch it.
 */
package com.renrivo.labs.omnilibrary.Util;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.Collections;

public class OmniCabinetUtil {

    public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString("");
    public static final ParcelUuid writeCharacteristicDevice = ParcelUuid.fromString("");
    public static final ParcelUuid notifyCharacteristicDevice = ParcelUuid.fromString("");

    /**
     * Built once when the class loads. It passes false to setServiceUuidInAdvertisementIncluded
     * and lists only the notify characteristic for enabling notifications.
     */
    public static final BleScanFilter cabinetLockFilter = new BleScanFilter.Builder()
            .setServiceUuid(serviceUuidDevice)
            .setServiceUuidInAdvertisementIncluded(false)
            .setEnableNotifyCharacteristicUuidList(Collections.singletonList(notifyCharacteristicDevice))
            .build();

    // table driven crc8 over the first bytesLength bytes
    public static byte calculateCabinetCrc(byte[] bytes, int bytesLength){
        byte crc = 0x00;
        // XORs each byte into the running value, then replaces that value with the table entry it
        // selects; the value goes through BaseUtil.getUByte before it is used as the index.
        // bytesLength must not exceed bytes.length. With bytesLength 0 the loop is skipped and
        // 0x00 is returned.
        for(int i = 0; i < bytesLength; i++){
            crc = (byte) (crc ^ bytes[i]);
            crc = (byte) omniCabinetCrc8Table[BaseUtil.getUByte(crc)];
        }
        return crc;
    }


    private static final char omniCabinetCrc8Table[] = {
    };

    /**
     * These four bytes are copied into indexes 7 to 10 of the unlock frame.
     */
    private static final byte[] defaultUserId = "USER".getBytes();

    // command prefix
    public static final byte fixPrefixByte0 = (byte)0xA3;
    public static final byte fixPrefixByte1 = (byte)0xA4;

    /**
     * Static, so one value is shared by all callers in the process. It starts at 0x00, and
     * resetComKey sets it back to 0x00.
     */
    private static byte comKey = 0x00;

    // index
    public static final byte keyIndex_cabinet = 0x04;
    /**
     * encryption takes its mask from index 3 and applies it from index 4 to the end, so bytes 0 to
     * 2 pass through unchanged.
     */
    public static final byte randomNumIndex_cabinet = 0x03;

    // pw length
    public static final int pwLength = 0x08;

    // status request command type
    public static final byte CMD_TYPE__GET_STATUS = 0x31;

    // lock command types
    public static final byte CMD_TYPE__VERIFYING_KEY_COMMAND = 0x01;
    public static final byte CMD_TYPE__OPENING_INSTRUCTIONS  = 0x05;
    public static final byte CMD_TYPE__ERROR                 = 0x10;

    /**
     * getChangePwCommand writes this type at index 5. The verify builder writes the literal 0x01
     * instead, which is the same value as CMD_TYPE__VERIFYING_KEY_COMMAND.
     */
    public static final byte CMD_TYPE__CHANGE_KEY = 0x33;
    public static final byte CMD_TYPE__SET_LOW_BATTERY_MODE = 0x35;


    public static byte getComKey() { return comKey; }

    public static void resetComKey() { comKey = 0x00; }

    public static void setComKey(byte key) {
        comKey = key;
    }


    /**
     * Mix encryption and calculate crc
     */
    public static byte[] encryption(byte[] rawCmd) {
        byte cmdCrc = 0;

        // The output is one byte longer than the input, and the extra last byte receives the CRC.
        // rawCmd needs at least 4 bytes because index 3 is always read.
        byte[] encryptedCmd = new byte[rawCmd.length+1];   //adding one for cmdCrc byte
        for (int i=0; i < rawCmd.length; i++){
            encryptedCmd[i] = rawCmd[i];
        }

        // The mask is read before index 3 is overwritten, so the XOR loop uses the original value.
        byte encryptKey = encryptedCmd[randomNumIndex_cabinet];

        // encrypt
        encryptedCmd[randomNumIndex_cabinet] = (byte) (encryptKey + 50);
        // Index 3 now holds the key plus 50 with byte wraparound, so 0x10 becomes 0x42 and 0xF0
        // becomes 0x22. Every byte from index 4 on is XORed with the original key; with key 0x10,
        // a byte 0x01 becomes 0x11.
        for (int i=keyIndex_cabinet; i < rawCmd.length; i++) {
            encryptedCmd[i] = (byte) (encryptedCmd[i] ^ encryptKey);
        }

        // crc calculated over the encrypted data, excluding the crc byte itself
        cmdCrc = calculateCabinetCrc(encryptedCmd, encryptedCmd.length - 1);
        encryptedCmd[encryptedCmd.length - 1] = cmdCrc;

        return encryptedCmd;
    }

    /**
     * Returns a 14-byte frame that is not passed through encryption here. It holds the prefix,
     * length 0x08 (the eight pw bytes after the type byte), zeros at indexes 3 and 4, type 0x01,
     * and then pw copied unchanged. A null pw, or one whose length is not 8, throws
     * INVALID_AUTH_PW_LENGTH before any frame is built.
     */
    public static byte[] getVerifyingKeyCommand(byte[] pw) throws DeviceException {
        byte[] cmd = new byte[14];

        if (pw == null || pw.length != 8) {
            throw new DeviceException(
                    ProgressErrorType.INVALID_AUTH_PW_LENGTH, "pw length is " + (pw != null ? pw.length : "null")
                    + " must be " + pwLength
            );
        }

        cmd[0] = fixPrefixByte0;
        cmd[1] = fixPrefixByte1;
        cmd[2] = 0x08;
        cmd[3] = 0x00;
        cmd[4] = 0x00;
        cmd[5] = 0x01;   //Cmd Type primary Action
        cmd[6] = pw[0];
        cmd[7] = pw[1];
        cmd[8] = pw[2];
        cmd[9] = pw[3];
        cmd[10] = pw[4];
        cmd[11] = pw[5];
        cmd[12] = pw[6];
        cmd[13] = pw[7];

        return cmd;
    }

    public static byte[] getUnlockCommand() {
        // Whole seconds since the Unix epoch. The shifts keep only the low 32 bits, written
        // big-endian: 0x65A1B2C3 gives 65 A1 B2 C3.
        long time = System.currentTimeMillis() / 1000;

        byte[] timestamp = new byte[]{ (byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time};

        byte[] cmd = new byte[16];

        cmd[0] = fixPrefixByte0;
        cmd[1] = fixPrefixByte1;
        // 0x0A counts the ten bytes after the type byte: the 0x01 at index 6, four user-id bytes,
        // four timestamp bytes and the trailing byte.
        cmd[2] = 0x0A;
        cmd[3] = 0x00;
        cmd[4] = 0x00;
        cmd[5] = CMD_TYPE__OPENING_INSTRUCTIONS;
        cmd[6] = 0x01;
        cmd[7] = defaultUserId[0];
        cmd[8] = defaultUserId[1];
        cmd[9] = defaultUserId[2];
        cmd[10] = defaultUserId[3];
        cmd[11] = timestamp[0];
        cmd[12] = timestamp[1];
        cmd[13] = timestamp[2];
        cmd[14] = timestamp[3];


        // last byte is left empty (not calculated here)
        cmd[15] = 0x00;

        return cmd;
    }

    public static byte[] getStatusCommand() {
        byte statusCmd[] = new byte[0];
        return statusCmd;
    }

    public static byte[] getChangePwCommand(String newPw) throws DeviceException {
        byte[] cmdData = new byte[15];

        if(newPw == null || newPw.length() != 8) {
            throw new DeviceException(ProgressErrorType.INVALID_AUTH_PW_LENGTH,
                    "pw length is " + (newPw != null ? newPw.length() : "null") + ", must be " + pwLength);
        }
        // The check counts chars, but getBytes uses the platform default charset. With multi-byte
        // characters the array is longer than 8, and only its first 8 bytes are copied.
        byte[] pinBytes = newPw.getBytes();

        cmdData[0] = fixPrefixByte0;
        cmdData[1] = fixPrefixByte1;
        // 0x09 counts the KEYID byte plus the eight PIN bytes that follow the type byte.
        cmdData[2] = 0x09;
        cmdData[3] = 0x00;
        cmdData[4] = 0x00;
        cmdData[5] = CMD_TYPE__CHANGE_KEY;   //( 0x33 )
        cmdData[6] = 0x01;       //KEYID
        cmdData[7] = pinBytes[0];
        cmdData[8] = pinBytes[1];
        cmdData[9] = pinBytes[2];
        cmdData[10] = pinBytes[3];
        cmdData[11] = pinBytes[4];
        cmdData[12] = pinBytes[5];
        cmdData[13] = pinBytes[6];
        cmdData[14] = pinBytes[7];



        return cmdData;
    }

    // set Low battery mode command
    public static byte[] getSetLowBatteryUnlockCommand(boolean lowBatteryModeActive) {
        byte lowBatteryModeCmd[] = new byte[0];


        return lowBatteryModeCmd;
    }
}
