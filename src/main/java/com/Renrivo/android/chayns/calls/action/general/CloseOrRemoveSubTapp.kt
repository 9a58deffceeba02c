package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Closes the sub tapp or removes it from the menu.
 *
 * @property remove Removes the sub tapp with [tappId]
 * @property close Closes the open sub tapp
 * @property tappId Id of the sub tapp
 */
class CloseOrRemoveSubTapp : BaseChaynsCall() {
    private var remove = false
    private var close = false
    private var tappId: Int? = null

    override fun call() {
        execute(remove, close, tappId)
    }
}
