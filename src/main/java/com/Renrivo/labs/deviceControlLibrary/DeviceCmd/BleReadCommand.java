package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

/**
 * Base of the module commands that travel over one characteristic: what was read or notified, and
 * what is written. Each module's subclass holds the characteristic and the bytes.
 */
public abstract class BleReadCommand {
}
