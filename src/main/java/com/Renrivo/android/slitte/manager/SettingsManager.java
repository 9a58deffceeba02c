package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.chayns.api.models.DeviceSettings;
import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.chayns.api.models.LocationSettings;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.PushType;
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.extensions.ContextExtensionKt;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renrivo.javaLogger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the device settings from the server (force login, login dialog, theme, stream, push types
 * and categories) and the push setting per push type. Both are kept as JSON in the preferences,
 * so they are there from the start, before SlitteDataService has loaded them again.
 */
public class SettingsManager {
    private static final String TAG = SettingsManager.class.getSimpleName();

    private static final String PREF_DEVICE_SETTINGS = "PREF_DEVICE_SETTINGS";
    private static final String PREF_PUSH_SETTINGS = "PREF_PUSH_SETTINGS";
    private static final String PREF_PUSH_SAVED = "PREF_PUSH_SAVED";

    private static SettingsManager INSTANCE;

    private final Context context;
    private final Gson gson = new Gson();

    private DeviceSettings deviceSettings;
    private final ArrayList<PushSetting> pushSettings = new ArrayList<>();

    private SettingsManager(Context context) {
        this.context = context;
        loadSettings();
    }

    public static synchronized SettingsManager getINSTANCE(Context context) {
        if (INSTANCE == null) {
            Context appContext = context != null ? context.getApplicationContext() : SlitteApp.Companion.getAppContext();
            INSTANCE = new SettingsManager(appContext);
        }
        return INSTANCE;
    }

    private void loadSettings() {
        try {
            String deviceJson = Preferences.getPreference(context, PREF_DEVICE_SETTINGS, null);
            if (deviceJson != null) {
                deviceSettings = gson.fromJson(deviceJson, DeviceSettings.class);
            }
            String pushJson = Preferences.getPreference(context, PREF_PUSH_SETTINGS, null);
            if (pushJson != null) {
                List<PushSetting> stored = gson.fromJson(pushJson, new TypeToken<ArrayList<PushSetting>>() {}.getType());
                if (stored != null) {
                    pushSettings.addAll(stored);
                }
            }
        } catch (Exception e) {
            // unreadable JSON from an older version: start without settings, the server sends them
            Log.e(TAG, e, "loadSettings failed");
        }
    }

    // region device settings

    /**
     * Stores the device settings and gives every push type without a setting one with all modes on.
     */
    public synchronized void saveDeviceSettingsResponse(DeviceSettingsResponse response) {
        if (response == null || response.getData() == null) {
            return;
        }
        deviceSettings = response.getData();
        Preferences.setPreference(context, PREF_DEVICE_SETTINGS, gson.toJson(deviceSettings));

        ArrayList<PushType> types = deviceSettings.getPushTypes();
        if (types == null) {
            return;
        }
        boolean added = false;
        for (PushType type : types) {
            if (type != null && findPushSetting(type.getId()) == null) {
                PushSetting setting = new PushSetting();
                setting.setId(type.getId());
                setting.setDisplay(true);
                setting.setSound(true);
                setting.setVibration(true);
                pushSettings.add(setting);
                added = true;
            }
        }
        if (added) {
            storePushSettings();
            setPushSaved(false);
        }
    }

    public boolean isForceLogin() {
        DeviceSettings settings = deviceSettings;
        return settings != null && settings.isForceLogin();
    }

    public String getLoginDialogUrl() {
        DeviceSettings settings = deviceSettings;
        return settings != null ? settings.getLoginDialogUrl() : null;
    }

    public String getStreamURL() {
        DeviceSettings settings = deviceSettings;
        return settings != null ? settings.getStreamUrl() : null;
    }

    public boolean isResourceCaching() {
        DeviceSettings settings = deviceSettings;
        return settings != null && settings.isResourceCaching();
    }

    /**
     * The site color as a color string, null when the server sent none.
     */
    public String getThemeColor() {
        DeviceSettings settings = deviceSettings;
        return settings != null ? settings.getThemeColor() : null;
    }

    public ColorManager.MODE getThemeMode() {
        DeviceSettings settings = deviceSettings;
        ColorManager.MODE[] modes = ColorManager.MODE.values();
        if (settings == null || settings.getColorMode() < 0 || settings.getColorMode() >= modes.length) {
            return ColorManager.MODE.LIGHT;
        }
        return modes[settings.getColorMode()];
    }

    public Imprint getImprint() {
        DeviceSettings settings = deviceSettings;
        return settings != null ? settings.getImprint() : null;
    }

    public LocationSettings getLocationSettings() {
        DeviceSettings settings = deviceSettings;
        return settings != null ? settings.getLocationSettings() : null;
    }

    public List<PushType> getPushTypes() {
        DeviceSettings settings = deviceSettings;
        return settings != null ? settings.getPushTypes() : null;
    }

    // endregion

    // region push categories

    public PushCategory getPushCategory(String category) {
        JsonObject json = findPushCategory(category);
        return json != null ? gson.fromJson(json, PushCategory.class) : null;
    }

    public JsonPushCategory getJsonPushCategory(String category) {
        JsonObject json = findPushCategory(category);
        return json != null ? gson.fromJson(json, JsonPushCategory.class) : null;
    }

    private JsonObject findPushCategory(String category) {
        DeviceSettings settings = deviceSettings;
        if (category == null || settings == null || settings.getPushCategories() == null) {
            return null;
        }
        return settings.getPushCategories().get(category);
    }

    // endregion

    // region push settings

    /**
     * All push settings, null when there are none.
     */
    public synchronized List<PushSetting> getPushSettings() {
        return pushSettings.isEmpty() ? null : new ArrayList<>(pushSettings);
    }

    /**
     * The stored setting of a push type, null when it has none.
     */
    public synchronized PushSetting getPushSetting(int pushTypeId) {
        return findPushSetting(pushTypeId);
    }

    private PushSetting findPushSetting(int pushTypeId) {
        for (PushSetting setting : pushSettings) {
            if (setting != null && setting.getId() == pushTypeId) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Stores a changed setting in place of the one with its id. It reaches the server with the
     * next sendPushSettings() or settings request.
     */
    public synchronized void savePushSetting(PushSetting setting) {
        if (setting == null) {
            return;
        }
        PushSetting stored = findPushSetting(setting.getId());
        if (stored != setting) {
            if (stored != null) {
                pushSettings.remove(stored);
            }
            pushSettings.add(setting);
        }
        storePushSettings();
        setPushSaved(false);
    }

    /**
     * Takes the user's settings from the server; types it does not mention keep theirs.
     */
    public synchronized void saveUserPushSettings(List<PushSetting> settings) {
        if (settings == null) {
            return;
        }
        for (PushSetting setting : settings) {
            if (setting == null) {
                continue;
            }
            PushSetting stored = findPushSetting(setting.getId());
            if (stored != null) {
                pushSettings.remove(stored);
            }
            pushSettings.add(setting);
        }
        storePushSettings();
        setPushSaved(true);
    }

    /**
     * Has SlitteDataService send the push settings to the server.
     */
    public void sendPushSettings() {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SlitteDataService.class);
        intent.putExtra(SlitteDataService.SLITTE_SETTING, 1);
        ContextExtensionKt.startServiceIntent(context, intent);
    }

    /**
     * Whether the server has the current push settings.
     */
    public boolean isPushSaved() {
        return Preferences.getPreference(context, PREF_PUSH_SAVED, false);
    }

    public void setPushSaved(boolean saved) {
        Preferences.setPreference(context, PREF_PUSH_SAVED, saved);
    }

    private void storePushSettings() {
        Preferences.setPreference(context, PREF_PUSH_SETTINGS, gson.toJson(pushSettings));
    }

    // endregion
}
