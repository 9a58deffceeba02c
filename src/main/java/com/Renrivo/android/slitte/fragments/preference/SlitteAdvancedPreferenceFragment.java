/*
 * Builds and runs the advanced settings screen as a framework PreferenceFragment: onCreateView
 * inflates the layout, tints its progress bar and installs a preference screen built in code
 * around a single developer-options category. The category holds a WebView debugging switch and a
 * live-URL switch when the app allows WebView debugging, a switch that toggles a launcher activity
 * alias, an advanced side-menu switch when an extended menu tab exists, and a troubleshooting
 * entry. Confirming troubleshooting deletes files, preference keys, sessions and manager
 * singletons and requests fresh settings, tabs and suffixes. It then restarts at the splash screen
 * and kills the process. While resumed, the fragment is registered on both event buses and clears
 * the activity title, which it restores in onDestroy.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.extensions.ContextExtensionKt;
import com.Renrivo.android.helpers.NativeDialog;
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.grpc.PageManager;
import com.Renrivo.android.slitte.manager.AppCacheManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.ResourceManager;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.util.TextStrings;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.CallbackManager;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Advanced settings: developer options, launcher mode and app data reset.
 */
public class SlitteAdvancedPreferenceFragment extends PreferenceFragment {
    public enum Pref {
        UserLogout,
        DBReset,
        PlaceIdChanged
    }

    private static final String TAG = SlitteAdvancedPreferenceFragment.class.getName();
    private CustomPreference m_prefLogin = null;

    private CustomCheckBoxPreference m_prefPush = null;
    private CustomCheckBoxPreference m_cbpAppStartAudio = null;

    /**
     * Counter that ResetClickCount sets back to zero when it runs.
     */
    private int m_iBuildVersionClickCount = 0;
    private ResetClickCount m_resetTask = null;
    private Handler m_handler = null;
    private AtomicInteger m_aiCopyRightClickCount = null;

    /**
     * Facebook SDK callback manager created in onCreate; onActivityResult forwards every result to
     * it, and getCallbackManager exposes it to callers.
     */
    private CallbackManager m_callbackManager = null;
    private ProgressBar m_progressBar = null;
    private Activity m_activity = null;

    /**
     * Title the host activity had before the first onResume; m_bTitleSaved stops later resumes,
     * which see the already cleared title, from overwriting it.
     */
    private CharSequence oldTitle = "";
    private boolean m_bTitleSaved = false;

    @Override
    public void onCreate(Bundle a_savedInstanceState) {
        super.onCreate(a_savedInstanceState);

        m_callbackManager = CallbackManager.Factory.create();
        m_aiCopyRightClickCount = new AtomicInteger(1);
        // Bound to the main looper of the host activity, so anything posted through it runs on the
        // UI thread.
        m_handler = new Handler(getActivity().getMainLooper());
    }

    public CallbackManager getCallbackManager() {

        return m_callbackManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_preference_pg, container, false);

        m_progressBar = view.findViewById(R.id.pbSlitteActivity);
        // Tints the spinner with the app's wait-cursor color; SRC_ATOP keeps the drawable's shape
        // and replaces only its color.
        m_progressBar.getIndeterminateDrawable().setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);

        m_activity = getActivity();

        // Below Android M the list is pushed down by the status bar height plus the theme's action
        // bar height, so the first row starts below both bars. For example, a 24 px status bar and
        // a 56dp action bar at density 2 give a top padding of 24 + 112 = 136 px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TypedValue tv = new TypedValue();
            int iActionbarSize = SlitteApp.Companion.getStatusBarHeight();
            // If the theme does not resolve actionBarSize, the padding is the status bar height
            // alone.
            if (m_activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                iActionbarSize += TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            ListView listView = view.findViewById(android.R.id.list);
            if (listView != null) listView.setPadding(0, iActionbarSize, 0, 0);
        }

        // The hierarchy is built in code after the view exists rather than loaded from XML.
        PreferenceScreen prefScreen = createPreferenceHierarchy();
        setPreferenceScreen(prefScreen);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle a_savedInstanceState) {
        super.onActivityCreated(a_savedInstanceState);


        ListView listView = getView().findViewById(android.R.id.list);
        // onActivityCreated runs after onCreateView, so getView() already returns the inflated
        // layout and its list can lose the default row dividers here.
        listView.setDivider(null);

    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        // Any exception from unregistering is printed and swallowed, so the rest of onPause is not
        // interrupted.
        try {
            EventBus.getInstance().unregister(this);
            EventBus.getNotificationInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onREsume");
        super.onResume();
        // Registered here and unregistered in onPause, so the fragment receives events from both
        // buses only while resumed.
        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);
        // The current title is saved on the first resume and cleared on every resume; the saved
        // title is restored in onDestroy.
        if (!m_bTitleSaved) {
            oldTitle = getActivity().getTitle();
            m_bTitleSaved = true;
        }
        getActivity().setTitle("");
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        // Puts back the title saved on the first onResume; if onResume never ran, this sets the
        // empty string the field starts with.
        getActivity().setTitle(oldTitle);
    }

    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent a_data) {
        Log.v(TAG, "onActivityResult", new LogData().add("requestCode", iRequestCode).add("resultCode", iResultCode));

        // Every result, whatever its request code, goes to the Facebook callback manager so SDK
        // flows that report through it get their outcome.
        m_callbackManager.onActivityResult(iRequestCode, iResultCode, a_data);
    }


    @Override
    public void onSaveInstanceState(Bundle a_outState) {
        Log.v(TAG, "onSaceInstanceState");
        super.onSaveInstanceState(a_outState);
    }

    private PreferenceScreen createPreferenceHierarchy() {
        Log.v(TAG, "createPreferenceHierachy");

        // All preferences below hang off this screen through one category and appear in the order
        // they are added.
        PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(getActivity());

        CustomPreferenceCategory prefCatAdditionalSettings = new CustomPreferenceCategory(getActivity(), false, false, true);
        prefCatAdditionalSettings.setTitle(TextStrings.Settings.Additional.getOpenDeveloperOptions());
        prefScreen.addPreference(prefCatAdditionalSettings);


        // The debugging and live-URL entries exist only when the app allows WebView debugging.
        if (SlitteApp.Companion.canWebViewDebugging()) {
            CustomCheckBoxPreference prefDebugging = new CustomCheckBoxPreference(getActivity());
            prefDebugging.setTitle(TextStrings.Settings.Developer.getWebviewDebuggingTitle());
            prefDebugging.setKey("PREF_WEBVIEW_DEBUGGING");
            prefCatAdditionalSettings.addPreference(prefDebugging);
            prefDebugging.setOnPreferenceClickListener(preference -> {
                boolean value = true;

                // Each click enables WebView contents debugging for the whole process.
                WebView.setWebContentsDebuggingEnabled(value);
                return false;
            });

            CustomCheckBoxPreference cbpChaynsCodeLiveUrl = new CustomCheckBoxPreference(getActivity());
            // The checked state comes from the stored flag under the same key, defaulting to true
            // when nothing is stored.
            cbpChaynsCodeLiveUrl.setChecked(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "CHAYNS_CODE_LIVE_URL", true));
            cbpChaynsCodeLiveUrl.setTitle(TextStrings.Settings.Developer.getChaynsCodeApiTitle());
            cbpChaynsCodeLiveUrl.setSummary(TextStrings.Settings.Developer.getChaynsCodeApiSummary());
            cbpChaynsCodeLiveUrl.setKey("CHAYNS_CODE_LIVE_URL");
            prefCatAdditionalSettings.addPreference(cbpChaynsCodeLiveUrl);
        }

        // The launcher switch is only offered when the app-type check returns true; it is the last
        // item in the category when present.
        if (SlitteApp.Companion.isChaynsApp()) {
            CustomCheckBoxPreference useAsLauncher = new CustomCheckBoxPreference(getActivity());
            useAsLauncher.setTitle(TextStrings.Settings.Advanced.getChaynsAsLauncherTitle());
            useAsLauncher.setSummary(TextStrings.Settings.Advanced.getChaynsAsLauncherSummary());
            useAsLauncher.setKey("PREF_USE_AS_APP_LAUNCHER");
            useAsLauncher.setDefaultValue(false);
            useAsLauncher.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean enable = (boolean) newValue;

                // Turns the launcher activity alias on or off through the package manager;
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                getActivity().getPackageManager().setComponentEnabledSetting(
                        new ComponentName(getActivity().getPackageName(),
                                "com.Renrivo.android.slitte.AppLauncherSlitteSplashScreenActivityAlias"),
                        enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                // After enabling, or on Android N and below in either direction, the system home
                // settings screen opens so the user can pick the home app, and
                // finishOnNextDuplicateCreate is called before leaving.
                if (enable || Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
                    SlitteActivity.finishOnNextDuplicateCreate();
                }
                // Returning true lets the checkbox take the new value.
                return true;
            });
            useAsLauncher.setLastItem(true);
            prefCatAdditionalSettings.addPreference(useAsLauncher);
        }

        // The stored flag, false when absent, becomes this checkbox's default value.
        boolean bEnableAdvancedSideMenu = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_ADVANCED_SIDE_MENU", false);
        CustomCheckBoxPreference prefEnableAdvSideMenu = new CustomCheckBoxPreference(getActivity(), false, false, true);
        prefEnableAdvSideMenu.setTitle(TextStrings.Settings.Developer.getEnablePagesMenuTitle());
        prefEnableAdvSideMenu.setKey("PREF_ENABLE_ADVANCED_SIDE_MENU");
        prefEnableAdvSideMenu.setDefaultValue(bEnableAdvancedSideMenu);
        prefEnableAdvSideMenu.setOnPreferenceChangeListener((a_preference, a_newValue) -> {
           boolean value;
           // A non-Boolean value is accepted or rejected according to the stored flag, so that
           // change goes through only if the flag is already true.
           if (!(a_newValue instanceof Boolean)) {
               return Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_ADVANCED_SIDE_MENU", false);
           } else {
               value = (boolean) a_newValue;

               // Both the stored value and the page manager's hide flag receive the negation of
               // the new checkbox state; for example, ticking the box stores false and passes
               // false to setExtendedMenuHide.
               Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_ADVANCED_SIDE_MENU", !value);
               PageManager.Companion.getInstance().setExtendedMenuHide(!value);
           }
            return true;
        });

        // The preference is built either way but only shown when the page manager has an extended
        // menu tab.
        if (PageManager.Companion.getInstance().getExtendedMenuTab() != null) {
            prefCatAdditionalSettings.addPreference(prefEnableAdvSideMenu);
        }

        CustomCheckBoxPreference cbpResetDb = new CustomCheckBoxPreference(getActivity(), true, true);
        cbpResetDb.setTitle(TextStrings.Settings.Developer.getTroubleShootingTitle());
        cbpResetDb.setSummary(TextStrings.Settings.Developer.getTroubleShootingSummary());
        // Opens a yes/no confirmation; only Yes runs the reset and logout, while No just dismisses
        // the dialog.
        cbpResetDb.setOnPreferenceClickListener(preference -> {
            new NativeDialog.Builder(getActivity())
                .setMessage(TextStrings.Settings.Developer.getTroubleShootingDeleteConfirmation())
                .addButton(TextStrings.General.getYes(), dialog -> {
                    databaseAndConfigReset();
                    LoginManager.Companion.getInstance().logout(false, "Reset app data");

                    // After 500 ms on the main thread, the splash screen starts in a fresh task,
                    // this activity finishes and the process is killed, so no in-memory state from
                    // before the reset survives into the restarted app.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Intent intent = new Intent(getActivity(), SlitteSplashScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }, 500);

                    return null;
                }).addButton(TextStrings.General.getNo(), dialog -> {
                    dialog.dismiss();
                    return null;
                }).build().show();

            return true;
        });

        prefCatAdditionalSettings.addPreference(cbpResetDb);

        return prefScreen;
    }

    /**
     * Clears m_iBuildVersionClickCount when run; m_resetTask holds an instance of this type.
     */
    private class ResetClickCount implements Runnable {
        @Override
        public void run() {
            Log.v(TAG, "ResultClickCount - run");
            m_iBuildVersionClickCount = 0;
        }
    }

    /**
     * Deletes local state in a fixed order: offline files, stored preference keys, cached images,
     * login sessions and manager singletons, and then it requests fresh data. Everything uses the
     * application context except the AppCacheManager call, which goes through getActivity().
     */
    private void databaseAndConfigReset() {
        Log.v(TAG, "Reset database and config");
        Context context = SlitteApp.Companion.getAppContext();

        // Delete all offline files
        FileManager.deleteDirectory(FileManager.getAppPath(context));

        // Preferences to delete
        Preferences.removePreference(context, "first_start");
        Preferences.removePreference(context, "PREFERENCES_FIRST_TICKER_LOAD");
        Preferences.removePreference(context, "PREFERENCES_LAST_CHECKIN_TIMESTAMP");
        Preferences.removePreference(context, "PREF_APP_START_SOUND_ENABLED");
        Preferences.removePreference(context, "PREF_APP_START_COUNT");
        Preferences.removePreference(context, "PREF_NEW_APP_START_COUNT");
        Preferences.removePreference(context, "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW");
        Preferences.removePreference(context, "PREF_ACCOUNT_TAPP_WAS_VISIBLE");
        Preferences.removePreference(context, "PREF_SETTINGS");
        Preferences.removePreference(context, "PREF_BEACON_TIMESTAMP");

        Preferences.removePreference(context, SubTappManager.PREF_SUB_TAPPS);
        Preferences.removePreference(context, "PREF_APP_CACHE");
        Preferences.removePreference(context, "PREF_SETTINGS_DEVICE");
        Preferences.removePreference(context, "PREF_SETTINGS_LOCATION");
        Preferences.removePreference(context, "PREF_SETTINGS_PUSH");
        Preferences.removePreference(context, "PREF_SETTINGS_PUSH_SAVED");
        Preferences.removePreference(context, "PREF_WEBVIEW_RESOURCES");
        Preferences.removePreference(context, "PREF_SAVED_TAPPS");
        Preferences.removePreference(context, "PREF_ALBUMS_TIMESTAMP");
        Preferences.removePreference(context, "PREF_RSS_TAPPS_TIMESTAMPS");

        Preferences.removePreference(context, "PREF_COLOR_TEST");
        Preferences.removePreference(context, "PREF_DARK_MODE_TEST");

        Preferences.removePreference(context, "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP");
        Preferences.removePreference(context, "PREFERENCES_TITLE_VIDEO_TIMESTAMP");

        Preferences.removePreference(context, "PREF_SAVED_ADS");
        Preferences.removePreference(context, "PREF_INTERNAL_FONT_SELECTION");

        Preferences.removePreference(context, "PREF_TAPP_SELECTION_COUNT");

        Preferences.removePreference(context, "PREFERENCES_NOTIFICATION_MESSAGES");
        Preferences.removePreference(context, "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED");

        Preferences.removePreference(context, "PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS");
        Preferences.removePreference(context, "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS");
        Preferences.removePreference(context, "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS");

        Preferences.removePreference(context, "app_background_timestamp");
        Preferences.removePreference(context, "PREF_SAVE_LAST_SITE_POSITION_1");
        Preferences.removePreference(context, "background_picture_timestamp");
        // A failed image delete is only logged, so the reset carries on with the remaining steps.
        if (!FileManager.deleteFile(FileManager.getImagePath(context, FileManager.eImageTypes.BackgroundImage, "background_image.png"))) {
            Log.e(TAG, "BackgroundPicture konnte nicht geloescht werden!");
        }
        Preferences.removePreference(context, "splashscreen_picture_timestamp");
        if (!FileManager.deleteFile(FileManager.getImagePath(context, FileManager.eImageTypes.SplashscreenImage, "splashscreen_image.png"))) {
            Log.e(TAG, "SplashscreenPicture konnte nicht geloescht werden!");
        }

        Preferences.removePreference(context, "PREF_SAVED_TAPPS");

        // Social login and session logout happen here, before the session is cleared through
        // LoginManager further down.
        NewFacebookManager.getINSTANCE().clearInstance();
        LoginManager.Companion.getInstance().getTobitSession().logout();
        Preferences.removePreference(context, "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP");
        if (!FileManager.deleteFile(FileManager.getImagePath(context, FileManager.eImageTypes.SplashscreenBranding, "splashscreen_branding_image.png"))) {
            Log.e(TAG, "SplashscreenPicture konnte nicht geloescht werden!");
        }

        AppCacheManager.getINSTANCE(getActivity()).clearInstance();

        TabManager.getINSTANCE().clearInstance();
        DBBeaconManager.getInstance().clearInstance();
        DBBeaconHistoryManager.getInstance().clearInstance();
        SQLDatabaseNew.getInstance().clearInstance();

        ResourceManager.getINSTANCE().clearINSTANCE();
        ColorManager.clearInstance();

        SlitteApp.Companion.setAppFromBackground(false);


        LoginManager.Companion.getInstance().clearTobitSession();

        // The tab manager singleton is requested again right after its clearInstance call above,
        // before the data requests start.
        TabManager.getINSTANCE();

        // Settings, tabs and suffixes are requested from the data service in that order, and only
        // when an application context is available.
        if (context != null) {
            ContextExtensionKt.startServiceIntent(context, SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings));
            ContextExtensionKt.startServiceIntent(context, SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs));
            ContextExtensionKt.startServiceIntent(context, SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes));
        }
    }
}
