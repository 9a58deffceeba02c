package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Renews the Spotify access token even if it is still valid.
 */
class SpotifyForceRenewToken : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
