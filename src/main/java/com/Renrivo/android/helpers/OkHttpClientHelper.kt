package com.Renrivo.android.helpers

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The HTTP client for requests that carry tokens (mail actions, the Google token exchange). Its
 * certificates are checked against the platform trust store; no pins are part of this source.
 * All clients share one connection pool and dispatcher.
 */
object OkHttpClientHelper {

    private val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun getCertificateClient(): OkHttpClient = sharedClient

    /** A builder over the shared client, for callers that add their own interceptors. */
    fun getCertificateClientBuilder(): OkHttpClient.Builder = sharedClient.newBuilder()
}
