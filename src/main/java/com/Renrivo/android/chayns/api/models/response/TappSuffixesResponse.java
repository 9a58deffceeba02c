package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.Suffix;

import java.util.ArrayList;

/**
 * Answer of GET /TappSuffix: the suffixes of the tapps.
 */
public class TappSuffixesResponse extends BaseResponse<ArrayList<Suffix>> {
}
