package com.renrivo.labs.iweechlibrary;

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;

/**
 * Adds the id of the user the bike is booked for: the bike accepts a connection only after this
 * id was sent encrypted with the booking's key.
 */
public class IWeechAppSettings extends DeviceAppSettings {
    private String iWeechUserId;

    public IWeechAppSettings(int fallbackCommandExecutionTimeout, String validateBookingUrl, String iWeechUserId) {
        super(fallbackCommandExecutionTimeout, validateBookingUrl);
        this.iWeechUserId = iWeechUserId;
    }

    public String getiWeechUserId() {
        return iWeechUserId;
    }

    public void setiWeechUserId(String iWeechUserId) {
        this.iWeechUserId = iWeechUserId;
    }
}
