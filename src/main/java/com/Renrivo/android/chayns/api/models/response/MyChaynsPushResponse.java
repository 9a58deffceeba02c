package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;

import java.util.ArrayList;

/**
 * Answer of the per-site push list request; timestamp is stored to skip unchanged reloads.
 */
public class MyChaynsPushResponse extends BaseResponse<ArrayList<MyChaynsPushContents>> {
    private int timestamp;

    public int getTimestamp() {
        return timestamp;
    }
}
