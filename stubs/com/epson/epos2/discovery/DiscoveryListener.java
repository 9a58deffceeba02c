// Stand-in for com.epson.epos2.discovery.DiscoveryListener of the Epson ePOS2 SDK for Android
// (vendor jar, not served by any registry).
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
