package com.renrivo.labs.deviceControlLibrary.DeviceBle;

public interface DisconnectCallback {
    void onDisconnected();
}
