package com.Renrivo.android.chayns.api.models;

/**
 * The site's imprint; its tapp is never chosen as the first tapp.
 */
public class Imprint {
    private int imprintTappId;

    public int getImprintTappId() {
        return imprintTappId;
    }
}
