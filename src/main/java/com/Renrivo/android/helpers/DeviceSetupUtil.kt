/*
 * Opens a web setup page in WebActivity once the needed permissions are granted. Each public entry
 * asks PermissionManager for permissions and, only inside that callback, looks up a tab entry from
 * TabManager by a fixed id. It builds the URL from that entry and passes it to switchToSetupPage,
 * which starts the activity with a slide transition. If the lookup returns null, nothing opens.
 */
package com.Renrivo.android.helpers

import android.app.Activity
import android.content.Intent
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.TabManager

class DeviceSetupUtil {
    companion object {
        private const val TAG = "DeviceSetupUtil"

        @Suppress("unused")
        fun executeSwitchToSetupNewDevicePage(activity: Activity, urlParams: String? = null) {
            PermissionManager.requestBluetoothPermissions(activity) {
                val tApp = TabManager.INSTANCE.getTapp(412464)
                    ?: return@requestBluetoothPermissions
                // Given urlParams, the stored URL goes through SlitteURLHelper.checkAndCorrectUrl
                // together with them; without them the stored URL is used unchanged.
                val strUrl = if (urlParams != null) SlitteURLHelper.checkAndCorrectUrl(tApp.url, urlParams)
                else tApp.url
                switchToSetupPage(activity, strUrl)
            }
        }

        fun executeSwitchToBeaconSetup(activity: Activity) {
            PermissionManager.requestBluetoothAndLocationPermissions(activity) {
                val tApp = TabManager.INSTANCE.getTapp(434595)
                    ?: return@requestBluetoothAndLocationPermissions
                switchToSetupPage(activity, tApp.url)
            }
        }

        @Suppress("unused")
        private fun switchToSetupPage(activity: Activity, url: String) {
            val intent = Intent(activity, WebActivity::class.java)
            // WebActivity receives the URL and an empty title as intent extras under these keys.
            intent.putExtra("INTENT_EXTRA_URL_EXTERN", url)
            intent.putExtra("INTENT_EXTRA_TITLE", "")
            activity.startActivity(intent)
            // Called right after startActivity so that this slide animation replaces the default
            // one for this transition.
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        }
    }
}
