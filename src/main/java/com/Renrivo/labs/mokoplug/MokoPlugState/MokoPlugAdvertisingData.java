package com.renrivo.labs.mokoplug.MokoPlugState;

/** The values a plug advertises (see MokoplugUtil.parseDeviceInfo). */
public class MokoPlugAdvertisingData {
    private final int onoff;
    private final int overloadState;
    private final String electricityV;
    private final String electricityC;
    private final String electricityP;

    public MokoPlugAdvertisingData(int onoff, int overloadState, String electricityV, String electricityC, String electricityP) {
        this.onoff = onoff;
        this.overloadState = overloadState;
        this.electricityV = electricityV;
        this.electricityC = electricityC;
        this.electricityP = electricityP;
    }

    public int getOnoff() {
        return onoff;
    }

    public int getOverloadState() {
        return overloadState;
    }

    public String getElectricityV() {
        return electricityV;
    }

    public String getElectricityC() {
        return electricityC;
    }

    public String getElectricityP() {
        return electricityP;
    }
}
