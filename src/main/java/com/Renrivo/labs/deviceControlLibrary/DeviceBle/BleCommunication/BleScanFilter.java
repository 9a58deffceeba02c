package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

/**
 * One service a device must have. If the service is in the advertisement, the scan filters on
 * it; otherwise it is checked after service discovery. The notify characteristics of the service
 * are enabled after connecting.
 */
public class BleScanFilter {
    private final ParcelUuid serviceUuid;
    private final boolean serviceUuidInAdvertisementIncluded;
    private final boolean required;
    private final List<ParcelUuid> enableNotifyCharacteristicUuidList;

    private BleScanFilter(Builder builder) {
        this.serviceUuid = builder.serviceUuid;
        this.serviceUuidInAdvertisementIncluded = builder.serviceUuidInAdvertisementIncluded;
        this.required = builder.required;
        this.enableNotifyCharacteristicUuidList = builder.enableNotifyCharacteristicUuidList;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public boolean isServiceUuidInAdvertisementIncluded() {
        return serviceUuidInAdvertisementIncluded;
    }

    public boolean isRequired() {
        return required;
    }

    public List<ParcelUuid> getEnableNotifyCharacteristicUuidList() {
        return enableNotifyCharacteristicUuidList;
    }

    public static class Builder {
        private ParcelUuid serviceUuid;
        private boolean serviceUuidInAdvertisementIncluded = false;
        private boolean required = true;
        private List<ParcelUuid> enableNotifyCharacteristicUuidList = new ArrayList<>();

        public Builder setServiceUuid(ParcelUuid serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public Builder setServiceUuidInAdvertisementIncluded(boolean included) {
            this.serviceUuidInAdvertisementIncluded = included;
            return this;
        }

        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        public Builder setEnableNotifyCharacteristicUuidList(List<ParcelUuid> uuids) {
            this.enableNotifyCharacteristicUuidList = uuids == null ? new ArrayList<>() : uuids;
            return this;
        }

        public BleScanFilter build() {
            return new BleScanFilter(this);
        }
    }
}
