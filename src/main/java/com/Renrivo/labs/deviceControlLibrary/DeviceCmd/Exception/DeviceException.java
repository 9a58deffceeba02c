/*
 * Carries a device command failure as one checked exception: either a BLE error type and info
 * pair, or a ProgressErrorType with an optional custom message, plus an optional wrapped
 * exception. Every constructor sets its fields first and then calls logException, so each instance
 * is written to the log when it is built, before anyone throws or catches it. getMessage returns
 * the text built here rather than Throwable's own message.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorInfo;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

/**
 * Wrapper class to store all possible exception data in one class
 */
public class DeviceException extends Exception{
    private static final String TAG = BaseUtil.createTag(DeviceException.class);

    /**
     * Stays null for the two BLE constructors, which is why logException logs those at error
     * level.
     */
    private ProgressErrorType exceptionType;
    private Exception originalException = null;
    /**
     * Returned by getMessage; it stays null when a ProgressErrorType constructor gets a null type
     * and no message.
     */
    private String message = null;



    public DeviceException(BleErrorType bleErrorType, BleErrorInfo bleErrorInfo){
        super();
        this.message = "bleErrorType: " + bleErrorType.toString() + ", bleErrorInfo: " + bleErrorInfo.toString();
        logException();
    }

    public DeviceException(BleErrorType bleErrorType, BleErrorInfo bleErrorInfo, Exception originalException){
        super();
        this.message = "bleErrorType: " + bleErrorType.toString() + ", bleErrorInfo: " + bleErrorInfo.toString();
        this.originalException = originalException;
        logException();
    }

    public DeviceException(ProgressErrorType exceptionType){
        super();
        this.exceptionType = exceptionType;
        if(exceptionType != null) {
            this.message = "ProgressErrorType: " + exceptionType.toString();
        }
        logException();
    }

    public DeviceException(ProgressErrorType exceptionType, String message) {
        super();
        this.exceptionType = exceptionType;
        this.message = message;
        logException();
    }

    public DeviceException(ProgressErrorType exceptionType, Exception originalException){
        super();
        this.exceptionType = exceptionType;
        this.originalException = originalException;
        if(exceptionType != null) {
            this.message = "ProgressErrorType: " + exceptionType.toString();
        }
        logException();
    }

    public DeviceException(ProgressErrorType exceptionType, String message, Exception originalException){
        super();
        this.exceptionType = exceptionType;
        this.message = message;
        this.originalException = originalException;
        logException();
    }

    /**
     * The level depends only on exceptionType. Both branches pass the wrapped exception, the
     * message and this object serialized by getLogString, so the fields must already be set before
     * this runs.
     */
    private void logException(){
        // ble errors carry no exceptionType: log them at error level
        if(exceptionType == null || exceptionType.doLogError()) {
            LogUtil.Companion.e(TAG, originalException, message, LogUtil.Companion.createLogData(getLogString()));
        }
        else{
            // some exception types need warn level only (not error level)
            LogUtil.Companion.w(TAG, originalException, message, LogUtil.Companion.createLogData(getLogString()));
        }
    }

    public ProgressErrorType getExceptionType() {
        return exceptionType;
    }

    /**
     * Passes the whole exception to BaseUtil.toPrettyJson under a fixed header line, so the log
     * carries every field and not just the message.
     */
    public String getLogString(){
        return "--deviceException--\n" + BaseUtil.toPrettyJson(this);
    }

    public Exception getOriginalException() {
        return originalException;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * Reads Throwable's own detail message; the constructors here call super() with no text, so
     * this is separate from the message field.
     */
    public String getOriginalMessage(){
        return super.getMessage();
    }
}
