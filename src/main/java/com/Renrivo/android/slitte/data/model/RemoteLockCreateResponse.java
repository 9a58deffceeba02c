package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException;

/**
 * The remote lock backend's answer when a lock is looked up or created: its id and its keys.
 */
public class RemoteLockCreateResponse {
    private String lockId;
    private String unlockKey;
    private String authKey;

    public String getLockId() {
        return lockId;
    }

    public String getUnlockKey() {
        return unlockKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    @Override
    public String toString() {
        return "RemoteLockCreateResponse{lockId=" + lockId + "}";
    }

    public interface CreateLockCallback {
        void onResponseReceived(RemoteLockCreateResponse response);

        void onError(BleLockException lockException);
    }
}
