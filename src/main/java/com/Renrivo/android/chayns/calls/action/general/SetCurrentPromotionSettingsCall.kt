package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Stores the settings of the current promotions, which PlayPromotionCall plays.
 *
 * @property settings The settings as the page sends them
 */
class SetCurrentPromotionSettingsCall : BaseChaynsCall() {
    private var settings: Any? = null

    override fun filterRequiredParameters() = arrayOf(settings)

    override fun call() {
        execute(settings)
    }
}
