package com.renrivo.labs.mokoplug.MokoPlugCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.mokoplug.MokoplugUtil;

/**
 * The plug's commands. A request frame is [REQUEST, command, length, data]; the plug answers on the
 * response characteristic with [RESPONSE, command, length, data] (for a set request the data is
 * one byte, 0 = done) and reports changes on the notify characteristic as [NOTIFICATION, command,
 * length, data]. Numbers are sent high byte first.
 */
public class MokoPlugCmdDefinition {
    public static final byte REQUEST = 0x01;
    public static final byte RESPONSE = 0x02;
    public static final byte NOTIFICATION = 0x03;

    public static final MokoPlugCmdDefinition getBroadcastName = answer(0x01);
    public static final MokoPlugCmdDefinition getBroadcastInterval = answer(0x02);
    public static final MokoPlugCmdDefinition getState = answer(0x03);
    public static final MokoPlugCmdDefinition getDevicePowerOnStatus = answer(0x04);
    public static final MokoPlugCmdDefinition getLoadStatus = answer(0x05);
    public static final MokoPlugCmdDefinition getCurrentConsumption = answer(0x06);
    public static final MokoPlugCmdDefinition getTotalConsumption = answer(0x07);
    public static final MokoPlugCmdDefinition getCountdownInformation = answer(0x08);
    public static final MokoPlugCmdDefinition getOverloadInformation = answer(0x09);
    public static final MokoPlugCmdDefinition getFirmwareVersion = answer(0x0A);
    public static final MokoPlugCmdDefinition getTotalEnergyConsumptionParameter = answer(0x0B);
    public static final MokoPlugCmdDefinition getElectricConstant = answer(0x0C);

    public static final MokoPlugCmdDefinition setBroadcastName = answer(0x21);
    public static final MokoPlugCmdDefinition setBroadcastInterval = answer(0x22);
    public static final MokoPlugCmdDefinition setState = answer(0x23);
    public static final MokoPlugCmdDefinition setDevicePowerOnStatus = answer(0x24);
    public static final MokoPlugCmdDefinition setOverloadProtection = answer(0x25);
    public static final MokoPlugCmdDefinition resetTotalConsumption = answer(0x26);
    public static final MokoPlugCmdDefinition setCountdown = answer(0x27);

    public static final MokoPlugCmdDefinition notifyOnOffStatus = notification(0x41);
    public static final MokoPlugCmdDefinition notifyLoadDetection = notification(0x42);
    public static final MokoPlugCmdDefinition notifyOverloadProtection = notification(0x43);
    public static final MokoPlugCmdDefinition notifyCountdown = notification(0x44);
    public static final MokoPlugCmdDefinition notifyActiveCurrentAndVoltagePower = notification(0x45);
    public static final MokoPlugCmdDefinition notifyCurrentEnergyConsumption = notification(0x46);

    private final ParcelUuid characteristic;
    private final byte header;
    private final byte cmd;

    private MokoPlugCmdDefinition(ParcelUuid characteristic, byte header, int cmd) {
        this.characteristic = characteristic;
        this.header = header;
        this.cmd = (byte) cmd;
    }

    private static MokoPlugCmdDefinition answer(int cmd) {
        return new MokoPlugCmdDefinition(MokoplugUtil.responseCharacteristic, RESPONSE, cmd);
    }

    private static MokoPlugCmdDefinition notification(int cmd) {
        return new MokoPlugCmdDefinition(MokoplugUtil.notifyCharacteristic, NOTIFICATION, cmd);
    }

    /** Set requests are 0x2n. */
    public static boolean isSetCmd(byte cmd) {
        return (cmd & 0xF0) == 0x20;
    }

    public byte getCmd() {
        return cmd;
    }

    /** Whether the frame read is this command's answer or notification. */
    public boolean matches(MokoPlugReadCommand readCmd) {
        return readCmd != null && characteristic.equals(readCmd.getCharacteristicUuid())
                && readCmd.getHeader() == header && readCmd.getCmd() == cmd;
    }

    /** The request frame of this command with the given data. */
    public byte[] request(byte... data) {
        byte[] frame = new byte[3 + data.length];
        frame[0] = REQUEST;
        frame[1] = cmd;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        return frame;
    }
}
