package com.Renrivo.android.slitte.manager;

/**
 * The clock the caches use for their expiry times: UTC in seconds since the epoch.
 */
public final class TimeManager {

    private static volatile TimeManager instance;

    private TimeManager() {
    }

    public static TimeManager getInstance() {
        if (instance == null) {
            synchronized (TimeManager.class) {
                if (instance == null) {
                    instance = new TimeManager();
                }
            }
        }
        return instance;
    }

    /** Seconds since 1970-01-01T00:00:00Z; the epoch is the same in every time zone. */
    public long getUTCTime() {
        return System.currentTimeMillis() / 1000L;
    }
}
