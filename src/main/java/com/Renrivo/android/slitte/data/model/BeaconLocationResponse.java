/*
 * Holds one beacon location result: a raw JSON action, the beacon id, the trigger, a location, and
 * cache metadata. The action type comes from the JSON action when it is present and not JSON null,
 * else from the stored int field. Cache expiry measures the time since creation against
 * cacheDuration seconds.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction;
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class BeaconLocationResponse {

    private JsonElement action;
    private String beaconId;
    private BeaconLocationRequest.Trigger trigger = BeaconLocationRequest.Trigger.COLD_START;
    private ChaynsLocation chaynsLocation;
    private int eventType;

    private int actionType;
    private int cacheDuration;
    /**
     * Set when the object is built. Gson runs the implicit no-arg constructor, so a timestamp
     * present in the JSON overwrites this value.
     */
    private long timestamp = System.currentTimeMillis();

    /**
     * Serializes and re-parses through Gson, so the copy shares no mutable objects with this one,
     * including the action tree. It also keeps the original timestamp.
     */
    public BeaconLocationResponse deepCopy() {
        Gson gson = new Gson();
        String asJson = gson.toJson(this);
        JsonElement deepCopy = gson.fromJson(asJson, JsonElement.class);
        return gson.fromJson(deepCopy, BeaconLocationResponse.class);
    }

    public int getActionType() {
        if (action != null && !action.isJsonNull()) {
            return BeaconAction.getActionType(action);
        }
        return getDeprecatedActionType();
    }

    public int getDeprecatedActionType() {
        return actionType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JsonElement getAction() {
        return action;
    }

    public void setTrigger(BeaconLocationRequest.Trigger trigger) {
        this.trigger = trigger;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public boolean isCacheTimeout() {
        // The duration is in seconds and is converted to milliseconds, so 30 becomes 30000.
        return StaticMethods.isTimeout(timestamp, cacheDuration * 1000);
    }

    public <T extends BeaconAction> T parseAction(Class<T> clazz) {
        return BeaconAction.parseAction(action, clazz);
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * When several found beacons match the id, the last one wins. With no match or a null
     * beaconId, eventType is left unchanged.
     */
    public void setEventTypeByBeaconsFound(BeaconLocationRequest.Beacon[] beaconsFound) {
        if (beaconId == null) {
            return;
        }
        for (int i = 0; i < beaconsFound.length; i++) {
            if (beaconsFound[i] != null
                    && beaconsFound[i].getBeaconId() != null
                    && beaconsFound[i].getBeaconId().equals(beaconId)) {
                eventType = beaconsFound[i].getEventType();
            }
        }
    }

    public ChaynsLocation getChaynsLocation() {
        return chaynsLocation;
    }

    public BeaconLocationRequest.Trigger getTrigger() {
        return trigger;
    }
}
