package com.renrivo.labs.deviceControlLibrary.DeviceBle;

/**
 * One AD structure of an advertisement: length byte, type byte, then length-1 value bytes. The
 * type is kept as a signed byte, so 0xFF (manufacturer data) reads as -1.
 */
public class ScanRecordSegment {
    private final byte type;
    private final byte[] value;

    public ScanRecordSegment(byte type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public byte getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }
}
