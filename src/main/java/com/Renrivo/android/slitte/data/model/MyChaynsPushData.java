package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;

/**
 * A site's push entry as the app keeps it (MyChaynsPushManager, settings list). It is the
 * server's contents itself, so it is sent back unchanged.
 */
public class MyChaynsPushData extends MyChaynsPushContents {

    public MyChaynsPushData() {
    }

    public MyChaynsPushData(MyChaynsPushContents contents) {
        if (contents != null) {
            setSiteId(contents.getSiteId());
            setLocationId(contents.getLocationId());
            setName(contents.getName());
            setColor(contents.getColor());
            setColorMode(contents.getColorMode());
            setIconUrl(contents.getIconUrl());
            setEnabled(contents.isEnabled());
        }
    }

    /**
     * The push contents of this entry.
     */
    public MyChaynsPushContents getData() {
        return this;
    }

    public boolean getEnabled() {
        return isEnabled();
    }
}
