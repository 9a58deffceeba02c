// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
// A beacon not seen for inactivityTimeoutMs is reported lost; checked every checkPeriodMs.
package com.kontakt.sdk.android.ble.configuration;

public class ActivityCheckConfiguration {
    public static final ActivityCheckConfiguration DEFAULT = new ActivityCheckConfiguration(10000, 3000);

    public final long inactivityTimeoutMs;
    public final long checkPeriodMs;

    public ActivityCheckConfiguration(long inactivityTimeoutMs, long checkPeriodMs) {
        this.inactivityTimeoutMs = inactivityTimeoutMs;
        this.checkPeriodMs = checkPeriodMs;
    }
}
