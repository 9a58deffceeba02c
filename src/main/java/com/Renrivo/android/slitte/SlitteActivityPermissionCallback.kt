package com.Renrivo.android.slitte

import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.manager.PermissionManager

/**
 * Handle the result from the confirm dialog and open the phone settings on button type 1
 */
class SlitteActivityPermissionCallback(private val activity: SlitteActivity) :
    OnConfirmDialogResultCallback {
    override fun onResult(confirmButtonType: Int) {
        // Only button type 1 opens the phone settings; any other button type is ignored.
        if (confirmButtonType == 1) {
            PermissionManager.openPhoneSettings(activity, true)
        }
    }
}
