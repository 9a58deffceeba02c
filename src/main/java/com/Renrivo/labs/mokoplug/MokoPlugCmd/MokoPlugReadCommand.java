package com.renrivo.labs.mokoplug.MokoPlugCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.Arrays;

/** A frame the plug sent: the answer to a request, or a change it reports by itself. */
public class MokoPlugReadCommand extends MokoplugBleCommand {

    public MokoPlugReadCommand(ParcelUuid characteristicUuid, byte[] data) {
        super(characteristicUuid, data);
    }

    public byte getHeader() {
        return data.length > 0 ? data[0] : 0;
    }

    public byte getCmd() {
        return data.length > 1 ? data[1] : 0;
    }

    /** The frame's data, without header, command and length. */
    public byte[] getByteData() {
        if (data.length < 3) return new byte[0];
        return Arrays.copyOfRange(data, 3, Math.min(data.length, 3 + BaseUtil.getUByte(data[2])));
    }

    /**
     * Null when value is no answer to the request rawCmd; else whether the plug did it: an answer
     * to a set request carries 0 for done, an answer to a get request is the value itself.
     */
    public static Boolean okResponseReceived(byte[] rawCmd, byte[] value) {
        if (rawCmd == null || rawCmd.length < 2 || value == null || value.length < 3) return null;
        if (value[0] != MokoPlugCmdDefinition.RESPONSE || value[1] != rawCmd[1]) return null;
        if (MokoPlugCmdDefinition.isSetCmd(rawCmd[1])) return value.length > 3 && value[3] == 0;
        return true;
    }
}
