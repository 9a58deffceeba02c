/*
 * Holds the app's shared string keys and fixed values, plus two small enums, all reachable as
 * Globals.NAME or Globals.eDataTypes without making an instance. Most entries are key strings, and
 * their values usually repeat the constant's name. A few values differ from their names or use
 * lowercase. Anything stored or passed under one of these keys is found again only through the
 * exact string, so a value should not change unless every stored copy can be given up.
 */
package com.Renrivo.android.slitte

class Globals {

    /**
     * Every member is a const val, so its value is copied into each place that uses it at compile
     * time. Renaming a constant changes nothing at run time. Changing the value changes the key or
     * number that every caller sees after the next build.
     */
    companion object {

    //region CONSTS

    // COMMON INTENTS
    const val INTENT_EXTRA_TAPPACTION =                 "CHAYNS_INTENT_EXTRA_TAPPACTION"
    /**
     * Intent extras are looked up by exact string. Sender and receiver both read the names from
     * here, so a change affects both sides at once.
     */
    const val INTENT_EXTRA_TAPPID =                     "CHAYNS_INTENT_EXTRA_TAPPID"
    const val INTENT_EXTRA_SITEID =                     "CHAYNS_INTENT_EXTRA_SITEID"
    const val INTENT_EXTRA_TARGETURI =                  "CHAYNS_INTENT_EXTRA_TARGETURI"

    /**
     * A fixed string written in source, so any comparison against it gives the same answer for
     * every build made from this source.
     */
    const val BUILD_TYPE: String = "release"

    const val CHAYNS_CODE_LIVE_URL: String =            "CHAYNS_CODE_LIVE_URL"

    // SPLASHSCREEN
    const val SPLASHSCREEN_SCALE_DURATION: Int =        2000

    // TAPP IDs
    const val LOGIN_TAPP_ID : Int =                     -500
    /**
     * Unlike LOGIN_TAPP_ID above, which is an Int (-500), these IDs are Strings. Comparing one
     * with a numeric id needs a conversion first, e.g. "91958" == 91958.toString().
     */
    const val NEWS_TAPP_ID : String =                   "91958"
    const val INTERCOM_TAPP_ID : String =               "251441"
    const val INTERCOM_LOCATION_TAPP_ID : String =      "58585"

    //endregion

    //region PREFERENCES

    const val PREF_DEBUG_LOGIN_V2 : String =                        "PREF_DEBUG_LOGIN_V2"
    /**
     * A separate string from PREF_APP_START_COUNT, so the two counts are stored and read
     * independently and never overwrite each other.
     */
    const val PREF_APP_START_COUNT : String =                       "PREF_APP_START_COUNT"
    const val PREF_NEW_APP_START_COUNT : String =                   "PREF_NEW_APP_START_COUNT"
    const val PREF_USE_AS_APP_LAUNCHER : String =                   "PREF_USE_AS_APP_LAUNCHER"
    const val PREF_SAVED_TAPPS : String =                           "PREF_SAVED_TAPPS"
    const val PREF_SAVED_ADS : String =                             "PREF_SAVED_ADS"
    const val PREF_SAVED_PAGES : String =                           "PREF_SAVED_PAGES"
    const val PREF_ALBUMS_TIMESTAMP : String =                      "PREF_ALBUMS_TIMESTAMP"
    const val PREF_RSS_TAPPS_TIMESTAMPS : String =                  "PREF_RSS_TAPPS_TIMESTAMPS"
    const val PREF_SAVED_USER : String =                            "PREF_SAVED_USER"
    const val PREF_USE_CRASHLYTICS : String =                       "PREF_USE_CRASHLYTICS"
    const val PREF_SAVED_USER_NAME : String =                       "PREF_SAVED_USER_NAME"
    const val PREF_APP_APP_FROM_BACKGROUND : String =               "PREF_APP_APP_FROM_BACKGROUND"
    const val PREF_TICKER_IMAGE_ANIMATION : String =                "PREF_TICKER_IMAGE_ANIMATION"
    /**
     * These values are lowercase and do not repeat the constant name, unlike most keys here. They
     * must stay exactly as written, or anything saved under them is no longer found.
     */
    const val PREFERENCES_FIRST_START : String =                    "first_start"
    const val PREFERENCES_FIRST_TICKER_LOAD : String =              "PREFERENCES_FIRST_TICKER_LOAD"
    const val PREFERENCES_APP_BACKGROUND_TIMESTAMP : String =       "app_background_timestamp"
    const val PREFERENCES_SPLASHSCREEN_PICTURE_TIMESTAMP : String =     "splashscreen_picture_timestamp"
    const val PREFERENCES_BACKGROUND_PICTURE_TIMESTAMP : String =       "background_picture_timestamp"
    const val PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS : String =     "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS"
    const val PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP : String =     "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP"
    const val PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP : String =     "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP"
    const val PREF_LAST_SELECTED_TAPP : String =                    "PREF_LAST_SELECTED_TAPP"
    /**
     * The value ends in "_1", so this is a different key from the plain
     * "PREF_SAVE_LAST_SITE_POSITION". Anything saved under the plain string is not read through
     * this constant.
     */
    const val PREF_SAVE_LAST_SITE_POSITION : String =               "PREF_SAVE_LAST_SITE_POSITION_1"
    /**
     * A Boolean default rather than a key: the value to use for PREF_SAVE_LAST_SITE_POSITION when
     * nothing has been saved, here false.
     */
    const val PREF_DEFAULT_SAVE_LAST_SITE_POSITION : Boolean =      false
    const val PREF_ENABLE_SENDING_ANALYTICS : String =              "PREF_ENABLE_SENDING_ANALYTICS"
    const val PREF_ENABLE_SENDING_CRASHREPORTS : String =           "PREF_ENABLE_SENDING_CRASHREPORTS"
    const val PREF_ENABLE_SYSTEMCOLORMODE : String =                "PREF_ENABLE_SYSTEMCOLORMODE"
    const val PREF_SETTINGS : String =                              "PREF_SETTINGS"
    const val PREF_SETTINGS_LOCATION : String =                     "PREF_SETTINGS_LOCATION"
    const val PREF_SETTINGS_PUSH : String =                         "PREF_SETTINGS_PUSH"
    const val PREF_SETTINGS_PUSH_SAVED : String =                   "PREF_SETTINGS_PUSH_SAVED"
    const val PREF_SETTINGS_MYCHAYNS_PUSH : String =                "PREF_SETTINGS_MYCHAYNS_PUSH"
    const val PREF_SETTINGS_DEVICE : String =                       "PREF_SETTINGS_DEVICE"
    /**
     * The stored key is "PREF_ENABLE_BEACON_LOCATIONS", not the constant's name. When tracing
     * saved data, search by the value.
     */
    const val PREF_ENABLE_BEACON_LOCATION_ACTIONS : String =        "PREF_ENABLE_BEACON_LOCATIONS"
    const val PREF_ENABLE_SLIDING_SCANNER : String =                "PREF_ENABLE_SLIDING_SCANNER"
    /**
     * Stored as "PREF_ENABLE_ADVANCED_SIDE_MENU", which differs from the constant name.
     */
    const val PREF_ENABLE_EXTENDED_SIDE_MENU : String =             "PREF_ENABLE_ADVANCED_SIDE_MENU"
    const val PREF_PLAYBACK_BUTTON_VISIBLE : String =               "PREF_PLAYBACK_BUTTON_VISIBLE"
    const val PREF_PLAYBACK_CONTROL_STREAMURL : String =            "PREF_PLAYBACK_CONTROL_STREAMURL"
    const val PREF_DYNAMIC_LINK_PARAM : String =                        "PREF_DYNAMIC_LINK_PARAM"
    const val PREF_RESET_PASSWORD_PARAM : String =                      "PREF_RESET_PASSWORD_PARAM"
    const val PREF_STADTQUIZ_LINK_PARAM : String =                      "PREF_STADTQUIZ_LINK_PARAM"
    const val PREF_CC_LINK_PARAM : String =                             "PREF_CC_LINK_PARAM"
    const val PREF_WAS_INCOGNITO_EXPLANATION_SHOWN : String =           "PREF_WAS_INCOGNITO_EXPLANATION_SHOWN"
    const val PREF_ACCOUNT_TAPP_WAS_VISIBLE : String =                  "PREF_ACCOUNT_TAPP_WAS_VISIBLE"
    const val PREF_ACCOUNT_PRIVATE_PERSONID : String =                  "PREF_ACCOUNT_PRIVATE_PERSONID"

    /**
     * A different key from PREF_TICKER_IMAGE_ANIMATION above, so the two hold separate entries.
     */
    const val PREF_TICKER_IMAGE_ANIMATION_ENABLED : String =        "PREF_TICKER_IMAGE_ANIMATION_ENABLED"
    const val PREF_TAPP_SELECTION_COUNT : String =                  "PREF_TAPP_SELECTION_COUNT"
    const val PREF_CHAYNS_USER_IMAGE_HASH_CODE: String =            "PREF_CHAYNS_USER_IMAGE_HASH_CODE"
    const val PREF_WEBVIEW_RESOURCES: String =                      "PREF_WEBVIEW_RESOURCES"
    const val PREF_WEBVIEW_DEBUGGING: String =                      "PREF_WEBVIEW_DEBUGGING"
    const val PREF_OLD_APP_LANGUAGE: String =                       "PREF_OLD_APP_LANGUAGE"
    const val PREF_OLD_APP_VERSION: String =                        "PREF_OLD_APP_VERSION"
    const val PREF_INTERNAL_FONT_SELECTION: String =                "PREF_INTERNAL_FONT_SELECTION"

    //region David3
    const val PREF_LAST_DAVID3_SERVER: String =    "PREF_LAST_DAVID3_SERVER"
    const val PREF_DAVID3_AVAILABLE: String =    "PREF_DAVID3_AVAILABLE"
    //endregion

    const val PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS : String =    "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS"
    const val PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS : String =    "PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS"

    const val PREF_ACTIONBAR_LOGO_IMAGE_DATA : String =             "PREF_ACTIONBAR_LOGO_IMAGE_DATA"
    const val PREF_PLAY_FIRST_START_AUDIO : String =                "PREF_PLAY_FIRST_START_AUDIO"
    /**
     * Latitude and longitude use two separate keys, so one coordinate takes two reads. Writing
     * only one of them leaves the pair from different updates.
     */
    const val PREF_LOCATION_LAT : String =                          "PREF_LOCATION_LAT"
    const val PREF_LOCATION_LONG : String =                         "PREF_LOCATION_LONG"
    const val PREF_LOCATION_TRACKING_SETTINGS : String =            "PREF_LOCATION_TRACKING_SETTINGS"

    const val PREF_AUDIO_PLAY_ON_START : String =                   "PREF_AUDIO_PLAY_ON_START"
    const val PREF_AUDIO_PLAY_IN_BACKGROUND : String =              "PREF_AUDIO_PLAY_IN_BACKGROUND"
    const val PREF_AUDIO_ONLY_ON_WIFI : String =                     "PREF_AUDIO_ONLY_ON_WIFI"
    const val PREF_COLOR_TEST: String =                             "PREF_COLOR_TEST"
    const val PREF_DARK_MODE_TEST: String =                         "PREF_DARK_MODE_TEST"

    const val PREF_APP_START_SOUND_ENABLED : String =               "PREF_APP_START_SOUND_ENABLED"
    const val PREF_APP_ICON_CREATED : String =                      "PREF_APP_ICON_CREATED"

    //region Firebase Mobile Messaging (FMM)
    const val PREFERENCES_FIRST_START_TOKEN_REFRESH : String =              "PREFERENCES_FIRST_START_TOKEN_REFRESH"
    /**
     * One token key per push service, so each service's token is kept apart and replacing one does
     * not touch the others.
     */
    const val PREFERENCES_FIREBASE_TOKEN : String =                         "PREFERENCES_FIREBASE_TOKEN"
    const val PREFERENCES_AMAZON_REGISTRATION_ID : String =                 "PREFERENCES_AMAZON_REGISTRATION_ID"
    const val PREFERENCES_HUAWEI_TOKEN : String =                           "PREFERENCES_HUAWEI_TOKEN"
    //endregion

    const val PREFERENCES_LAST_CHECKIN_DIALOG_SHOW : String =              "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW"
    const val PREFERENCES_LAST_CHECKIN_TIMESTAMP : String =                "PREFERENCES_LAST_CHECKIN_TIMESTAMP"
    const val PREFERENCES_TITLE_VIDEO_TIMESTAMP : String =                 "PREFERENCES_TITLE_VIDEO_TIMESTAMP"
    /**
     * Keep the spelling as written: the value is the key, and a corrected spelling would be a
     * different entry.
     */
    const val PREF_INTERSOM_IS_SAME_USER : String =                 "PREF_INTERSOM_IS_SAME_USER"

    const val PREF_NTP_SERVERDIFF : String =                       "PREF_NTP_SERVERDIFF"

    const val PREF_MYCHAYNS_PUSH_TIMESTAMP : String =               "PREF_MYCHAYNS_PUSH_TIMESTAMP"

    //Settings for Scanners
    const val PREF_BEACON_ACTIONS_MANUALLY_DEACTIVATED : String =      "PREF_BEACON_MANUALLY_DEACTIVATED"
    /**
     * PREF_BEACON_ACTIONS_MANUALLY_DEACTIVATED just above is stored as
     * "PREF_BEACON_MANUALLY_DEACTIVATED", not under its own name.
     */
    const val PREF_BEACON_TIMESTAMP : String =                         "PREF_BEACON_TIMESTAMP"

    //Push data storage and handling
    const val PREFERENCES_NOTIFICATION_COUNTER : String =          "PREFERENCES_NOTIFICATION_COUNTER"
    /**
     * Plain and grouped messages use two keys, so each list is saved and read on its own.
     */
    const val PREFERENCES_NOTIFICATION_MESSAGES : String =         "PREFERENCES_NOTIFICATION_MESSAGES"
    const val PREFERENCES_NOTIFICATION_MESSAGES_GROUPED : String = "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED"

    /**
     * Opaque values that are compared as whole strings. Any change in a single character means
     * they no longer match.
     */
    const val PRODUCT_EMULATOR_NEXUS1 =                     "3e60a972c6b1f52a"
    const val PRODUCT_DEVICE_NEXUS1 =                       "f1b125f1ff77ad0c"
    const val PRODUCT_DEVICE_NEXUS2 =                       "53d7bd2622ba5996"
    const val PRODUCT_DEVICE_NEXUS3 =                       ""
    const val PRODUCT_DEVICE_NEXUS4 =                       "fcd53a4eac697e16"
    //endregion

    const val DEBUG_IS_RELEASE_VERSION : Boolean =              true
    }

    /**
     * Enum Data Types
     */
    enum class eDataTypes {
        /**
         * Kotlin gives each entry an ordinal by position. Inserting or reordering entries shifts
         * the ordinals, and the name() strings change if entries are renamed.
         */
        All, Tabs, Ticker, PushRegistration, Album, Settings, User, ADS,
        None, LocationSettings, DeviceSettings, UserSettings, Suffixes
    }

    /**
     * Enum User Mode
     */
    enum class eUserModes {
        /**
         * Two modes; the same ordinal and name rules as eDataTypes apply.
         */
        User, Admin
    }
}
