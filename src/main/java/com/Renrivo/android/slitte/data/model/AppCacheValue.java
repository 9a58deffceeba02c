package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.slitte.manager.AppCacheManager;

import java.util.ArrayList;

/**
 * One entry of the app cache that tapps write and read: the value stored under key by the tapp
 * tappId, visible as type says. For PROTECTED, tappIds lists the other tapps that may read it.
 */
public class AppCacheValue {
    private final String key;
    private final int tappId;
    private final AppCacheManager.AppCacheType type;
    private final ArrayList<Integer> tappIds;
    private final Object object;

    public AppCacheValue(String key, int tappId, AppCacheManager.AppCacheType type, ArrayList<Integer> tappIds, Object object) {
        this.key = key;
        this.tappId = tappId;
        this.type = type;
        this.tappIds = tappIds;
        this.object = object;
    }

    public String getKey() {
        return key;
    }

    public int getTappId() {
        return tappId;
    }

    public AppCacheManager.AppCacheType getType() {
        return type;
    }

    public ArrayList<Integer> getTappIds() {
        return tappIds;
    }

    public Object getObject() {
        return object;
    }
}
