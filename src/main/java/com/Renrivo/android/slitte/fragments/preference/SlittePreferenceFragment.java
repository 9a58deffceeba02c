package com.Renrivo.android.slitte.fragments.preference;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.util.TextStrings;
import com.renrivo.javaLogger.Log;

/**
 * The settings screen: notifications, the app start sound (apps that ship one), developer
 * options, open source licences and the app version.
 */
public class SlittePreferenceFragment extends PreferenceFragment {

    private static final String TAG = SlittePreferenceFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setPreferenceScreen(createPreferenceHierarchy());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rows draw their own dividers
        ListView listView = getView() != null ? getView().findViewById(android.R.id.list) : null;
        if (listView != null) listView.setDivider(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // colors follow a dark mode switch made while the screen was in the background
        if (getPreferenceScreen() != null && getView() != null) {
            ListView listView = getView().findViewById(android.R.id.list);
            if (listView != null) listView.invalidateViews();
        }
    }

    private PreferenceScreen createPreferenceHierarchy() {
        Log.v(TAG, "createPreferenceHierarchy");
        PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(getActivity());

        CustomPreferenceCategory catGeneral = new CustomPreferenceCategory(getActivity(), false, false, true);
        prefScreen.addPreference(catGeneral);

        CustomPreference prefNotifications = new CustomPreference(getActivity());
        prefNotifications.setKey("PREF_OPEN_PUSH_SETTINGS");
        prefNotifications.setTitle(TextStrings.Settings.General.INSTANCE.getNotificationsTitle());
        prefNotifications.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), NewPushPreferenceActivity.class));
            return true;
        });
        catGeneral.addPreference(prefNotifications);

        // same rule as the splash screen: the option exists only where an app start sound exists
        boolean soundAvailable = getResources().getIdentifier("appstart", "raw", getActivity().getPackageName()) != 0;
        if (!SlitteApp.Companion.isChaynsApp() && soundAvailable) {
            CustomCheckBoxPreference cbpAppStartAudio = new CustomCheckBoxPreference(getActivity());
            cbpAppStartAudio.setKey(Globals.PREF_APP_START_SOUND_ENABLED);
            cbpAppStartAudio.setDefaultValue(true);
            cbpAppStartAudio.setTitle(TextStrings.Settings.General.getAppStartSoundTitle());
            catGeneral.addPreference(cbpAppStartAudio);
        }

        CustomPreference prefAdvanced = new CustomPreference(getActivity());
        prefAdvanced.setKey("PREF_OPEN_ADVANCED_SETTINGS");
        prefAdvanced.setTitle(TextStrings.Settings.Additional.getOpenDeveloperOptions());
        prefAdvanced.setOnPreferenceClickListener(preference -> {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SlitteAdvancedPreferenceFragment(), "PREF_ADVANCED_FRAGMENT")
                    .addToBackStack(null)
                    .commit();
            return true;
        });
        catGeneral.addPreference(prefAdvanced);

        CustomPreference prefOpenSource = new CustomPreference(getActivity());
        prefOpenSource.setKey("PREF_OPEN_SOURCE_INFO");
        prefOpenSource.setTitle(TextStrings.Settings.General.getOpenSourceTitle());
        prefOpenSource.setOnPreferenceClickListener(preference -> {
            if (getActivity() instanceof AppCompatActivity) {
                ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, OpenSourceInfoFragment.newInstance(), "PREF_OPEN_SOURCE_FRAGMENT")
                        .addToBackStack(null)
                        .commit();
            }
            return true;
        });
        catGeneral.addPreference(prefOpenSource);

        CustomPreference prefVersion = new CustomPreference(getActivity(), true);
        prefVersion.setKey("PREF_APP_VERSION");
        prefVersion.setTitle(TextStrings.Settings.General.getVersionTitle());
        prefVersion.setSummary(getVersionName());
        prefVersion.setSelectable(false);
        catGeneral.addPreference(prefVersion);

        return prefScreen;
    }

    private String getVersionName() {
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            Log.w(TAG, e, "getVersionName failed");
            return "";
        }
    }
}
