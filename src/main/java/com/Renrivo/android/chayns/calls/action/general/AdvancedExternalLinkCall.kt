package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Opens a chayns site (or one of its tapps) in its own view.
 *
 * @property siteId Site to open
 * @property color Hex color of the site
 * @property colorMode Color mode of the site
 * @property tappIdUrl Tapp id or url to open on the site
 * @property title Title of the view
 * @property noPushCheck Skips the push notification check
 * @property login Forces (true) or suppresses (false) the login
 * @property param Url parameters
 * @property customDomain Domain of the site
 */
class AdvancedExternalLinkCall : BaseChaynsCall() {
    private var siteId: String? = null
    private var color: String? = null
    private var colorMode = 0
    private var tappIdUrl: String? = null
    private var title: String? = null
    private var noPushCheck = false
    private var login: Boolean? = null
    private var param: String? = null
    private var customDomain: String? = null

    override fun call() {
        execute(siteId, color, colorMode, tappIdUrl, title, noPushCheck, login, param, customDomain)
    }
}
