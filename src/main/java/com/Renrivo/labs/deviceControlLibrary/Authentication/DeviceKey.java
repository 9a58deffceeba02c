package com.renrivo.labs.deviceControlLibrary.Authentication;

import com.google.gson.annotations.SerializedName;

/**
 * The key the backend hands out for a booking, valid for one device until validToMs.
 */
public class DeviceKey {
    @SerializedName("bookingId")
    private String bookingId;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("key")
    private String key;

    @SerializedName("validToMs")
    private long validToMs;

    public DeviceKey(String bookingId, String deviceId, String key, long validToMs) {
        this.bookingId = bookingId;
        this.deviceId = deviceId;
        this.key = key;
        this.validToMs = validToMs;
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getKey() {
        return key;
    }

    public long getValidToMs() {
        return validToMs;
    }

    /**
     * A key without an end time stays valid.
     */
    public boolean isValid(long nowMs) {
        return key != null && (validToMs <= 0 || nowMs < validToMs);
    }
}
