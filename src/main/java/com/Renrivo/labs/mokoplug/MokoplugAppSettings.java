package com.renrivo.labs.mokoplug;

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;

/**
 * The plug adds no settings of its own; the type keeps MokoplugModule.getInstance limited to plug
 * settings.
 */
public class MokoplugAppSettings extends DeviceAppSettings {
    public MokoplugAppSettings(int fallbackCommandExecutionTimeout, String validateBookingUrl) {
        super(fallbackCommandExecutionTimeout, validateBookingUrl);
    }
}
