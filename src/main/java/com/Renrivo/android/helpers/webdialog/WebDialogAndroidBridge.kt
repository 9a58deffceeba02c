package com.Renrivo.android.helpers.webdialog

/**
 * What a web dialog's page may ask of the app. The dialog that creates the bridge supplies how it
 * is closed.
 */
class WebDialogAndroidBridge(private val close: () -> Unit) {
    fun closeWebDialog() {
        close()
    }
}
