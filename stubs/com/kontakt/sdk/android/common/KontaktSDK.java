// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
// Keeps the API key; the stand-in needs no licence check.
package com.kontakt.sdk.android.common;

public final class KontaktSDK {
    private static volatile String apiKey;

    private KontaktSDK() {
    }

    public static KontaktSDK initialize(String key) {
        apiKey = key;
        return new KontaktSDK();
    }

    public static String getApiKey() {
        return apiKey;
    }
}
