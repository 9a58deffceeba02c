package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of the image slider: a URL or a cached data URL file (dataUrl wins), with an
 * optional title and description. preventCache loads it past all caches.
 */
public class SliderImage implements Parcelable {
    private final String url;
    private final String description;
    private final String title;
    private final String dataUrl;
    private final boolean preventCache;

    public SliderImage(String url, String description, String title, String dataUrl) {
        this(url, description, title, dataUrl, false);
    }

    public SliderImage(String url, String description, String title, String dataUrl, boolean preventCache) {
        this.url = url;
        this.description = description;
        this.title = title;
        this.dataUrl = dataUrl;
        this.preventCache = preventCache;
    }

    protected SliderImage(Parcel in) {
        url = in.readString();
        description = in.readString();
        title = in.readString();
        dataUrl = in.readString();
        preventCache = in.readByte() != 0;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public boolean isPreventCache() {
        return preventCache;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(title);
        dest.writeString(dataUrl);
        dest.writeByte((byte) (preventCache ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SliderImage> CREATOR = new Creator<SliderImage>() {
        @Override
        public SliderImage createFromParcel(Parcel in) {
            return new SliderImage(in);
        }

        @Override
        public SliderImage[] newArray(int size) {
            return new SliderImage[size];
        }
    };
}
