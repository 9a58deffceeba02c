package com.Renrivo.android.helpers.webdialog

import com.Renrivo.android.slitte.web.WebDialogWrapper

/**
 * What a web dialog's page may ask of the app: closing the dialog on top.
 */
class WebDialogAndroidBridge @JvmOverloads constructor(
    private val webDialogWrapper: WebDialogWrapper = WebDialogWrapper.getInstance()
) {
    fun closeWebDialog() {
        webDialogWrapper.dismissTopInstance(null, false)
    }
}
