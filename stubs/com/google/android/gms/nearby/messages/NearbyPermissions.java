// Stand-in for Google Play services Nearby Messages (com.google.android.gms:play-services-nearby, not
// served by any registry; Google has retired the Messages API).
package com.google.android.gms.nearby.messages;

public final class NearbyPermissions {
    public static final int BLE = 2;

    private NearbyPermissions() {
    }
}
