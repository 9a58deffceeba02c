package com.Renrivo.android.slitte.web.call

// The keys of the bundle that opens a site view (SlitteActivity.createChaynsSiteView); the
// site view (ChaynsLocationFragment) and the other callers use the same strings.
const val KEY_SHARED_PREFERENCE_LOCATION_ID = "INTENT_SITEID"
const val KEY_SHARED_PREFERENCE_SITE_LOCATION = "INTENT_EXTRA_URL_EXTERN"
const val KEY_SHARED_PREFERENCE_CALL_BACK_URL = "INTENT_CALL_BACK_URL"
const val KEY_SHARED_PREFERENCE_OPENED_BY_APP = "INTENT_OPENED_BY_APP"
const val KEY_SHARED_PREFERENCE_LOGIN_NEEDED = "INTENT_COLOR_MODE"
const val KEY_SHARED_PREFERENCE_LOCATION_NAME = "INTENT_EXTRA_TITLE"
const val KEY_SHARED_PREFERENCE_SITE_SETTINGS = "TAPP_ADDITIONAL_PARAM"
const val KEY_SHARED_PREFERENCE_COLOR = "INTENT_MAIN_COLOR"
const val KEY_SHARED_PREFERENCE_SITE_URL = "BUNDLE_CUSTOM_DOMAIN"
const val KEY_SHARED_PREFERENCE_NEW_RELEASE_INFORMATION = "INTENT_NOPUSHNOTIFICATION"
const val KEY_SHARED_PREFERENCE_DISPLAY_FONTS = "INTENT_LOGIN"
const val KEY_SHARED_PREFERENCE_TAPP_ID_URL = "TAPP_ID_URL"

/** Opens the site of [extras] in the main screen's site view; a page outside it is closed. */
internal fun startSiteActivity(factory: ChaynsUIActionFactory, extras: android.os.Bundle) {
    val main = com.Renrivo.android.slitte.SlitteActivity.instance ?: return
    if (factory.webView.activity !== main) factory.webView.activity.finish()
    main.createChaynsSiteView(extras)
}

/** The same once the site id was resolved from a custom domain. */
internal fun startSiteActivityFromLogin(factory: ChaynsUIActionFactory, extras: android.os.Bundle) =
    startSiteActivity(factory, extras)
