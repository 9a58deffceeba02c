// Stand-in for com.epson.epos2.ConnectionListener of the Epson ePOS2 SDK for Android (vendor jar,
// not served by any registry).
package com.epson.epos2;

public interface ConnectionListener {
    void onConnection(Object deviceObj, int eventType);
}
