/*
 * Stand-in for the app's Amazon Device Messaging job (ADM SDK, not served here). A device is an
 * Amazon device by its manufacturer; without ADM no registration id exists to delete.
 */
package com.Renrivo.android.slitte.amazon

import android.os.Build

abstract class AmazonMessageJobBase {
    companion object {
        @JvmStatic
        fun isAmazonDevice(): Boolean = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

        @JvmStatic
        fun deleteAmazonRegistrationId() {
        }
    }
}
