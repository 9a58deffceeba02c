package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets the playlists kept for offline use; an empty list removes them all.
 */
class SpotifyConfigureOfflineListsCall : BaseChaynsCall() {
    private var uris: ArrayList<String> = arrayListOf()

    override fun call() {
        execute(uris)
    }
}
