package com.Renrivo.android.slitte.utils.events;

import android.os.Handler;
import android.os.Looper;

import com.renrivo.javaLogger.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's Otto buses. getInstance() carries the app events, getNotificationInstance() the
 * notification events. Events may be posted from any thread; subscribers always get them on the
 * main thread (at once when posted there, otherwise on the main looper's next turn).
 */
public final class EventBus extends Bus {

    private static final String TAG = "EventBus";

    private static EventBus instance;
    private static EventBus notificationInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventBus(String identifier) {
        super(ThreadEnforcer.ANY, identifier);
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus("default");
        }
        return instance;
    }

    public static synchronized EventBus getNotificationInstance() {
        if (notificationInstance == null) {
            notificationInstance = new EventBus("notification");
        }
        return notificationInstance;
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(() -> super.post(event));
        }
    }

    /**
     * Activities register again in every onResume; a listener that is still registered stays
     * registered once instead of failing.
     */
    @Override
    public void register(Object object) {
        try {
            super.register(object);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e, "register: " + object.getClass().getName() + " is already registered");
        }
    }
}
