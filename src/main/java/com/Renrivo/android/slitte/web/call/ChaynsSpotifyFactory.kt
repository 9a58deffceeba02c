package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.SpotifyInitCall
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.javaLogger.Log
import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.NotLoggedInException
import com.spotify.android.appremote.api.SpotifyAppRemote
import kotlin.reflect.KFunction

/**
 * The page's Spotify calls, played by the Spotify app: login, play, queue and the user's library.
 * Calls before a successful init are dropped (logged); the library is then answered with null.
 */
@Suppress("unused")
class ChaynsSpotifyFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    private var appRemote: SpotifyAppRemote? = null

    /** Tracks queued without the Spotify app's queue; the next one plays when a track ends. */
    private val ownQueue = ArrayDeque<String>()

    fun spotifyInit(clientId: String, clientName: String, showLoginDialog: Boolean, autoLogin: Boolean,
             username: String?, password: String?, loginCallback: (Int) -> Unit) {
        val params = ConnectionParams.Builder(clientId).setClientName(clientName).showAuthView(showLoginDialog)
        if (autoLogin) params.setCredentials(username, password)
        try {
            SpotifyAppRemote.connect(webView.activity, params.build(), object : Connector.ConnectionListener {
                override fun onConnected(spotifyAppRemote: SpotifyAppRemote) {
                    if (appRemote !== spotifyAppRemote) {
                        spotifyAppRemote.playerApi.subscribeToPlayerState { state ->
                            if (state.trackUri == null) synchronized(ownQueue) { ownQueue.removeFirstOrNull() }?.let { spotifyAppRemote.playerApi.play(it) }
                        }
                    }
                    appRemote = spotifyAppRemote
                    loginCallback(SpotifyInitCall.SUCCESS)
                }

                override fun onFailure(error: Throwable) {
                    Log.w(TAG, error, "spotify connect failed")
                    appRemote = null
                    loginCallback(if (error is NotLoggedInException) SpotifyInitCall.ERROR_MISSING_CREDENTIALS else SpotifyInitCall.ERROR_SPOTIFY_UNKNOWN)
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, e, "spotify init failed")
            loginCallback(SpotifyInitCall.ERROR_ROUTINE_FAILED)
        }
    }

    fun play(uri: String) {
        connected()?.playerApi?.play(uri)
    }

    fun modifyQueue(uri: String, useNativeQueue: Boolean) {
        val remote = connected() ?: return
        if (useNativeQueue) {
            remote.playerApi.queue(uri)
        } else {
            synchronized(ownQueue) { ownQueue.addLast(uri) }
        }
    }

    /** False adds the items to the library, true removes them. */
    fun addRemoveFromLibrary(removeFromLibrary: Boolean, items: ArrayList<String>) {
        val userApi = connected()?.userApi ?: return
        for (item in items) {
            if (removeFromLibrary) userApi.removeFromLibrary(item) else userApi.addToLibrary(item)
        }
    }

    fun getLibrary(callback: (Any?) -> Unit) {
        callback(connected()?.userApi?.getLibrary())
    }

    private fun connected(): SpotifyAppRemote? = appRemote ?: null.also { Log.w(TAG, "spotify is not initialised") }

    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(166 to ::spotifyInit,
                168 to ::play,
                171 to ::modifyQueue,
                199 to ::addRemoveFromLibrary,
                200 to ::getLibrary)
    }

    companion object {
        private const val TAG = "ChaynsSpotifyFactory"
    }
}
