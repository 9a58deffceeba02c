package com.Renrivo.android.slitte.hotcards

import android.os.Handler
import android.os.Looper
import com.Renrivo.android.helpers.OkHttpClientHelper
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.renrivo.javaLogger.Log
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Keeps one web socket open on which the server announces changed hot cards of the logged-in
 * person; each announcement makes the main screen check its hot cards again. A closed or failed
 * socket is opened again by the next start.
 */
class HotCardsWebSocketManager private constructor() {

    private var webSocket: WebSocket? = null

    fun startWebSocketConnection() {
        if (webSocket != null) return
        val token = LoginManager.instance.currentToken ?: return
        val request = Request.Builder().url(SOCKET_URL).header("Authorization", "Bearer $token").build()
        webSocket = OkHttpClientHelper.getCertificateClient().newWebSocket(request, Listener())
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            Handler(Looper.getMainLooper()).post { SlitteActivity.getInstance()?.checkHotCards() }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            this@HotCardsWebSocketManager.webSocket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, t, "Hot cards socket failed")
            this@HotCardsWebSocketManager.webSocket = null
        }
    }

    companion object {
        private val TAG: String = HotCardsWebSocketManager::class.java.name
        private const val SOCKET_URL = "wss://hotcards.service.example/v1/socket"

        private val INSTANCE by lazy { HotCardsWebSocketManager() }

        @JvmStatic
        fun getInstance(): HotCardsWebSocketManager = INSTANCE
    }
}
