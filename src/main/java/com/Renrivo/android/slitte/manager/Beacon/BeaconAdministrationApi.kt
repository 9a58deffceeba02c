/*
 * Loads the beacons available for a site from the backend on a new background thread, optionally
 * after a delay. The Volley request is made blocking through a RequestFuture and carries the
 * current login token as a bearer header. Results reach AvailableBeaconInterface on that worker
 * thread: an empty body gives onResponseReceived(null), and any exception, including a timeout or
 * a parse failure, gives onError.
 */
package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.AvailableBeacon
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrivo.javaLogger.Log
import java.util.concurrent.TimeUnit

object BeaconAdministrationApi {

    private val TAG: String = BeaconAdministrationApi::class.java.simpleName

    private const val backendUrlPrefix = "https://webapi.backend.example/BeaconAdministration/v1"
    val gson: Gson = Gson()
    /**
     * Built on first use from SlitteApp.appContext, so that context must already be set when the
     * first request runs.
     */
    private val sharedRequestQueue by lazy { Volley.newRequestQueue(SlitteApp.appContext) }

    fun getAvailableBeacons(siteId: String, delayedMs: Int, callback: AvailableBeaconInterface) {
        Thread {
            try {
                // The delay blocks only the worker thread; zero or a negative value means no wait.
                if (delayedMs > 0) Thread.sleep(delayedMs.toLong())

                // One request queue is shared by all calls.
                val requestQueue = sharedRequestQueue
                // The future serves as both success and error listener, so future.get below blocks
                // until Volley delivers either one.
                val future = RequestFuture.newFuture<String>()
                val backendUrl = "$backendUrlPrefix/Sites/$siteId/Beacons"
                val request = object : StringRequest(
                    Request.Method.GET, backendUrl, future, future
                ) {
                    override fun getHeaders(): MutableMap<String, String> {
                        val headers: MutableMap<String, String> = HashMap()
                        // Volley calls getHeaders when it sends the request, so the token is read
                        // at send time, not when the method was called.
                        headers["Authorization"] = "Bearer " + LoginManager.getInstance().currentToken
                        return headers
                    }
                }
                requestQueue.add(request)

                // Waits at most 10000 ms; a timeout throws and ends up in onError.
                val responseString = future.get(10000, TimeUnit.MILLISECONDS)?.toString()
                if (responseString.isNullOrEmpty()) {
                    callback.onResponseReceived(null)
                } else {
                    // Parsed in two steps, string to JsonElement and then to an AvailableBeacon
                    // array; a body that is not a JSON array throws and goes to onError.
                    callback.onResponseReceived(gson.fromJson(gson.fromJson(responseString, JsonElement::class.java), Array<AvailableBeacon>::class.java))
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "getAvailableBeacons failed")
                callback.onError(e)
            }
        }.start()
    }
}
