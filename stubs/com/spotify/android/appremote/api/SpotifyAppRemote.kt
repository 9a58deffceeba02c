/*
 * Stand-in for the Spotify app that a page's Spotify calls drive, reached as through Spotify's App
 * Remote SDK (neither the app nor the SDK can be had here). It plays the app's part in memory: a
 * login (any non-empty user name and password; without them the app's own login, if any), the
 * player with its queue, reporting each track it plays to its subscribers, and the user's library.
 */
package com.spotify.android.appremote.api

import android.content.Context

class ConnectionParams private constructor(
    val clientId: String,
    val clientName: String?,
    val showAuthView: Boolean,
    val username: String?,
    val password: String?
) {
    class Builder(private val clientId: String) {
        private var clientName: String? = null
        private var showAuthView = false
        private var username: String? = null
        private var password: String? = null

        fun setClientName(clientName: String?) = apply { this.clientName = clientName }
        fun showAuthView(showAuthView: Boolean) = apply { this.showAuthView = showAuthView }
        fun setCredentials(username: String?, password: String?) = apply { this.username = username; this.password = password }
        fun build() = ConnectionParams(clientId, clientName, showAuthView, username, password)
    }
}

interface Connector {
    interface ConnectionListener {
        fun onConnected(spotifyAppRemote: SpotifyAppRemote)
        fun onFailure(error: Throwable)
    }
}

class NotLoggedInException : Exception("no user is logged in to Spotify")

/** What the player plays; a null track once the queue has run out. */
class PlayerState(val trackUri: String?)

class PlayerApi internal constructor() {
    private val queue = ArrayDeque<String>()
    private val subscribers = ArrayList<(PlayerState) -> Unit>()

    var currentTrack: String? = null
        private set

    fun play(uri: String) = synchronized(this) {
        queue.clear()
        start(uri)
    }

    fun queue(uri: String) = synchronized(this) { queue.addLast(uri) }

    /** The current track ends: the next queued one plays. */
    fun skipNext() = synchronized(this) { start(queue.removeFirstOrNull()) }

    fun queuedTracks(): List<String> = synchronized(this) { queue.toList() }

    fun subscribeToPlayerState(subscriber: (PlayerState) -> Unit) = synchronized(this) { subscribers.add(subscriber) }

    private fun start(uri: String?) {
        currentTrack = uri
        val state = PlayerState(uri)
        subscribers.toList().forEach { it(state) }
    }
}

class UserApi internal constructor() {
    private val library = LinkedHashSet<String>()

    fun addToLibrary(uri: String) = synchronized(library) { library.add(uri) }

    fun removeFromLibrary(uri: String) = synchronized(library) { library.remove(uri) }

    fun getLibrary(): List<String> = synchronized(library) { library.toList() }
}

class SpotifyAppRemote private constructor() {
    val playerApi = PlayerApi()
    val userApi = UserApi()

    companion object {
        private val app = SpotifyAppRemote()
        @Volatile
        private var loggedInUser: String? = null

        @JvmStatic
        fun connect(context: Context, params: ConnectionParams, listener: Connector.ConnectionListener) {
            if (!params.username.isNullOrEmpty() && !params.password.isNullOrEmpty()) {
                loggedInUser = params.username
            }
            if (loggedInUser == null) listener.onFailure(NotLoggedInException()) else listener.onConnected(app)
        }
    }
}
