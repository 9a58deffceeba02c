/*
 * Stand-in for the app's Huawei push service (a Huawei HMS Push Kit HmsMessageService; the HMS SDK
 * is not served by any registry here). Without HMS there are no Huawei services on the device:
 * the app uses Firebase (or no push token) and has no Huawei token to delete.
 */
package com.Renrivo.android.slitte.service

class HuaweiMessageService {
    companion object {
        @JvmStatic
        fun isHuaweiServicesAvailable(): Boolean = false

        @JvmStatic
        fun deleteHuaweiToken() {
        }
    }
}
