/*
 * Builds and registers Android notification channels for email notifications in three groups, to,
 * CC and VIP, each with high, normal and low priority, plus one silent channel. Each public getter
 * maps a priority to a channel id and hands a builder to getNotificationChannel, which returns the
 * system's channel when it equals the freshly built one and otherwise registers the new one. The
 * builders create and register their group as a side effect. channelIdsNames holds localized names
 * for the nine priority ids; checkAndUpdateNotificationChannels rebuilds it after a language
 * update and renames existing channels whose names differ. isNotificationChannelEnabled checks
 * blocking at app, group and channel level.
 */
package com.Renrivo.android.slitte.manager;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.util.TextStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class NotificationChannelManager {
    /**
     * Lazily created single instance shared by all callers.
     */
    private static NotificationChannelManager mInstance;
    /**
     * Holds nine entries, three per group; the silent channel is not included, so
     * checkAndUpdateNotificationChannels never renames it.
     */
    private Map<String, String> channelIdsNames;

    private NotificationChannelManager() {
        channelIdsNames = new HashMap<>();
        // Updating the language first makes the TextStrings getters below return names in the
        // current app language.
        SlitteApp.Companion.updateAppLanguage();

        channelIdsNames.put("main_high", TextStrings.NotificationChannels.Email.Normal.getPriorityHighChannelName());
        channelIdsNames.put("main_low", TextStrings.NotificationChannels.Email.Normal.getPriorityLowChannelName());
        channelIdsNames.put("main_normal", TextStrings.NotificationChannels.Email.Normal.getPriorityNormalChannelName());

        channelIdsNames.put("cc_high", TextStrings.NotificationChannels.Email.CC.getPriorityHighChannelName());
        channelIdsNames.put("cc_normal", TextStrings.NotificationChannels.Email.CC.getPriorityNormalChannelName());
        channelIdsNames.put("cc_low", TextStrings.NotificationChannels.Email.CC.getPriorityLowChannelName());

        channelIdsNames.put("vip_high", TextStrings.NotificationChannels.Email.Vip.getPriorityHighChannelName());
        channelIdsNames.put("vip_normal", TextStrings.NotificationChannels.Email.Vip.getPriorityNormalChannelName());
        channelIdsNames.put("vip_low", TextStrings.NotificationChannels.Email.Vip.getPriorityLowChannelName());
    }

    /**
     * Lazily creates the single instance; checkAndUpdateNotificationChannels rebuilds the name map
     * in the current language.
     */
    public static NotificationChannelManager getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationChannelManager();
        }
        return mInstance;
    }

    /**
     * HIGH and LOW get their own ids; every other priority falls back to main_normal. The lambda
     * ignores its id argument and uses the captured string, which holds the same value.
     */
    public NotificationChannel getMainChannel(Context context, ChaynsFirebaseMessagingService.EmailPriority priority) {
        String priorityString;

        switch (priority) {
            case HIGH:
                priorityString = "main_high";
                break;
            case LOW:
                priorityString = "main_low";
                break;
            default:
                priorityString = "main_normal";
                break;
        }

        String finalPriorityString = priorityString;

        return getNotificationChannel(context, priorityString,
                newId -> buildMainChannel(context, finalPriorityString, priority));

    }

    /**
     * Does nothing below API 26, where channels do not exist. A throwaway instance is built only
     * to get a name map in the freshly applied language.
     */
    public void checkAndUpdateNotificationChannels() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        SlitteApp.Companion.updateAppLanguage();
        channelIdsNames = new NotificationChannelManager().channelIdsNames;

        final NotificationManager notificationManager =
                (NotificationManager) SlitteApp.Companion.getAppContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);

        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        // With no registered channels there is nothing to rename.
        if (notificationChannels == null || notificationChannels.isEmpty() || notificationChannels.size() <= 0) {
            return;
        }

        for (NotificationChannel channel : notificationChannels) {
            String name = channelIdsNames.get(channel.getId());
            if (name != null && !name.equalsIgnoreCase(channel.getName().toString())) {
                // Only ids in the map with a different name, ignoring case, are passed again with
                // the same id and importance; for an existing id createNotificationChannel lets
                // the system update the channel's name.
                notificationManager.createNotificationChannel(new NotificationChannel(channel.getId(), name, channel.getImportance()));
            }
        }
    }

    /**
     * HIGH, LOW and the default case map to IMPORTANCE_HIGH, IMPORTANCE_LOW and
     * IMPORTANCE_DEFAULT, with names from the Normal text set.
     */
    private NotificationChannel buildMainChannel(Context context, String priorityString, ChaynsFirebaseMessagingService.EmailPriority priority) {
        int importance;
        String name;

        switch (priority) {
            case HIGH:
                name = TextStrings.NotificationChannels.Email.Normal.getPriorityHighChannelName();
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case LOW:
                name = TextStrings.NotificationChannels.Email.Normal.getPriorityLowChannelName();
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            default:
                name = TextStrings.NotificationChannels.Email.Normal.getPriorityNormalChannelName();
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
        }

        NotificationChannel normalChannel = new NotificationChannel(priorityString, name, importance);
        normalChannel.enableVibration(true);
        normalChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
        // Plays the bundled new_notification sound with notification usage attributes.
        normalChannel.setSound(getPackageResourceUri(context, R.raw.new_notification), getNotificationAudioAttributes());
        // getToGroup also registers the group with the system, so the group exists before the
        // channel refers to its id.
        NotificationChannelGroup group = getToGroup(context);
        normalChannel.setGroup(group.getId());
        return normalChannel;
    }

    /**
     * Unlike the other channels, no sound or group is set here; importance is IMPORTANCE_DEFAULT
     * with the same vibration pattern.
     */
    public NotificationChannel getSilentChannel(Context context) {
        return getNotificationChannel(context, "channel_silent", id -> buildSilentChannel(context, id));
    }

    private NotificationChannel buildSilentChannel(Context context, String id) {
        NotificationChannel notificationChannel = new NotificationChannel(id, TextStrings.NotificationChannels.Email.Silent.getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[] {100, 200, 300, 400, 500} );
        return notificationChannel;
    }

    /**
     * Same mapping as getMainChannel with the cc_ prefix; unknown priorities use cc_normal.
     */
    public NotificationChannel getCCChannel(Context context, ChaynsFirebaseMessagingService.EmailPriority priority) {
        String priorityString;

        switch (priority) {
            case HIGH:
                priorityString = "cc_high";
                break;
            case LOW:
                priorityString = "cc_low";
                break;
            default:
                priorityString = "cc_normal";
                break;
        }

        String finalPriorityString = priorityString;

        return getNotificationChannel(context, priorityString, newId -> buildCCChannel(context, finalPriorityString, priority));
    }

    /**
     * Same construction as buildMainChannel, but with CC names and the group_cc group.
     */
    private NotificationChannel buildCCChannel(Context context, String priorityString, ChaynsFirebaseMessagingService.EmailPriority priority) {
        int importance;
        String name;

        switch (priority) {
            case HIGH:
                name = TextStrings.NotificationChannels.Email.CC.getPriorityHighChannelName();
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case LOW:
                name = TextStrings.NotificationChannels.Email.CC.getPriorityLowChannelName();
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            default:
                name = TextStrings.NotificationChannels.Email.CC.getPriorityNormalChannelName();
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
        }

        NotificationChannel normalChannel = new NotificationChannel(priorityString, name, importance);
        normalChannel.enableVibration(true);
        normalChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
        normalChannel.setSound(getPackageResourceUri(context, R.raw.new_notification), getNotificationAudioAttributes());
        NotificationChannelGroup ccGroup = getCCGroup(context);
        normalChannel.setGroup(ccGroup.getId());
        return normalChannel;
    }


    /**
     * Same mapping as getMainChannel with the vip_ prefix; unknown priorities use vip_normal.
     */
    public NotificationChannel getVIPChannel(Context context, ChaynsFirebaseMessagingService.EmailPriority priority) {
        String priorityString;

        switch (priority) {
            case HIGH:
                priorityString = "vip_high";
                break;
            case LOW:
                priorityString = "vip_low";
                break;
            default:
                priorityString = "vip_normal";
                break;
        }

        String finalPriorityString = priorityString;

        return getNotificationChannel(context, priorityString, newId -> buildVIPChannel(context, finalPriorityString, priority));
    }

    /**
     * Same construction as buildMainChannel, but with VIP names and the group_vip group.
     */
    private NotificationChannel buildVIPChannel(Context context, String priorityString, ChaynsFirebaseMessagingService.EmailPriority priority) {
        int importance;
        String name;

        switch (priority) {
            case HIGH:
                name = TextStrings.NotificationChannels.Email.Vip.getPriorityHighChannelName();
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case LOW:
                name = TextStrings.NotificationChannels.Email.Vip.getPriorityLowChannelName();
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            default:
                name = TextStrings.NotificationChannels.Email.Vip.getPriorityNormalChannelName();
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
        }

        NotificationChannel normalChannel = new NotificationChannel(priorityString, name, importance);
        normalChannel.enableVibration(true);
        normalChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
        normalChannel.setSound(getPackageResourceUri(context, R.raw.new_notification), getNotificationAudioAttributes());
        NotificationChannelGroup vipGroup = getVIPGroup(context);
        normalChannel.setGroup(vipGroup.getId());
        return normalChannel;
    }

    private static NotificationChannelGroup getVIPGroup(Context context) {
        return createGroup(context, "group_vip", TextStrings.NotificationChannels.Email.Vip.getGroupName());
    }

    private static NotificationChannelGroup getCCGroup(Context context) {
        return createGroup(context, "group_cc", TextStrings.NotificationChannels.Email.CC.getGroupName());
    }

    /**
     * Returns false without a context, when notifications are disabled for the app, or below API
     * 26. On API 28 and above a blocked group with groupId also gives false, while a missing group
     * is not treated as blocked. Finally the channel must exist and its importance must not be
     * IMPORTANCE_NONE.
     */
    public boolean isNotificationChannelEnabled(String groupId, String channelId) {
        if (SlitteApp.Companion.getAppContext() == null) {
            return false;
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(SlitteApp.Companion.getAppContext());
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            return false;
        }

        // For API level 26 and above
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O){
            return false;
        }

        // If channel group is blocked
        final NotificationManager notificationManager =
                (NotificationManager) SlitteApp.Companion.getAppContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            NotificationChannelGroup notificationChannelGroup;
            List<NotificationChannelGroup> notificationChannelGroupList = notificationManager.getNotificationChannelGroups();
            final String channelGroupId = groupId;
            for(NotificationChannelGroup item : notificationChannelGroupList){
                if(TextUtils.equals(item.getId(), channelGroupId)) {
                    notificationChannelGroup = item;
                    if(notificationChannelGroup.isBlocked()) return false;
                    else break;
                }
            }
        }

        notificationChannel = notificationManager.getNotificationChannel(channelId);

        // if channel is blocked
        return notificationChannel != null && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static NotificationChannelGroup getToGroup(Context context) {
        return createGroup(context, "group_to", TextStrings.NotificationChannels.Email.Normal.getGroupName());
    }

    /**
     * The channel is always built first. NotificationChannel.equals compares field by field, so
     * when the stored channel is missing or differs in any field, the built one is passed to
     * createNotificationChannel and that local object, not the system's copy, is returned.
     */
    private NotificationChannel getNotificationChannel(Context context,
                                                       String channelId,
                                                       Function<String, NotificationChannel> buildChannel) {
        NotificationChannel notificationChannel = buildChannel.apply(channelId);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return notificationChannel;
        }

        final NotificationManager notificationManager = getNotificationManager(context);
        NotificationChannel existingNotificationChannel = notificationManager.getNotificationChannel(channelId);

        if (notificationChannel.equals(existingNotificationChannel)) {
            return existingNotificationChannel;
        } else {
            notificationManager.createNotificationChannel(notificationChannel);
            return notificationChannel;
        }
    }

    private Uri getPackageResourceUri(Context context, int resourceId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + '/' + resourceId);
    }

    private static AudioAttributes getNotificationAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
    }

    /**
     * A new group object is built on every call; on API 26 and above it is registered each time,
     * and registering an existing id again updates the group's name.
     */
    private static NotificationChannelGroup createGroup(Context context, String id, String name) {
        final NotificationChannelGroup group = new NotificationChannelGroup(id, name);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return group;
        }

        NotificationManager manager = getNotificationManager(context);
        manager.createNotificationChannelGroup(group);

        return group;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
