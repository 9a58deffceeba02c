package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.PushSetting;

import java.util.ArrayList;

/**
 * Answer of GET /User/PushSettings: the user's setting per push type.
 */
public class PushSettingsResponse extends BaseResponse<ArrayList<PushSetting>> {
}
