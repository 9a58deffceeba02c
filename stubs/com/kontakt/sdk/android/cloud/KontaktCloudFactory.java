// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
// The stand-in has no Kontakt cloud behind it: config queries are answered from
// KontaktCloud.Simulation.pendingConfigIds (empty by default, i.e. no configuration pending),
// on a background thread like the SDK's asynchronous calls.
package com.kontakt.sdk.android.cloud;

public final class KontaktCloudFactory {
    private KontaktCloudFactory() {
    }

    public static KontaktCloud create() {
        return new KontaktCloud();
    }
}
