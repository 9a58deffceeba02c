// Stand-in for com.epson.epos2.Epos2Exception of the Epson ePOS2 SDK for Android (vendor jar, not
// served by any registry). Only the members the app calls.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public static final int ERR_PARAM = 1;
    public static final int ERR_CONNECT = 2;
    public static final int ERR_TIMEOUT = 3;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_PROCESSING = 6;
    public static final int ERR_NOT_FOUND = 7;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2Exception, errorStatus " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
