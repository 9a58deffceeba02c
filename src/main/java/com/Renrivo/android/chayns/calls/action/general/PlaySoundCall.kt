package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * This call is used to play sounds.
 *
 * @param url         the source either a base64 string or an url
 * @param playOnMute  if true, it will play even if the phone is in silent mode
 * @param callback    called as soon as the sound has finished
 */
class PlaySoundCall : BaseChaynsCall() {
    private lateinit var url: String
    private var playOnMute = false
    private var callback: String? = null

    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(url)
    }

    override fun call() {
        //Play sound here
        if (url.isNotEmpty()) {
            // An empty url skips playback entirely, so the callback is never injected in that
            // case.
            // The callback receives no data; only the moment of injection carries information.
            execute(url, playOnMute, { ->
                injectJavascript(
                    callback,
                    null
                )
            })
        }
    }
}
