/*
 * Stand-in for Google Play services Wallet's AutoResolveHelper (com.google.android.gms:play-services-wallet,
 * not served by the registry): the result code the Google Pay sheet reports on an error, and
 * resolveTask, which shows the sheet a payment task asks for (PaymentSheetActivity); its result
 * comes back to the activity's onActivityResult under the request code.
 */
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task

object AutoResolveHelper {
    const val RESULT_ERROR = 1

    @JvmStatic
    fun <T> resolveTask(task: Task<T>, activity: Activity, requestCode: Int) {
        val sheet = task.exception as? PaymentsClient.SheetRequired
        if (sheet != null) {
            activity.startActivityForResult(
                Intent(activity, PaymentSheetActivity::class.java).putExtra(PaymentSheetActivity.EXTRA_REQUEST, sheet.request.toJson()),
                requestCode
            )
        }
    }
}
