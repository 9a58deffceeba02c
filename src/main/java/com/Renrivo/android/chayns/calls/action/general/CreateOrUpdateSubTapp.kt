/*
 * Gives the required tapp a derived internal name and hands it to execute.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.Tapp

class CreateOrUpdateSubTapp : BaseChaynsCall() {
    private lateinit var tapp: Tapp

    override fun filterRequiredParameters() = arrayOf(
            tapp
    )

    override fun call() {
        // Overwrites any name sent by the page, e.g. tappId 42 becomes "SubTapp42".
        tapp.internalName = "SubTapp${tapp.tappId}"
        execute(tapp)
    }
}
