/*
 * Keeps the last known state of a smart plug and refreshes it from two sources: advertising
 * packets passed to updateByScanRecord, and command responses passed to update. update tries the
 * read-response, set-value-response and notification handlers in that order, and stops at the
 * first one that recognizes the command and stores a value. Fields stay null until some packet
 * supplies them, so null means the value is not known yet. expectedDataWasSet,
 * expectedReadDataReceived and allValuesAreSet then compare this stored state with what an action
 * asked for, so a caller can tell whether the device did what was requested.
 */
package com.renrivo.labs.mokoplug.MokoPlugState;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.mokoplug.MokoPlugCmd.Enum.MokoplugActionType;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoPlugCmdDefinition;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoPlugReadCommand;
import com.renrivo.labs.mokoplug.MokoplugUtil;

public class MokoplugData extends DeviceData {
    private static final String TAG = BaseUtil.createTag(MokoplugData.class);

    /**
     * Every field is a boxed type so that null can mark a value no packet has reported yet; the
     * comparison methods below depend on that distinction.
     */
    private Boolean switchState;
    private String broadcastName;
    /**
     * Voltage, current and power are written both by advertising packets and by read or notify
     * responses, and whichever arrived last wins.
     */
    private Double voltage;
    private Double current;
    private Double power;
    private Boolean loadState;
    private Boolean overloadState;
    private Integer overloadProtectionValue;
    private Boolean switchStatusAfterCountdown;
    private Boolean countdownActivated;
    private Integer countdownValueSet;
    private Integer countdownRemainingTimeS;
    /**
     * Milliseconds, derived as 100 times the raw response byte.
     */
    private Integer broadcastIntervalMs;
    private Byte powerOnSwitchState;
    /**
     * Raw four-byte counter divided by 3200 and rounded to three decimals.
     */
    private Double totalEnergyConsumption;
    private String firmwareVersion;
    private Byte storageInterval;
    private Byte storagePowerChangeValue;
    private Integer electricConstant;

    @Override
    public void updateByScanRecord(byte[] scanRecordBytes, ScanRecord scanRecord, String macAddress) {
        // A null record leaves every stored field unchanged.
        if(scanRecord == null) {
            // todo: log error
            return;
        }
        // When parsing yields nothing, the method returns and all stored state is kept.
        MokoPlugAdvertisingData advertisingData = MokoplugUtil.parseDeviceInfo(scanRecord);
        if(advertisingData == null) {
            return;
        }

        voltage = MokoplugUtil.roundThreeDecimals(MokoplugUtil.toDouble(advertisingData.getElectricityV()));
        current = MokoplugUtil.roundThreeDecimals(MokoplugUtil.toDouble(advertisingData.getElectricityC()));
        power = MokoplugUtil.roundThreeDecimals(MokoplugUtil.toDouble(advertisingData.getElectricityP()));
        // Only a raw 1 counts as true; 0 or any other value stores false. The response handlers
        // differ: they ignore values other than 0 and 1.
        overloadState = advertisingData.getOverloadState() == 1;
        switchState = advertisingData.getOnoff() == 1;
    }

    @Override
    public boolean update(final BleReadCommand reading) throws DeviceException {
        // Any other BleReadCommand subtype makes this cast throw ClassCastException.
        final MokoPlugReadCommand readCommand = (MokoPlugReadCommand)reading;
        final byte[] responseData = readCommand.getByteData();
        // This check is what lets the handlers below read responseData[0] without their own length
        // test.
        if(responseData.length <= 0)
        {
            // todo: log error
            return false;
        }

        boolean updated;

        // The assignments inside the conditions record which handler succeeded. Order matters,
        // because a command that an earlier handler accepts never reaches a later one.
        if((updated = updateByReadResponse(readCommand, responseData)))
        {
        }
        else if((updated = updateBySetValueResponse(readCommand, responseData)))
        {
        }
        else if((updated = updateByNotifyResponse(readCommand, responseData)))
        {
        }
        else {
            // todo: log error
        }
        // False means no handler recognized the command or its payload was rejected, and no field
        // changed.
        return updated;
    }

    private boolean updateByReadResponse(final MokoPlugReadCommand readCmd, final byte[] responseData) {
        if(MokoPlugCmdDefinition.getBroadcastName.matches(readCmd)) {
            // The whole payload is decoded with the platform default charset.
            broadcastName = new String(responseData);
            return true;
        }
        else if(MokoPlugCmdDefinition.getBroadcastInterval.matches(readCmd)) {
            // For example, a raw byte of 5 gives 500 ms.
            broadcastIntervalMs = 100 * responseData[0];
            return true;
        }
        else if(MokoPlugCmdDefinition.getState.matches(readCmd)) {
            // Values other than 0 and 1 fall through to return false and keep the previous switch
            // state.
            if (responseData[0] == 0) {
                switchState = false;
                return true;
            } else if (responseData[0] == 1) {
                switchState = true;
                return true;
            } else {
                // todo: log...
            }
        }
        else if(MokoPlugCmdDefinition.getDevicePowerOnStatus.matches(readCmd)) {
            // Stored as the raw byte, with no interpretation.
            powerOnSwitchState = responseData[0];
            return true;
        }
        else if(MokoPlugCmdDefinition.getLoadStatus.matches(readCmd)) {
            if (responseData[0] == 0) {
                loadState = false;
                return true;
            } else if (responseData[0] == 1) {
                loadState = true;
                return true;
            } else {
                // todo: log...
            }
        }
        else if(MokoPlugCmdDefinition.getCurrentConsumption.matches(readCmd)) {
            // Needs at least seven bytes: two for voltage, three for current and two for power.
            // Voltage and power are scaled by 0.1 and current by 1/1000, so a raw voltage of 2305
            // becomes 230.5 and a raw current of 1500 becomes 1.5.
            if(responseData.length > 6) {
                voltage = MokoplugUtil.roundThreeDecimals(0.1 * BaseUtil.getUInt(responseData[1],responseData[0]));
                current = MokoplugUtil.roundThreeDecimals((double)BaseUtil.getUInt(responseData[4],responseData[3],responseData[2])/1000);
                power = MokoplugUtil.roundThreeDecimals(0.1 * BaseUtil.getUInt(responseData[6],responseData[5]));
                return true;
            }
            // todo: log...
        }
        else if(MokoPlugCmdDefinition.getTotalConsumption.matches(readCmd)) {
            if(responseData.length > 3) {
                // Needs four bytes. For example, a raw count of 6400 divided by 3200 gives 2.0.
                totalEnergyConsumption = MokoplugUtil.roundThreeDecimals((double)BaseUtil.getUInt(responseData[3],responseData[2],responseData[1],responseData[0])/3200);
                return true;
            }
            // todo: log...
        }
        else if(MokoPlugCmdDefinition.getCountdownInformation.matches(readCmd)) {
            // Needs nine bytes: a flag byte, then a four-byte set value, then a four-byte
            // remaining time.
            if(responseData.length > 8) {
                countdownActivated = responseData[0] == 1;
                countdownValueSet = BaseUtil.getUInt(responseData[4],responseData[3],responseData[2],responseData[1]);
                countdownRemainingTimeS = BaseUtil.getUInt(responseData[8],responseData[7],responseData[6],responseData[5]);
                return true;
            }
            // todo: log...
        }
        else if(MokoPlugCmdDefinition.getOverloadInformation.matches(readCmd)) {
            if(responseData.length > 2) {
                // Needs three bytes: the overload flag, then a two-byte protection value.
                overloadState = responseData[0] == 1;
                overloadProtectionValue = BaseUtil.getUInt(responseData[2],responseData[1]);
                return true;
            }
            // todo: log...
        }
        else if(MokoPlugCmdDefinition.getFirmwareVersion.matches(readCmd)) {
            firmwareVersion = new String(responseData);
            return true;
        }
        else if(MokoPlugCmdDefinition.getTotalEnergyConsumptionParameter.matches(readCmd)) {
            if(responseData.length > 1) {
                // Needs two bytes, and both are stored raw.
                storageInterval = responseData[0];
                storagePowerChangeValue = responseData[1];
                return true;
            }
            // todo: log...
        }
        else if(MokoPlugCmdDefinition.getElectricConstant.matches(readCmd)) {
            if(responseData.length > 1) {
                // Needs two bytes, combined into one unsigned value.
                electricConstant = BaseUtil.getUInt(responseData[1],responseData[0]);
                return true;
            }
            // todo: log...
        }
        // Also reached when a command matched but carried an unexpected flag value or too short a
        // payload.
        return false;
    }

    /**
     * Every branch returns false, so set-value responses never change stored state and update goes
     * on to the notification handlers.
     */
    private boolean updateBySetValueResponse(final MokoPlugReadCommand readCmd, final byte[] responseData) {
        if(MokoPlugCmdDefinition.setBroadcastInterval.matches(readCmd)) {
            return false;
        }
        else if(MokoPlugCmdDefinition.setState.matches(readCmd)) {
            return false;
        }
        return false;
    }

    private boolean updateByNotifyResponse(final MokoPlugReadCommand readCmd, final byte[] responseData) {
        // Uses the same 0/1 rule as the getState read response.
        if(MokoPlugCmdDefinition.notifyOnOffStatus.matches(readCmd)) {
            if (responseData[0] == 0) {
                switchState = false;
                return true;
            } else if (responseData[0] == 1) {
                switchState = true;
                return true;
            } else {
                // todo: log...
            }
        }
        else if(MokoPlugCmdDefinition.notifyLoadDetection.matches(readCmd)) {
            // Uses the same 0/1 rule as the getLoadStatus read response.
            if (responseData[0] == 0) {
                loadState = false;
                return true;
            } else if (responseData[0] == 1) {
                loadState = true;
                return true;
            } else {
                // todo: log...
            }
        }
        else if(MokoPlugCmdDefinition.notifyOverloadProtection.matches(readCmd)) {
            // A two-byte payload, with the bytes passed to getUInt in reverse index order as in
            // the read handlers.
            if(responseData.length >= 2) {
                overloadProtectionValue = BaseUtil.getUInt(responseData[1],responseData[0]);
                return true;
            }
            // todo: log...
        }
        else if(MokoPlugCmdDefinition.notifyCountdown.matches(readCmd)) {
            if(responseData.length >= 9) {
                // Byte 0 of this notification goes to switchStatusAfterCountdown, whereas the
                // countdown read response stores byte 0 in countdownActivated. The two four-byte
                // values land in the same fields in both cases.
                switchStatusAfterCountdown = responseData[0] == 1;
                countdownValueSet = BaseUtil.getUInt(responseData[4],responseData[3],responseData[2],responseData[1]);
                countdownRemainingTimeS = BaseUtil.getUInt(responseData[8],responseData[7],responseData[6],responseData[5]);
                return true;
            }
            // todo: log...
        }
        else if(MokoPlugCmdDefinition.notifyActiveCurrentAndVoltagePower.matches(readCmd)) {
            // Same layout and scaling as the getCurrentConsumption read response.
            if(responseData.length >= 7) {
                voltage = MokoplugUtil.roundThreeDecimals(0.1 * BaseUtil.getUInt(responseData[1],responseData[0]));
                current = MokoplugUtil.roundThreeDecimals((double)BaseUtil.getUInt(responseData[4],responseData[3],responseData[2])/1000);
                power = MokoplugUtil.roundThreeDecimals(0.1 * BaseUtil.getUInt(responseData[6],responseData[5]));
                return true;
            }
            // todo: log...
        }
        else if(MokoPlugCmdDefinition.notifyCurrentEnergyConsumption.matches(readCmd)) {
            // todo: log error
        }
        // Energy-consumption notifications are matched but store nothing, so they end here with
        // false.
        return false;
    }

    /**
     * Read actions always count as done here; whether their data arrived is checked by
     * expectedReadDataReceived.
     */
    public boolean expectedDataWasSet(final DeviceAction action, final MokoplugActionType actionType) {
        if(actionType.isReadAction(action)) {
            return true;
        }
        // Only id 100 is checked. Every other id leaves the switch and returns false.
        int actionId = actionType.getNumVal();
        switch(actionId)
        {
            // switch the plug on or off
            case 100: {
                // A value of 1 requests on and 0 requests off. For example, value 0 with
                // switchState false returns true. A null value, an unknown switch state or any
                // other value falls through to false.
                Integer value = action.getValue();
                if(value != null && this.switchState != null)
                {
                    if(value == 1) {
                        return this.switchState;
                    }
                    else if(value == 0) {
                        return !this.switchState;
                    }
                }
            }
        }
        return false;
    }

    public boolean expectedReadDataReceived(final DeviceAction action, final MokoplugActionType actionType) {
        // Only read actions that carry expected data are verified.
        if (actionType.isReadAction(action) && action.getExpectedData() != null) {
            // The expected data is cast to MokoplugData, so it must be of that type.
            return allValuesAreSet((MokoplugData) action.getExpectedData());
        }
        // Non-read actions, and read actions without expected data, pass without any check.
        return true;
    }

    public boolean allValuesAreSet(final MokoplugData expectedData) {
        // Only fields that are non-null in expectedData are checked. The interval is compared
        // after integer division by 100, so 550 and 500 both become 5 and count as equal.
        if (expectedData.broadcastIntervalMs != null && (broadcastIntervalMs == null || !MokoplugUtil.valueIsSet(broadcastIntervalMs / 100, expectedData.broadcastIntervalMs / 100))) {
            // todo: log mismatch data !!!
            return false;
        }
        // Unlike the interval check, a null stored value is passed straight to valueIsSet here and
        // in the checks below.
        if (expectedData.broadcastName != null && !MokoplugUtil.valueIsSet(broadcastName, expectedData.broadcastName)) {
            // todo: log mismatch data !!!
            return false;
        }
        if (expectedData.powerOnSwitchState != null && !MokoplugUtil.valueIsSet(powerOnSwitchState, expectedData.powerOnSwitchState)) {
            //todo: log mismatch data !!!
            return false;
        }
        if (expectedData.overloadProtectionValue != null && !MokoplugUtil.valueIsSet(overloadProtectionValue, expectedData.overloadProtectionValue)) {
            // todo: log mismatch data !!!
            return false;
        }
        if (expectedData.totalEnergyConsumption != null && !MokoplugUtil.valueIsSet(totalEnergyConsumption, expectedData.totalEnergyConsumption)) {
            // todo: log mismatch data !!!
            return false;
        }
        if (expectedData.countdownValueSet != null && !MokoplugUtil.valueIsSet(countdownValueSet, expectedData.countdownValueSet)) {
            // todo: log mismatch data !!!
            return false;
        }

        // Fields such as voltage, switch state and firmware version are not compared, so a
        // mismatch in them still returns true.
        return true;
    }

    /***** get/set *****/
    public Boolean getSwitchState() {
        return switchState;
    }

    /**
     * Setters store values without range checks, and passing null marks the value as unknown
     * again.
     */
    public void setSwitchState(Boolean switchState) {
        this.switchState = switchState;
    }

    public String getBroadcastName() {
        return broadcastName;
    }

    public void setBroadcastName(String broadcastName) {
        this.broadcastName = broadcastName;
    }

    public Double getVoltage() {
        return voltage;
    }

    public void setVoltage(Double voltage) {
        this.voltage = voltage;
    }

    public Double getCurrent() {
        return current;
    }

    public void setCurrent(Double current) {
        this.current = current;
    }

    public Double getPower() {
        return power;
    }

    public void setPower(Double power) {
        this.power = power;
    }

    public Boolean getLoadState() {
        return loadState;
    }

    public void setLoadState(Boolean loadState) {
        this.loadState = loadState;
    }

    public Boolean getOverloadState() {
        return overloadState;
    }

    public void setOverloadState(Boolean overloadState) {
        this.overloadState = overloadState;
    }

    public Integer getOverloadProtectionValue() {
        return overloadProtectionValue;
    }

    public void setOverloadProtectionValue(Integer overloadProtectionValue) {
        this.overloadProtectionValue = overloadProtectionValue;
    }

    public Boolean getSwitchStatusAfterCountdown() {
        return switchStatusAfterCountdown;
    }

    public void setSwitchStatusAfterCountdown(Boolean switchStatusAfterCountdown) {
        this.switchStatusAfterCountdown = switchStatusAfterCountdown;
    }

    public Boolean getCountdownActivated() {
        return countdownActivated;
    }

    public void setCountdownActivated(Boolean countdownActivated) {
        this.countdownActivated = countdownActivated;
    }

    public Integer getCountdownValueSet() {
        return countdownValueSet;
    }

    public void setCountdownValueSet(Integer countdownValueSet) {
        this.countdownValueSet = countdownValueSet;
    }

    public Integer getCountdownRemainingTimeS() {
        return countdownRemainingTimeS;
    }

    public void setCountdownRemainingTimeS(Integer countdownRemainingTimeS) {
        this.countdownRemainingTimeS = countdownRemainingTimeS;
    }

    public Integer getBroadcastIntervalMs() {
        return broadcastIntervalMs;
    }

    /**
     * allValuesAreSet compares this value only to 100 ms granularity.
     */
    public void setBroadcastIntervalMs(Integer broadcastIntervalMs) {
        this.broadcastIntervalMs = broadcastIntervalMs;
    }

    public Byte getPowerOnSwitchState() {
        return powerOnSwitchState;
    }

    /**
     * Holds the raw byte from the getDevicePowerOnStatus response.
     */
    public void setPowerOnSwitchState(Byte powerOnSwitchState) {
        this.powerOnSwitchState = powerOnSwitchState;
    }

    public Double getTotalEnergyConsumption() {
        return totalEnergyConsumption;
    }

    public void setTotalEnergyConsumption(Double totalEnergyConsumption) {
        this.totalEnergyConsumption = totalEnergyConsumption;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Byte getStorageInterval() {
        return storageInterval;
    }

    public void setStorageInterval(Byte storageInterval) {
        this.storageInterval = storageInterval;
    }

    public Byte getStoragePowerChangeValue() {
        return storagePowerChangeValue;
    }

    public void setStoragePowerChangeValue(Byte storagePowerChangeValue) {
        this.storagePowerChangeValue = storagePowerChangeValue;
    }

    public Integer getElectricConstant() {
        return electricConstant;
    }

    /**
     * Holds the two-byte value from the getElectricConstant response, or null until one arrives.
     */
    public void setElectricConstant(Integer electricConstant) {
        this.electricConstant = electricConstant;
    }
}
