// Stand-in for Google Play services Nearby Messages (com.google.android.gms:play-services-nearby, not
// served by any registry; Google has retired the Messages API).
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }

    public void onDistanceChanged(Message message, Distance distance) {
    }

    public void onBleSignalChanged(Message message, BleSignal bleSignal) {
    }
}
