package com.Renrivo.android.chayns.calls.data;

/** One answer of a BLE setup peripheral: the command's result and the optional sections it carried. */
public class BleResult {
    private final int cmdId;
    private int result;
    private BleDevice bleDevice;
    private String wlanMacAddress;
    private BleAccessPoint accessPoint;

    public BleResult(int cmdId) {
        this.cmdId = cmdId;
    }

    public int getCmdId() { return cmdId; }

    public int getResult() { return result; }

    public void setResult(int result) { this.result = result; }

    public BleDevice getBleDevice() { return bleDevice; }

    public void setBleDevice(BleDevice bleDevice) { this.bleDevice = bleDevice; }

    public String getWlanMacAddress() { return wlanMacAddress; }

    public void setWlanMacAddress(String wlanMacAddress) { this.wlanMacAddress = wlanMacAddress; }

    public BleAccessPoint getAccessPoint() { return accessPoint; }

    public void setAccessPoint(BleAccessPoint accessPoint) { this.accessPoint = accessPoint; }
}
