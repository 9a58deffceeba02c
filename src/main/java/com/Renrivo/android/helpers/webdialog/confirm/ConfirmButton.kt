package com.Renrivo.android.helpers.webdialog.confirm

/**
 * One button of a confirm web dialog. buttonType comes back in the result when it is pressed:
 * 1 confirms, 0 declines.
 */
data class ConfirmButton(val text: String, val buttonType: Int)
