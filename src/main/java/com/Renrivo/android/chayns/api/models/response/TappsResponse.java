package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.Tapp;

import java.util.ArrayList;

/**
 * Answer of GET /Tapp/ (all tapps) and /Tapp/{id} (one); timestamp is the tapps' version.
 */
public class TappsResponse extends BaseResponse<ArrayList<Tapp>> {
    private int timestamp;

    public int getTimestamp() {
        return timestamp;
    }
}
