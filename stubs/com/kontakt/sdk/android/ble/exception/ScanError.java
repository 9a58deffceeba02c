// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
package com.kontakt.sdk.android.ble.exception;

public class ScanError {
    private final String message;

    public ScanError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
