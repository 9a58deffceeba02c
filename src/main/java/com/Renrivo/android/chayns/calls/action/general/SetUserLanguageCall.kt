package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets the user's language (ISO 639-1) and reloads the pages.
 *
 * @property reloadOwnPage Also reloads the calling page
 */
class SetUserLanguageCall : BaseChaynsCall() {
    private var lang: String? = null
    private var reloadOwnPage = false

    override fun call() {
        execute(lang, reloadOwnPage)
    }
}
