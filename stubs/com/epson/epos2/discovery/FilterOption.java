// Stand-in for com.epson.epos2.discovery.FilterOption of the Epson ePOS2 SDK for Android (vendor
// jar, not served by any registry). Port types: 0 all, 1 TCP, 2 Bluetooth, 3 USB; device type 0 all.
package com.epson.epos2.discovery;

public class FilterOption {
    int portType = 0;
    int deviceModel = 0;
    int deviceType = 0;

    public void setPortType(int portType) { this.portType = portType; }
    public void setDeviceModel(int deviceModel) { this.deviceModel = deviceModel; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
}
