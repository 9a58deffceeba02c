// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
package com.kontakt.sdk.android.common.profile;

import java.util.UUID;

public interface IBeaconDevice {
    UUID getProximityUUID();

    /** Kontakt's short id of the beacon, or null for beacons of other makers. */
    String getUniqueId();

    String getAddress();

    int getMajor();

    int getMinor();

    int getRssi();

    int getTxPower();

    /** Battery in percent, or -1 when the advertisement does not carry it. */
    int getBatteryPower();
}
