package com.Renrivo.android.slitte.scanner.views

import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback

/**
 * Callback of the "no code found" dialog after a gallery scan. The dialog only informs and has
 * just an OK button, so closing it needs nothing further.
 */
internal class ScanNoCodeDialogCallback : OnConfirmDialogResultCallback
