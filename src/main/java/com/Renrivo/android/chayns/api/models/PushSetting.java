package com.Renrivo.android.chayns.api.models;

/**
 * The user's choice for one push type (id = PushType id): show it, and with sound and/or
 * vibration. Stored as JSON by SettingsManager and sent to the server as is.
 */
public class PushSetting {
    private int id;
    private boolean display;
    private boolean sound;
    private boolean vibration;

    public PushSetting() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }
}
