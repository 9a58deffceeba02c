package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Shares a text and/or an image with another app.
 *
 * @property sharingApp Ordinal of [KNOWN_SHARING_APPS] (see GetSharingApps)
 * @property sharingAndroidApp Package name of the app; wins over [sharingApp]
 * @property title Subject of the shared content
 * @property text Text to share
 * @property imageUrl Url of an image to share
 *
 * Without an app, the system's chooser is shown.
 */
class ShareContentCall : BaseChaynsCall() {
    private var sharingApp: Int? = null
    private var sharingAndroidApp: String? = null
    private var title: String? = null
    private var text: String? = null
    private var imageUrl: String? = null

    private fun getPackageName(): String? =
        sharingAndroidApp ?: KNOWN_SHARING_APPS.values().firstOrNull { it.ordinal == sharingApp }?.packageName

    override fun call() {
        execute(getPackageName(), title, text, imageUrl)
    }

    /**
     * Apps the page can address by number. The ordinal is the number, so new entries go at the end.
     */
    enum class KNOWN_SHARING_APPS(val packageName: String) {
        WHATSAPP("com.whatsapp"),
        FACEBOOK("com.facebook.katana"),
        FACEBOOK_MESSENGER("com.facebook.orca"),
        TWITTER("com.twitter.android"),
        TELEGRAM("org.telegram.messenger");

        fun isKnown(packageName: String?): Boolean = this.packageName.equals(packageName, ignoreCase = true)
    }
}
