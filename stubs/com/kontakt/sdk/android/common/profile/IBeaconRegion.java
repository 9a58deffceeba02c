// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
// The stand-in reports every iBeacon in one region that matches all UUIDs.
package com.kontakt.sdk.android.common.profile;

public class IBeaconRegion {
    public static final IBeaconRegion EVERYWHERE = new IBeaconRegion();
}
