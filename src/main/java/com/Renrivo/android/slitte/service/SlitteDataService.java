/*
 * Handles background data requests on the service's worker thread. It first classifies each intent
 * and drops gated requests while the user is logged in with an expired web token. Otherwise it
 * refreshes the connector's access token and sends the request to SlitteDataConnector or
 * PageManager. Requests are built by DataIntentFactory, which puts either an eDataTypes ordinal or
 * one of the push and setting keys into the intent. The static context set by initialize is read
 * by the factory and by the Settings and Tabs branches, so initialize has to run before them. Only
 * SLITTE_DATA_TYPE requests end by posting an OnUpdateCompleteEvent.
 */
package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.grpc.PageManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;
import com.renrivo.loggerInterface.LogstashData;

/**
 *
 * Intent service that requests data for the rest of the app.
 *
 */
public class SlitteDataService extends IntentService {
    public static final String TAG = SlitteDataService.class.getCanonicalName();

    /**
     * Request keys. The branch is chosen by which extra is present. Only SLITTE_DATA_TYPE carries
     * a value, the ordinal of a Globals.eDataTypes.
     */
    public static final String SLITTE_DATA_TYPE = "SLITTE_DATA_TYPE";
    public static final String SLITTE_SETTING = "SLITTE_SETTING";
    public static final String SLITTE_MYCHAYNS_PUSH = "SLITTE_MYCHAYNS_PUSH";
    public static final String GET_MYCHAYNS_PUSH = "GET_MYCHAYNS_PUSH";
    public static final String SLITTE_SAVE_DEVICE_NAME = "SLITTE_SAVE_DEVICE_NAME";
    public static final String CHAYNS_SAVE_LOCAL_TAPPS = "CHAYNS_SAVE_LOCAL_TAPPS";

    public static final String EXTRA_CHAYNS_AREA_ID = "EXTRA_CHAYNS_AREA_ID";
    public static final String EXTRA_TAPP_ID = "EXTRA_TAPP_ID";
    private SlitteDataConnector m_sdcDataService;
    /**
     * Shared by every service instance and by the static factory. It stays null until initialize
     * is called.
     */
    private static Context context;

    /**
     * IntentService needs a public no-argument constructor; the name is used for its worker
     * thread. Each service instance owns one connector, which is reused for every intent it
     * handles.
     */
    public SlitteDataService() {
        super("SlitteDataService");

        Log.v(TAG, "SlitteDataConnector");
        m_sdcDataService = new SlitteDataConnector();
    }

    public static void initialize(Context context) {
        SlitteDataService.context = context;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();

        // Stays registered for the service's lifetime and is unregistered in onDestroy.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();

        EventBus.getInstance().unregister(this);
    }

    /**
     * Runs the task on the calling thread. onHandleIntent already runs on a worker thread.
     */
    private static void runNow(Runnable task) {
        task.run();
    }

    /**
     *
     * Receives and processes requests and calls the matching methods in {@link SlitteDataConnector}.
     *
     * @param i received parameters.
     *
     */
    @Override
    protected void onHandleIntent(final Intent i) {
        Log.v(TAG, "onHandleIntent");
        // Null intents are ignored before any token check or token refresh.
        if (i == null) {
            return;
        }

        // Skip requests during invalid token
        boolean shouldContinue = true;

        // Add logging data
        LogstashData logstashData = new LogstashData();

        // Classifies the request so that only User, PushRegistration, UserSettings, Suffixes and
        // the three push/setting keys go through the expiry gate. For example, a Tabs ordinal
        // leaves shouldContinue false, so it is sent on even with an expired token. An intent with
        // none of the keys returns here, and nothing is done or posted.
        try {
            shouldContinue = false;

            if (i.hasExtra(SLITTE_DATA_TYPE)) {
                Globals.eDataTypes type = Globals.eDataTypes.values()[i.getIntExtra(SLITTE_DATA_TYPE, 0)];
                if (type == Globals.eDataTypes.User
                        || type == Globals.eDataTypes.PushRegistration
                        || type == Globals.eDataTypes.UserSettings
                        || type == Globals.eDataTypes.Suffixes) {
                    shouldContinue = true;
                    logstashData.add("type", type);
                }
            } else if (i.hasExtra(SLITTE_MYCHAYNS_PUSH)) {
                shouldContinue = true;
                logstashData.add("type", SLITTE_MYCHAYNS_PUSH);
            } else if (i.hasExtra(GET_MYCHAYNS_PUSH)) {
                shouldContinue = true;
                logstashData.add("type", GET_MYCHAYNS_PUSH);
            } else if (i.hasExtra(SLITTE_SETTING)) {
                shouldContinue = true;
                logstashData.add("type", SLITTE_SETTING);
            } else {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex, "Failed to detect type while token expired");
            // A failure while reading the type, such as an ordinal outside values(), skips the
            // expiry gate instead of rejecting the request.
            shouldContinue = false;
        }

        // A gated request from a logged-in user with an expired token stops here. The activity is
        // flagged and no connector call is made. No OnUpdateCompleteEvent is posted, so listeners
        // waiting for one get nothing.
        if (shouldContinue && LoginManager.Companion.getInstance().isLoggedIn() && LoginManager.Companion.getInstance().isWebTokenExpired()) {
            String personID = LoginManager.Companion.getInstance().getPersonID();
            if (personID != null) {
                logstashData.setPersonId(personID);
            }
            logstashData.add("isLoggedIn", LoginManager.Companion.getInstance().isLoggedIn())
                    .add("isExpired", LoginManager.Companion.getInstance().isWebTokenExpired());

            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance().setWasChaynsSVCTokenExpired(true);
            }

            Log.w(TAG, "Token expired or missing. Prevent chaynsSVC request.", logstashData);

            return;
        }

        // Runs before every connector call below, so each request uses the current token.
        m_sdcDataService.updateAccessToken();

        // Data requests
        if (i.hasExtra(SLITTE_DATA_TYPE)) {
            // Reads the ordinal again because the classification step above keeps only a local
            // copy.
            final Globals.eDataTypes type = Globals.eDataTypes.values()[i.getIntExtra(SLITTE_DATA_TYPE, 0)];
            boolean success = false;
            try {
                Log.v(TAG, type.name());
                // The cases run their work on this worker thread, so the completion event below
                // fires after those requests have finished.
                switch (type) {
                    // Push settings are fetched before myChayns push because the calls run one
                    // after the other on this thread.
                    case User:
                        runNow(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getUserPushSettings();

                                m_sdcDataService.getMyChaynsPush();
                            }
                        });
                        break;
                    case Settings:
                        runNow(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getLocationSettings();
                            }
                        });

                        runNow(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getDeviceSettings();
                            }
                        });

                        // Push settings are only saved again while SettingsManager reports them as
                        // not yet saved.
                        if (!SettingsManager.getINSTANCE(context).isPushSaved()) {
                            runNow(new Runnable() {
                                @Override
                                public void run() {
                                    m_sdcDataService.savePushSettings();
                                }
                            });
                        }

                        break;
                    case Tabs:
                        // When logged out, nothing is fetched, but the switch still completes. The
                        // event is therefore posted with success true.
                        if (!LoginManager.Companion.getInstance().isLoggedIn()) {
                            break;
                        }

                        // Integer.MIN_VALUE is the "no tapp" sentinel. Any other id fetches that
                        // single page, for example 42 leads to fetchPage(42). A missing extra
                        // reloads all navigation items.
                        int tappId = i.getIntExtra(EXTRA_TAPP_ID, Integer.MIN_VALUE);

                        if (tappId > Integer.MIN_VALUE) {
                            PageManager.Companion.getInstance().fetchPage(tappId);
                        } else {
                            PageManager.Companion.getInstance().fetchNavigationItems();
                        }

                        // The connector's tapp fetch only runs when an extended menu tab exists
                        // and the advanced side menu preference is on. It mirrors the
                        // single-or-all choice made above.
                        if (PageManager.Companion.getInstance().getExtendedMenuTab() != null && Preferences.getPreference(context, "PREF_ENABLE_ADVANCED_SIDE_MENU", false)) {
                            runNow(() -> {
                                if (tappId > Integer.MIN_VALUE) {
                                    m_sdcDataService.getTapp(tappId);
                                } else {
                                    m_sdcDataService.getTapps();
                                }
                            });
                        }

                        break;
                    case UserSettings:
                        runNow(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getUserPushSettings();
                            }
                        });

                        break;
                    case DeviceSettings:
                        runNow(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getDeviceSettings();
                            }
                        });
                        break;
                    case LocationSettings:
                        runNow(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getLocationSettings();
                            }
                        });
                        break;
                    case PushRegistration:
                        runNow(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.saveDeviceToken();
                            }
                        });
                        break;
                    case Suffixes:
                        runNow(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getTappSuffixes();
                            }
                        });
                }
                // Types without a case, and those whose case did nothing, also reach here and
                // count as successful.
                success = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "onHandleIntent", new LogData().add("ex_message", ex.getMessage()));
            }
            // Posted with false when the switch threw and the exception was only logged.
            EventBus.getInstance().post(new OnUpdateCompleteEvent(type, success));
        } else if (i.hasExtra(SLITTE_SETTING)) {
            // These three branches post no completion event.
            m_sdcDataService.savePushSettings();
        } else if (i.hasExtra(SLITTE_MYCHAYNS_PUSH)) {
            m_sdcDataService.saveMyChaynsPush();
        } else if (i.hasExtra(GET_MYCHAYNS_PUSH)) {
            Log.v(TAG, "getMyChaynsPush");
            m_sdcDataService.getMyChaynsPush();
        }
    }

    /**
     *
     * Inner class to easily generate requests to {@link SlitteDataService} with all necessary parameters.
     *
     */
    public static class DataIntentFactory {
        /**
         *
         * Generates data intent.
         *
         * @param type request type.
         * @return intent that can be started by the initiator of the request.
         *
         */
        public static Intent createDataRequestIntent(final Globals.eDataTypes type) {
            Log.v(TAG, "createDataRequestIntent");
            // Uses the static context from initialize.
            Intent i = new Intent(context, SlitteDataService.class);
            // Only the ordinal is sent. onHandleIntent turns it back through eDataTypes.values(),
            // so both sides rely on the same enum order.
            i.putExtra(SLITTE_DATA_TYPE, type.ordinal());
            return i;
        }

        /**
         *
         * Generates tapps intent.
         *
         * @param tappId Specifies which tapp should be updated.
         * @return intent that can be started by the initiator of the request.
         *
         */
        public static Intent createTappRequest(int tappId) {
            Log.v(TAG, "createTappRequest");
            Intent i = new Intent(context, SlitteDataService.class);
            i.putExtra(SLITTE_DATA_TYPE, Globals.eDataTypes.Tabs.ordinal());
            // Integer.MIN_VALUE is read as "no tapp id" and would reload all navigation items
            // instead.
            i.putExtra(EXTRA_TAPP_ID, tappId);
            return i;
        }

        /**
         *
         * Generates data intent that carries an areaId.
         *
         * @param type request type.
         * @param areaId area specifier.
         * @return intent that can be started by the initiator of the request.
         *
         */
        public static Intent createDataRequestIntent(final Globals.eDataTypes type, int areaId) {
            Intent i = new Intent(context, SlitteDataService.class);
            i.putExtra(SLITTE_DATA_TYPE, type.ordinal());
            // Written next to the data type. The dispatch in onHandleIntent does not read it.
            i.putExtra(EXTRA_CHAYNS_AREA_ID, areaId);
            return i;
        }
    }
}
