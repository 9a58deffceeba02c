package com.Renrivo.android.helpers.webdialog.confirm

import com.Renrivo.android.helpers.webdialog.WebDialogAndroidBridge

/**
 * Result of a confirm web dialog. onResult gets the pressed button's type; by default it is
 * passed on to onConfirmDialogResult as "confirmed" (type 1) or not.
 */
interface OnConfirmDialogResultCallback {
    fun onResult(confirmButtonType: Int) = onConfirmDialogResult(confirmButtonType == 1)

    fun onConfirmDialogResult(result: Boolean) {}

    /** The dialog was closed without a result. */
    fun closed() {}

    /** Confirmed from within the dialog page; the bridge can close the dialog. */
    fun confirm(webDialogAndroidBridge: WebDialogAndroidBridge) {}
}

/**
 * Builds an OnConfirmDialogResultCallback from a lambda that gets true when button type 1 was
 * pressed.
 */
fun OnConfirmDialogResultCallback(onResult: (confirmed: Boolean) -> Unit): OnConfirmDialogResultCallback =
    object : OnConfirmDialogResultCallback {
        override fun onConfirmDialogResult(result: Boolean) = onResult(result)
    }
