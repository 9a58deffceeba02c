package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Deletes the stored media of a promotion that is no longer played.
 *
 * @property id Identifier of the promotion
 */
class RemoveOldPromotionCall : BaseChaynsCall() {
    private lateinit var id: String

    override fun filterRequiredParameters() = arrayOf(id)

    override fun call() {
        execute(id)
    }
}
