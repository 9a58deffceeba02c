/*
 * Writes developer logs to Android logcat behind one static switch that starts off and is set by
 * enable(). Every level method returns at once while the switch is off. Otherwise it prefixes the
 * module tag with a fixed string to form the logcat tag. Variants taking LogData append its first
 * value to the message through getMessage. Variants taking an exception pass it to logcat only
 * when it is not null.
 */
package com.renrivo.labs.deviceControlLibrary.Util;

import android.util.Log;

import com.renrivo.loggerInterface.LogData;

/**
 * This class shows general dev logs which shouldn't appear in log files
 */
public class LogcatUtil {
    /**
     * Shared by all callers and threads; nothing is logged until enable(true) is called.
     */
    private static boolean enabled = false;
    private static final String TAG = "DevLogs: ";

    public static void enable(boolean enable){
        enabled = enable;
    }

    /**
     * For example, moduleTag "Scan" gives the logcat tag "DevLogs: Scan".
     */
    private static String getLogSection(String moduleTag){
        return TAG + moduleTag;
    }

    public static void v(String moduleTag, String message){
        if(!enabled){
            return;
        }
        Log.v(getLogSection(moduleTag), message);
    }

    public static void v(String moduleTag, String message, LogData logData){
        if(!enabled){
            return;
        }
        Log.v(getLogSection(moduleTag), getMessage(message, logData));
    }

    public static void d(String moduleTag, String message){
        if(!enabled){
            return;
        }
        Log.d(getLogSection(moduleTag), message);
    }

    public static void d(String moduleTag, String message, LogData logData){
        if(!enabled){
            return;
        }
        Log.d(getLogSection(moduleTag), getMessage(message, logData));
    }

    public static void i(String moduleTag, String message){
        if(!enabled){
            return;
        }
        Log.i(getLogSection(moduleTag), message);
    }

    public static void i(String moduleTag, String message, LogData logData){
        if(!enabled){
            return;
        }
        Log.i(getLogSection(moduleTag), getMessage(message, logData));
    }

    public static void w(String moduleTag, String message){
        if(!enabled){
            return;
        }
        Log.w(getLogSection(moduleTag), message);
    }

    public static void w(String moduleTag, String message, LogData logData){
        if(!enabled){
            return;
        }
        Log.w(getLogSection(moduleTag), getMessage(message, logData));
    }

    /**
     * A null exception falls back to the two-argument logcat call, so callers may pass null
     * freely.
     */
    public static void w(String moduleTag, Exception e, String message){
        if(!enabled){
            return;
        }
        if(e != null) {
            Log.w(getLogSection(moduleTag), message, e);
        }
        else{
            Log.w(getLogSection(moduleTag), message);
        }
    }

    public static void e(String moduleTag, String message){
        if(!enabled){
            return;
        }
        Log.e(getLogSection(moduleTag), message);
    }

    public static void e(String moduleTag, Exception e, String message){
        if(!enabled){
            return;
        }
        if(e != null) {
            Log.e(getLogSection(moduleTag), message, e);
        }
        else{
            Log.e(getLogSection(moduleTag), message);
        }
    }


    /**
     * Only the first entry of logData.getValues() is appended: for message "scan" and a first
     * value of 5 the result is "scan, 5". Integer, Double and Float are turned into text, and
     * anything else is cast to String. Any other type throws inside the try, which prints the
     * stack trace and returns the message unchanged.
     */
    private static String getMessage(String message, LogData logData){
        if(logData == null){
            return message;
        }

        try {
            String valStr = null;

            Object[] logValues = logData.getValues().toArray();
            if (logValues.length > 0) {
                if (logValues[0] instanceof Integer) {
                    valStr = (Integer) logValues[0] + "";
                } else if (logValues[0] instanceof Double) {
                    valStr = (Double) logValues[0] + "";
                } else if (logValues[0] instanceof Float) {
                    valStr = ((Float) logValues[0]) + "";
                } else {
                    valStr = (String) logValues[0];
                }
            }
            // Covers both an empty value list and a first value that is null: the message comes
            // back as it was.
            if (valStr == null) {
                return message;
            }

            message += ", " + valStr;
        }catch (Exception e){
            e.printStackTrace();
        }

        return message;
    }
}
