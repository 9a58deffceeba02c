/*
 * Holds the latest decoded bike state read over BLE. update takes one read command, looks up its
 * command config by characteristic UUID, and hands the payload bytes to one private parser chosen
 * by the config's command id. Each parser overwrites only its own fields, so state builds up
 * across successive reads and any field never read stays null. Getters return whatever the last
 * parse left.
 */
package com.renrivo.labs.iweechlibrary.IWeechState;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleReadCommand;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechCmdConfig;

public class IWeechData extends DeviceData {

    private final static String TAG = BaseUtil.createTag(IWeechData.class);

    /**
     * Primitive, so it reads false until an auth payload arrives; the other state fields are boxed
     * types left null to mean not yet read.
     */
    private boolean bleAuthOk = false;
    private Boolean unlocked = null;
    private Boolean stolen = null;
    private Byte batVal = null;
    private Double motorTemperature = null;
    private Boolean lightsOn = null;
    private Boolean lightModeAuto = null;
    private String bikeSerial = null;
    private String brainVersion = null;
    private String brainDestination = null;
    private String gattServerVersion = null;
    private Integer speed = null;
    private Byte rideMode = null;
    private Double treadlePower = null;
    private Double longitude = null;
    private Double latitude = null;
    private String writeStatus = null;
    private String wlanSsid = null;
    private Boolean updateServerReachableOverWlan = null;
    private Boolean wlanConnected = null;
    private Boolean wlanConfigured = null;
    private String rawWlanStatus = null;

    private String readStatus = null;

    @Override
    public boolean update(BleReadCommand readCmd) throws DeviceException
    {
        // The cast assumes only IWeech read commands reach this method; any other BleReadCommand
        // subclass throws ClassCastException out of update.
        IWeechBleReadCommand iweechBleCommand = (IWeechBleReadCommand)readCmd;
        final byte[] data = iweechBleCommand.getData();
        // Rejecting an empty payload here lets the single-byte parsers below read data[0] without
        // their own bounds check.
        if(data.length == 0)
        {
            LogUtil.Companion.w(TAG, "update iWeech data, data.length == 0");
            return false;
        }

        // A characteristic with no matching config returns false, so the caller sees no state
        // change.
        IWeechCmdConfig iWeechCmdConfig = IWeechCmdConfig.getByCharUuid(iweechBleCommand.getCharacteristicUuid());
        if(iWeechCmdConfig == null)
        {
            LogUtil.Companion.w(TAG, "update iWeech data, unknown read characteristic");
            return false;
        }

        // Returns true whenever a listed command id was dispatched, even if that parser ignored a
        // too-short payload; ids without a case, such as 3 or 4, return false.
        switch (iWeechCmdConfig.getCmdId())
        {
            case 0:
                updateBleAuth(data);
                break;
            case 1:
                updateWriteStatus(data);
                break;
            case 2:
                updateReadStatus(data);
                break;
            case 5:
                updateLockMode(data);
                break;
            case 6:
                updateLightStatus(data);
                break;
            case 7:
                updateMotorTemperature(data);
                break;
            case 8:
                updateBatVal(data);
                break;
            case 9:
                updateSpeed(data);
                break;
            case 10:
                updateRideMode(data);
                break;
            case 11:
                updateTreadlePower(data);
                break;
            case 12:
                updateLatitude(data);
                break;
            case 13:
                updateLongitude(data);
                break;
            case 16:
                updateBikeSerial(data);
                break;
            case 18:
                updateBrainVersion(data);
                break;
            case 19:
                updateGattServerVersion(data);
                break;
            case 23:
                updateBrainDestination(data);
                break;
            case 34:
                updateWifiStatus(data);
                break;
            default:
                return false;
        }

        return true;
    }

    private void updateBleAuth(byte[] data)
    {
        LogUtil.Companion.d(TAG, "updateBleAuth: " + data[0], LogUtil.Companion.createLogData("data: " + BaseUtil.getPrettyString(data)));
        // Only a first byte of exactly 1 counts as authorised; any other value, including 0,
        // clears the flag again.
        this.bleAuthOk = data[0] == 1;
    }

    private void updateLockMode(byte[] data)
    {
        // Both flags come from the same byte, so they are never both true: 2 gives unlocked, 3
        // gives stolen, any other value leaves both false.
        unlocked = data[0] == 2;
        stolen = data[0] == 3;
    }

    private void updateBatVal(byte[] data)
    {
        batVal = data[0];
    }

    private void updateMotorTemperature(byte[] data)
    {
        // Needs at least four bytes, otherwise the previous value is kept. The 32-bit value from
        // getUInt is scaled by 0.01, so a raw 2534 becomes 25.34.
        if(data.length > 3)
            motorTemperature = BaseUtil.getUInt(data[0], data[1], data[2], data[3]) * Math.pow(10,-2);
    }

    private void updateLightStatus(byte[] data)
    {
        // The byte is read as two flags: 1 gives lights on in manual mode, 2 lights off in auto
        // mode, 3 on and auto, and 0 or any other value gives neither.
        lightsOn = (data[0] == 1 || data[0] == 3);
        lightModeAuto = (data[0] == 2 || data[0] == 3);
    }

    private void updateBikeSerial(byte[] data)
    {
        // Decoded with the platform default charset; any padding bytes in the payload end up in
        // the string.
        bikeSerial = new String(data);
    }

    private void updateBrainVersion(byte[] data)
    {
        brainVersion = new String(data);
    }

    private void updateBrainDestination(byte[] data)
    {
        brainDestination = new String(data);
    }

    private void updateGattServerVersion(byte[] data)
    {
        gattServerVersion = new String(data);
    }

    private void updateSpeed(byte[] data)
    {
        // Same four-byte guard as the other numeric parsers, but the value is stored unscaled.
        if(data.length > 3)
            speed = (int)BaseUtil.getUInt(data[0], data[1], data[2], data[3]);
    }

    private void updateRideMode(byte[] data)
    {
        rideMode = data[0];
    }

    private void updateTreadlePower(byte[] data)
    {
        // Scaled by 0.001, so a raw 150000 gives 150.0.
        if(data.length > 3)
            treadlePower = BaseUtil.getUInt(data[0], data[1], data[2], data[3]) * Math.pow(10,-3);
    }

    private void updateLongitude(byte[] data)
    {
        // Scaled by 1e-7, so a raw 134567890 gives 13.456789; latitude below uses the same scale.
        if(data.length > 3)
            longitude = BaseUtil.getUInt(data[0], data[1], data[2], data[3]) * Math.pow(10,-7);
    }

    private void updateLatitude(byte[] data)
    {
        if(data.length > 3)
            latitude = BaseUtil.getUInt(data[0], data[1], data[2], data[3]) * Math.pow(10,-7);
    }

    private void updateWifiStatus(byte[] data)
    {
        // The raw string is kept even if parsing its fields fails below.
        rawWlanStatus = new String(data);
        if(rawWlanStatus.length() > 0)
        {
            // The payload is colon-separated fields: a status number, a reachability flag, then
            // the SSID. For example "1:1:home" sets configured, connected, reachable and SSID
            // "home". An SSID that itself contains a colon is cut at that colon.
            String[] blocks = rawWlanStatus.split(":");
            if(blocks.length > 0)
            {
                try
                {
                    int blockVal = Integer.parseInt(blocks[0]);
                    // A status of 0 or above counts as configured, and only 1 as connected, so -1
                    // gives neither. A non-numeric field is logged and both flags keep their old
                    // values.
                    wlanConfigured = blockVal > -1;
                    wlanConnected = blockVal == 1;
                }
                catch (Exception ex)
                {
                    LogUtil.Companion.w(TAG, ex, "failed to parse block_0 of wifiStatus");
                }
            }

            if(blocks.length > 1)
            {
                try
                {
                    // Only 1 counts as reachable; a parse failure keeps the old value.
                    updateServerReachableOverWlan = Integer.parseInt(blocks[1]) == 1;
                }
                catch (Exception ex)
                {
                    LogUtil.Companion.w(TAG, ex, "failed to parse block_1 of wifiStatus");
                }
            }

            // If a third field is present but empty, the old SSID is kept; with fewer than three
            // fields the SSID is cleared to an empty string.
            if(blocks.length > 2)
            {
                String wlanSsid = blocks[2];
                if(wlanSsid.length() > 0)
                    this.wlanSsid = wlanSsid;
            }
            else
                this.wlanSsid = "";
        }
    }

    private void updateWriteStatus(byte[] data)
    {
        writeStatus = new String(data);
    }

    private void updateReadStatus(byte[] data)
    {
        readStatus = new String(data);
    }

    /*
     *   GETTER / SETTER
     */

    public boolean isBleAuthOk()
    {
        return bleAuthOk;
    }

    public Boolean isUnlocked() {
        return unlocked;
    }

    public Byte getBatVal() {
        return batVal;
    }

    public Double getMotorTemperature() {
        return motorTemperature;
    }

    public Boolean isLightsOn() {
        return lightsOn;
    }

    public String getBikeSerial() {
        return bikeSerial;
    }

    public String getBrainVersion() {
        return brainVersion;
    }

    public String getBrainDestination() {
        return brainDestination;
    }

    public String getGattServerVersion() {
        return gattServerVersion;
    }

    public Integer getSpeed() {
        return speed;
    }

    public Byte getRideMode() {
        return rideMode;
    }

    public Double getTreadlePower() {
        return treadlePower;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getWlanSsid() {
        return wlanSsid;
    }

    public String getWriteStatus() {
        return writeStatus;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public Boolean isLightModeAuto() {
        return lightModeAuto;
    }

    public Boolean getUnlocked() {
        return unlocked;
    }

    public Boolean isStolen() {
        return stolen;
    }

    public Boolean isWlanConnected() {
        return updateServerReachableOverWlan;
    }

    public Boolean isWlanConfigured() {
        return wlanConfigured;
    }

    public String getRawWlanStatus() {
        return rawWlanStatus;
    }

    public Boolean getWlanConnected() {
        return wlanConnected;
    }
}
