// Stand-in for com.epson.epos2.discovery.FilterOption of the Epson ePOS2 SDK for Android (vendor
// jar, not served by any registry). Port types: 0 all, 1 TCP, 2 Bluetooth, 3 USB; device type 0 all.
package com.epson.epos2.discovery;

public class FilterOption {
    private int portType = 0;
    private int deviceModel = 0;
    private int deviceType = 0;

    public void setPortType(int portType) { this.portType = portType; }
    public void setDeviceModel(int deviceModel) { this.deviceModel = deviceModel; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public int getPortType() { return portType; }
    public int getDeviceModel() { return deviceModel; }
    public int getDeviceType() { return deviceType; }
}
