package com.renrivo.android.utilities.ble.kontakt

import android.os.AsyncTask

import com.kontakt.sdk.android.cloud.KontaktCloudFactory
import com.kontakt.sdk.android.cloud.response.CloudCallback
import com.kontakt.sdk.android.cloud.response.CloudError
import com.kontakt.sdk.android.cloud.response.CloudHeaders
import com.kontakt.sdk.android.cloud.response.paginated.Configs
import com.kontakt.sdk.android.common.model.DeviceType
import com.renrivo.android.utilities.ble.models.KontaktBeaconUpdateParams

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Looks up the configuration waiting in the Kontakt cloud for the beacon of params and reports
 * the outcome to params.callback. Writing the configuration needs a connection to the beacon,
 * which the SDK stand-in of this build does not offer, so a pending configuration ends in onError.
 */
@Suppress("DEPRECATION")
class KontaktBeaconUpdateTask(private val params: KontaktBeaconUpdateParams) : AsyncTask<Void, Void, String?>() {

    /**
     * Returns null on success, else the error message.
     */
    override fun doInBackground(vararg args: Void?): String? {
        if (params.iBeaconDevice == null) return "Device ${params.id} not in range."

        val done = CountDownLatch(1)
        var pending: Boolean? = null
        var error: String? = null
        KontaktCloudFactory.create().configs().fetch()
                .type(DeviceType.BEACON)
                .withIds(listOf(params.uid))
                .execute(object : CloudCallback<Configs> {
                    override fun onSuccess(response: Configs?, headers: CloudHeaders?) {
                        pending = response?.content?.any { it.uniqueId == params.uid } == true
                        done.countDown()
                    }

                    override fun onError(cloudError: CloudError?) {
                        error = cloudError?.message ?: "cloud error"
                        done.countDown()
                    }
                })

        if (!done.await(CLOUD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) return "Kontakt cloud did not answer."
        return when {
            error != null -> error
            pending == false -> null
            else -> "Writing the configuration to device ${params.id} is not supported."
        }
    }

    override fun onPostExecute(result: String?) {
        if (result == null) params.callback.onSuccess() else params.callback.onError(result)
    }

    companion object {
        private const val CLOUD_TIMEOUT_MS = 10000L
    }
}
