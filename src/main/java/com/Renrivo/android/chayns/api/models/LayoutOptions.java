package com.Renrivo.android.chayns.api.models;

/** How a tapp is laid out, as the site's tapp list gives it. */
public class LayoutOptions {

    public enum ViewModes { NORMAL, EXCLUSIVE, WIDE }

    private ViewModes viewMode = ViewModes.NORMAL;

    public ViewModes getViewMode() { return viewMode == null ? ViewModes.NORMAL : viewMode; }

    public void setViewMode(ViewModes viewMode) { this.viewMode = viewMode; }
}
