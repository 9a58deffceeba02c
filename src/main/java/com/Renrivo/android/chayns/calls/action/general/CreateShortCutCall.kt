/*
 * Hands the shortcut details to execute in a fixed order; only name must be present.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class CreateShortCutCall : BaseChaynsCall() {
    private lateinit var name: String
    /**
     * The other five fields stay null when the page omits them and are passed through unchanged.
     */
    private var url: String? = null
    private var siteId: String? = null
    private var tappId: Int? = null
    private var targetUri: String? = null
    private var base64Image: String? = null

    override fun filterRequiredParameters() = arrayOf(
        name
    )

    override fun call() {
        execute(
            name,
            url,
            siteId,
            tappId,
            targetUri,
            base64Image
        )
    }
}
