package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Opens one of the app's own screens.
 *
 * @property activityNo Number of the screen
 */
class StartInternalActivityCall : BaseChaynsCall() {
    private var activityNo: Int? = null

    override fun filterRequiredParameters() = arrayOf(activityNo)

    override fun call() {
        execute(activityNo!!)
    }
}
