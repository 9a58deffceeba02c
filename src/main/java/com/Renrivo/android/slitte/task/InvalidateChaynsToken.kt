/*
 * Asks a remote auth endpoint to invalidate one token by POSTing it as JSON on the IO dispatcher.
 * Null and empty tokens return without a request, and any Exception is logged and swallowed, so a
 * caller looping over tokens keeps going.
 */
package com.Renrivo.android.slitte.task

import com.Renrivo.android.helpers.StaticMethods
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets

suspend fun InvalidateChaynsTokenJob.invalidateToken(token: String?) {
    withContext(Dispatchers.IO) {
        // Null and empty tokens are skipped with no network call.
        if (token == null) {
            return@withContext
        }

        if (token.isEmpty()) {
            return@withContext
        }

        // For token abc the body is {"token": "abc"}.
        val postData = "{\"token\": \"" + token + "\"}"

        var con: HttpURLConnection? = null
        try {
            val url = URL("https://auth.platform.example/v2/invalidtoken")
            con = url.openConnection() as HttpURLConnection
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            val bos = BufferedOutputStream(con.outputStream)

            val wr = BufferedWriter(OutputStreamWriter(bos, StandardCharsets.UTF_8))

            wr.use {
                it.write(postData)
                it.flush()
            }
            bos.close()

            con.connect()

            // Reading the response code waits for the reply; the code is only logged, so a
            // non-success status is not treated as failure.
            val responseCode = con.responseCode
            Log.v(InvalidateChaynsTokenJob.TAG, "Token invalidated", LogData().add("custom_number", responseCode))
        } catch (e: Exception) {
            val data = LogData().add("token_data", StaticMethods.getTokenData(token))
            // An unknown host, as with no network, is logged as a warning rather than an error.
            if (e is UnknownHostException) {
                Log.w(InvalidateChaynsTokenJob.TAG, e, "Failed to invalidate chayns-token", data)
            } else {
                Log.e(InvalidateChaynsTokenJob.TAG, e, "Failed to invalidate chayns-token", data)
            }
        } finally {
            // con stays null if the URL or connection could not be created, hence the safe call.
            con?.disconnect()
        }
    }
}
