// Stand-in for com.epson.easyselect.EasySelectInfo of the Epson EasySelect library (part of the
// ePOS2 SDK download, not served by any registry). deviceType: 0 TCP, 1 Bluetooth.
package com.epson.easyselect;

public class EasySelectInfo {
    public String printerName;
    public int deviceType;
    public String macAddress;

    public EasySelectInfo(String printerName, int deviceType, String macAddress) {
        this.printerName = printerName;
        this.deviceType = deviceType;
        this.macAddress = macAddress;
    }

    @Override
    public String toString() {
        return "EasySelectInfo{" + printerName + ", " + deviceType + ", " + macAddress + "}";
    }
}
