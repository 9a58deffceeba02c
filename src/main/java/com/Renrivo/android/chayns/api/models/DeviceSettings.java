package com.Renrivo.android.chayns.api.models;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The app settings the server sends for this site and device. SettingsManager keeps them and
 * hands out the single values.
 */
public class DeviceSettings {
    private boolean forceLogin;
    private String loginDialogUrl;
    private String streamUrl;
    private boolean resourceCaching;
    private String themeColor;
    /**
     * Index into ColorManager.MODE: 0 light, 1 dark, 2 pure.
     */
    private int colorMode;
    private Imprint imprint;
    private LocationSettings locationSettings;
    private ArrayList<PushType> pushTypes;
    /**
     * Notification categories by the name a push carries in aps.category; each is read as
     * PushCategory or JsonPushCategory.
     */
    private Map<String, JsonObject> pushCategories;

    public boolean isForceLogin() {
        return forceLogin;
    }

    public String getLoginDialogUrl() {
        return loginDialogUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean isResourceCaching() {
        return resourceCaching;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public int getColorMode() {
        return colorMode;
    }

    public Imprint getImprint() {
        return imprint;
    }

    public LocationSettings getLocationSettings() {
        return locationSettings;
    }

    public ArrayList<PushType> getPushTypes() {
        return pushTypes;
    }

    public Map<String, JsonObject> getPushCategories() {
        return pushCategories;
    }
}
