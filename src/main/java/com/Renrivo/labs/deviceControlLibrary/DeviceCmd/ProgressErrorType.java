/*
 * Enumerates status codes, each tied to a fixed number: 0-99 are warnings, 100-199 are errors and
 * 200 is OK. isWarning and isError read only that number. Gson writes and reads each constant as
 * its number string through @SerializedName, while ProgressErrorTypeSerializer, where registered,
 * writes the name together with the number. parse translates BLE layer error types into these
 * codes.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType;

import java.lang.reflect.Type;

public enum ProgressErrorType{

    @SerializedName("0") BLE_NOT_SUPPORTED(0),
    @SerializedName("1") BLUETOOTH_OFF(1),
    @SerializedName("2") DEVICE_NOT_FOUND(2),
    @SerializedName("3") BLE_CONNECT_TIMEOUT(3),
    @SerializedName("4") PERMISSION_NOT_GRANTED(4),
    @SerializedName("5") UNAUTHORIZED(5),
    @SerializedName("6") COMMAND_QUEUE_TOO_BIG(6),
    @SerializedName("7") ACTION_NOT_SUPPORTED(7),
    @SerializedName("8") INVALID_UNLOCK_KEY(8),
    @SerializedName("9") FORBIDDEN_TO_MANY_WRONG_TRIES(9),
    @SerializedName("10") INVALID_ADMIN_KEY(10),
    @SerializedName("11") BLE_RESPONSE_NOT_EXPECTED(11),
    @SerializedName("12") AUTH_PW_MISSING(12),
    @SerializedName("13") INVALID_AUTH_PW_LENGTH(13),
    @SerializedName("14") INVALID_PASSWORD(14),
    @SerializedName("15") INVALID_BT_NAME(15),
    @SerializedName("16") PAIRING_BUTTON_NOT_PRESSED(16),
    @SerializedName("17") NO_ADMIN_RESPONSE(17),
    @SerializedName("18") FINGERPRINT_PART_MISSING(18),
    @SerializedName("19") ACTION_NOT_SUPPORTED_FOR_DEVICE(19),

    /**
     * Codes 0 to 20 all fall in the range that isWarning accepts.
     */
    @SerializedName("20") DEVICE_BUSY(20),

    @SerializedName("100") INVALID_PARAMETER(100),
    @SerializedName("101") BLE_SCAN_ERROR(101),
    @SerializedName("102") BLE_CONNECT_ERROR(102),
    @SerializedName("103") BLE_SEND_DATA_ERROR(103),
    @SerializedName("104") BLE_READ_DATA_ERROR(104),
    @SerializedName("105") BLE_ERROR(105),
    @SerializedName("106") UNHANDLED_EXCEPTION(106),
    @SerializedName("107") COMMAND_EXECUTION_TIMEOUT(107),
    @SerializedName("108") AUTHENTICATE_ERROR(108),
    @SerializedName("109") CREATE_KEY_ERROR(109),
    @SerializedName("110") DELETE_KEY_ERROR(110),
    @SerializedName("111") PARSE_DATA_ERROR(111),
    @SerializedName("112") CONNECTION_NOT_READY_YET(112),
    @SerializedName("113") ENCRYPT_ERROR(113),
    @SerializedName("114") DECRYPT_ERROR(114),
    @SerializedName("115") REQUIRED_ACTION_MISSING(115),
    @SerializedName("116") BLE_AUTH_FAILED(116),
    @SerializedName("117") BLE_EXECUTE_ACTION_FAILED(117),
    @SerializedName("118") BLE_RESPONSE_NOT_RECEIVED(118),
    @SerializedName("119") ANDROID_VERSION_NOT_SUPPORTED(119),
    @SerializedName("120") EXPECTED_RESPONSE_COULD_NOT_BE_SET(120),
    @SerializedName("121") INVALID_LOCK_TYPE(121),
    @SerializedName("122") INVALID_DATA_RECEIVED(122),
    @SerializedName("123") BLE_START_SCAN_FAILED(123),
    @SerializedName("124") DEVICE_UNABLE_TO_RESPOND(124),
    @SerializedName("125") DEVICE_UNREACHABLE(125),
    @SerializedName("126") DEVICE_IS_ENCRYPTED_ERROR(126),
    @SerializedName("127") DEVICE_IS_UNENCRYPTED_ERROR(127),


    /**
     * 200 lies outside both ranges, so OK is neither a warning nor an error.
     */
    @SerializedName("200") OK(200);



    private int numVal;

    ProgressErrorType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static ProgressErrorType parse(BleErrorType bleErrorType){
        // A null bleErrorType throws NullPointerException from the switch; scan timeouts become
        // DEVICE_NOT_FOUND, and any unlisted constant falls back to UNHANDLED_EXCEPTION.
        switch (bleErrorType){
            case BLE_NOT_SUPPORTED: return ProgressErrorType.BLE_NOT_SUPPORTED;
            case BLUETOOTH_OFF: return ProgressErrorType.BLUETOOTH_OFF;
            case BLE_SCAN_TIMEOUT: return ProgressErrorType.DEVICE_NOT_FOUND;
            case BLE_CONNECT_TIMEOUT: return ProgressErrorType.BLE_CONNECT_TIMEOUT;
            case PERMISSION_NOT_GRANTED: return ProgressErrorType.PERMISSION_NOT_GRANTED;
            case BLE_ERROR: return ProgressErrorType.BLE_ERROR;
            case BLE_START_SCAN_FAILED: return ProgressErrorType.BLE_START_SCAN_FAILED;
            case UNHANDLED_EXCEPTION: return ProgressErrorType.UNHANDLED_EXCEPTION;
            case BLE_SCAN_ERROR: return ProgressErrorType.BLE_SCAN_ERROR;
            case BLE_CONNECT_ERROR: return ProgressErrorType.BLE_CONNECT_ERROR;
            case BLE_SEND_DATA_ERROR: return ProgressErrorType.BLE_SEND_DATA_ERROR;
            case BLE_READ_DATA_ERROR: return ProgressErrorType.BLE_READ_DATA_ERROR;
            default: return ProgressErrorType.UNHANDLED_EXCEPTION;
        }
    }

    public static class ProgressErrorTypeSerializer implements JsonSerializer<ProgressErrorType> {
        @Override
        public JsonElement serialize(ProgressErrorType src, Type typeOfSrc, JsonSerializationContext context) {
            // Produces strings like "BLE_CONNECT_TIMEOUT (3)"; toString gives the constant name
            // because the enum does not override it.
            return new JsonPrimitive(src.toString() + " (" + src.numVal + ")");
        }
    }

    public boolean isWarning(){
        // A range check on numVal only, so a new constant's category follows from its number.
        return numVal >= 0 && numVal <= 99;
    }
    public boolean isError(){
        return numVal >= 100 && numVal <= 199;
    }

    public boolean doLogError(){
        // True for every error-range code except BLE_RESPONSE_NOT_RECEIVED (118) and
        // COMMAND_EXECUTION_TIMEOUT (107); those two, all warnings and OK return false.
        return isError() &&
            !this.equals(BLE_RESPONSE_NOT_RECEIVED) &&
            !this.equals(COMMAND_EXECUTION_TIMEOUT);
    }
}
