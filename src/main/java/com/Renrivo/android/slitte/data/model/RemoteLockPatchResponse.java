package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException;

/**
 * The outcome of a change to a lock in the remote lock backend; the answer's body is not read.
 */
public class RemoteLockPatchResponse {

    public interface PatchLockCallback {
        void onSuccess();

        void onError(BleLockException e);
    }
}
