/*
 * Forwards a tab id and an icon to execute, and does nothing when the icon is empty.
 */
package com.Renrivo.android.chayns.calls.action.general

import android.text.TextUtils

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ChangeBottomTabIconCall : BaseChaynsCall() {
    private var tappId = 0
    private lateinit var icon: String

    override fun filterRequiredParameters() = arrayOf(
        tappId,
        icon
    )

    override fun call() {
        // An empty icon skips execute silently, with no reply to the page.
        if (!TextUtils.isEmpty(icon)) {
            execute(tappId, icon)
        }
    }
}
