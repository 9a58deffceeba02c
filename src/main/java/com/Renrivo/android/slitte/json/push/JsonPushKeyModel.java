package com.Renrivo.android.slitte.json.push;

import com.Renrivo.android.chayns.calls.data.push.JsonPushBaseModel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A received push with the id its notification is posted under (pushId, also its key in the
 * stored list) and its position in that list.
 */
public class JsonPushKeyModel extends JsonPushBaseModel {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private int key;
    private int pushId;
    private int index;

    public int getKey() {
        return key;
    }

    public int getPushId() {
        return pushId;
    }

    /**
     * Gives the push a new id of its own, so it does not replace an earlier notification.
     * 6515 is the summary notification's id and is skipped.
     */
    public void setPushId() {
        int id = lastId.incrementAndGet();
        if (id == 6515) {
            id = lastId.incrementAndGet();
        }
        setPushId(id);
    }

    public void setPushId(int pushId) {
        this.pushId = pushId;
        this.key = pushId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
