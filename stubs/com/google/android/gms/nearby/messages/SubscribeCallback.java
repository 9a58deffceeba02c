// Stand-in for Google Play services Nearby Messages (com.google.android.gms:play-services-nearby, not
// served by any registry; Google has retired the Messages API).
package com.google.android.gms.nearby.messages;

public abstract class SubscribeCallback {
    /** The subscription ended without being unsubscribed (not raised by the stand-in). */
    public void onExpired() {
    }
}
