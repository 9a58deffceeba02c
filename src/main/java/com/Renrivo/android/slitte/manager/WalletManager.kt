/*
 * Fetches the signed-in user's green pass data over HTTP with a bearer web token, parses the JSON
 * with Gson, keeps the result in walletGreenPass and saves a JSON copy in shared preferences.
 * requestGreenPassInfo reports each outcome to the callback: the parsed object on success, or null
 * when logged out, when the token is missing or expired, on network failure, on status 300 or
 * above, on an empty or missing body, or on a parse error. getInstance lazily creates one shared
 * instance, and cancelAllRequests cancels the calls on its client.
 */
package com.Renrivo.android.slitte.manager

import android.content.Context

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.WalletGreenPass
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.io.IOException
import java.net.HttpURLConnection
import java.util.ArrayList

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class WalletManager {

    companion object {
        var INSTANCE: WalletManager? = null
        const val WALLET_GREENPASS = "WALLET_GREENPASS"
        const val WALLET_GREENPASS_ITEM = "WALLET_GREENPASS_ITEM"
        private const val TAG = "WalletManager"

        private const val greenPassUrl = "https://pass.example/Info/1?ShouldGetVaccinations=true&ShouldGetTest=true&ShouldGetPcrTest=true&ShouldGetRecovery=true&ShouldGetLevel=true&ShouldGetUserData=true"
        private const val greenPassShareUrl = "https://pass.example/Sharing/wallet/%s"

        private const val paymentProcessorUrl = "https://api.example/paymentprocessors/opm/coupon/assigned?withcouponimages=true"
        private const val ownPaymentProcessorUrl = "https://api.example/AccountService/v1.0/opm/PaymentData?personId=%s"
        private const val pkPassUrl = "https://api.example/WalletImport/v1.0/pkpass/%s"
        private const val reservationUrl = "https://api.example/AccountService/v1.0/Reservation/Reservation"
        private const val chaynsCodePersonUrl = "https://api.example/ChaynsCodeAdministration/v1.0/ChaynsCode/Person"

        /**
         * Creates INSTANCE on the first call and returns the same object afterwards.
         */
        fun getInstance(): WalletManager {
            if (INSTANCE == null) {
                INSTANCE = WalletManager()
                return try {
                    INSTANCE!!
                } catch (e: Exception) {
                    e.printStackTrace()
                    WalletManager()
                }
            }

            return INSTANCE!!
        }
    }

    /**
     * Cleared at the start of each green pass request and set by cancelAllRequests.
     */
    private var requestCancelled = false

    var walletGreenPass: WalletGreenPass? = null

    /**
     * One client is shared by all requests, so cancelAllRequests reaches every call through its
     * dispatcher.
     */
    private var client = OkHttpClient.Builder().build()
    private var requestList: ArrayList<String> = arrayListOf()
    private var paymentProcessorId = "paymentProcessor"

    /**
     * The callback runs on the caller's thread for the logged-out and token cases, and on an
     * OkHttp background thread once the request is enqueued.
     */
    fun requestGreenPassInfo(activity: Context, walletCallback: Callback<WalletGreenPass?>){
        if (!LoginManager.getInstance().isLoggedIn) {
            walletCallback.callback(null)
            return
        }


        Log.d(TAG, "RequestGreenPassInfo", LogData())

        requestList = arrayListOf()

        requestCancelled = false

        val webToken = LoginManager.getInstance().getWebToken()

        // No request is sent unless a token exists and has not expired.
        if (webToken != null && !LoginManager.getInstance().isWebTokenExpired) {

            val request: Request = Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", SlitteApp.getUserAgent())
                    .addHeader("Authorization", "Bearer $webToken")
                    .url(greenPassUrl)
                    .get()
                    .build()
            client.newCall(request)
                    .enqueue(object : okhttp3.Callback {

                        override fun onFailure(call: Call, e: IOException) {
                            e.printStackTrace()
                            Log.w(TAG, e, "RequestGreenPassInfo. OnFailure")
                            walletGreenPass = null
                            walletCallback.callback(walletGreenPass)
                        }

                        override fun onResponse(call: Call, response: Response) {

                            val data = LogData().add("code", response.code).add("message", response.message)
                            when {
                                // A 401 is handled apart from other errors only for its warning
                                // log. The callback is invoked here before walletGreenPass is
                                // cleared, so during the callback the field still holds the
                                // previous pass.
                                response.code == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                    Log.w(TAG, "RequestGreenPassInfo. OnResponse 401", data)
                                    // The body is not read, so the response is closed to release
                                    // its connection.
                                    response.close()

                                    walletCallback.callback(null)
                                    walletGreenPass = null
                                    return
                                }

                                // Covers every status of 300 or more, such as 404 or 500.
                                response.code >= 300 -> {
                                    Log.e(TAG, "RequestGreenPassInfo. OnResponse request not successful", data)
                                    response.close()

                                    walletGreenPass = null
                                    walletCallback.callback(null)
                                    return
                                }

                                else -> {
                                    response.body?.let {
                                        // string() reads the whole body and closes the response.
                                        val responseBody = it.string()
                                        // An empty body is reported as no pass.
                                        if (responseBody.isEmpty()) {
                                            walletGreenPass = null
                                            walletCallback.callback(null)
                                            return
                                        }

                                        try {
                                            val type = object : TypeToken<WalletGreenPass>() {}.type
                                            // Malformed JSON, or a body that parses to null into
                                            // this non-null type, throws and ends in the catch,
                                            // which reports null.
                                            val greenPass: WalletGreenPass = Gson().fromJson(responseBody, type)
                                            walletGreenPass = greenPass

                                            // The callback comes before saving. If saving throws,
                                            // the catch clears walletGreenPass and invokes the
                                            // callback a second time with null.
                                            walletCallback.callback(greenPass)
                                            val walletString = Gson().toJson(greenPass)
                                            // Saved as a private preferences file named
                                            // WALLET_GREENPASS under the key
                                            // WALLET_GREENPASS_ITEM.
                                            val walletPref = activity.getSharedPreferences(WALLET_GREENPASS, Context.MODE_PRIVATE)
                                            walletPref!!.edit().putString(WALLET_GREENPASS_ITEM, walletString).apply()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            Log.e(TAG, e, "RequestGreenPassInfo. OnResponse exception", data)

                                            walletGreenPass = null
                                            walletCallback.callback(null)
                                        }
                                    } ?: kotlin.run {
                                        Log.e(TAG, "RequestGreenPassInfo. OnResponse missing body", data)

                                        walletGreenPass = null
                                        walletCallback.callback(null)
                                    }
                                }
                            }
                        }
                    })
        } else {
            Log.w(TAG, "RequestGreenPassInfo. Missing token or expired")

            walletCallback.callback(null)
        }
    }

    /**
     * Cancelled calls reach onFailure, so a pending green pass request reports null to its
     * callback.
     */
    fun cancelAllRequests() {
        requestCancelled = true
        client.dispatcher.cancelAll()
    }
}
