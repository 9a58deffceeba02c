package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SpotifyLogoutCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
