package com.Renrivo.android.chayns.api.models;

/**
 * A kind of push the user can switch on and off; id is the key of its PushSetting.
 */
public class PushType {
    private int id;
    private String name;
    private String summary;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }
}
