/*
 * Enumerates the supported module kinds, each tied to a fixed integer. That integer is its Gson
 * name through @SerializedName, the key that parse looks up, and part of the label that the
 * serializer writes.
 */
package com.renrivo.labs.deviceControlLibrary;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;

import java.lang.reflect.Type;

public enum ModuleType {
    @SerializedName("0")
    ZimoScooter(0),
    @SerializedName("1")
    PsLock(1),
    @SerializedName("2")
    IWeech(2),
    @SerializedName("3")
    Nbrato(3),
    @SerializedName("4")
    Omni(4),
    @SerializedName("5")
    IBeacon(5),
    @SerializedName("6")
    MokoPlug(6),
    @SerializedName("7")
    ViansLock(7),
    @SerializedName("8")
    VanMoof(8),
    @SerializedName("9")
    ExtremeLineHeater(9),
    @SerializedName("10")
    AllDevices(10),
    @SerializedName("11")
    SwitchBot(11);

    private int numVal;

    ModuleType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Linear scan over all constants; parse(4) returns Omni, while a value with no constant, such
     * as 12, throws DeviceException with PARSE_DATA_ERROR.
     */
    public static ModuleType parse(int val) throws DeviceException {
        for (ModuleType moduleType : ModuleType.values()) {
            if (moduleType.getNumVal() == val) {
                return moduleType;
            }
        }
        throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse ModuleType error, val: " + val);
    }

    public static class ModuleTypeTypeSerializer implements JsonSerializer<ModuleType> {
        @Override
        public JsonElement serialize(ModuleType moduleType, Type type, JsonSerializationContext context) {
            // Writes a readable label of name and number, so PsLock becomes "PsLock (1)", rather
            // than the bare number used by @SerializedName.
            return new JsonPrimitive((moduleType.toString() + " (" + moduleType.numVal + ")"));
        }
    }
}
