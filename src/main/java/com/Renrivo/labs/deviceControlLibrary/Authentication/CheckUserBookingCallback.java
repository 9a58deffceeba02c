package com.renrivo.labs.deviceControlLibrary.Authentication;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;

public interface CheckUserBookingCallback {
    void onAuthenticated(boolean isBlackList, DeviceKey deviceKey, boolean keyCreated, boolean keyUpdated);

    void onError(DeviceException deviceException);
}
