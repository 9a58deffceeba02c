/*
 * Keeps the list of per-site push settings in memory, mirrors it as Gson JSON in a preference, and
 * reads it back from there while the in-memory list is null. A server response replaces the list
 * through saveMyChaynsPushResponse, which also stores the response timestamp and fires the single
 * callback registered by addMyChaynsPushContents; continueOnResponseError fires that callback on
 * failure instead. Local edits go through updateMyChaynsPushData and removeMyChaynsPushData, which
 * write the JSON at once and record entries in an update cache and a remove cache, each guarded by
 * its own lock object. saveMyChaynsPushChanges later drains both caches on background threads.
 * Requests to the backend are made by starting SlitteDataService with an int extra.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Intent;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.api.models.response.MyChaynsPushResponse;
import com.Renrivo.android.extensions.ContextExtensionKt;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MyChaynsPushManager {

    /**
     * Created on the first getINSTANCE call; the constructor immediately tries to load the
     * persisted list.
     */
    private static MyChaynsPushManager INSTANCE;
    /**
     * Null means nothing is loaded or the data was cleared; loadMyChaynsPushData only reads
     * preferences while this is null.
     */
    MyChaynsPushDatas myChaynsPushDatas;

    /**
     * Only one callback is pending at a time; it is called at most once and then set to null by
     * saveMyChaynsPushResponse or continueOnResponseError.
     */
    private MyChaynsCallback myChaynsCallback;
    private ArrayList<MyChaynsPushData> pushDataToUpdateCache;
    /**
     * An entry moves here on removal and is taken out of the update cache at the same time, so one
     * entry is never queued in both.
     */
    private ArrayList<MyChaynsPushData> pushDataToRemoveCache;
    private final Object pushDataToUpdateLock = new Object();
    private final Object pushDataToRemoveLock = new Object();


    private MyChaynsPushManager() {
        loadMyChaynsPushData();
    }

    /**
     * Requires SlitteApp's app context to be set before the first call, because the constructor
     * reads string resources through it.
     */
    public static MyChaynsPushManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new MyChaynsPushManager();
        }
        return INSTANCE;
    }

    /**
     * Drops the pending callback without calling it, deletes the stored JSON and writes 0 as the
     * timestamp; a later load then finds no stored value and the list stays null.
     */
    public void clearChaynsPushDatas() {
        myChaynsPushDatas = null;
        myChaynsCallback = null;

        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_MYCHAYNS_PUSH", null);
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_MYCHAYNS_PUSH_TIMESTAMP", 0);

    }

    /**
     * save myChayns push data from response and notify the pending callback
     *
     * @param response  myChayns push data
     */
    public synchronized void saveMyChaynsPushResponse(MyChaynsPushResponse response) {
        // A null response or null data changes nothing, and the pending callback stays registered.
        if (response != null && response.getData() != null) {
            ArrayList<MyChaynsPushData> datas = new ArrayList<MyChaynsPushData>();

            myChaynsPushDatas = new MyChaynsPushDatas();

            for (int i = 0; i < response.getData().size(); i++) {
                // Each response element is wrapped in a new MyChaynsPushData, keeping the response
                // order; the previous list is replaced, not merged.
                MyChaynsPushData data = new MyChaynsPushData(response.getData().get(i));
                datas.add(data);
            }
            myChaynsPushDatas.setDatas(datas);

            int timeStamp = response.getTimestamp();
            saveMyChaynsPush();
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_MYCHAYNS_PUSH_TIMESTAMP", timeStamp);

            // The callback runs only after the JSON and timestamp are stored, so it sees the
            // persisted state.
            if (myChaynsCallback != null) {
                myChaynsCallback.callbackCall();
                myChaynsCallback = null;
            }
        }
    }

    /**
     * Releases a waiting caller even though no data arrived, then reloads from preferences, which
     * only has an effect if the list is null.
     */
    public void continueOnResponseError() {

        if (myChaynsCallback != null) {
            myChaynsCallback.callbackCall();
            myChaynsCallback = null;
        }

        loadMyChaynsPushData();
    }

    /**
     * The cast requires the argument to be a MyChaynsPushData, otherwise a ClassCastException is
     * thrown before anything is stored. The list is not written to preferences here. Two service
     * starts follow: one with SLITTE_MYCHAYNS_PUSH through sendMyChaynsPush and one with
     * GET_MYCHAYNS_PUSH; the callback fires once a response is saved or an error is reported.
     */
    public void addMyChaynsPushContents(MyChaynsPushContents data, MyChaynsCallback myChaynsCallback) {
        this.myChaynsCallback = myChaynsCallback;
        ArrayList<MyChaynsPushData> datas = new ArrayList<MyChaynsPushData>();
        if (myChaynsPushDatas == null) {
            myChaynsPushDatas = new MyChaynsPushDatas();
        } else {
            // Reuses the existing list, so the new entry is appended in place.
            datas = myChaynsPushDatas.getDatas();
        }

        datas.add((MyChaynsPushData) data);
        myChaynsPushDatas.setDatas(datas);

        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_MYCHAYNS_PUSH_TIMESTAMP", 0);

        sendMyChaynsPush();
        Intent intent = new Intent(SlitteApp.Companion.getAppContext(), SlitteDataService.class);
        intent.putExtra("GET_MYCHAYNS_PUSH", 1);
        if (SlitteApp.Companion.getAppContext() != null) {
            ContextExtensionKt.startServiceIntent(SlitteApp.Companion.getAppContext(), intent);
        }
    }

    /**
     * Returns null rather than an empty array when there are no entries.
     */
    public MyChaynsPushContents[] getMyChaynsPushContents() {
        return convertToMyChaynsPushContent(myChaynsPushDatas);
    }

    private MyChaynsPushContents[] convertToMyChaynsPushContent(MyChaynsPushDatas data) {
        if (data != null && data.getDatas() != null && data.getDatas().size() > 0) {
            return convertToMyChaynsPushContent(data.getDatas());
        } else {
            return null;
        }
    }

    private MyChaynsPushContents[] convertToMyChaynsPushContent(ArrayList<MyChaynsPushData> data) {
        MyChaynsPushContents[] contents = null;
        if (data != null && data.size() > 0) {
            contents = new MyChaynsPushContents[data.size()];

            for (int i = 0; i < data.size(); i++) {
                // Elements are copied by reference, so changes through the array affect the cached
                // entries.
                contents[i] = data.get(i);
            }
        }
        return contents;
    }

    public void sendMyChaynsPush() {
        Intent intent = new Intent(SlitteApp.Companion.getAppContext(), SlitteDataService.class);
        intent.putExtra("SLITTE_MYCHAYNS_PUSH", 1);
        // The Intent is built before this check, but the service is only started when the context
        // is available.
        if (SlitteApp.Companion.getAppContext() != null) {
            ContextExtensionKt.startServiceIntent(SlitteApp.Companion.getAppContext(), intent);
        }
    }

    /**
     * A null argument is ignored; otherwise the list is replaced and persisted.
     */
    public synchronized void saveMyChaynsPush(MyChaynsPushDatas myChaynsPushDatas) {
        if (myChaynsPushDatas != null) {
            this.myChaynsPushDatas = myChaynsPushDatas;
            saveMyChaynsPush();
        }
    }

    /**
     * Returns a new wrapper around a new list holding the same element objects, or null when there
     * are no entries.
     */
    public MyChaynsPushDatas getMyChaynsPushDatas() {
        loadMyChaynsPushData();

        MyChaynsPushDatas datas = new MyChaynsPushDatas();
        if (myChaynsPushDatas == null || myChaynsPushDatas.getDatas() == null || myChaynsPushDatas.getDatas().size() == 0) {
            return null;
        } else {
            ArrayList<MyChaynsPushData> pushDatas = new ArrayList<MyChaynsPushData>();

            for (int i = 0; i < myChaynsPushDatas.getDatas().size(); i++) {
                pushDatas.add(myChaynsPushDatas.getDatas().get(i));
            }
            datas.setDatas(pushDatas);
        }

        return datas;
    }

    /**
     * Works on the in-memory list without loading first, and expects a non-null list and non-null
     * site ids on every entry.
     */
    public boolean isMyChaynsPushExist(String siteId) {
        if (myChaynsPushDatas != null && myChaynsPushDatas.getDatas().size() != 0) {
            for (int i = 0; i < myChaynsPushDatas.getDatas().size(); i++) {
                if (myChaynsPushDatas.getDatas().get(i).getSiteId().equals(siteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The loop does not break, so with duplicates the last match wins: for site ids A, B, A a
     * lookup of A returns the third entry.
     */
    public MyChaynsPushData getMyChaynsPushData(String siteId) {

        MyChaynsPushData data = null;
        if (myChaynsPushDatas != null && myChaynsPushDatas.getDatas() != null && myChaynsPushDatas.getDatas().size() != 0) {
            for (int i = 0; i < myChaynsPushDatas.getDatas().size(); i++) {
                if (myChaynsPushDatas.getDatas().get(i) != null && myChaynsPushDatas.getDatas().get(i).getSiteId() != null && myChaynsPushDatas.getDatas().get(i).getSiteId().equals(siteId)) {
                    data = myChaynsPushDatas.getDatas().get(i);
                }
            }
        }
        return data;
    }

    /**
     * Also keeps the last match; null entries are skipped.
     */
    public MyChaynsPushData getMyChaynsPushData(int locationId) {

        MyChaynsPushData data = null;
        if (myChaynsPushDatas != null && myChaynsPushDatas.getDatas() != null && myChaynsPushDatas.getDatas().size() > 0) {
            for (int i = 0; i < myChaynsPushDatas.getDatas().size(); i++) {
                MyChaynsPushData tempData = myChaynsPushDatas.getDatas().get(i);
                if (tempData != null && tempData.getLocationId() == locationId) {
                    data = tempData;
                }
            }
        }
        return data;
    }


    private void saveMyChaynsPush() {
        // With a null list nothing is written, so any previously stored JSON stays in place.
        if (myChaynsPushDatas != null) {

            Gson gson = new Gson();
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_MYCHAYNS_PUSH", gson.toJson(myChaynsPushDatas));
        }
    }

    /**
     * Only loads when the list is null and the site id joined from two string resources equals the
     * fixed value ignoring case; in every other case the list is left unchanged. A missing
     * preference also leaves it null.
     */
    public void loadMyChaynsPushData() {
        if (myChaynsPushDatas == null) {
            String siteID = SlitteApp.Companion.getAppContext().getString(R.string.site_id1) + SlitteApp.Companion.getAppContext().getString(R.string.site_id2);
            if (!siteID.equalsIgnoreCase("6002108989")) {
                return;
            }

            String value = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_MYCHAYNS_PUSH", null);
            if (null != value) {
                Gson gson = new Gson();
                myChaynsPushDatas = gson.fromJson(value, MyChaynsPushDatas.class);
            }
        }
    }

    /**
     * A no-op when the list is null or no entry has the location id. Only the first matching entry
     * is changed, in place.
     */
    public void updateMyChaynsPushData(int locationId, boolean enabled) {

        // data is null
        if (myChaynsPushDatas == null) {
            return;
        }

        if (pushDataToUpdateCache == null) {
            pushDataToUpdateCache = new ArrayList<>();
        }

        MyChaynsPushData foundData = null;
        for (MyChaynsPushData obj : myChaynsPushDatas.getDatas()) {
            if (obj.getData().getLocationId() == locationId) {
                // data is in the remove cache
                if (pushDataToRemoveCache != null && pushDataToRemoveCache.contains(obj)) {
                    removeMyChaynsPushData(locationId);
                    return;
                } else {
                    obj.getData().setEnabled(enabled);
                    foundData = obj;
                    break;
                }
            }
        }

        if (foundData == null) {
            return;
        }

        // save json string
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_MYCHAYNS_PUSH", new Gson().toJson(myChaynsPushDatas));

        // add to update cache
        synchronized (pushDataToUpdateLock) {
            // Duplicates are filtered by MyChaynsPushData.equals, so repeated toggles queue the
            // entry once.
            if (!pushDataToUpdateCache.contains(foundData)) {
                pushDataToUpdateCache.add(foundData);
            }
        }
    }

    /**
     * Removes only the first entry with the location id, persists the shorter list, then moves the
     * entry from the update cache to the remove cache.
     */
    public void removeMyChaynsPushData(int locationId) {

        // data is null
        if (myChaynsPushDatas == null) {
            return;
        }

        if (pushDataToRemoveCache == null) {
            pushDataToRemoveCache = new ArrayList<>();
        }

        // get data by location id
        MyChaynsPushData foundData = null;
        for (MyChaynsPushData obj : myChaynsPushDatas.getDatas()) {
            if (obj.getData().getLocationId() == locationId) {
                foundData = obj;
                break;
            }
        }

        if (foundData == null) {
            return;
        }

        // remove from global data
        myChaynsPushDatas.getDatas().remove(foundData);

        // save json string
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_MYCHAYNS_PUSH", new Gson().toJson(myChaynsPushDatas));

        // remove from update cache
        synchronized (pushDataToUpdateLock) {
            if (this.pushDataToUpdateCache != null) {
                this.pushDataToUpdateCache.remove(foundData);
            }
        }

        // add to deletion cache
        synchronized (pushDataToRemoveLock) {
            if (!pushDataToRemoveCache.contains(foundData)) {
                pushDataToRemoveCache.add(foundData);
            }
        }
    }

    /**
     * The emptiness checks run on the calling thread without the locks; each worker then reads and
     * clears its cache under the matching lock, so edits made in between are either included or
     * remain queued.
     */
    public void saveMyChaynsPushChanges() {
        // save deletion cache
        if (pushDataToRemoveCache != null && !pushDataToRemoveCache.isEmpty()) {
            Thread t = new Thread(() -> {
                synchronized (pushDataToRemoveLock) {
                    ArrayList<Integer> locations = new ArrayList<>();
                    for (MyChaynsPushData data : pushDataToRemoveCache) {
                        locations.add(data.getData().getLocationId());
                    }

                    pushDataToRemoveCache.clear();
                }
            });
            t.start();
        }

        // save update cache
        if (pushDataToUpdateCache != null && !pushDataToUpdateCache.isEmpty()) {

            Thread t = new Thread(() -> {
                synchronized (pushDataToUpdateLock) {
                    MyChaynsPushContents[] contents = convertToMyChaynsPushContent(pushDataToUpdateCache);

                    pushDataToUpdateCache.clear();
                }
            });
            t.start();
        }
    }

    /**
     * Implemented by the caller of addMyChaynsPushContents to learn that the push request has
     * finished, successfully or not.
     */
    public interface MyChaynsCallback {
        void callbackCall();
    }

}
